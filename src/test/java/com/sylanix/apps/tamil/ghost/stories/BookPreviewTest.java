/*
 * Robolectric tests for the book preview screen against a local server. They check the details
 * shown for the book chosen through the application, a download that writes the book file and puts
 * it on the shelf, a failed download that leaves no files and an unchanged shelf, and shelf
 * entries that open the reader at their stored place. The preview helper selects the book on the
 * application before starting the activity.
 */
package com.sylanix.apps.tamil.ghost.stories;

import static com.sylanix.apps.tamil.ghost.stories.TestSupport.shownDialog;
import static com.sylanix.apps.tamil.ghost.stories.TestSupport.shows;
import static com.sylanix.apps.tamil.ghost.stories.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BookPreviewTest {
    private StubServer server;
    private ReaderApplication app;

    @Before
    public void start() throws Exception {
        server = TestSupport.startServer("1");
        app = (ReaderApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() {
        TestSupport.stopServer(server);
    }

    /**
     * The activity is started with no intent extras, so the book it shows is whichever one
     * setBookData selected just before.
     */
    private BookPreviewActivity preview(int bookId) {
        app.setBookData(bookId);
        return Robolectric.setupActivity(BookPreviewActivity.class);
    }

    private String text(BookPreviewActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void downloadPutsTheBookOnTheShelfAndOpensTheReader() {
        BookPreviewActivity activity = preview(2);
        assertEquals("ஆலமரத்து நிழல்", text(activity, R.id.book_preview_title_text));
        assertEquals("கவிதா ராமன்", text(activity, R.id.book_preview_author_text));
        assertEquals("பதிவு: 2020", text(activity, R.id.book_preview_publisher_text));
        assertEquals("கிராமம், மரம்", text(activity, R.id.book_preview_keywords_text));
        // The book's comments are joined with a blank line between them.
        assertEquals("பயமாக இருந்தது.\n\nமீண்டும் படிப்பேன்.", text(activity, R.id.book_preview_comments));
        assertEquals("20KB", text(activity, R.id.book_preview_book_size));
        activity.findViewById(R.id.book_preview_download_btn).performClick();
        waitFor(() -> shows(shownDialog(), "பதிவிறக்கம் முடிந்தது"));
        // The downloaded book is stored under the files directory, in a folder named by the book
        // id.
        assertTrue(new File(activity.getFilesDir(), "2/book.bml").exists());
        assertEquals(Arrays.asList(2), app.getShelfBookIds());
        assertTrue(app.getHasBookDownloaded());

        // The dialog's positive button opens the reader for book 2 at chapter 1.
        TestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(2, reader.getIntExtra("BookId", 0));
        assertEquals(1, reader.getIntExtra("ChapterId", 0));
        Toolbar bar = activity.findViewById(R.id.book_preview_toolbar);
        // Every ImageButton in the toolbar is clicked, which includes its navigation button, and
        // this must finish the activity.
        for (int i = 0; i < bar.getChildCount(); i++) if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedDownloadLeavesTheShelfAndKeepsNothing() {
        BookPreviewActivity activity = preview(3);
        activity.findViewById(R.id.book_preview_download_btn).performClick();
        // For book 3 the download fails, and the failure dialog must appear.
        waitFor(() -> shows(shownDialog(), "பதிவிறக்கம் தோல்வி"));
        assertTrue(app.getShelfBookIds().isEmpty());
        // Neither the book's folder nor its ".part" file may remain after the failure.
        assertFalse(new File(activity.getFilesDir(), "3").exists());
        assertFalse(new File(activity.getFilesDir(), "3.part").exists());
    }

    @Test
    public void shelfBookOpensTheReaderAtItsSavedPlace() {
        // The shelf record is a tilde-separated string, and the asserts below expect its values to
        // reach the reader intent unchanged.
        app.getSharedPreferences("sylanix.reader.pref", 0).edit()
                .putString("StoreShelfBooks", "2~1~2~3~1~4~2~true").commit();
        LaunchActivity launch = Robolectric.setupActivity(LaunchActivity.class);
        // Per the asserts, position 1 opens the reader with the stored place, while position 2
        // below opens the preview.
        launch.bookClicked(app.getStoreData().getCategories().get(0), 1);
        Intent reader = shadowOf(launch).getNextStartedActivity();
        assertEquals(BookReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(2, reader.getIntExtra("ChapterId", 0));
        assertEquals(3, reader.getIntExtra("PageId", 0));
        assertEquals(4, reader.getIntExtra("FontSize", 0));
        assertEquals(1, reader.getIntExtra("FontFace", 0));
        assertEquals(2, reader.getIntExtra("BackgroundId", 0));
        assertTrue(reader.getBooleanExtra("ScreenOrientation", false));

        launch.bookClicked(app.getStoreData().getCategories().get(0), 2);
        assertEquals(BookPreviewActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
    }
}
