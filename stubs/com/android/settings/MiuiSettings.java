/*
 * Stand-in for the Settings app's top page, com.android.settings.MiuiSettings, with its nested
 * HeaderAdapter and HeaderViewHolder: only the members the chengyin module hooks or reads, written
 * from the module's calls. onCreate lists the headers: updateHeaderList fills a few plain
 * android.preference.PreferenceActivity.Header rows, and the adapter (field mHeaders) binds each
 * header's title and summary into a row (holder field itemView, holding android.R.id.icon, title,
 * summary and widget_frame). The hooked methods updateHeaderList, onBindViewHolder and onResume run
 * through XposedBridge.invokeHooked, so the recorded hooks run around them as on a phone.
 */
package com.android.settings;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceActivity.Header;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.robv.android.xposed.XposedBridge;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MiuiSettings extends Activity {
    static final Method UPDATE, BIND, RESUME;
    static {
        try {
            UPDATE = MiuiSettings.class.getDeclaredMethod("updateHeaderList", List.class);
            BIND = HeaderAdapter.class.getDeclaredMethod("onBindViewHolder", HeaderViewHolder.class, int.class);
            RESUME = MiuiSettings.class.getDeclaredMethod("onResume");
        } catch (NoSuchMethodException e) { throw new ExceptionInInitializerError(e); }
    }
    static final String[][] ROWS = {{"WLAN", "已连接"}, {"蓝牙", "已开启"}, {"显示", "亮度、深色模式"}, {"声音", "音量、铃声"}};

    public LinearLayout mList;
    public HeaderAdapter mAdapter;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        mList = new LinearLayout(this);
        mList.setOrientation(LinearLayout.VERTICAL);
        mList.setBackgroundColor(0xFFF7F7F7);
        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        sv.addView(mList);
        setContentView(sv);
        List<Header> headers = new ArrayList<>();
        updateHeaderList(headers);
        mAdapter = new HeaderAdapter(headers);
        for (int i = 0; i < headers.size(); i++) {
            HeaderViewHolder h = new HeaderViewHolder(row());
            mAdapter.onBindViewHolder(h, i);
            mList.addView(h.itemView);
        }
    }

    /** Adds the plain rows that the list does not hold yet; other entries stay where they are. */
    @SuppressWarnings("unchecked")
    public void updateHeaderList(List<Header> target) {
        XposedBridge.invokeHooked(UPDATE, this, new Object[]{target}, a -> {
            List<Header> list = (List<Header>) a[0];
            for (String[] r : ROWS) {
                boolean has = false;
                for (Header h : list) has |= r[0].equals(h.title);
                if (has) continue;
                Header h = new Header();
                h.title = r[0];
                h.summary = r[1];
                list.add(h);
            }
            return null;
        });
    }

    @Override
    protected void onResume() {
        XposedBridge.invokeHooked(RESUME, this, new Object[0], a -> { super.onResume(); return null; });
    }

    /** A row: icon, a column with title and summary, and the widget frame. */
    public View row() {
        int p = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(p, p, p, p);
        row.setBackgroundColor(0xFFFFFFFF);
        ImageView icon = new ImageView(this);
        icon.setId(android.R.id.icon);
        row.addView(icon, new LinearLayout.LayoutParams(p * 3 / 2, p * 3 / 2));
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        lp.leftMargin = p;
        row.addView(col, lp);
        TextView title = new TextView(this);
        title.setId(android.R.id.title);
        title.setTextSize(17);
        title.setTextColor(0xFF000000);
        col.addView(title);
        TextView summary = new TextView(this);
        summary.setId(android.R.id.summary);
        summary.setTextColor(0xFF8A8A8F);
        col.addView(summary);
        LinearLayout widget = new LinearLayout(this);
        widget.setId(android.R.id.widget_frame);
        row.addView(widget);
        return row;
    }

    public static class HeaderViewHolder {
        public final View itemView;

        public HeaderViewHolder(View itemView) { this.itemView = itemView; }
    }

    public static class HeaderAdapter {
        List<Header> mHeaders;

        public HeaderAdapter(List<Header> headers) { mHeaders = headers; }

        public void onBindViewHolder(HeaderViewHolder holder, int position) {
            XposedBridge.invokeHooked(BIND, this, new Object[]{holder, position}, a -> {
                Header h = mHeaders.get((Integer) a[1]);
                View v = ((HeaderViewHolder) a[0]).itemView;
                ((TextView) v.findViewById(android.R.id.title)).setText(h.title);
                ((TextView) v.findViewById(android.R.id.summary)).setText(h.summary);
                return null;
            });
        }
    }
}
