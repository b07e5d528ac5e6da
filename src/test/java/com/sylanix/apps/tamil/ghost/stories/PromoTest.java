/*
 * Robolectric tests for promotions and notifications. They cover the promo tab's list and its
 * store link, the screens LaunchActivity opens for each set of notification extras,
 * NotificationReceiver's schedule by day and hour, arming the alarm on launch and after boot, and
 * the one-time topic subscription. The openedDaysAgo helper backdates the stored first-open time,
 * and notifyAtHour shifts the default time zone so that the local hour equals the one requested.
 * Notifications accumulate in the notification manager within a test, so later checks see earlier
 * posts too.
 */
package com.sylanix.apps.tamil.ghost.stories;

import static com.sylanix.apps.tamil.ghost.stories.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.firebase.messaging.FirebaseMessaging;
import com.sylanix.apps.tamil.ghost.stories.articles.ArticlesListActivity;
import com.sylanix.apps.tamil.ghost.stories.notif.BootReceiver;
import com.sylanix.apps.tamil.ghost.stories.notif.NotificationReceiver;

import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PromoTest {
    private ReaderApplication app;

    @Before
    public void app() {
        app = (ReaderApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void promoTabListsSectionsAndAppsAndOpensTheStorePage() throws Exception {
        // Only this test needs the server, and it is stopped in finally even when an assert fails.
        StubServer server = TestSupport.startServer("1");
        try {
            LaunchActivity activity = Robolectric.setupActivity(LaunchActivity.class);
            waitFor(() -> activity.findViewById(R.id.book_launch_viewpager) != null);
            ((ViewPager2) activity.findViewById(R.id.book_launch_viewpager)).setCurrentItem(3, false);
            waitFor(() -> TestSupport.tabList(activity, 3) != null);
            RecyclerView list = TestSupport.tabList(activity, 3);
            assertEquals(5, list.getAdapter().getItemCount());
            List<Integer> types = Arrays.asList(1, 0, 1, 0, 0);
            // The sequence pins where the two type-1 rows fall among the five rows.
            for (int i = 0; i < 5; i++) assertEquals((int) types.get(i), list.getAdapter().getItemViewType(i));
            list.measure(0, 0);
            list.layout(0, 0, 1080, 2000);
            TestSupport.tap(list, "Tamil Calendar");
            // Main-looper time is advanced by 300 ms before the started activity is read, so the
            // store page can be opened from delayed work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertEquals("https://play.google.com/store/apps/details?id=com.sylanix.apps.tamil.calendar",
                    shadowOf(activity).getNextStartedActivity().getDataString());
        } finally {
            TestSupport.stopServer(server);
        }
    }

    /**
     * The extras come in key and value pairs. The helper returns the next started intent, or null
     * when the route shows a dialog instead.
     */
    private Intent route(String... extras) {
        Intent intent = new Intent(app, LaunchActivity.class);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void notificationRoutesOpenTheirScreens() {
        // An app_id alone opens PromotionalActivity, but adding a title, description and image
        // shows a dialog, whose positive button opens the store page from the application context.
        assertEquals(PromotionalActivity.class.getName(), route("app_id", "com.sylanix.apps.ludoorg").getComponent().getClassName());
        assertNull(route("app_id", "com.sylanix.apps.ludoorg", "app_title", "Ludo", "app_description", "Play",
                "app_image_url", "https://cdn.storyapp.example/promo/ludo.png"));
        TestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://play.google.com/store/apps/details?id=com.sylanix.apps.ludoorg",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // An html_link opens HTMLActivity with the link in notif_url, and after recreation nothing
        // is started again, so the link is handled only once.
        ActivityController<LaunchActivity> rotated = Robolectric.buildActivity(LaunchActivity.class,
                new Intent(app, LaunchActivity.class).putExtra("html_link", "https://cdn.storyapp.example/pages/offer.html")).setup();
        Intent html = shadowOf(rotated.get()).getNextStartedActivity();
        assertEquals(HTMLActivity.class.getName(), html.getComponent().getClassName());
        assertEquals("https://cdn.storyapp.example/pages/offer.html", html.getStringExtra("notif_url"));
        rotated.recreate();
        assertNull(shadowOf(rotated.get()).getNextStartedActivity());

        // A promoted book on the shelf opens the reader. Otherwise the preview opens with the
        // chapter, IS_BOOK_PROMO set, and the book selected on the application.
        Intent onShelf = route("book_promo_id", "1");
        assertEquals(BookReaderActivity.class.getName(), onShelf.getComponent().getClassName());
        assertEquals(1, onShelf.getIntExtra("BookId", 0));
        Intent preview = route("book_promo_id", "2", "book_promo_chapter_id", "2");
        assertEquals(BookPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(2, preview.getIntExtra("ChapterId", 0));
        assertTrue(preview.getBooleanExtra("IS_BOOK_PROMO", false));
        assertEquals(2, app.getBookData().getId());

        // A tag_id route opens the list with TYPE 6, the tag id in CATEGORY_ID and request code
        // 1001.
        Intent tag = new Intent(app, LaunchActivity.class).putExtra("tamil_articles", "true").putExtra("tag_id", "3");
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, tag).setup().get();
        ShadowActivity.IntentForResult list = shadowOf(launch).getNextStartedActivityForResult();
        assertEquals(ArticlesListActivity.class.getName(), list.intent.getComponent().getClassName());
        assertEquals(6, list.intent.getIntExtra("TYPE", 0));
        assertEquals(3, list.intent.getIntExtra("CATEGORY_ID", 0));
        assertEquals(1001, list.requestCode);
    }

    /** Makes the app count days since its first open as given. */
    private void openedDaysAgo(int days) {
        // setAppOpened runs first so that a time is stored. That time is then moved back by the
        // given days plus one more second, so the elapsed time is just past the whole-day mark;
        // for example, 2 days moves it back 172,801,000 ms.
        app.setAppOpened();
        android.content.SharedPreferences pref = app.getSharedPreferences("sylanix.reader.pref", 0);
        long opened = pref.getLong("AppOpenedTime", 0);
        pref.edit().putLong("AppOpenedTime", opened - days * 24L * 60 * 60 * 1000 - 1000).commit();
    }

    private List<String> notifyAtHour(int days, int hour) {
        openedDaysAgo(days);
        TimeZone saved = TimeZone.getDefault();
        int utcHour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
        // The offset is the requested hour minus the current UTC hour. For example, UTC hour 10
        // with hour 18 requested gives "GMT+8", which makes the local hour 18.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", hour - utcHour)));
        try {
            new NotificationReceiver().onReceive(app, new Intent());
        } finally {
            // The saved zone is restored in finally so the shifted zone cannot leak into later
            // code.
            TimeZone.setDefault(saved);
        }
        List<String> titles = new java.util.ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            titles.add(String.valueOf(shadowOf(n).getContentTitle()));
        }
        // Titles are sorted so the asserts do not depend on the order in which notifications were
        // posted.
        java.util.Collections.sort(titles);
        return titles;
    }

    private int receiverState() {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, NotificationReceiver.class));
    }

    @Test
    public void receiverPostsOnDayOneAndTwoAtSixAndStopsAfterDayTwo() throws Exception {
        // Before hour 18 nothing is posted; at 18 on day one, one notification appears.
        assertTrue(notifyAtHour(1, 17).isEmpty());
        assertEquals(Arrays.asList("Ludo Classic"), notifyAtHour(1, 18));
        PendingIntent open = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0).contentIntent;
        // Sending the same content intent twice must not throw.
        open.send();
        open.send();
        assertEquals(Arrays.asList("Ludo Classic", "Tamil Calendar"), notifyAtHour(2, 18));
        // On day three no new notification is added to the two already present, and the receiver
        // component ends up disabled.
        assertEquals(2, notifyAtHour(3, 18).size());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState());
    }

    @Test
    public void firstLaunchArmsTheAlarmAndBootRearmsItWithinTwoDaysOnly() {
        LaunchActivity launch = Robolectric.setupActivity(LaunchActivity.class);
        AlarmManager launchAlarms = (AlarmManager) launch.getSystemService(Context.ALARM_SERVICE);
        // The first launch must schedule a repeating alarm at an hourly interval.
        assertEquals(AlarmManager.INTERVAL_HOUR, shadowOf(launchAlarms).getScheduledAlarms().get(0).getIntervalMs());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        openedDaysAgo(3);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // After three days, boot leaves no matching pending intent, so FLAG_NO_CREATE returns
        // null, and the receiver is disabled.
        assertNull(PendingIntent.getBroadcast(app, 0, new Intent(app, NotificationReceiver.class), PendingIntent.FLAG_NO_CREATE));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState());

        // This case runs after the three-day one, so the second boot must re-arm the single alarm
        // and re-enable the receiver that the first boot disabled.
        openedDaysAgo(2);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());
    }

    @Test
    public void topicsAreSubscribedOnlyWhileNoTokenIsStored() {
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        // subscribedTopics lives on the shared instance, so it is cleared first.
        messaging.subscribedTopics.clear();
        Robolectric.setupActivity(LaunchActivity.class);
        Robolectric.setupActivity(LaunchActivity.class);
        // Two launches still give each topic once, because the second launch finds the token
        // already stored and subscribes to nothing.
        assertEquals(Arrays.asList("TamilReaderV1", "GhostStories", "TamilArticlesV1"), messaging.subscribedTopics);
        assertEquals(messaging.getToken().getResult(), app.getFCMDeviceToken());
    }
}
