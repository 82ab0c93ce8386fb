/*
 * Checks that the chat screen's drawer rows each open a list of the server's items. Each row's
 * click is followed by building a CollectionActivity from the Intent the chat screen started.
 */
package com.renvinor.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CollectionTest extends AppTest {
    @Test public void drawerRowsListTheServersItems() throws Exception {
        signIn();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        // Each row is the drawer label to tap, then two texts expected somewhere in the opened
        // list.
        String[][] rows = {{"Projects", "Garden redesign", "Sources and outlines for chapter three"},
                {"Artifacts", "Packing checklist", "Interactive page"}, {"Scheduled", "Morning news digest", "Every day at 07:30"}};
        for (String[] row : rows) {
            click(chat, row[0]);
            Intent next = shadowOf(chat).getNextStartedActivity();
            CollectionActivity list = Robolectric.buildActivity(CollectionActivity.class, next).setup().get();
            assertEquals(row[0], find(list, row[0]).getText().toString());
            // The header is asserted at once, but the two item texts are awaited, since they may
            // arrive after setup.
            waitFor(() -> find(list, row[1]) != null && find(list, row[2]) != null);
        }
    }
}
