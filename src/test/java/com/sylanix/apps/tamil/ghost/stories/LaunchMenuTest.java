/*
 * Robolectric tests for the launch screen's menu and related behaviour. They cover the intents and
 * dialogs the menu items start, the store search screen, the rating prompt's launch counter, the
 * exit confirmation that depends on ads, how often the interstitial shows, and how billing removes
 * ads. BillingClient keeps owned purchases and purchase history in static lists shared by every
 * test, so unpaid clears both after each test. The launch helper idles the main looper so work
 * posted during setup has run.
 */
package com.sylanix.apps.tamil.ghost.stories;

import static com.sylanix.apps.tamil.ghost.stories.TestSupport.clickDialogButton;
import static com.sylanix.apps.tamil.ghost.stories.TestSupport.shownDialog;
import static com.sylanix.apps.tamil.ghost.stories.TestSupport.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.sylanix.apps.tamil.ghost.stories.articles.ArticlesListActivity;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchMenuTest {
    private ReaderApplication app;

    @Before
    public void app() {
        app = (ReaderApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void unpaid() {
        // Clearing the lists keeps a purchase added in one test from removing ads in the next.
        BillingClient.ownedPurchases.clear();
        BillingClient.purchaseHistory.clear();
    }

    private static LaunchActivity launch() {
        LaunchActivity activity = Robolectric.setupActivity(LaunchActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The helper returns the next started intent, or null when the item opens a dialog instead of
     * an activity.
     */
    private static Intent menu(LaunchActivity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void menuItemsStartTheirIntentsAndDialogs() {
        LaunchActivity activity = launch();
        // The rating link is built from the running package name.
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(),
                menu(activity, R.id.action_rate_app).getDataString());
        // The mail item's intent carries the address as the scheme-specific part of its data.
        assertEquals("alex.morgan@mail.example", menu(activity, R.id.action_mail).getData().getSchemeSpecificPart());
        assertTrue(menu(activity, R.id.action_more_apps).getDataString().startsWith("https://play.google.com/store/apps/developer"));
        assertEquals("https://www.facebook.com/examplepage", menu(activity, R.id.action_facebook).getDataString());
        assertEquals(BookmarkActivity.class.getName(), menu(activity, R.id.action_bookmark).getComponent().getClassName());

        // Help opens a dialog instead of an activity, and its neutral button starts an
        // ACTION_SENDTO intent.
        assertNull(menu(activity, R.id.action_help));
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());

        // Confirming a search with an empty field starts nothing.
        assertNull(menu(activity, R.id.action_search));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The dialog's EditText is the first child of its custom view. The keyword is typed with
        // spaces around it, and it must arrive in KEYWORD trimmed.
        menu(activity, R.id.action_search);
        ((EditText) ((ViewGroup) shownDialog().findViewById(android.R.id.custom)).getChildAt(0)).setText(" ரயில் ");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(StoreSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("ரயில்", search.getStringExtra("KEYWORD"));
    }

    private Activity search(String keyword) {
        Intent intent = new Intent(app, StoreSearchActivity.class).putExtra("KEYWORD", keyword);
        return Robolectric.buildActivity(StoreSearchActivity.class, intent).setup().get();
    }

    /**
     * The search screen's content view is a single ListView, so its first child is read as the
     * results.
     */
    private static ListView results(Activity activity) {
        return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void storeSearchFindsByTitleAndTagAndOpensAsTheStoreDoes() {
        // With the packaged book on the shelf, the tag match, book 1, opens the reader. The title
        // match, book 3, is not on the shelf and goes through the preview.
        app.addPackagedBookToShelf();
        Activity byTitle = search("ரயில்");
        // Each result is shown as the title and the author joined by " - ".
        assertEquals("நள்ளிரவு ரயில் - செந்தில் குமார்", results(byTitle).getAdapter().getItem(0));
        assertEquals(1, results(byTitle).getCount());
        results(byTitle).performItemClick(null, 0, 0);
        assertEquals(BookPreviewActivity.class.getName(), shadowOf(byTitle).getNextStartedActivity().getComponent().getClassName());
        assertEquals(3, app.getBookData().getId());

        Activity byTag = search("வீடு");
        assertEquals(1, results(byTag).getCount());
        results(byTag).performItemClick(null, 0, 0);
        Intent reader = shadowOf(byTag).getNextStartedActivity();
        assertEquals(BookReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(1, reader.getIntExtra("BookId", 0));

        search("இல்லாதசொல்");
        assertTrue(shows(shownDialog(), "\"இல்லாதசொல்\" - புத்தகங்கள் எதுவும் கிடைக்கவில்லை"));
    }

    @Test
    public void ratingIsOfferedAfterFiveLaunchesUntilRatedOrRefused() {
        // Each call counts as a launch, so four calls return false and the dialog shows on the
        // fifth launch. Choosing the neutral button restarts the count: four more false results,
        // then true. Once the user refuses, no later call returns true.
        for (int i = 0; i < 4; i++) assertFalse(app.canRatingNowShown());
        launch();
        assertTrue(shows(shownDialog(), "மதிப்பிடுங்கள்"));
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        for (int i = 0; i < 4; i++) assertFalse(app.canRatingNowShown());
        assertTrue(app.canRatingNowShown());
        app.setUserDenied();
        for (int i = 0; i < 6; i++) assertFalse(app.canRatingNowShown());
    }

    @Test
    public void backAsksBeforeLeavingOnlyWhileAdsAreOn() {
        LaunchActivity withAds = launch();
        // Each activity is marked as not the task root before back is pressed, and the asserts
        // then read isFinishing.
        shadowOf(withAds).setIsTaskRoot(false);
        withAds.onBackPressed();
        assertTrue(shows(shownDialog(), "வெளியேற வேண்டுமா?"));
        assertFalse(withAds.isFinishing());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(withAds.isFinishing());

        // Once ads are removed, back finishes the activity at once with no dialog.
        app.setAdsRemoved();
        LaunchActivity adsRemoved = launch();
        shadowOf(adsRemoved).setIsTaskRoot(false);
        adsRemoved.onBackPressed();
        assertTrue(adsRemoved.isFinishing());
    }

    @Test
    public void interstitialShowsOnEveryFourthReturnFromAnArticleScreen() {
        // These extras must make the launch screen start the article list for a result.
        Intent intent = new Intent(app, LaunchActivity.class).putExtra("tamil_articles", "true").putExtra("category_id", "1");
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent list = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ArticlesListActivity.class.getName(), list.getComponent().getClassName());
        // shownCount is static and may carry over from other tests, so only the change is
        // asserted: five returns must yield exactly two shows.
        int before = InterstitialAd.shownCount;
        for (int i = 0; i < 5; i++) {
            shadowOf(activity).receiveResult(list, Activity.RESULT_OK, null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, InterstitialAd.shownCount - before);
        // The loading layout must be hidden once the returns are handled.
        assertEquals(View.GONE, activity.findViewById(R.id.launch_loading_layout).getVisibility());
    }

    @Test
    public void purchaseInTheHistoryRemovesAdsAndANewPurchaseIsAcknowledged() {
        LaunchActivity withAds = launch();
        assertFalse(app.getAdsRemoved());
        // While ads are on, the banner container holds exactly one child.
        assertEquals(1, ((ViewGroup) withAds.findViewById(R.id.book_launch_ad_banner)).getChildCount());

        // A history record for the iapp_id product makes the next launch set ads removed and hide
        // both banners.
        BillingClient.purchaseHistory.add(new PurchaseHistoryRecord(app.getString(R.string.iapp_id)));
        LaunchActivity activity = launch();
        assertTrue(app.getAdsRemoved());
        assertEquals(View.GONE, activity.findViewById(R.id.book_launch_ad_banner).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_category_remove_ads_banner).getVisibility());

        // A new purchase delivered through the purchases listener must end up acknowledged.
        Purchase purchase = new Purchase(app.getString(R.string.iapp_id), Purchase.PurchaseState.PURCHASED, "token");
        BillingClient.ownedPurchases.add(purchase);
        BillingClient.deliverPurchases(Collections.singletonList(purchase));
        assertTrue(purchase.isAcknowledged());
    }
}
