/*
 * Runs on any broadcast it receives, without checking the intent action; LockService.start is
 * called when Fx.locked holds for the context.
 */
package io.github.selletra.chengyin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** 开机后若处于锁定状态则启动 LockService */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Fx.locked(context))
            LockService.start(context);
    }
}
