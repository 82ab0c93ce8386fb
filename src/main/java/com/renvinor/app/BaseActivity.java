/*
 * Base of the app's screens: initializes Api, so a screen opened straight from an intent works,
 * and makes the screen's Ui before the subclass builds its views. style() gives the root the paper
 * background with matching system bars, and openWeb() opens a server page in the browser.
 */
package com.renvinor.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

public class BaseActivity extends Activity {
    protected Ui ui;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Api.init(this);
        ui = new Ui(this);
    }

    protected void style(View root) {
        root.setBackgroundColor(ui.paper);
        getWindow().setStatusBarColor(ui.paper);
        getWindow().setNavigationBarColor(ui.paper);
        root.setSystemUiVisibility(ui.night ? 0
                : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    protected void openWeb(String path) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Api.BASE + path)));
    }
}
