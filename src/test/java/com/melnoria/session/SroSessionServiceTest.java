/*
 * Tests the session service's start, foreground promotion, wake lock and stop rules. start only
 * records a service start, and promote builds the service from that recorded intent and delivers
 * one start command, as Android would. Each test therefore calls start before promote and reads
 * the foreground notification, the latest wake lock and any recorded stop afterwards. A stop that
 * arrives before promotion is expected to be acted on by the service itself once promoted.
 */
package com.melnoria.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.PowerManager;
import android.text.TextUtils;

import com.melnoria.pip.SroGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SroSessionServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Promotes the started service as Android would. */
    private ServiceController<SroSessionService> promote() {
        // getNextStartedService is null if start recorded nothing; flags 0 and start id 1 are
        // passed to onStartCommand.
        return Robolectric.buildService(SroSessionService.class, shadowOf(app).getNextStartedService())
            .create().startCommand(0, 1);
    }

    private Notification notificationOf(ServiceController<SroSessionService> session) {
        return shadowOf(session.get()).getLastForegroundNotification();
    }

    @Test
    public void startPromotesWithNotificationAndPartialWakeLock() {
        // start reports success as a boolean, and here it must be true.
        assertTrue(SroSessionService.start(app, "Guild war", "Session running"));
        Notification n = notificationOf(promote());

        assertEquals("sro_session", n.getChannelId());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is read back from the NotificationManager to check that it was created with
        // low importance.
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("sro_session").getImportance());
        assertEquals("Guild war", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Session running", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification must open SroGameActivity, checked through the intent saved in
        // the PendingIntent.
        assertEquals(SroGameActivity.class.getName(),
            shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // WakeLock has no getter for its level, so the private mFlags field is read to prove a
        // partial lock.
        assertEquals(PowerManager.PARTIAL_WAKE_LOCK, (int) ReflectionHelpers.getField(lock, "mFlags"));
    }

    @Test
    public void emptyTitleAndTextFallBackToDefaults() {
        SroSessionService.start(app, "", "");
        Notification n = notificationOf(promote());
        // Empty title and text are replaced by non-empty defaults rather than shown blank.
        assertFalse(TextUtils.isEmpty(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertFalse(TextUtils.isEmpty(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    @Test
    public void stopAfterPromotionStopsTheServiceAndDestroyReleasesTheWakeLock() {
        SroSessionService.start(app, "t", "x");
        ServiceController<SroSessionService> session = promote();
        SroSessionService.stop(app);
        assertEquals(SroSessionService.class.getName(),
            shadowOf(app).getNextStoppedService().getComponent().getClassName());
        session.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void stopBeforePromotionStopsOnPromotionWithoutWakeLock() {
        SroSessionService.start(app, "t", "x");
        SroSessionService.stop(app);
        // Before promotion no stopService is recorded; the stop is held until the service starts.
        assertNull(shadowOf(app).getNextStoppedService());
        ServiceController<SroSessionService> session = promote();
        // On promotion the service stops itself, and getLatestWakeLock stays null because no lock
        // is ever created.
        assertTrue(shadowOf(session.get()).isStoppedBySelf());
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void removingTheTaskStopsTheService() {
        SroSessionService.start(app, "t", "x");
        ServiceController<SroSessionService> session = promote();
        // onTaskRemoved is called with a null intent, and the service must still stop itself.
        session.get().onTaskRemoved(null);
        assertTrue(shadowOf(session.get()).isStoppedBySelf());
    }
}
