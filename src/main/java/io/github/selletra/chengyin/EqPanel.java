/*
 * The style tiles of the main page: Style.ALL's presets in order, then the custom-curve tile at
 * index Style.CUSTOM, two to a row. Each tile is built by StyleActivity.tile and kept in
 * StyleActivity.tiles in index order, so sync can highlight tiles[style]; a tap goes through pick.
 * Below them one link row opens the system's own sound settings through openOriginal.
 */
package io.github.selletra.chengyin;

import android.widget.LinearLayout;

/** 音效风格格子 + 系统音质音效入口 */
final class EqPanel extends LinearLayout {

    /**
     * `changed` is the page's reload-and-repaint, for changes the panel stores itself. Every tap
     * goes through `pick`, which repaints already, so nothing here calls it.
     */
    EqPanel(StyleActivity a, Runnable changed) {
        super(a);
        setOrientation(VERTICAL);
        addView(a.section("音效风格"));
        LinearLayout row = null;
        for (int i = 0; i <= Style.CUSTOM; i++) {
            final int idx = i;
            LinearLayout t = i < Style.CUSTOM
                    ? a.tile((String) Style.ALL[i][0], (String) Style.ALL[i][1], (int) Style.ALL[i][2])
                    : a.tile(Style.name(Style.CUSTOM), "逐段微调 自成一派", R.drawable.i_pulse);
            StyleActivity.pressable(t);
            t.setOnClickListener(v -> a.pick(idx));
            a.tiles.add(t);
            // 两格一行，行间 8dp
            if (i % 2 == 0) {
                row = new LinearLayout(a);
                LayoutParams rlp = new LayoutParams(LayoutParams.MATCH_PARENT, a.dp(84));
                if (i > 0) rlp.topMargin = a.dp(8);
                addView(row, rlp);
            }
            LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
            if (i % 2 == 1) lp.leftMargin = a.dp(8);
            row.addView(t, lp);
        }
        addView(a.section("系统"));
        a.group(this).addView(a.link("系统音质音效", "打开系统自带的音效设置", a::openOriginal));
    }
}
