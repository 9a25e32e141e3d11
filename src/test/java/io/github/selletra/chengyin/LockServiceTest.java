/*
 * Robolectric tests of LockService, the foreground service that keeps the effects applied while
 * the lock preference is on, and of the boot broadcast that starts it. Each test resets the shared
 * effects, the static uiAlive flag and the preferences, since all three outlive a test.
 * startNext() replays a start by handing the intent recorded by the shadow application to a built
 * service, and deviceRange() prepares Fx.eq before the service applies. Timing tests advance the
 * main looper by hand to check that output-device and preference changes are merged into one
 * reapply 250 ms after the last change, seen as a new notification under id 7.
 */
package io.github.selletra.chengyin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {
    Application app;
    SharedPreferences sp;
    /**
     * The main looper only runs posted work when a test advances it, which lets the delays be
     * checked to the millisecond.
     */
    ShadowLooper main;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        main = shadowOf(Looper.getMainLooper());
        Fx.release();
        // Static and set by the main page; cleared so the page counts as gone in every test.
        Fx.uiAlive = false;
        sp = Fx.prefs(app);
        sp.edit().clear().commit();
    }

    @After public void tearDown() {
        Fx.release();
        // Cleared again so values a test wrote don't reach other test classes using the same
        // preferences file.
        sp.edit().clear().commit();
    }

    /** Takes the intent that Android would deliver from the last startForegroundService. */
    ServiceController<LockService> startNext() {
        // The shadow records started services in order and each call consumes the next one, so
        // calls must follow the starts one for one.
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(LockService.class.getName(), i.getComponent().getClassName());
        // create() and then startCommand with flags 0 and startId 1 run the service as a first
        // start would.
        return Robolectric.buildService(LockService.class, i).create().startCommand(0, 1);
    }

    /**
     * Effects are read from Fx.eq: ShadowAudioEffect.getAudioEffects() stays empty at sdk 35 (its
     * native_setup shadow has the pre-S signature), and the shadow equalizer reports a level range
     * of 0..0, so the shared one gets a device's +-15 dB before the service applies anything.
     */
    static void deviceRange() {
        // ensure() sets made, so the service's own ensure() later returns early and keeps this
        // equalizer and its range.
        Fx.ensure();
        Fx.eq.setParameter(new int[]{Equalizer.PARAM_LEVEL_RANGE}, new short[]{-1500, 1500});
    }

    static String title(Notification n) {
        // Reads the title extra; throws if the notification has none.
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    ShadowNotificationManager notes() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    @Test public void lockedRunsInForegroundAndAppliesEffects() throws Exception {
        // 300 mB lies inside the ±1500 range, so band 0 must read back unchanged.
        sp.edit().putBoolean("lock", true).putBoolean("master", true).putInt("speaker_eq0", 300).commit();
        deviceRange();
        LockService.start(app);
        LockService s = startNext().get();
        assertFalse(shadowOf(s).isStoppedBySelf());
        // The foreground notification uses id 7 and channel "lock"; the later tests look it up by
        // that id.
        assertEquals(7, shadowOf(s).getLastForegroundNotificationId());
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("lock", n.getChannelId());
        assertEquals("澄音 · 后台常驻", title(n));
        // Sending the content intent records an activity start on the shadow application, which
        // shows that a tap opens StyleActivity.
        n.contentIntent.send();
        assertEquals(StyleActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Fx.eq.getEnabled());
        assertEquals(300, Fx.eq.getBandLevel((short) 0));
    }

    @Test public void notLockedStopsItself() {
        // With no lock key the service stops itself right after its first start.
        LockService.start(app);
        assertTrue(shadowOf(startNext().get()).isStoppedBySelf());
    }

    @Test public void setWritesListAndUnlockStops() {
        sp.edit().putBoolean("lock", true).commit();
        // Both actions must resolve to LockService, and it must be exported, so that other apps
        // can send them.
        for (String a : new String[]{LockService.ACTION_SET, LockService.ACTION_UNLOCK}) {
            ServiceInfo si = app.getPackageManager()
                    .resolveService(new Intent(a).setPackage(app.getPackageName()), 0).serviceInfo;
            assertEquals(LockService.class.getName(), si.name);
            assertTrue(si.exported);
        }
        app.startForegroundService(new Intent(LockService.ACTION_SET).setClass(app, LockService.class)
                .putExtra(LockService.EXTRA_SET, "master:b:true,gain:i:3,name:s:a:b,bad,x:i:nope,-:i:1"));
        ServiceController<LockService> c = startNext();
        assertEquals(new HashSet<>(Arrays.asList("lock", "master", "gain", "name")), sp.getAll().keySet());
        assertTrue(sp.getBoolean("master", false));
        assertEquals(3, sp.getInt("gain", 0));
        assertEquals("a:b", sp.getString("name", null));
        // Still locked after SET, so the service keeps running.
        assertFalse(shadowOf(c.get()).isStoppedBySelf());

        app.startForegroundService(new Intent(LockService.ACTION_UNLOCK).setClass(app, LockService.class));
        // withIntent with startId 2 delivers UNLOCK to the same instance, as a second start would.
        c.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertFalse(Fx.locked(app));
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    @Test public void deviceAndPrefChangesReapplyOnce250msAfterLast() {
        sp.edit().putBoolean("lock", true).putBoolean("master", true)
                .putInt("speaker_eq0", 100).putInt("headset_eq0", 300).commit();
        deviceRange();
        LockService.start(app);
        startNext();
        // Notifications are compared by identity: a reapply posts a new object under id 7, and the
        // same object means no reapply yet.
        Notification n0 = notes().getNotification(7);

        // A wired headset switches the category from speaker to headset.
        shadowOf(app.getSystemService(AudioManager.class)).addOutputDevice(AudioDeviceInfoBuilder
                .newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build(), true);
        // 249 ms after the device arrives nothing has run: same notification, and band 0 still has
        // the speaker's 100.
        main.idleFor(Duration.ofMillis(249));
        assertSame(n0, notes().getNotification(7));
        assertEquals(100, Fx.eq.getBandLevel((short) 0));
        // The 250th millisecond fires the reapply in the headset category, so band 0 becomes
        // headset_eq0's 300.
        main.idleFor(Duration.ofMillis(1));
        Notification n1 = notes().getNotification(7);
        assertNotSame(n0, n1);
        assertEquals(300, Fx.eq.getBandLevel((short) 0));

        // Two preference changes 200 ms apart: one reapply, 250 ms after the second.
        sp.edit().putBoolean("master", false).apply();
        main.idleFor(Duration.ofMillis(200));
        sp.edit().putInt("headset_eq1", 50).apply();
        // The second change restarted the 250 ms wait, so 449 ms after the first change the
        // effects are still on.
        main.idleFor(Duration.ofMillis(249));
        assertSame(n1, notes().getNotification(7));
        assertTrue(Fx.eq.getEnabled());
        // The single reapply reads master off: the title gets its off suffix and the equalizer is
        // disabled.
        main.idleFor(Duration.ofMillis(1));
        Notification n2 = notes().getNotification(7);
        assertNotSame(n1, n2);
        assertEquals("澄音 · 后台常驻（音效关闭）", title(n2));
        assertFalse(Fx.eq.getEnabled());
        // Two more seconds without a change post nothing, so the first change left no late second
        // reapply.
        main.idleFor(Duration.ofSeconds(2));
        assertSame(n2, notes().getNotification(7));
    }

    @Test public void destroyUnregistersAndReleases() {
        sp.edit().putBoolean("lock", true).putBoolean("master", true).commit();
        LockService.start(app);
        ServiceController<LockService> c = startNext();
        Equalizer e = Fx.eq;
        assertTrue(e.getEnabled());
        // Destroy releases the effects: Fx.eq becomes null and the old equalizer throws
        // IllegalStateException.
        c.destroy();
        assertNull(Fx.eq);
        assertThrows(IllegalStateException.class, e::getEnabled);  // released
        Notification n = notes().getNotification(7);
        // After destroy, a new output device and a preference change must neither post a
        // notification nor rebuild the effects, which shows both listeners were removed.
        shadowOf(app.getSystemService(AudioManager.class)).addOutputDevice(AudioDeviceInfoBuilder
                .newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build(), true);
        sp.edit().putInt("speaker_eq0", 200).apply();
        main.idleFor(Duration.ofSeconds(1));
        assertSame(n, notes().getNotification(7));
        assertNull(Fx.eq);
    }

    @Test public void bootStartsServiceOnlyWhenLocked() {
        sp.edit().putBoolean("lock", true).commit();
        // main.idle() runs the delivered broadcast, whose receiver starts LockService because lock
        // is set.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        main.idle();
        assertEquals(LockService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // With lock false the same broadcast starts nothing.
        sp.edit().putBoolean("lock", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        main.idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
