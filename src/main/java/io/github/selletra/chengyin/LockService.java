/*
 * Keeps a foreground service alive while effects are locked, and re-applies them from preferences
 * when audio devices come or go or preferences change. Device callbacks and preference changes
 * both go through reapplySoon, which debounces onto a main-thread Handler. The delayed reapply
 * runs Fx.applyFromPrefs only while Fx.uiAlive is false, then refreshes the notification. onCreate
 * creates the channel before going foreground, and onDestroy undoes every registration and
 * releases effects when no UI remains.
 */
package io.github.selletra.chengyin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * 锁定后台服务。
 *
 * 职责：
 *   1. 启动一条前台通知；
 *   2. 监听系统音频设备回调（设备接入/移除时重应用）；
 *   3. 监听偏好变更并重应用；
 *   4. 主界面未存活时由本服务应用效果，界面存活时交给界面；
 *   5. 不锁定则自停。
 */
public class LockService extends Service {

    static final String ACTION_SET = "io.github.selletra.chengyin.SET";
    static final String ACTION_UNLOCK = "io.github.selletra.chengyin.UNLOCK";
    static final String EXTRA_SET = "set";

    /** 批量写入偏好：逗号分隔的 key:type:value，type 为 i/b/s。 */
    static void applySet(SharedPreferences sp, String o) {
        // Null or empty input writes nothing and does not open an editor.
        if (o == null || o.isEmpty()) return;
        SharedPreferences.Editor e = sp.edit();
        for (String k : o.split(",")) {
            // Splitting with limit 3 keeps colons inside a string value. For example
            // "gain:i:3,on:b:true" stores int 3 and boolean true. A token with fewer than three
            // fields, an unknown type letter or an unparsable int is skipped, and the rest still
            // apply.
            String[] f = k.split(":", 3);
            // 键名只收字母数字下划线，长度 1~40
            if (f.length != 3 || !f[0].matches("[A-Za-z0-9_]{1,40}")) continue;
            try {
                switch (f[1]) {
                    case "i": e.putInt(f[0], Integer.parseInt(f[2])); break;
                    case "b": e.putBoolean(f[0], Boolean.parseBoolean(f[2])); break;
                    case "s": e.putString(f[0], f[2]); break;
                }
            } catch (Throwable ignore) { /* skip bad token */ }
        }
        // commit writes every accepted key in one synchronous batch, so callers see them all
        // persisted when it returns.
        e.commit();
    }

    static final String CH = "lock";
    /** 服务是否在运行。 */
    static boolean running = false;

    static void start(Context c) {
        // A service started this way must call startForeground soon after; onStartCommand does
        // that as its first step.
        Intent i = new Intent(c, LockService.class);
        // 拉起失败时静默忽略
        try { c.startForegroundService(i); } catch (Throwable ignore) {}
    }
    static void stop(Context c) { /* no-op */ }

    AudioManager am;
    /**
     * The Handler receives the audio device callbacks and runs the debounced reapply, so both run
     * on the main thread.
     */
    final Handler h = new Handler(Looper.getMainLooper());

    final AudioDeviceCallback routeCb = new AudioDeviceCallback() {
        @Override public void onAudioDevicesAdded(AudioDeviceInfo[] a) { reapplySoon(); }
        @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] r) { reapplySoon(); }
    };

    // 偏好变更后延迟重应用
    final SharedPreferences.OnSharedPreferenceChangeListener prefCb =
            (sp, k) -> reapplySoon();

    final Runnable reapply = () -> {
        // A live UI applies effects itself, so then only the notification text is refreshed.
        if (!Fx.uiAlive) Fx.applyFromPrefs(this);
        updateNote();
    };

    void reapplySoon() {
        // Removing before posting means a burst of events within 250 ms yields a single reapply,
        // 250 ms after the last one.
        h.removeCallbacks(reapply);
        h.postDelayed(reapply, 250);
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        // 通道须在升前台之前建好
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null && nm.getNotificationChannel(CH) == null) {
            NotificationChannel c = new NotificationChannel(CH, "锁定后台",
                    NotificationManager.IMPORTANCE_LOW);
            c.setDescription("音效锁定时常驻，划掉后台也保持生效");
            c.setShowBadge(false);
            nm.createNotificationChannel(c);
        }
        goForeground();
        am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am != null) am.registerAudioDeviceCallback(routeCb, h);
        Fx.prefs(this).registerOnSharedPreferenceChangeListener(prefCb);
        // Applies effects once at creation, because no change event may arrive while the UI is
        // absent.
        if (!Fx.uiAlive) Fx.applyFromPrefs(this);
    }

    /** 构造前台通知（API31+ 立即显示）。 */
    Notification build() {
        // The title shows whether the master switch is on.
        boolean on = Fx.prefs(this).getBoolean("master", false);
        Intent open = new Intent(this, StyleActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = new Notification.Builder(this, CH)
                .setSmallIcon(R.drawable.i_lock)
                .setContentTitle(on ? "澄音 · 后台常驻" : "澄音 · 后台常驻（音效关闭）")
                .setContentText("划掉后台也保持生效")
                .setOngoing(true)
                .setShowWhen(false)
                .setContentIntent(pi);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        return b.build();
    }

    /** 升前台；带类型失败时退回不带类型的调用。 */
    void goForeground() {
        Notification n = build();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                startForeground(7, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            else
                startForeground(7, n);
        } catch (Throwable sec) {
            // If the typed call throws, it retries without a type. A failure of both is swallowed
            // and the service keeps running.
            try { startForeground(7, n); } catch (Throwable ignore) {}
        }
    }

    /** 刷新通知文本。 */
    void updateNote() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Posting with id 7, the same id passed to startForeground, replaces the foreground
        // notification instead of adding a second one.
        try { nm.notify(7, build()); } catch (Throwable ignore) {}
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        // This runs even when the service is about to stop, because a start through
        // startForegroundService still requires the startForeground call.
        goForeground();
        if (i != null && ACTION_SET.equals(i.getAction())) applySet(Fx.prefs(this), i.getStringExtra(EXTRA_SET));
        if (i != null && ACTION_UNLOCK.equals(i.getAction())) Fx.prefs(this).edit().putBoolean("lock", false).apply();

        // 不锁定 → 自停
        if (!Fx.locked(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!Fx.uiAlive)
            Fx.applyFromPrefs(this);

        // While locked, START_STICKY lets the system recreate the service after it is killed. When
        // unlocked, START_NOT_STICKY above prevents that.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        // Drops any pending reapply so it cannot run after the service is destroyed.
        h.removeCallbacksAndMessages(null);
        try { if (am != null) am.unregisterAudioDeviceCallback(routeCb); } catch (Throwable ignore) {}
        Fx.prefs(this).unregisterOnSharedPreferenceChangeListener(prefCb);
        // 界面未存活时释放效果
        if (!Fx.uiAlive) Fx.release();
        super.onDestroy();
    }
}
