/*
 * Base screen of the Bellebex apps: a dark, scrolling page with a header that shows screenTitle()
 * and a body column that subclasses fill in build(). A long press on the title opens the
 * self-check, which lists the row a subclass gives in selfCheckExtra().
 */
package com.bellebex.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public abstract class BellebexActivity extends Activity {

    private static final int PASSED = 0xFF5FC48A, FAILED = 0xFFE0705F;

    protected LinearLayout body;

    protected abstract String screenTitle();

    protected abstract void build();

    /** One self-check row {name, "1" passed or "0" failed, detail}, or null for none. */
    protected String[] selfCheckExtra() { return null; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = Ui.col(this);
        root.setPadding(dp(16), dp(20), dp(16), dp(20));
        TextView title = Ui.tv(this, screenTitle(), 22, Ui.TEXT, true);
        title.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) { selfCheck(); return true; }
        });
        root.addView(title);
        body = Ui.col(this);
        root.addView(body, Ui.full());

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.BG);
        scroll.addView(root);
        setContentView(scroll);
        build();
    }

    protected void addSection(String name) {
        body.addView(Ui.spacer(this, 18));
        body.addView(Ui.tv(this, name, 16, Ui.TEXT, true));
        body.addView(Ui.spacer(this, 8));
    }

    protected int dp(int v) { return Ui.px(this, v); }

    protected void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    private void selfCheck() {
        LinearLayout col = Ui.col(this);
        col.setPadding(dp(18), dp(18), dp(18), 0);
        String[] r = selfCheckExtra();
        if (r != null) {
            boolean ok = "1".equals(r[1]);
            col.addView(Ui.tv(this, r[0], 14, Ui.TEXT, true));
            col.addView(Ui.tv(this, ok ? "✓ ناجح" : "✗ فشل", 13, ok ? PASSED : FAILED, true));
            col.addView(Ui.tv(this, r[2], 12, Ui.MUTED, false));
        }
        new AlertDialog.Builder(this)
                .setTitle("الفحص الذاتي")
                .setView(col)
                .setPositiveButton("تمام", null)
                .show();
    }
}
