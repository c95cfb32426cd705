// Stand-in for Unity's game activity, which is not rebuilt here: a plain Activity with nothing added.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerGameActivity extends Activity {
}
