/*
 * The look shared by every screen, made by BaseActivity for each one: the day or night colour set
 * chosen by the theme preference, the font style preference for serif titles, and small factories
 * for text, pills, rounded backgrounds and tinted icons. tick() gives haptic feedback while the
 * haptic preference is on.
 */
package com.renvinor.app;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

final class Ui {
    final boolean night;
    final int paper, ink, accent, muted, faint, drawer, raised, line, danger;
    private final Context context;
    private final boolean sans;

    Ui(Context context) {
        this.context = context;
        String theme = Api.prefs().getString("theme", "system");
        night = "system".equals(theme)
                ? (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                : "dark".equals(theme);
        sans = "sans".equals(Api.prefs().getString("font", "default"));
        paper = night ? 0xFF1F1E1D : 0xFFFAF9F5;
        ink = night ? 0xFFF5F4ED : 0xFF141413;
        accent = night ? 0xFFD97757 : 0xFFC96442;
        muted = night ? 0xFFC2C0B6 : 0xFF5E5D59;
        faint = night ? 0xFF8F8D86 : 0xFF87867F;
        drawer = night ? 0xFF262624 : 0xFFF0EEE6;
        raised = night ? 0xFF30302E : 0xFFFFFFFF;
        line = night ? 0xFF3E3E3A : 0xFFE3E0D6;
        danger = night ? 0xFFF0726A : 0xFFB3261E;
    }

    int dp(float value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }

    TextView text(String value, float sp, int color, int style) {
        TextView t = new TextView(context);
        t.setText(value); t.setTextSize(sp); t.setTextColor(color);
        t.setTypeface(Typeface.create(Typeface.SANS_SERIF, style));
        return t;
    }

    /** Titles: serif, or sans when the font preference says so. */
    TextView serif(String value, float sp, int color) {
        TextView t = text(value, sp, color, Typeface.NORMAL);
        t.setTypeface(sans ? Typeface.SANS_SERIF : Typeface.SERIF);
        return t;
    }

    TextView pill(String label, boolean primary) {
        TextView t = text(label, 16, primary ? Color.WHITE : ink, Typeface.BOLD);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(24), dp(14), dp(24), dp(14));
        t.setBackground(round(primary ? accent : raised, 26, primary ? 0 : line));
        return t;
    }

    /** A rounded fill; a stroke colour of 0 draws no outline. */
    GradientDrawable round(int fill, int radiusDp, int strokeColor) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill); g.setCornerRadius(dp(radiusDp));
        if (strokeColor != 0) g.setStroke(Math.max(1, dp(1)), strokeColor);
        return g;
    }

    /** R.drawable.ic_name, tinted. */
    ImageView icon(String name, int tint, int sizeDp) {
        ImageView i = new ImageView(context);
        i.setImageResource(context.getResources().getIdentifier("ic_" + name, "drawable", context.getPackageName()));
        i.setColorFilter(tint);
        i.setLayoutParams(new ViewGroup.LayoutParams(dp(sizeDp), dp(sizeDp)));
        return i;
    }

    /** The icons are plain shapes, so the button also shows its name as a short word below it. */
    FrameLayout iconButton(String name, int tint, int background, int sizeDp, int iconDp) {
        FrameLayout f = new FrameLayout(context);
        f.setBackground(round(background, sizeDp / 2, 0));
        f.setLayoutParams(new ViewGroup.LayoutParams(dp(sizeDp), dp(sizeDp)));
        f.addView(icon(name, tint, iconDp / 2), new FrameLayout.LayoutParams(dp(iconDp / 2), dp(iconDp / 2),
                Gravity.CENTER_HORIZONTAL | Gravity.TOP));
        TextView word = text(name, 9, tint, Typeface.BOLD);
        f.addView(word, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
        f.setPadding(0, dp(sizeDp - iconDp) / 2, 0, dp(sizeDp - iconDp) / 2 - dp(2));
        return f;
    }

    void tick(View v) {
        if (Api.prefs().getBoolean("haptic", true)) v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }
}
