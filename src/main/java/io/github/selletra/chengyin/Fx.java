/*
 * Holds the effects on the global output mix (audio session 0) and applies what the preferences
 * store for the current output category. ensure() creates each effect once per process; one that
 * the device refuses stays null and the others still work. applyFromPrefs() disables everything
 * while the master is off; otherwise it writes the stored curve, bass, loudness and surround, with
 * the five detail switches adding fixed lifts or width on top. release() drops every effect so the
 * next ensure() creates them anew.
 */
package io.github.selletra.chengyin;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.Virtualizer;

/**
 * 全局音效：输出混音上的均衡器 / 低音 / 响度 / 虚拟环绕，按输出类别（有线 / 蓝牙 / 扬声器）从偏好套用。
 */
final class Fx {

    /** 均衡器频段数（均衡器建好后才有值） */
    static int bandCount;
    /** 主界面是否存活（存活时由界面应用效果） */
    static boolean uiAlive;

    /** EqActivity 读频段中心频率 */
    static Equalizer eq;
    /**
     * Each effect below is null until ensure() runs and stays null if the device refused it; every
     * use in this class checks for null first.
     */
    private static BassBoost bass;
    private static Virtualizer virt;
    private static LoudnessEnhancer loud;
    /**
     * Set at the start of ensure(), not after success, so refused effects are not retried on every
     * call; only release() clears it.
     */
    private static boolean made;

    private Fx() {}

