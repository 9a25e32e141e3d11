/*
 * Exposes the current effect state to other processes. call() reads preferences and the active
 * output category into a Bundle, and openFile() hands out the custom wallpaper file read-only.
 * Query, insert, delete and update do nothing.
 */
package io.github.selletra.chengyin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

/**
 * 跨进程共享状态：call() 返回开关(on)、风格名(style)、输出类别名(cat)、环绕(sur)、
 * 壁纸开关(bg)、壁纸版本号(bgv)、卡片透明度(bga)；openFile(".../bg") 只读返回自定义壁纸文件。
 */
public class StatusProvider extends ContentProvider {

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri u) { return null; }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // The method name and arg are never consulted, so every call returns the same keys. An
        // exception stops the filling, so a caller may get a partial or empty Bundle. The Bundle
        // is never null, and callers must default any missing key.
        Bundle b = new Bundle();
        try {
            SharedPreferences sp = Fx.prefs(getContext());
            String cat = Style.cat(getContext());
            b.putBoolean("on", sp.getBoolean("master", false));
            b.putString("style", Style.name(Style.current(sp, cat)));
            b.putString("cat", Style.catName(cat));
            b.putBoolean("sur", Fx.surOn(sp, cat));
            // 自定义壁纸：开关 + 版本号 + 卡片透明度
            b.putBoolean("bg", sp.getBoolean(Bg.KEY_ON, false));
            b.putLong("bgv", sp.getLong(Bg.KEY_VER, 0));
            b.putInt("bga", sp.getInt(Bg.KEY_ALPHA, 0));
        } catch (Throwable ignore) { }
        return b;
    }

    // 只读暴露自定义壁纸文件（路径末段须为 bg）
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any other last segment, or none, fails. The requested mode is ignored, and the
        // descriptor is always read-only.
        if (!"bg".equals(uri.getLastPathSegment()))
            throw new FileNotFoundException();
        return ParcelFileDescriptor.open(Bg.file(getContext()),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
