/*
 * Robolectric tests for the launch screen. They check that it builds one tab per store category
 * and shows the first tab's books, and that a tab's list keeps its own category after the activity
 * is recreated. The main looper is idled after setup and recreation so that posted work finishes
 * before the asserts read the views.
 */
package com.sylanix.apps.tamil.ghost.stories;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    @Test
    public void showsOneTabPerStoreCategoryAndTheFirstTabsBooks() {
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        LaunchActivity activity = controller.get();

        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(4, tabs.getTabCount());
        assertEquals("பேய் கதைகள்", tabs.getTabAt(0).getText().toString());
        assertEquals("எமது பிற செயலிகள்", tabs.getTabAt(3).getText().toString());

        RecyclerView books = activity.findViewById(R.id.fragment_category_recycler_view);
        assertEquals(3, books.getAdapter().getItemCount());
        assertEquals("இருட்டு வீடு", firstTitle(books));
    }

    /**
     * The list is laid out at 1080 by 1920 pixels so that child 0 exists to read the first book's
     * title from.
     */
    private static String firstTitle(RecyclerView books) {
        books.measure(0, 0);
        books.layout(0, 0, 1080, 1920);
        return ((TextView) books.getChildAt(0).findViewById(R.id.fragment_book_title_txt)).getText().toString();
    }

    @Test
    public void recreatedTabsKeepTheirOwnCategory() {
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        ((ViewPager2) controller.get().findViewById(R.id.book_launch_viewpager)).setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The activity is recreated after switching to the second tab; the list at index 1 must
        // still show that tab's first book rather than the first tab's.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("காணாமல் போன சாவி", firstTitle(TestSupport.tabList(controller.get(), 1)));
    }
}
