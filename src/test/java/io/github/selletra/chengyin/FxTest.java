/*
 * Robolectric tests of the global effects as Style.apply, Style.setMaster, StyleActivity's
 * switches and Fx.route drive them, reading back what Fx set on the equalizer and, by reflection,
 * on the private bass, loudness and virtualizer fields. Each test starts from cleared preferences
 * and freshly built effects; setUp then gives the shared equalizer a ±1500 mB range and five
 * centre frequencies, which applyFromPrefs reads for clamping and for the detail lifts. tearDown
 * releases the effects so no instance outlives its test. With no output device added the category
 * is the speaker's, so most keys here start with "speaker_".
 */
package io.github.selletra.chengyin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.audiofx.BassBoost;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.Virtualizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

import java.util.ArrayList;
import java.util.List;

/** The effects as the program drives them: Style.apply, Style.setMaster and the page's switches. */
@RunWith(RobolectricTestRunner.class)
public class FxTest {
    /**
     * Centres in millihertz, as getCenterFreq returns them: 60, 230, 910, 3600 and 14000 Hz once
     * Fx divides by 1000.
     */
    static final int[] CENTRES = {60000, 230000, 910000, 3600000, 14000000};
    Application app;
    AudioManager am;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        Fx.prefs(app).edit().clear().commit();
        // Release before ensure, since ensure() returns early while made is still set from an
        // earlier test; each test thus gets new effect objects.
        Fx.release();
        Fx.ensure();
        // Robolectric's equalizer reports an empty level range and no centre frequencies: give it
        // those of a common five-band device.
        Fx.eq.setParameter(new int[]{1}, new short[]{-1500, 1500});
        for (int b = 0; b < 5; b++) Fx.eq.setParameter(new int[]{3, b}, new int[]{CENTRES[b]});
    }

    @After
    public void tearDown() {
        Fx.release();
    }

    @SuppressWarnings("unchecked")
    static <T> T effect(String name) throws Exception {
        java.lang.reflect.Field f = Fx.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(null);
    }

    int[] bands() {
        int[] l = new int[5];
        // Reads back the levels actually set, that is, what applyFromPrefs wrote after adding
        // lifts and clamping.
        for (short i = 0; i < 5; i++) l[i] = Fx.eq.getBandLevel(i);
        return l;
    }

    @Test
    public void presetReachesEffectsAndMasterOffDisablesThem() throws Exception {
        // The expected values are those preset 3 writes for the speaker: five band levels, bass
        // 650, loudness gain 250 and no surround.
        Style.apply(app, 3);
        assertArrayEquals(new int[]{500, 400, 0, 200, 300}, bands());
        assertTrue(Fx.eq.getEnabled());
        BassBoost bass = effect("bass");
        LoudnessEnhancer loud = effect("loud");
        Virtualizer virt = effect("virt");
        assertEquals(650, bass.getRoundedStrength());
        assertTrue(bass.getEnabled());
        assertEquals(250f, loud.getTargetGain(), 0f);
        assertFalse(virt.getEnabled());

        // Preset 2 turns surround on, so the virtualizer becomes enabled with strength 600.
        Style.apply(app, 2);
        assertTrue(virt.getEnabled());
        assertEquals(600, virt.getRoundedStrength());

        Style.setMaster(app, false);
        assertFalse(Fx.eq.getEnabled() || bass.getEnabled() || loud.getEnabled() || virt.getEnabled());
    }

    @Test
    public void bandsAreClampedToTheDeviceRange() {
        // 2400 and -2400 lie past the ±1500 range from setUp, so they land on 1500 and -1500;
        // untouched bands stay 0.
        Fx.prefs(app).edit().putInt("speaker_eq0", 2400).putInt("speaker_eq1", -2400).commit();
        Style.setMaster(app, true);
        assertArrayEquals(new int[]{1500, -1500, 0, 0, 0}, bands());
    }

    @Test
    public void eachDetailSwitchMovesOnlyItsBands() throws Exception {
        StyleActivity a = Robolectric.buildActivity(StyleActivity.class).setup().get();
        // Music volume stands at 0 of 15, so loudness compensation gives its full lift.
        int[][] want = {
                {0, 0, 0, 0, 300},     // _air: 8-16 kHz
                {0, 0, 0, 200, 0},     // _vfront: 1-4 kHz
                {0, 0, 0, 0, 0},       // _wide: no band, the virtualizer instead
                {0, 0, 200, 0, 0},     // _vclear: 500 Hz-2 kHz
                {600, 0, 0, 0, 600},   // _lcomp: lowest and highest band
        };
        Virtualizer virt = effect("virt");
        for (int i = 0; i < StyleActivity.DETAIL.length; i++) {
            // Each row of want matches one switch in StyleActivity.DETAIL order; only index 2,
            // _wide, enables the virtualizer, and the second click brings every band back to 0.
            a.detailSw[i].performClick();
            assertTrue(Fx.prefs(app).getBoolean("master", false));
            assertArrayEquals(StyleActivity.DETAIL[i][0], want[i], bands());
            assertEquals(i == 2, virt.getEnabled());
            a.detailSw[i].performClick();
            assertArrayEquals(new int[5], bands());
        }
        // This writes speaker_sur but no _surAmt, so Fx falls back to presetSurAmt() for the
        // strength.
        a.surSw.performClick();
        assertTrue(Fx.prefs(app).getBoolean("speaker_sur", false));
        assertTrue(virt.getEnabled());
        // No surround preset picked yet: the switch takes 影院's amount, 60.
        assertEquals(600, virt.getRoundedStrength());
    }

    @Test
    public void routeFollowsTheOutputDevices() {
        // Every case also lists the built-in speaker, which route() ignores; one case checks that
        // a wired headset beats A2DP, and the empty case gives "speaker".
        int[][] cases = {
                {},
                {AudioDeviceInfo.TYPE_BLUETOOTH_A2DP},
                {AudioDeviceInfo.TYPE_BLE_HEADSET},
                {AudioDeviceInfo.TYPE_HEARING_AID},
                {AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_WIRED_HEADSET},
                {AudioDeviceInfo.TYPE_WIRED_HEADPHONES},
                {AudioDeviceInfo.TYPE_USB_HEADSET},
        };
        String[] want = {"speaker", "bluetooth", "bluetooth", "bluetooth", "headset", "headset", "headset"};
        for (int k = 0; k < cases.length; k++) {
            List<AudioDeviceInfo> out = new ArrayList<>();
            out.add(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build());
            for (int t : cases[k]) out.add(AudioDeviceInfoBuilder.newBuilder().setType(t).build());
            // The shadow's output list is replaced each round, so earlier cases don't carry over.
            shadowOf(am).setOutputDevices(out);
            assertEquals(want[k], Fx.route(am)[0]);
        }
        // Settings follow the output: a preset applied on the headset stays the headset's.
        Style.apply(app, 1);
        // The last case left a USB headset as output, so the style key carries the headset prefix
        // and no speaker key is written.
        assertEquals(1, Fx.prefs(app).getInt("headset_style", -1));
        assertFalse(Fx.prefs(app).contains("speaker_style"));
    }

    @Test
    public void releaseThenApplyWorksAgain() {
        Style.apply(app, 0);
        android.media.audiofx.Equalizer first = Fx.eq;
        Fx.release();
        assertNull(Fx.eq);
        // applyFromPrefs calls ensure(), which builds a new equalizer because release() cleared
        // made.
        Fx.applyFromPrefs(app);
        assertNotNull(Fx.eq);
        assertNotSame(first, Fx.eq);
        assertTrue(Fx.eq.getEnabled());
    }
}