    /** 全应用唯一的偏好文件；系统按文件名缓存，各处拿到的是同一实例。 */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("chengyin", Context.MODE_PRIVATE);
    }

    static boolean locked(Context c) {
        return prefs(c).getBoolean("lock", false);
    }

    /**
     * Per-category surround switch, e.g. key "headset_sur"; an absent key means off.
     */
    static boolean surOn(SharedPreferences sp, String cat) {
        return sp.getBoolean(cat + "_sur", false);
    }

    /** [0] = 当前输出类别：有线优先，其次蓝牙，否则扬声器。 */
    static String[] route(AudioManager am) {
        // Both flags are gathered before choosing, so wired wins over Bluetooth whatever order the
        // devices come in: A2DP plus a wired headset gives "headset". A null manager or no
        // matching device gives "speaker".
        boolean wired = false, bt = false;
        if (am != null) for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            switch (d.getType()) {
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                    wired = true; break;
                case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                case AudioDeviceInfo.TYPE_BLE_HEADSET:
                case AudioDeviceInfo.TYPE_BLE_SPEAKER:
                case AudioDeviceInfo.TYPE_BLE_BROADCAST:
                case AudioDeviceInfo.TYPE_HEARING_AID:
                    bt = true; break;
            }
        }
        return new String[]{wired ? "headset" : (bt ? "bluetooth" : "speaker")};
    }

    /** 每进程建一次；设备拒绝的效果留空，其余照常。 */
    static void ensure() {
        if (made) return;
        made = true;
        try { eq = new Equalizer(0, 0); bandCount = eq.getNumberOfBands(); } catch (Throwable t) { eq = null; }
        try { bass = new BassBoost(0, 0); } catch (Throwable t) { bass = null; }
        try { virt = new Virtualizer(0, 0); } catch (Throwable t) { virt = null; }
        try { loud = new LoudnessEnhancer(0); } catch (Throwable t) { loud = null; }
    }

    static void release() {
        // Each release has its own try, so one failure still lets the rest be released and every
        // field be nulled below; a released effect throws IllegalStateException when used.
        try { if (eq != null) eq.release(); } catch (Throwable ignore) {}
        try { if (bass != null) bass.release(); } catch (Throwable ignore) {}
        try { if (virt != null) virt.release(); } catch (Throwable ignore) {}
        try { if (loud != null) loud.release(); } catch (Throwable ignore) {}
        eq = null; bass = null; virt = null; loud = null;
        // Clearing made lets the next ensure(), which applyFromPrefs calls, build fresh instances.
        made = false;
    }

    private static int clamp(int v, int lo, int hi) {
        // When lo > hi, lo wins because max is taken last.
        return Math.max(lo, Math.min(hi, v));
    }

    /** 细节开关对频段 i（中心频率 hz）的固定提升，单位 mB。 */
    private static int lift(SharedPreferences sp, String cat, int hz, int i, int n, float quiet) {
        int mB = 0;
        if (sp.getBoolean(cat + "_air", false) && hz >= 8000 && hz <= 16000) mB += 300;
        if (sp.getBoolean(cat + "_vclear", false) && hz >= 500 && hz <= 2000) mB += 200;
        if (sp.getBoolean(cat + "_vfront", false) && hz >= 1000 && hz <= 4000) mB += 200;
        // 响度补偿：最低与最高频段，音量越小补得越多（满音量不补）
        if (sp.getBoolean(cat + "_lcomp", false) && (i == 0 || i == n - 1)) mB += Math.round(600 * quiet);
        return mB;
    }

    /** 未存环绕量时，取预设里开环绕那一档（影院）的量。 */
    private static int presetSurAmt() {
        // Takes the first Style.ALL row whose element 6 is true and returns its element 8, or 0
        // when no row has it; the casts rely on those elements being Boolean and Integer.
        for (Object[] s : Style.ALL) if ((boolean) s[6]) return (int) s[8];
        return 0;
    }

    static void applyFromPrefs(Context c) {
        // ensure() first, so a call after release() rebuilds the effects instead of finding all
        // four null.
        ensure();
        SharedPreferences sp = prefs(c);
        AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        String cat = Style.cat(c);
        boolean on = sp.getBoolean("master", false);
        // 先开关，再写参数：某个参数被设备拒绝时开关仍然生效
        if (eq != null) try {
            eq.setEnabled(on);
            if (on) {
                short n = eq.getNumberOfBands();
                short[] range = eq.getBandLevelRange();
                // A null AudioManager or a zero maximum gives quiet 0, so loudness compensation
                // then adds nothing.
                int max = am == null ? 0 : am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // quiet = 1 - volume / max, from 0 at full volume to 1 at silence; e.g. volume 5
                // of 15 gives 0.667 and an _lcomp lift of round(400.0) = 400 mB.
                float quiet = max <= 0 ? 0f
                        : 1f - am.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) max;
                for (short i = 0; i < n; i++) {
                    // The stored band value in mB plus the switch lifts is clamped to the device's
                    // range; e.g. a stored 1400 plus 300 from _air on a ±1500 device sets 1500.
                    int mB = sp.getInt(cat + "_eq" + i, 0)
                            + lift(sp, cat, eq.getCenterFreq(i) / 1000, i, n, quiet);
                    eq.setBandLevel(i, (short) clamp(mB, range[0], range[1]));
                }
            }
        } catch (Throwable ignore) {}
        if (bass != null) try {
            bass.setEnabled(on);
            // Strength is the stored value, default 0, clamped to 0..1000.
            if (on) bass.setStrength((short) clamp(sp.getInt(cat + "_bass", 0), 0, 1000));
        } catch (Throwable ignore) {}
        if (loud != null) try {
            loud.setEnabled(on);
            // Target gain is passed as stored, default 0, with no clamp.
            if (on) loud.setTargetGain(sp.getInt(cat + "_loud", 0));
        } catch (Throwable ignore) {}
        if (virt != null) try {
            // 宽声场：环绕关着也打开虚拟器拉宽
            boolean wide = sp.getBoolean(cat + "_wide", false);
            // The virtualizer runs only with master on and either surround or _wide; with both off
            // it is disabled even when master is on.
            boolean v = on && (surOn(sp, cat) || wide);
            virt.setEnabled(v);
            if (v) {
                // Strength = stored amount x 10, plus 300 for _wide, clamped to 0..1000; an absent
                // _surAmt takes presetSurAmt(). E.g. amount 60 alone gives 600, and 80 with _wide
                // gives 1100, clamped to 1000.
                virt.setStrength((short) clamp(sp.getInt(cat + "_surAmt", presetSurAmt()) * 10 + (wide ? 300 : 0), 0, 1000));
                int mode = sp.getInt(cat + "_surMode", 0);
                // Mode 0, also the default, skips forceVirtualizationMode and leaves the mode
                // unchanged.
                if (mode != 0) virt.forceVirtualizationMode(mode);
            }
        } catch (Throwable ignore) {}
    }
}
