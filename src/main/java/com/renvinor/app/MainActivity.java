/*
 * Launch entry: applies the splash theme before creation, initializes Api, then opens ChatActivity
 * when signed in or SignInActivity otherwise and finishes itself.
 */
package com.renvinor.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle b) {

        setTheme(R.style.Splash);

        super.onCreate(b);

        Api.init(this);

        Intent next = Api.signedIn()

                ? new Intent(this, ChatActivity.class)

                : new Intent(this, SignInActivity.class);

        startActivity(next);

        finish();
    }
}
