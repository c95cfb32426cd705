/*
 * Runs the game's Android plugins end to end under Robolectric, playing both Unity's calls and the
 * device's or system's answers, and prints what each step yields instead of asserting it. One
 * application, one launched SroGameActivity and one session controller are shared by all four
 * steps, so the steps must run in order. Robolectric only records service and activity starts, so
 * each start is followed by building the service or answering the recorded picker intent. The
 * picker copies the chosen document on a thread, and the run joins that thread before checking the
 * copy.
 */
package com.melnoria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.melnoria.crest.SroCrestPicker;
import com.melnoria.pip.SroGameActivity;
import com.melnoria.pip.SroPip;
import com.melnoria.session.SroSessionService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Does Unity's part and the device's answers under Robolectric:
 * mvn -B -q test -Dtest=UnityHostExample -Dcrest=<a file> -Dtitle=<text> -Dtext=<text>
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // 1. Android starts the launcher activity; the device has picture-in-picture.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<SroGameActivity> game =
            Robolectric.buildActivity(SroGameActivity.class, launch).setup();
        Activity activity = game.get();
        // The feature is granted before SroPip.supported is asked, so it should print true;
        // SroPipTest shows the feature is off until set.
        shadowOf(app.getPackageManager())
            .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        System.out.println("SroPip.supported " + SroPip.supported(activity));
        SroPip.setWanted(activity, true);

        // 2. Session start; Android promotes the started service.
        SroSessionService.start(activity, System.getProperty("title"), System.getProperty("text"));
        // startService is only recorded here, so the recorded intent is used to create the service
        // and deliver onStartCommand with flags 0 and start id 1.
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<SroSessionService> session =
            Robolectric.buildService(SroSessionService.class, started).create().startCommand(0, 1);
        // This is null if the service never went to the foreground, and the extras read below
        // would then throw.
        Notification n = shadowOf(session.get()).getLastForegroundNotification();
        System.out.println("notification " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
            + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        // This is null if no wake lock was ever created, which would throw here rather than print
        // false.
        System.out.println("wake lock held " + ShadowPowerManager.getLatestWakeLock().isHeld());

        // 3. Crest pick, answered as the system's document picker would.
        SroCrestPicker.pick(activity, "Crest", "OnCrestPicked");
        // This lets the picker's work posted to the main looper run, so its document request is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // This is null if nothing was started, and picker.intent below would then throw.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        String crest = System.getProperty("crest");
        if (crest == null || crest.isEmpty()) {
            // With no -Dcrest given, the picker is answered as cancelled with no data, and the
            // copy is not checked.
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        } else {
            byte[] bytes = Files.readAllBytes(Paths.get(crest));
            Uri uri = Uri.parse("content://picker/crest");
            // The content resolver now serves these bytes for the uri the picker result points at.
            shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
            // The copy runs on a thread named SroCrestPicker, and it is joined so the file is
            // complete before it is compared.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().equals("SroCrestPicker")) t.join();
            }
            File copy = new File(activity.getCacheDir(), "sro_crest_pick");
            System.out.println("copy holds the -Dcrest bytes "
                + (copy.exists() && Arrays.equals(bytes, Files.readAllBytes(copy.toPath()))));
        }

        // 4. The user leaves the game; then the session stops.
        game.userLeaving();
        // SroPipTest shows that leaving enters picture-in-picture only below API 31 and only when
        // wanted, so this depends on the SDK Robolectric runs.
        System.out.println("SroPip.inPip " + SroPip.inPip(activity));
        SroSessionService.stop(activity);
        // stop is only recorded, so the service is destroyed by hand; SroSessionServiceTest shows
        // destroy is what releases the wake lock.
        session.destroy();
        System.out.println("wake lock held " + ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
