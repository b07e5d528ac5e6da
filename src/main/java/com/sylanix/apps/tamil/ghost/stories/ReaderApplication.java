/*
 * Holds the state that outlives single screens. The store catalogue loads lazily on the first
 * getStoreData, from filesDir/store_tamil.json if present and otherwise from assets. Shelf and
 * bookmarks are lists of BookmarkData kept in preferences as their toString forms joined with ~~,
 * and each change reads and rewrites the whole list. Other preference keys track rating prompts,
 * ads, the promo alarm and favourite articles. Fields not backed by preferences, such as the
 * chosen book, the open count and the download flag, reset when the process restarts.
 */
package com.sylanix.apps.tamil.ghost.stories;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.sylanix.apps.tamil.ghost.stories.data.BookData;
import com.sylanix.apps.tamil.ghost.stories.data.BookmarkData;
import com.sylanix.apps.tamil.ghost.stories.data.StoreData;
import com.sylanix.apps.tamil.ghost.stories.notif.NotificationReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.io.TextStreamsKt;

import org.json.JSONObject;

/**
 * App-wide state: the store, the chosen book, the shelf and bookmarks, and the preferences kept
 * in "sylanix.reader.pref".
 */
public class ReaderApplication extends Application {
    /** The book packaged in assets, put on the shelf at the first launch. */
    public static final int PACKAGED_BOOK_ID = 1;
    /** The version of the bundled store_tamil.json. */
    private static final int BUNDLED_STORE_VERSION = 1;
    /** Plain launches before the rating prompt is offered. */
    private static final int LAUNCHES_BEFORE_RATING = 5;
    private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;

