package com.melnoria.pip;

import com.unity3d.player.UnityPlayerGameActivity;

/**
 * UnityPlayerGameActivity extended to trigger Picture-in-Picture when the
 * user navigates away. onUserLeaveHint is fired from user-initiated
 * navigation (Home, Recents, switching to another app), so it is used as the
 * signal for the manual PiP fallback.
 */
public class SroGameActivity extends UnityPlayerGameActivity {

    @Override
    protected void onUserLeaveHint() {
        // SroPip decides from its own flag and API level; on Android 12+ it returns at once and
        // leaves entry to the system.
        SroPip.onUserLeaveHint(this);
        super.onUserLeaveHint();
    }
}
