/*
 * Robolectric tests that drive the article screens against a local server, covering the home tab's
 * row types and tap routing, paging and filter request bodies, failure and empty-result dialogs,
 * answers held while paused, the article view's content and text-size cycling, and favourite
 * toggling. Each test gets its own server from start and loses it in stop, so server.posts and
 * server.counts begin empty every time. The list helper lays out a RecyclerView so rows can be
 * tapped. The listActivity helper builds a list screen from an intent that carries only extras.
 */
package com.sylanix.apps.tamil.ghost.stories;

import static com.sylanix.apps.tamil.ghost.stories.TestSupport.shownDialog;
import static com.sylanix.apps.tamil.ghost.stories.TestSupport.shows;
import static com.sylanix.apps.tamil.ghost.stories.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.sylanix.apps.tamil.ghost.stories.articles.ArticleViewActivity;
import com.sylanix.apps.tamil.ghost.stories.articles.ArticlesListActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ArticlesTest {
    private StubServer server;
    private ReaderApplication app;

    @Before
    public void start() throws Exception {
        // A fresh server per test matters because the asserts below read server.posts by index and
        // server.counts by key.
        server = TestSupport.startServer("1");
        app = (ReaderApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() {
        TestSupport.stopServer(server);
    }

    /**
     * Measuring and laying out at a fixed 1080 by 4000 pixel size makes the list create and attach
     * child views for its rows, which getChildAt, tapping by text and scrolling all need.
     */
    private static RecyclerView list(View root, int id) {
        RecyclerView list = root.findViewById(id);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    @Test
    public void homeTabShowsTheEntriesByTypeAndRoutesTaps() {
        LaunchActivity activity = Robolectric.setupActivity(LaunchActivity.class);
        // The pager may not exist right after setup, so the test polls for it before switching
        // pages.
        waitFor(() -> activity.findViewById(R.id.book_launch_viewpager) != null);
        ((ViewPager2) activity.findViewById(R.id.book_launch_viewpager)).setCurrentItem(2, false);
        // The third page's list is created only after the pager has moved there, so the test polls
        // until TestSupport.tabList returns it.
        waitFor(() -> TestSupport.tabList(activity, 2) != null);
        RecyclerView home = TestSupport.tabList(activity, 2);
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < home.getAdapter().getItemCount(); i++) types.add(home.getAdapter().getItemViewType(i));
        // This pins the whole ordered sequence of row view types the home adapter builds from the
        // server's answer, so adding, removing or reordering a section changes it.
        assertEquals(Arrays.asList(1, 3, 2, 4, 5, 6, 6, 6, 8, 7, 13, 14, 12), types);
        View parent = (View) home.getParent();
        assertEquals(View.VISIBLE, parent.findViewById(R.id.fragment_category_article_favourites_btn).getVisibility());
        assertEquals(View.VISIBLE, parent.findViewById(R.id.fragment_category_article_search_btn).getVisibility());

        // The parent's recycler view is laid out before tapping, because taps find rows only among
        // attached children.
        list(parent, R.id.fragment_category_recycler_view);
        TestSupport.tap(home, "வரலாறு");
        // A tag row opens the list screen with TYPE 6 and its id in CATEGORY_ID, the same pair the
        // filter case below turns into a tag_id filter.
        Intent tag = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticlesListActivity.class.getName(), tag.getComponent().getClassName());
        assertEquals(6, tag.getIntExtra("TYPE", 0));
        assertEquals(2, tag.getIntExtra("CATEGORY_ID", 0));
        TestSupport.tap(home, "ஆற்றங்கரை மர்மம்");
        assertEquals(5, shadowOf(activity).getNextStartedActivity().getIntExtra("ARTICLE_ID", 0));
        ((LinearLayout) home.getChildAt(10)).getChildAt(2).performClick();
        // The click above hits the third child of the row at child index 10, which must open
        // category 3.
        assertEquals(3, shadowOf(activity).getNextStartedActivity().getIntExtra("CATEGORY_ID", 0));
    }

    /**
     * The class is set on the intent passed in, and setup runs the activity through create, start
     * and resume.
     */
    private ArticlesListActivity listActivity(Intent intent) {
        intent.setClass(app, ArticlesListActivity.class);
        return Robolectric.buildActivity(ArticlesListActivity.class, intent).setup().get();
    }

    @Test
    public void listSendsTheFilterOfItsTypeAndAppendsTheNextPage() {
        ArticlesListActivity all = listActivity(new Intent().putExtra("TYPE", 11));
        RecyclerView rows = all.findViewById(R.id.articles_home_list);
        // The first page holds ten rows, and the observer is registered only after it arrives, so
        // it records just the inserts caused by scrolling.
        waitFor(() -> rows.getAdapter().getItemCount() == 10);
        List<Integer> inserted = new ArrayList<>();
        rows.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.addAll(Arrays.asList(start, count));
            }
        });
        // Scrolling 500 pixels in the laid-out list must trigger the next page request.
        list(all.getWindow().getDecorView(), R.id.articles_home_list).scrollBy(0, 500);
        waitFor(() -> rows.getAdapter().getItemCount() == 12);
        // The expected pairs are the start and count of each insert: one row at position 10, then
        // two rows at position 10.
        assertEquals(Arrays.asList(10, 1, 10, 2), inserted);
        // Type 11 sends only paging: the first request asks for offset 0 and limit 10, and the
        // next for offset 10 and the same limit.
        assertEquals("{\"paging\":{\"offset\":0,\"limit\":10}}", server.posts.get(0));
        assertEquals("{\"paging\":{\"offset\":10,\"limit\":10}}", server.posts.get(1));

        // Each case gives TYPE, the extra's name, its value, and a fragment the request body must
        // contain. Types 6 and 7 send the id inside an array, while type 9 sends a bare number.
        String[][] cases = {
            {"6", "CATEGORY_ID", "2", "\"filter\":{\"tag_id\":[2]}"},
            {"7", "CATEGORY_ID", "3", "\"filter\":{\"category_id\":[3]}"},
            {"9", "AUTHOR_ID", "1", "\"filter\":{\"author_id\":1}"},
        };
        for (String[] c : cases) {
            listActivity(new Intent().putExtra("TYPE", Integer.parseInt(c[0])).putExtra(c[1], Integer.parseInt(c[2])));
            // Only the latest post is checked, so each case must post before the next case starts.
            waitFor(() -> server.posts.get(server.posts.size() - 1).contains(c[3]));
        }
        // A keyword the server does not match must end in the empty-result dialog.
        listActivity(new Intent().putExtra("TYPE", 8).putExtra("KEYWORD", "இல்லாதசொல்"));
        waitFor(() -> shows(shownDialog(), "No Articles Found"));
    }

    @Test
    public void aFailedFirstPageSaysSo() {
        // Pointing reader.server at TestSupport.NO_SERVER makes the first page request fail, which
        // must show the connection dialog.
        System.setProperty("reader.server", TestSupport.NO_SERVER);
        listActivity(new Intent().putExtra("TYPE", 11));
        waitFor(() -> shows(shownDialog(), "Please check your internet connection!"));
    }

    @Test
    public void answersThatComeWhileTheScreenIsPausedAreShownOnResume() {
        // Both screens are paused right after setup, so their answers arrive while they are not
        // resumed.
        ActivityController<ArticlesListActivity> list = Robolectric.buildActivity(ArticlesListActivity.class,
                new Intent(app, ArticlesListActivity.class).putExtra("TYPE", 11)).setup().pause();
        ActivityController<ArticleViewActivity> view = Robolectric.buildActivity(ArticleViewActivity.class,
                new Intent(app, ArticleViewActivity.class).putExtra("ARTICLE_ID", 2)).setup().pause();
        // About half a second of wall time passes so the answers can come in; no dialog may appear
        // before resume.
        long answered = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > answered);
        assertNull(shownDialog());
        list.resume();
        view.resume();
        // After resume, the held answers must fill both screens.
        waitFor(() -> list.get().articlesAdapter.getItemCount() == 10);
        assertTrue(((ViewGroup) view.get().findViewById(R.id.article_view_root_layout)).getChildCount() > 0);
    }

    @Test
    public void articleViewBuildsItsContentAndCyclesTheTextSize() {
        Intent intent = new Intent(app, ArticleViewActivity.class).putExtra("ARTICLE_ID", 2);
        ArticleViewActivity view = Robolectric.buildActivity(ArticleViewActivity.class, intent).setup().get();
        ViewGroup root = view.findViewById(R.id.article_view_root_layout);
        // The article's views are built only after the answer arrives, so the test polls for the
        // first child.
        waitFor(() -> root.getChildCount() > 0);
        for (String text : new String[] {"இருண்ட காடு மர்மம்", "கவிதா ராமன்", "12/02/2024", "இருண்ட காடு - ஒரு பார்வை",
                "இரவில் அங்கு யாரும் செல்வதில்லை.", "\"பயம் தான் மிகப்பெரிய பேய்.\"", "வரலாறு", "மர்மம்"}) {
            // The text is passed as the message so a failure names the string that is missing.
            assertNotNull(text, TestSupport.find(root, text));
        }
        RecyclerView related = root.findViewById(R.id.view_article_view_related_rv);
        // The related list must hold exactly two articles.
        assertEquals(2, related.getAdapter().getItemCount());

        // One click raises the stored size from its starting value to 2, and the title grows by 2
        // sp. Dividing the pixel difference by scaledDensity converts it to sp.
        float before = ((TextView) TestSupport.find(root, "இருண்ட காடு மர்மம்")).getTextSize();
        shadowOf(view).clickMenuItem(R.id.menu_article_view_text_size);
        float after = ((TextView) TestSupport.find(root, "இருண்ட காடு மர்மம்")).getTextSize();
        assertEquals(2f, app.getArticleViewFontSize(), 0f);
        assertEquals(2f, (after - before) / view.getResources().getDisplayMetrics().scaledDensity, 0.01f);
        // With 4 stored, the next click wraps the size around to -4, which shows the sizes cycle.
        app.saveArticleViewFontSize(4f);
        shadowOf(view).clickMenuItem(R.id.menu_article_view_text_size);
        assertEquals(-4f, app.getArticleViewFontSize(), 0f);

        // Tapping the category entry and the author entry starts screens that carry their own ids.
        TestSupport.tap(root, "வரலாறு");
        assertEquals(2, shadowOf(view).getNextStartedActivity().getIntExtra("CATEGORY_ID", 0));
        TestSupport.tap(root, "கவிதா ராமன்");
        assertEquals(2, shadowOf(view).getNextStartedActivity().getIntExtra("AUTHOR_ID", 0));
    }

    @Test
    public void favouriteTogglesBetweenTheArticleAndTheFavouritesList() {
        Intent intent = new Intent(app, ArticleViewActivity.class).putExtra("ARTICLE_ID", 3);
        ArticleViewActivity view = Robolectric.buildActivity(ArticleViewActivity.class, intent).setup().get();
        waitFor(() -> ((ViewGroup) view.findViewById(R.id.article_view_root_layout)).getChildCount() > 0);
        shadowOf(view).clickMenuItem(R.id.menu_article_view_favourites);
        // server.counts reaching 1 for liked:3 shows that the first click sent exactly one like
        // request.
        waitFor(() -> server.counts.getOrDefault("liked:3", 0) == 1);

        // The favourites screen must show its single row as soon as setup returns, with no wait on
        // the server.
        ArticlesListActivity favourites = listActivity(new Intent().putExtra("FAVOURITES", true));
        RecyclerView rows = list(favourites.getWindow().getDecorView(), R.id.articles_home_list);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertNotNull(TestSupport.find(rows, "கைவிடப்பட்ட பள்ளி மர்மம்"));

        // A second click removes the favourite. The empty dialog then shows, and the like count
        // stays at 1, so removing a favourite sends no further like.
        shadowOf(view).clickMenuItem(R.id.menu_article_view_favourites);
        listActivity(new Intent().putExtra("FAVOURITES", true));
        assertTrue(shows(shownDialog(), "No Favourites added"));
        assertEquals(1, (int) server.counts.get("liked:3"));
    }
}
