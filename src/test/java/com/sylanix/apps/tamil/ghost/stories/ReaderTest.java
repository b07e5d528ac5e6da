/*
 * Robolectric tests of the book reader screen, run against the packaged book, which the @Before
 * step puts on the shelf before every test. The reader is always opened through readerIntent,
 * which writes a BookmarkData into the intent. After opening, the tests wait until the action bar
 * has a title, and then read the chapter and page back from the title and subtitle. Other tests
 * drive the Paginator directly, pause the activity to check what it saved, and check the bookmark
 * list, the launch screen's last-read path and the screens' messages when nothing is saved.
 */
package com.sylanix.apps.tamil.ghost.stories;

import static com.sylanix.apps.tamil.ghost.stories.TestSupport.shownDialog;
import static com.sylanix.apps.tamil.ghost.stories.TestSupport.shows;
import static com.sylanix.apps.tamil.ghost.stories.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sylanix.apps.tamil.ghost.stories.reader.Paginator;
import com.sylanix.apps.tamil.ghost.stories.reader.data.BMLChapter;
import com.sylanix.apps.tamil.ghost.stories.reader.data.BMLHeader;
import com.sylanix.apps.tamil.ghost.stories.reader.data.BMLPara;
import com.sylanix.apps.tamil.ghost.stories.reader.data.ChapterVO;
import com.sylanix.apps.tamil.ghost.stories.reader.data.Element;
import com.sylanix.apps.tamil.ghost.stories.reader.data.PageVO;
import com.sylanix.apps.tamil.ghost.stories.reader.data.TextElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest {
    private ReaderApplication app;

    @Before
    public void shelf() {
        app = (ReaderApplication) RuntimeEnvironment.getApplication();
        app.addPackagedBookToShelf();
    }

    /**
     * The tests later expect font size 3 after one larger-font click, and the sixth field of the
     * shelf entry to be 3, so the 2 passed here is the starting value those assertions count from.
     * chapterId and pageId are the only values the tests vary.
     */
    private static Intent readerIntent(int chapterId, int pageId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookReaderActivity.class);
        new com.sylanix.apps.tamil.ghost.stories.data.BookmarkData(1, 1, chapterId, pageId, 0, 2, 0, false).setValuesToIntent(intent);
        return intent;
    }

    private static ActivityController<BookReaderActivity> open(Intent intent) {
        ActivityController<BookReaderActivity> controller = Robolectric.buildActivity(BookReaderActivity.class, intent).setup();
        // setup() can return before the reader has set its action bar title, and every test reads
        // that title, so the main looper is run until the title exists.
        waitFor(() -> controller.get().getSupportActionBar().getTitle() != null);
        return controller;
    }

    private static String title(BookReaderActivity reader) {
        return reader.getSupportActionBar().getTitle() + " | " + reader.getSupportActionBar().getSubtitle();
    }

    /**
     * Unlike TestSupport.tap, this clicks the matching view itself and does not climb to a
     * clickable parent. It throws a NullPointerException when no visible view shows the text.
     */
    private static void tap(BookReaderActivity reader, String button) {
        TestSupport.find(reader.getWindow().getDecorView(), button).performClick();
    }

    @Test
    public void opensAtTheGivenChapterAndPageAndTurnsPagesAcrossChapters() {
        BookReaderActivity reader = open(readerIntent(2, 0)).get();
        // The greedy ".* / " removes everything up to the last " / ", leaving the page count:
        // "காலடி ஓசை | பக்கம் 1 / 7" gives "7".
        String pages = title(reader).replaceAll(".* / ", "");
        assertEquals("காலடி ஓசை | பக்கம் 1 / " + pages, title(reader));
        // "Previous" on page 1 of chapter 2 has to cross into chapter 1 and land on its last page,
        // so that title reads N / N.
        tap(reader, "முந்தைய");
        String firstChapterPages = title(reader).replaceAll(".* / ", "");
        assertEquals("வருகை | பக்கம் " + firstChapterPages + " / " + firstChapterPages, title(reader));
        // "Next" from the last page of chapter 1 must come back to page 1 of chapter 2.
        tap(reader, "அடுத்த");
        assertEquals("காலடி ஓசை | பக்கம் 1 / " + pages, title(reader));
        // pageId is zero-based, so with 7 pages pageId 6 must open at "பக்கம் 7 / 7".
        BookReaderActivity atLastPage = open(readerIntent(2, Integer.parseInt(pages) - 1)).get();
        assertEquals("காலடி ஓசை | பக்கம் " + pages + " / " + pages, title(atLastPage));
    }

    @Test
    public void longChapterIsSplitIntoPagesKeepingEveryWordInOrder() {
        BMLChapter chapter = new BMLChapter(1, "t", "d", "h");
        List<String> words = new ArrayList<>();
        chapter.getContents().add(new BMLHeader("தலைப்பு ஒன்று"));
        words.addAll(Arrays.asList("தலைப்பு", "ஒன்று"));
        for (int p = 0; p < 5; p++) {
            StringBuilder para = new StringBuilder();
            for (int w = 0; w < 120; w++) {
                String word = "சொல்" + p + "_" + w;
                words.add(word);
                para.append(word).append(w % 7 == 0 ? "  \n " : " ");
            }
            chapter.getContents().add(new BMLPara(para.toString()));
        }
        ChapterVO pages = new Paginator(480, 600, 24f, Typeface.DEFAULT, 0xff000000).paginate(chapter);
        // 5 paragraphs of 120 words plus the header are 602 words, which must spill past three
        // pages.
        assertTrue(pages.getPages().size() > 3);
        // The header is laid out first, as the first line of page 1, in a bold typeface.
        assertTrue(((TextElement) pages.getPages().get(0).getGraphicElements().get(0)).getTypeface().isBold());
        List<String> laidOut = new ArrayList<>();
        for (PageVO page : pages.getPages()) {
            assertTrue(!page.getGraphicElements().isEmpty());
            for (Element element : page.getGraphicElements()) {
                TextElement line = (TextElement) element;
                assertTrue(line.getPointY() <= 600);
                laidOut.addAll(Arrays.asList(line.getText().split(" ")));
            }
        }
        // Equality with the source list shows that no word is lost, repeated or reordered across
        // line and page breaks.
        assertEquals(words, laidOut);
    }

    @Test
    public void leavingSavesTheLastReadPlaceAndTheShelfEntry() {
        ActivityController<BookReaderActivity> controller = open(readerIntent(2, 0));
        // One larger-font click before pausing makes the saved font size (3) differ from the one
        // the intent gave (2).
        shadowOf(controller.get()).clickMenuItem(R.id.reader_font_larger);
        // Pausing is what makes the reader write the last-read preferences and update the shelf
        // entry.
        controller.pause();
        SharedPreferences pref = app.getSharedPreferences("sylanix.reader.pref", 0);
        assertEquals(1, pref.getInt("LastReadBookId", -1));
        assertEquals(2, pref.getInt("LastReadChapterId", -1));
        assertEquals(3, pref.getInt("LastReadFontSize", -1));
        // The shelf entry's string joins the BookmarkData fields with "~" in constructor order,
        // now with 3 in the sixth place.
        assertEquals("1~1~2~0~0~3~0~false", app.getShelfBooks().get(0).toString());

        // The "last_read" extra makes LaunchActivity start the reader at the saved place, which
        // getNextStartedActivity then captures.
        Intent launch = new Intent(app, LaunchActivity.class).putExtra("last_read", "1");
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class, launch).setup().get();
        Intent reopened = shadowOf(activity).getNextStartedActivity();
        assertEquals(2, reopened.getIntExtra("ChapterId", 0));
        assertEquals(3, reopened.getIntExtra("FontSize", 0));
    }

    @Test
    public void bookmarkAddedInTheReaderListsAndReopensThere() {
        BookReaderActivity reader = open(readerIntent(2, 0)).get();
        shadowOf(reader).clickMenuItem(R.id.reader_add_bookmark);
        BookmarkActivity bookmarks = Robolectric.setupActivity(BookmarkActivity.class);
        ListView list = (ListView) ((ViewGroup) bookmarks.findViewById(android.R.id.content)).getChildAt(0);
        // The bookmark label shows the page one-based, so pageId 0 appears as "பக்கம் 1".
        assertEquals("இருட்டு வீடு - பகுதி 1, அத்தியாயம் 2, பக்கம் 1", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(bookmarks).getNextStartedActivity();
        assertEquals(2, intent.getIntExtra("ChapterId", 0));
        assertEquals(1, intent.getIntExtra("BookId", 0));

        // The first launch after a bookmark is added shows the reset notice. After it is
        // dismissed, a second launch must not show it again.
        Robolectric.setupActivity(LaunchActivity.class);
        assertTrue(shows(shownDialog(), app.getString(R.string.bookmark_reset_user_text)));
        shownDialog().dismiss();
        Robolectric.setupActivity(LaunchActivity.class);
        assertTrue(shownDialog() == null || !shows(shownDialog(), app.getString(R.string.bookmark_reset_user_text)));
    }

    @Test
    public void withoutBookmarksOrLastReadTheScreensSaySo() {
        // @Before only shelves the book, so no bookmark and no last-read place exist yet.
        Robolectric.setupActivity(BookmarkActivity.class);
        assertTrue(shows(shownDialog(), "புத்தகக்குறிகள் எதுவும் இல்லை."));
        Intent launch = new Intent(app, LaunchActivity.class).putExtra("last_read", "1");
        Robolectric.buildActivity(LaunchActivity.class, launch).setup();
        assertTrue(shows(shownDialog(), "No last read page"));
    }
}
