/* Stand-in for the cocos2d-x engine's Cocos2dxActivity: a plain Activity for the game activity to extend. */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
}