    private StoreData storeData;
    private BookData bookData;
    private int activityOpenCount;
    private boolean hasBookDownloaded;
    private Set<String> favoriteArticles = new LinkedHashSet<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per process before any activity starts, so images can be shown from the first
        // screen on.
        HelpersKt.initImageLoader(this);
    }

    private SharedPreferences pref() {
        return getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE);
    }

    // Store and chosen book

    public StoreData getStoreData() {
        // Loaded once per process; later calls return the same object until loadStoreJSON replaces
        // it.
        if (storeData == null) {
            try {
                File saved = new File(getFilesDir(), "store_tamil.json");
                InputStream in = hasLocalAssetFile(getFilesDir().getAbsolutePath(), saved.getName())
                        ? new FileInputStream(saved) : getAssets().open(saved.getName());
                try (InputStream stream = in) {
                    loadStoreJSON(new JSONObject(TextStreamsKt.readText(new InputStreamReader(stream, StandardCharsets.UTF_8))));
                }
            } catch (Exception e) {
                // Any read or JSON error leaves an empty StoreData rather than null, so this
                // method never returns null.
                storeData = new StoreData();
            }
        }
        return storeData;
    }

    public void loadStoreJSON(JSONObject json) {
        storeData = new StoreData(json);
    }

    public BookData getBookData(JSONObject store, int id) {
        return new StoreData(store).findBook(id);
    }

    public BookData getBookData() { return bookData; }

    public void setBookData(BookData bookData) { this.bookData = bookData; }

    /**
     * The chosen book becomes whatever findBook returns for this id in the loaded store.
     */
    public void setBookData(int id) { this.bookData = getStoreData().findBook(id); }

    /**
     * Until a version is stored, the bundled store file's version is assumed.
     */
    public int getStoreVersionNo() { return pref().getInt("StoreVersionNo", BUNDLED_STORE_VERSION); }

    public void setStoreVersionNo(int versionNo) { pref().edit().putInt("StoreVersionNo", versionNo).apply(); }

    public boolean hasLocalAssetFile(String dir, String name) { return new File(dir, name).exists(); }

    // Shelf and bookmarks

    private List<BookmarkData> readEntries(String key) {
        List<BookmarkData> list = new ArrayList<>();
        // Entries for which BookmarkData.parse returns null are skipped, so the result can be
        // shorter than the stored list.
        for (String entry : pref().getString(key, "").split("~~")) {
            BookmarkData data = BookmarkData.parse(entry);
            if (data != null) list.add(data);
        }
        return list;
    }

    private void writeEntries(String key, List<BookmarkData> list) {
        List<String> entries = new ArrayList<>();
        for (BookmarkData data : list) entries.add(data.toString());
        // Joined with the same ~~ separator that readEntries splits on, so the two must change
        // together.
        pref().edit().putString(key, TextUtils.join("~~", entries)).apply();
    }

    public List<BookmarkData> getShelfBooks() { return readEntries("StoreShelfBooks"); }

    public List<Integer> getShelfBookIds() {
        List<Integer> ids = new ArrayList<>();
        for (BookmarkData data : getShelfBooks()) ids.add(data.getBookId());
        return ids;
    }

    public void addPackagedBookToShelf() {
        // Adds the packaged book only once, at section 1, chapter 1, page 0, with the reader's
        // default settings (font face 0, size index 2, background 0, portrait). Later calls find
        // its id and do nothing.
        if (!getShelfBookIds().contains(PACKAGED_BOOK_ID)) {
            List<BookmarkData> shelf = getShelfBooks();
            shelf.add(new BookmarkData(PACKAGED_BOOK_ID, 1, 1, 0, 0, 2, 0, false));
            writeEntries("StoreShelfBooks", shelf);
        }
    }

    /** Replaces the shelf entry of the place's book with the place. */
    public void updateShelfBook(BookmarkData place) {
        List<BookmarkData> shelf = getShelfBooks();
        for (int i = 0; i < shelf.size(); i++) {
            // Every entry with the same book id is replaced; a book not on the shelf is not added,
            // so the shelf keeps its order and length.
            if (shelf.get(i).getBookId() == place.getBookId()) shelf.set(i, place);
        }
        writeEntries("StoreShelfBooks", shelf);
    }

    public List<BookmarkData> getBookmarks() { return readEntries("Bookmarks"); }

    public void addBookmark(BookmarkData place) {
        List<BookmarkData> bookmarks = getBookmarks();
        // Bookmarks are appended without a duplicate check, so saving the same place twice lists
        // it twice.
        bookmarks.add(place);
        writeEntries("Bookmarks", bookmarks);
    }

    public void setBookmarkResetInformed() { pref().edit().putBoolean("IS_BOOKMARK_RESET_SHOWN", true).apply(); }

    public void bookDownloaded(int id) { hasBookDownloaded = true; }

    public boolean getHasBookDownloaded() { return hasBookDownloaded; }

    public void setHasBookDownloaded(boolean hasBookDownloaded) { this.hasBookDownloaded = hasBookDownloaded; }

    // Ads and rating

    public boolean getAdsRemoved() { return pref().getBoolean("AdsRemoved", false); }

    public void setAdsRemoved() { pref().edit().putBoolean("AdsRemoved", true).apply(); }

    public boolean getAdsRemovedBannerPref() { return pref().getBoolean("AdsRemovedBanner", false); }

    public int getActivityOpenCount() { return activityOpenCount; }

    public void setActivityOpenCount(int activityOpenCount) { this.activityOpenCount = activityOpenCount; }

    /** Counts this launch; true once enough launches were counted, unless rated or refused. */
    public boolean canRatingNowShown() {
        SharedPreferences pref = pref();
        // Once the user has rated or refused, counting stops and the prompt is never offered
        // again.
        if (pref.getBoolean("UserRated", false) || pref.getBoolean("UserDenied", false)) return false;
        // Each call counts one launch. With the count at 4, this call stores 5 and returns true,
        // and later calls keep returning true until resetTotalTimesPlayed or a rating answer.
        int times = pref.getInt("TotalTimesPlayed", 0) + 1;
        pref.edit().putInt("TotalTimesPlayed", times).apply();
        return times >= LAUNCHES_BEFORE_RATING;
    }

    public void setUserRated() { pref().edit().putBoolean("UserRated", true).apply(); }

    public void setUserDenied() { pref().edit().putBoolean("UserDenied", true).apply(); }

    public void resetTotalTimesPlayed() { pref().edit().putInt("TotalTimesPlayed", 0).apply(); }

    // Promo alarm and messaging

    public void setAppOpened() {
        pref().edit().putBoolean("IS_INSTALL_DATE_RECEIVED", true)
                .putLong("AppOpenedTime", System.currentTimeMillis()).apply();
    }

    /** Whole days since setAppOpened. */
    public int getNoOfDaysSinceLastOpened() {
        // Falls back to now when setAppOpened never ran, which gives 0 days.
        long opened = pref().getLong("AppOpenedTime", System.currentTimeMillis());
        return (int) ((System.currentTimeMillis() - opened) / DAY_MILLIS);
    }

    /** Cancels the promo alarm and disables its receiver. */
    public void stopWakeLockService(Context context) {
        Intent alarmIntent = new Intent(context, NotificationReceiver.class);
        // FLAG_NO_CREATE looks up a matching PendingIntent without creating one; it matches only
        // one made with request code 0 and an equal intent. Null means no alarm is pending, and
        // then the cancel is skipped.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE);
        if (pending != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pending);
            pending.cancel();
        }
        // The receiver is disabled even when no alarm was found, so no broadcast reaches it until
        // it is enabled again.
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, NotificationReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    public String getFCMDeviceToken() { return pref().getString("FCMDeviceToken", ""); }

    public void setFCMDeviceToken(String token) { pref().edit().putString("FCMDeviceToken", token).apply(); }

    public boolean isDeviceOnline() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // Articles

    public void loadFavouriteArticles() {
        // Copies the stored set, because the set returned by getStringSet must not be modified in
        // place.
        favoriteArticles = new LinkedHashSet<>(pref().getStringSet("FavouriteArticles", new LinkedHashSet<>()));
    }

    public Set<String> getFavoriteArticles() { return favoriteArticles; }

    public void saveFavoriteArticles() {
        // Writes a new set rather than the live field, so later edits to the field don't alter
        // what was stored.
        pref().edit().putStringSet("FavouriteArticles", new LinkedHashSet<>(favoriteArticles)).apply();
    }

    public float getArticleViewFontSize() { return pref().getFloat("ArticleViewFontSize", 0f); }

    public void saveArticleViewFontSize(Float fontSize) {
        pref().edit().putFloat("ArticleViewFontSize", fontSize).apply();
    }
}
