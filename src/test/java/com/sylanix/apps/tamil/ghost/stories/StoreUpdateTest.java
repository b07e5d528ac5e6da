/*
 * Robolectric tests of the store update check on launch, each against a StubServer whose store
 * version file is set to "2" (newer) or "1" (the same). With a newer version, the store JSON is
 * downloaded and saved, the new-books dialog appears, and the first tab's list grows from 3 to 4
 * books only after OK. With the same version, nothing beyond the version file is requested.
 */
package com.sylanix.apps.tamil.ghost.stories;

import static com.sylanix.apps.tamil.ghost.stories.TestSupport.shownDialog;
import static com.sylanix.apps.tamil.ghost.stories.TestSupport.shows;
import static com.sylanix.apps.tamil.ghost.stories.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StoreUpdateTest {
    private StubServer server;

    /**
     * Stops the server and restores the app's server address after each test, so the next test
     * starts without a live server.
     */
    @After
    public void stop() {
        TestSupport.stopServer(server);
    }

    /**
     * findViewById returns the first recycler view with this id in the layout, which these tests
     * take as the first tab's list.
     */
    private int firstTabBooks(LaunchActivity activity) {
        return ((RecyclerView) activity.findViewById(R.id.fragment_category_recycler_view)).getAdapter().getItemCount();
    }

    @Test
    public void newerVersionIsDownloadedSavedAndShownOnOk() throws Exception {
        server = TestSupport.startServer("2");
        LaunchActivity activity = Robolectric.setupActivity(LaunchActivity.class);
        waitFor(() -> shows(shownDialog(), "New books!.."));
        ReaderApplication app = (ReaderApplication) activity.getApplication();
        assertEquals(2, app.getStoreVersionNo());
        assertTrue(new File(activity.getFilesDir(), "store_tamil.json").exists());
        // Before OK is tapped, the list still shows the 3 books it had before the update.
        assertEquals(3, firstTabBooks(activity));

        TestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> firstTabBooks(activity) == 4);

        // A fresh server still reports version 2, so the next launch has nothing new to download.
        // Its 4 books must therefore come from the store saved by the first launch.
        TestSupport.stopServer(server);
        server = TestSupport.startServer("2");
        LaunchActivity next = Robolectric.setupActivity(LaunchActivity.class);
        waitFor(() -> firstTabBooks(next) == 4);
    }

    @Test
    public void sameVersionDownloadsNothing() throws Exception {
        server = TestSupport.startServer("1");
        LaunchActivity activity = Robolectric.setupActivity(LaunchActivity.class);
        waitFor(() -> server.requests.contains("/cdn.store.example/books/store/tamil/book_store_version_tam.txt"));
        // The version check runs off the main thread, so this gives it time to finish. waitFor(()
        // -> true) then runs the main looper once, so any dialog it would post gets shown before
        // the assertions.
        Thread.sleep(500);
        waitFor(() -> true);
        assertNull(shownDialog());
        assertFalse(new File(activity.getFilesDir(), "store_tamil.json").exists());
        assertFalse(server.requests.contains("/cdn.store.example/books/store/tamil/store_tamil.json"));
    }
}
