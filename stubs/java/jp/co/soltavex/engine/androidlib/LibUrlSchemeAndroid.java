/* Stand-in for the game engine library's LibUrlSchemeAndroid: keeps the context it is given. */
package jp.co.soltavex.engine.androidlib;

import android.content.Context;

public class LibUrlSchemeAndroid {
    private static Context context;

    public static void setContext(Context context) {
        LibUrlSchemeAndroid.context = context;
    }
}
