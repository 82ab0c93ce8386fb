package com.renvinor.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvinor.stub.StubServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Runs the app's screens against the stand-in server, started in-process unless renvinor.server names one. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Before public void server() throws Exception {
        if (System.getProperty("renvinor.server") == null)
            System.setProperty("renvinor.server", StubServer.start(0, "stubs/seed.json").url());
    }

    /** Idles the main looper until done holds, for the screens' background calls. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The first text view under root whose text or hint holds text, or null. */
    static TextView find(View root, String text) {
        if (root instanceof TextView && (String.valueOf(((TextView) root).getText()).contains(text)
                || String.valueOf(((TextView) root).getHint()).contains(text))) return (TextView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static TextView find(Activity a, String text) { return find(a.getWindow().getDecorView(), text); }

    /** Taps the view showing text, or the row holding it. */
    static void click(Activity a, String text) {
        View v = find(a, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String started(Activity a) { return shadowOf(a).getNextStartedActivity().getComponent().getClassName(); }

    /** Plays the browser: asks the stand-in's authorize with the started intent's query and returns its Location. */
    static String browse(Intent browser) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Api.BASE + "/desktop/authorize?" + browser.getData().getEncodedQuery()).openConnection();
        c.setInstanceFollowRedirects(false);
        c.getResponseCode();
        return c.getHeaderField("Location");
    }

    /** Signs in through SignInActivity as a person would and returns the sign-in screen. */
    static SignInActivity signIn() throws Exception {
        ActivityController<SignInActivity> c = Robolectric.buildActivity(SignInActivity.class).setup();
        click(c.get(), "Sign in with Renvinor");
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(browse(shadowOf(c.get()).getNextStartedActivity()))));
        waitFor(() -> c.get().isFinishing());
        return c.get();
    }
}
