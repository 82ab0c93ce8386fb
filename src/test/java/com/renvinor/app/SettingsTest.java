/*
 * Drives the settings screen after a sign-in. The account card and dialogs must show the server's
 * account, and each row must open the matching server page or system screen. Choices must persist
 * in Api.prefs and take effect on a new chat screen, and log out must end the session for the
 * server as well. The usage dialog must cover its unlimited, near-limit and used-up cases. open
 * and dialog are the shared steps, and dialog returns the message of the latest AlertDialog.
 */
package com.renvinor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends AppTest {
    private static SettingsActivity open() throws Exception {
        signIn();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // open returns only once the account's e-mail is on screen, so the tests that follow work
        // on a loaded screen.
        waitFor(() -> find(s, "ada@renvinor.example") != null);
        return s;
    }

    private static String dialog(SettingsActivity s, String row) {
        click(s, row);
        // Reads the latest dialog, so each call must follow the click that opens it.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test public void accountCardProfileAndUsageShowTheServersAccount() throws Exception {
        SettingsActivity s = open();
        assertEquals("Pro", find(s, "Pro").getText().toString());
        assertEquals("Ada Lovelace\nada@renvinor.example\n\nPlan: Pro", dialog(s, "Profile"));
        // The pattern accepts any percentage and token count but fixes the sentence layout and the
        // renewal time from the account record.
        assertTrue(dialog(s, "Usage").matches("(?s)You have used \\d+% of your allowance for this period\\.\n\n"
                + "Tokens this period:\nInput [\\d,]+ .*\nIt renews or ends on 2027-01-01 00:00:00 UTC\\."));
    }

    @Test public void rowsOpenTheServersPagesAndTheSystemScreens() throws Exception {
        SettingsActivity s = open();
        String[][] pages = {{"Billing", "/account/billing"}, {"Capabilities", "/account/capabilities"},
                {"Connectors", "/connectors"}, {"Sharing", "/account/privacy"}};
        for (String[] page : pages) {
            click(s, page[0]);
            // Each page row must start an Intent whose data is the base URL plus that page's path.
            assertEquals(Api.BASE + page[1], shadowOf(s).getNextStartedActivity().getDataString());
        }
        click(s, "info");
        // The info row opens a list dialog whose second item must lead to the privacy page.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(Api.BASE + "/privacy", shadowOf(s).getNextStartedActivity().getDataString());
        click(s, "Permissions");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(s).getNextStartedActivity().getAction());
        click(s, "Notifications");
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(s).getNextStartedActivity().getAction());
    }

    @Test public void choicesAreStoredShownAndApplied() throws Exception {
        SettingsActivity s = open();
        click(s, "Color mode");
        // Indices are positions in each choice dialog: 2 picks Dark for colour mode, 1 picks Sans
        // for font style and 2 picks Fast for voice, which is stored as speed 1.25.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        click(s, "Font style");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        click(s, "Voice");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(1.25f, Api.prefs().getFloat("voice_speed", 0), 0);

        // A fresh SettingsActivity proves that the choices were stored, not just shown, and a new
        // ChatActivity proves that they are applied.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(find(again, "Dark") != null && find(again, "Sans") != null && find(again, "Fast") != null);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        assertTrue(chat.ui.night);
        assertEquals(Typeface.SANS_SERIF, find(chat, "New chat").getTypeface());

        // Haptics are checked both ways: with the switch on, a tick performs VIRTUAL_KEY; after
        // the switch is turned off, the saved flag is false and a tick on another view performs
        // nothing, reported as -1.
        View row = find(again, "Haptic feedback");
        chat.ui.tick(row);
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(row).lastHapticFeedbackPerformed());
        // The switch is taken as the third child of the row's parent, so this depends on that
        // layout order.
        Switch haptic = (Switch) ((android.view.ViewGroup) row.getParent()).getChildAt(2);
        haptic.setChecked(false);
        assertFalse(Api.prefs().getBoolean("haptic", true));
        View other = find(again, "Voice");
        chat.ui.tick(other);
        assertEquals(-1, shadowOf(other).lastHapticFeedbackPerformed());
    }

    @Test public void logOutPostsClearsTheSessionAndOpensSignIn() throws Exception {
        SettingsActivity s = open();
        String token = Api.prefs().getString("access_token", "");
        click(s, "Log out");
        // Confirming runs the log-out work that ends with the activity finishing, hence the wait.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(s::isFinishing);
        assertEquals(SignInActivity.class.getName(), started(s));
        assertFalse(Api.signedIn());
        // After log out, the cached account is an empty object and voice speed reads 1.0 again, so
        // the stored choices are cleared too.
        assertEquals("{}", Api.cachedMe().toString());
        assertEquals(1.0f, Api.prefs().getFloat("voice_speed", 1f), 0);
        // Replaying the old token against the status call must fail with the session-ended
        // message, which shows the server dropped it, not just the app.
        try {
            Api.send("GET", "/api/desktop/v1/m/status", null, token);
            throw new AssertionError("the token still works");
        } catch (Api.ApiError e) { assertEquals("Your session has ended. Sign in again.", e.getMessage()); }
    }

    /** The usage message's branches, from account records put in the cache. */
    @Test public void usageMessageBranches() throws Exception {
        // There is no open() call here, so each dialog reflects only the me record written just
        // before it.
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Api.prefs().edit().putString("me", "{\"credits\":{\"limit\":null}}").apply();
        assertEquals("Your allowance is not limited.", dialog(s, "Usage"));
        Api.prefs().edit().putString("me", "{\"credits\":{\"limit\":10,\"fraction\":0.734,\"period_ends\":null}}").apply();
        // A fraction of 0.734 shows as 73%, and because it is at least 70% a usage notice follows.
        assertTrue(dialog(s, "Usage").matches("(?s)You have used 73% .*\n\nUsage notice: you have used at least 70% .*"));
        Api.prefs().edit().putString("me", "{\"credits\":{\"limit\":10,\"fraction\":1,\"over\":true,\"period_ends\":null}}").apply();
        // With over true and fraction 1, the message reads 100% and reports the allowance used up
        // in place of the notice.
        assertEquals("You have used 100% of your allowance for this period.\n\nThe allowance is used up.", dialog(s, "Usage"));
    }
}
