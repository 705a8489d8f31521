/* Stand-in for the game engine library's LibDeviceAndroid: keeps the context it is given. */
package jp.co.soltavex.engine.androidlib;

import android.content.Context;

public class LibDeviceAndroid {
    private static Context context;

    public static void setContext(Context context) {
        LibDeviceAndroid.context = context;
    }
}
