package com.melnoria.pip;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.util.Rational;
import android.view.View;

/**
 * Picture-in-Picture bridge. Each call no-ops silently on devices/OS that do
 * not support PiP, so callers need no feature gate of their own.
 *
 * Auto-enter on Home press (Android 12+, API 31+) is delegated to the system
 * via {@code setAutoEnterEnabled}. Below Android 12 we fall back to a
 * {@code onUserLeaveHint} override that calls {@code enterPictureInPictureMode}
 * directly — gated on a user-set wanted flag and on the system feature being
 * present.
 */
public final class SroPip {

    private static final String TAG = "SroPip";

    // Clamp aspect to the [1/2.39, 2.39] range allowed for PiP windows.
    private static final float MAX_RATIO = 2.39f;

    /**
     * Volatile because setWanted may run off the UI thread while onUserLeaveHint reads it on the
     * UI thread.
     */
    private static volatile boolean sWanted = false;

    private SroPip() {}

    /** True iff the device advertises PiP support. */
    public static boolean supported(Activity activity) {
        if (activity == null) return false;
        // Any failure in the feature query counts as unsupported.
        try {
            return activity.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Tell the system whether the game should move to PiP when the user
     * navigates away.
     */
    public static void setWanted(final Activity activity, final boolean wanted) {
        // Stored before the support check, so the flag always holds the last request;
        // onUserLeaveHint checks support again.
        sWanted = wanted;
        if (!supported(activity)) return;
        // setPictureInPictureParams is applied on the Activity UI thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // On API 31+ wanted doubles as autoEnter, so setWanted(false) also turns
                        // the system's auto-entry off.
                        activity.setPictureInPictureParams(params(activity, wanted));
                    } catch (Exception e) {
                        Log.w(TAG, "PiP params: " + e);
                    }
                }
            });
        }
        // Below API 31: auto-enter is not configurable; the manual fallback in
        // onUserLeaveHint checks sWanted directly.
    }

    /** True while the activity is currently in PiP mode. */
    public static boolean inPip(Activity activity) {
        if (activity == null) return false;
        try {
            return activity.isInPictureInPictureMode();
        } catch (Exception e) {
            return false;
        }
    }

    /** Manual fallback entry on Android < 12. Called from SroGameActivity. */
    static void onUserLeaveHint(Activity activity) {
        // On Android 12+ the system's auto-enter handles this; do not double up.
        if (!sWanted || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return;
        if (!supported(activity)) return;
        try {
            // autoEnter=false has no effect here: params applies it only on API 31+, and this path
            // runs only below that.
            activity.enterPictureInPictureMode(params(activity, false));
        } catch (Exception e) {
            Log.w(TAG, "PiP enter: " + e);
        }
    }

    private static PictureInPictureParams params(Activity activity, boolean autoEnter) {
        PictureInPictureParams.Builder b = new PictureInPictureParams.Builder();
        b.setAspectRatio(ratio(activity));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            b.setAutoEnterEnabled(autoEnter);
            b.setSeamlessResizeEnabled(false);
        }
        return b.build();
    }

    private static Rational ratio(Activity activity) {
        int w = 0, h = 0;
        try {
            View decor = activity.getWindow().getDecorView();
            Rect r = new Rect();
            // The visible display frame leaves out system bars, so the ratio follows the area
            // actually shown.
            decor.getWindowVisibleDisplayFrame(r);
            w = r.width();
            h = r.height();
        } catch (Exception ignored) { }
        // Zero or negative size, e.g. before layout or after an exception above, falls back to
        // 16:9.
        if (w <= 0 || h <= 0) return new Rational(16, 9); // sane landscape fallback
        // Example: 3200x1080 gives 2.96 and clamps to 239/100; 2400x1080 gives 2.22 and stays
        // 2400/1080.
        float aspect = (float) w / h;
        if (aspect > MAX_RATIO) return new Rational(239, 100);
        // Tall portrait windows below 1/2.39 (about 0.418) clamp to 100/239.
        if (aspect < 1f / MAX_RATIO) return new Rational(100, 239);
        return new Rational(w, h);
    }
}
