/*
 * Tests SroPip against the device feature and the platform level. supported follows the
 * picture-in-picture feature, which is off until givePip sets it. Leaving the activity enters
 * picture-in-picture only below API 31 and only when wanted; from API 31 leaving enters nothing.
 */
package com.melnoria.pip;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Build;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SroPipTest {

    /**
     * SDK_INT is captured before any test forces it, and restoreSdk puts it back so a forced 30
     * does not reach other tests.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    private ActivityController<SroGameActivity> game;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(SroGameActivity.class).setup();
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private void givePip() {
        shadowOf(game.get().getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
    }

    @Test
    public void supportedFollowsTheDeviceFeature() {
        assertFalse(SroPip.supported(game.get()));
        givePip();
        assertTrue(SroPip.supported(game.get()));
    }

    @Test
    public void belowApi31LeavingEntersOnlyWhenWanted() {
        // This forces API 30 through reflection to reach the branch that enters picture-in-picture
        // on leaving.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        givePip();
        SroPip.setWanted(game.get(), false);
        game.userLeaving();
        assertFalse(SroPip.inPip(game.get()));

        SroPip.setWanted(game.get(), true);
        game.userLeaving();
        assertTrue(SroPip.inPip(game.get()));
    }

    @Test
    public void fromApi31LeavingLeavesEntryToTheSystem() {
        givePip();
        SroPip.setWanted(game.get(), true);
        game.userLeaving();
        assertFalse(SroPip.inPip(game.get()));
    }
}
