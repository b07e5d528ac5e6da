/*
 * Acts as the home screen of a Tamil book reader. It loads the store catalogue from a downloaded
 * copy or the bundled asset, shows one tab per category, and checks a remote version number to
 * replace that catalogue. Launch extras from notifications are routed to promo, web, book or
 * article screens; otherwise a rating prompt may appear. While ads are not removed, it sets up
 * billing, an exit dialog with a native ad, an interstitial and a banner, and any detected
 * purchase hides them. Shared state lives in ReaderApplication, and category fragments call back
 * through refreshLaunch, bookClicked and promoClicked.
 */
package com.sylanix.apps.tamil.ghost.stories

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.ktx.messaging
import com.sylanix.apps.tamil.ghost.stories.articles.ArticleViewActivity
import com.sylanix.apps.tamil.ghost.stories.articles.ArticlesListActivity
import com.sylanix.apps.tamil.ghost.stories.data.BookData
import com.sylanix.apps.tamil.ghost.stories.data.BookmarkData
import com.sylanix.apps.tamil.ghost.stories.data.CategoryData
import com.sylanix.apps.tamil.ghost.stories.delegates.LaunchBookDelegate
import com.sylanix.apps.tamil.ghost.stories.delegates.LaunchPromoDelegate
import com.sylanix.apps.tamil.ghost.stories.delegates.LaunchRefreshDelegate
import com.sylanix.apps.tamil.ghost.stories.dialog.ExitDialog
import com.sylanix.apps.tamil.ghost.stories.dialog.HelpUsDialog
import com.sylanix.apps.tamil.ghost.stories.dialog.RateNowDialog
import com.sylanix.apps.tamil.ghost.stories.dialog.SearchDialog
import com.sylanix.apps.tamil.ghost.stories.notif.NotificationReceiver
import com.sylanix.apps.tamil.ghost.stories.util.HTTPManager
import com.sylanix.apps.tamil.ghost.stories.view.CategoryFragment

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

import org.json.JSONObject

class LaunchActivity : AppCompatActivity(), LaunchRefreshDelegate,
    LaunchPromoDelegate, LaunchBookDelegate {
    private lateinit var app: ReaderApplication
    private lateinit var billingClient: BillingClient
    /**
     * Created only when ads are not removed; while it is null, back press exits without asking.
     */
    private var exitDialog:ExitDialog?=null
    /**
     * Set by the load callback, and cleared when the ad starts showing or fails to load, so a
     * non-null value means an ad is ready to show once.
     */
    private var interstitialAdMob: InterstitialAd? = null
    /**
     * Starts at 0 for every new instance, and onCreate writes that 0 into the application, so the
     * interstitial cadence restarts with each launch screen creation.
     */
    private var activityOpenCount:Int=0
    /**
     * Request code for article screens; their result, whatever its result code, triggers
     * showArticleAd.
     */
    private val loadInterstitialAd = 1001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)

        // The cast requires the manifest to declare ReaderApplication as the application class.
        app = application as ReaderApplication
        app.addPackagedBookToShelf()
        app.setActivityOpenCount(activityOpenCount)

        MobileAds.initialize(this)

        // loadBooks fills the tabs from the local catalogue first; fetchStoreJSON may later
        // replace it with a newer remote copy.
        loadBooks()
        fetchStoreJSON()

        findViewById<Toolbar>(R.id.book_launch_toolbar).title = "முகப்பு"
        val accentColor = ContextCompat.getColor(this, R.color.colorAccent)
        findViewById<Toolbar>(R.id.book_launch_toolbar).setTitleTextColor(accentColor)

        // Tints the overflow (three-dot) menu icon with the accent colour so it matches the title.
        val more = findViewById<Toolbar>(R.id.book_launch_toolbar).overflowIcon
        if (more != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                more.colorFilter = BlendModeColorFilter(
                    accentColor,
                    BlendMode.SRC_ATOP
                )
            } else {
                // Older devices don't support BlendModeColorFilter
                more.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP)
            }
        }

        setSupportActionBar(findViewById(R.id.book_launch_toolbar))

        // Billing runs only while ads are shown, because its sole effect here is to detect an
        // ads-removal purchase and then hide the ad views.
        if(!app.getAdsRemoved()) {
            prepareBilling()
            prepareNativeAds()
            prepareAdMobInterstitial()
            val adBanner = findViewById<LinearLayout>(R.id.book_launch_ad_banner)
            showBanner(this, adBanner)
        }

        // Only the presence of each key below is checked, so the value stored under it does not
        // matter.
        val pref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)

        if(!pref.contains("IS_INSTALL_DATE_RECEIVED")) {
            app.setAppOpened()
            startNotificationReceiver()
        }
        // Runs on every launch, but topics are subscribed only when no token has been stored yet.
        receiveDeviceFCMToken()

        // The apology message is shown only if bookmarks exist, but setBookmarkResetInformed is
        // called either way.
        if(!pref.contains("IS_BOOKMARK_RESET_SHOWN")) {
            if (app.getBookmarks().isNotEmpty()) {
                val messageText = resources.getString(R.string.bookmark_reset_user_text)
                showMessage(this, "மன்னிக்கவும்", messageText, { })
            }
            app.setBookmarkResetInformed()
        }

        // A recreated screen handled its launch extras when it was first made.
        if (savedInstanceState != null) intent.replaceExtras(null as Bundle?)

        // Only the first matching extras key is handled, in the order app_id, html_link,
        // book_promo_id, tamil_articles; the rating prompt is considered only when none of them is
        // present.
        if (intent.extras != null && intent.extras!!.containsKey("app_id")) {
            val bundle = intent.extras
            val appId = bundle!!.getString("app_id")
            if (appId != null) {
                val title = bundle.getString("app_title") ?: ""
                val description = bundle.getString("app_description") ?: ""
                val imageUrl = bundle.getString("app_image_url") ?: ""
                // The promo dialog needs the device online and all four values non-empty;
                // otherwise the general promotions screen opens. A null app_id opens nothing.
                if (appId.isNotEmpty() && app.isDeviceOnline() && title.isNotEmpty() && description.isNotEmpty() && imageUrl.isNotEmpty()) {
                    showPromoDialog(this, title, description, imageUrl, {
                        openPlayStore(this, appId.trim())
                    })
                } else {
                    val intent = Intent(this, PromotionalActivity::class.java)
                    startActivity(intent)
                }
            }
        } else if (intent.extras != null && intent.extras!!.containsKey("html_link")) {
            val bundle = intent.extras
            val url = bundle!!.getString("html_link")
            // An empty or missing link is ignored, so no web screen opens.
            if (url != null && url.isNotEmpty()) {
                val intentHTML = Intent(this, HTMLActivity::class.java)
                intentHTML.putExtra("notif_url", url)
                startActivity(intentHTML)
            }
        } else if (intent.extras != null && intent.extras!!.containsKey("book_promo_id")) {
            val bundle = intent.extras
            val bookId = bundle!!.getString("book_promo_id")
            if (bookId != null) {
                // The id must be a decimal integer string, since toInt throws on any other text.
                val promoBookId = bookId.toInt()
                val shelfBookIds = app.getShelfBookIds()
                if (shelfBookIds.contains(promoBookId)) {
                    val intentReader = Intent(this, BookReaderActivity::class.java)
                    val shelfBooks = app.getShelfBooks()
                    var bookData:BookmarkData?=null
                    // Finds the shelf entry for the promoted book; if none matches, bookData stays
                    // null and the reader starts without bookmark values.
                    for(sb in shelfBooks) {
                        if(sb.getBookId() == promoBookId) {
                            bookData = sb; break
                        }
                    }
                    bookData?.setValuesToIntent(intentReader)
                    startActivity(intentReader)
                } else {
                    // The book is not on the shelf, so its data comes from the catalogue, read the
                    // same way as in loadBooks: the downloaded copy in filesDir if present, else
                    // the bundled asset.
                    val packageDir = this.filesDir.absolutePath
                    val fileName = "store_tamil.json"
                    val doesLocalFileExist = app.hasLocalAssetFile(packageDir, fileName)
                    val inputStream = if(doesLocalFileExist) {
                        FileInputStream(this.filesDir.absolutePath + "/" + fileName)
                    } else {
                        this.assets.open(fileName)
                    }

                    val jsonString = inputStream.bufferedReader().use{it.readText()}

                    val bookData = app.getBookData(JSONObject(jsonString), promoBookId)
                    app.setBookData(bookData)
                    // Missing chapter or section extras default to chapter 1, section 1, so the
                    // preview opens at the start.
                    val chapterId = bundle.getString("book_promo_chapter_id") ?: "1"
                    val pageId = bundle.getString("book_promo_section_id") ?: "1"

                    val intentPreview = Intent(this, BookPreviewActivity::class.java)
                    intentPreview.putExtra("ChapterId", chapterId.toInt())
                    intentPreview.putExtra("SectionId", pageId.toInt())
                    intentPreview.putExtra("IS_BOOK_PROMO", true)
                    startActivity(intentPreview)
                }
            }
        } else if(intent.extras != null && intent.extras!!.containsKey("tamil_articles")) {
            val bundle = intent.extras
            val isArticleNotif = bundle!!.getString("tamil_articles")
            // The flag is matched case-insensitively, so "True" or "TRUE" also count.
            if (isArticleNotif != null && isArticleNotif.lowercase() == "true") {
                val tagId = bundle.getString("tag_id") ?: ""
                val categoryId = bundle.getString("category_id") ?: ""
                val articleId = bundle.getString("article_id") ?: ""
                val keyword = bundle.getString("keyword") ?: ""

                // Precedence is tag, then category, then keyword, then article id; only the first
                // non-empty one is used. Each screen is started for a result so that returning
                // from it runs the interstitial logic.
                if(tagId.isNotEmpty()) {
                    val intentArticleList = Intent(this, ArticlesListActivity::class.java)
                    intentArticleList.putExtra("CATEGORY_ID", tagId.toInt())
                    intentArticleList.putExtra("TYPE", ArticleType.Type6.value)
                    intentArticleList.putExtra("IS_NOTIFICATION", true)
                    startActivityForResult(intentArticleList, loadInterstitialAd)
                } else if(categoryId.isNotEmpty()) {
                    val intentArticleList = Intent(this, ArticlesListActivity::class.java)
                    intentArticleList.putExtra("CATEGORY_ID", categoryId.toInt())
                    intentArticleList.putExtra("TYPE", ArticleType.Type7.value)
                    intentArticleList.putExtra("IS_NOTIFICATION", true)
                    startActivityForResult(intentArticleList, loadInterstitialAd)
                } else if(keyword.isNotEmpty()) {
                    val intentArticleList = Intent(this, ArticlesListActivity::class.java)
                    intentArticleList.putExtra("KEYWORD", keyword)
                    intentArticleList.putExtra("TYPE", ArticleType.Type8.value)
                    intentArticleList.putExtra("IS_NOTIFICATION", true)
                    startActivityForResult(intentArticleList, loadInterstitialAd)
                } else if(articleId.isNotEmpty()) {
                    val articleViewIntent = Intent(this, ArticleViewActivity::class.java)
                    articleViewIntent.putExtra("ARTICLE_ID", articleId.toInt())
                    articleViewIntent.putExtra("IS_NOTIFICATION", true)
                    startActivityForResult(articleViewIntent, loadInterstitialAd)
                }
            }
        } else if(app.canRatingNowShown()) {
            val rateNowDialog = RateNowDialog(this)
            rateNowDialog.show()
            rateNowDialog.setDialog(
                {
                    openPlayStore(this, packageName)
                    app.setUserRated()
                },
                { app.resetTotalTimesPlayed() },
                { app.setUserDenied() })
        }

        // This check is separate from the chain above, so a notification extra and one of these
        // keys can both act. "open_store" does nothing beyond showing this screen.
        if (intent.getStringExtra("last_read") != null) {
            //Last Read page is requested to be shown.
            openLastReadBook()
        } else if (intent.getStringExtra("open_store") != null) {
            //shop launched.
        } else if (intent.getStringExtra("book_marks") != null) {
            val intentBookmark = Intent(this, BookmarkActivity::class.java)
            startActivity(intentBookmark)
        }
    }

    /**
     * Enables the receiver component, then schedules an hourly inexact broadcast that first fires
     * immediately and can wake the device. FLAG_NO_CREATE returns null when no matching
     * PendingIntent (same intent, request code 0) exists, which prevents scheduling a second
     * alarm.
     */
    private fun startNotificationReceiver() {
        val alarmIntent = Intent(this, NotificationReceiver::class.java)

        //check if the pending intent is already created and alarm manager is set.
        val isAlarmSet = PendingIntent.getBroadcast(
            this, 0, alarmIntent,
            PendingIntent.FLAG_NO_CREATE
        ) != null
        if (!isAlarmSet) {
            val componentName = ComponentName(this, NotificationReceiver::class.java)

            this.packageManager.setComponentEnabledSetting(
                componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP
            )

            // Get the AlarmManager service
            val alarmManager =
                this.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val alarmPendingIntent =
                PendingIntent.getBroadcast(this, 0, alarmIntent, 0)
            alarmManager.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime(),
                AlarmManager.INTERVAL_HOUR,
                alarmPendingIntent
            )

        }
    }

    /**
     * Fetches the messaging token asynchronously. On failure it only logs. On success it
     * subscribes to three topics and stores the token, but only when no token was stored before,
     * so a later token change is neither saved nor re-subscribed here.
     */
    private fun receiveDeviceFCMToken() {
        val firebase = FirebaseMessaging.getInstance()
        firebase.token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.d("WHILOGS_DEVICE_TOKEN", "getInstanceId failed", task.exception)
                return@OnCompleteListener
            }

            // Get new Instance ID token
            val token = task.result
            val prevToken = app.getFCMDeviceToken()
            if(prevToken.isEmpty()) {
                Firebase.messaging.subscribeToTopic("TamilReaderV1")
                Firebase.messaging.subscribeToTopic("GhostStories")
                Firebase.messaging.subscribeToTopic("TamilArticlesV1")
                Log.d("WHILOGS_DEVICE_TOKEN", token.toString())
                app.setFCMDeviceToken(token.toString())
            }
        })
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Handles changes made while another screen was in front: a purchase hides the ads, and a
     * finished download rebuilds the tabs. The flag is cleared first so the rebuild happens once
     * per download.
     */
    override fun onResume() {
        super.onResume()
        if(app.getAdsRemoved()) {
            removeAdsBanner()
        }
        if (app.getHasBookDownloaded()) {
            app.setHasBookDownloaded(false)
            refreshStoreList()
        }
    }

    /**
     * With ads shown, back opens the exit dialog, and only its confirm callback actually leaves
     * the screen.
     */
    override fun onBackPressed() {
        if (!app.getAdsRemoved() && exitDialog != null) {
            exitDialog!!.show()
            exitDialog!!.setDialog {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.action_bar_menus, menu)
        return true
    }

    /**
     * The three lambdas are shared by their own menu items and by the help dialog, so both paths
     * behave the same.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        val rateNow: () -> Unit = { openPlayStore(this, packageName) }
        // ACTION_SENDTO with a mailto URI limits the chooser to email apps and pre-fills the
        // recipient, subject and greeting.
        val mailNow: () -> Unit = {
            val intent = Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", "alex.morgan@mail.example", null))
            intent.putExtra(Intent.EXTRA_SUBJECT, "Reg: " +
                    this.resources.getString(R.string.app_name) + " - Suggestions")
            intent.putExtra(Intent.EXTRA_TEXT, "Hi Alex, \n")
            startActivity(intent)
        }
        val moreApps: () -> Unit = { openPlayStoreChannel(this) }

        when (item.itemId) {
            R.id.action_bookmark -> {
                val intentBookmark = Intent(this, BookmarkActivity::class.java)
                startActivity(intentBookmark)
            }
            R.id.action_last_read -> {
                openLastReadBook()
            }
            R.id.action_rate_app -> {
               rateNow()
            }
            R.id.action_mail -> {
                mailNow()
            }
            R.id.action_help -> {
                val helpDialog = HelpUsDialog(this)
                helpDialog.show()
                helpDialog.setDialog(
                    { rateNow() },
                    { mailNow() },
                    { moreApps() })
            }
            R.id.action_more_apps -> {
                moreApps()
            }
            R.id.action_facebook -> {
                var facebookUri = Uri.parse("https://www.facebook.com/examplepage")
                try {
                    val applicationInfo = this.packageManager?.getApplicationInfo("com.facebook.katana", 0)
                    if (applicationInfo != null && applicationInfo.enabled) {
                        facebookUri = Uri.parse("fb://facewebmodal/f?href=https://www.facebook.com/examplepage")
                    }
                } catch (ignored: PackageManager.NameNotFoundException) { }
                val fbIntent = Intent(Intent.ACTION_VIEW, facebookUri)
                startActivity(fbIntent)
            }
            R.id.action_search -> {
                val searchDialog = SearchDialog(this)
                searchDialog.show()
                // The callback receives the typed text, which is passed to the store search screen
                // as KEYWORD.
                searchDialog.setDialog { text ->
                    val storeSearchIntent = Intent(this, StoreSearchActivity::class.java)
                    storeSearchIntent.putExtra("KEYWORD", text)
                    startActivity(storeSearchIntent)
                }
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Downloads the full catalogue only when the remote version number is greater than the stored
     * one. For example, stored 3 and remote "4" triggers a download, while remote "3" does
     * nothing. Text that is not a bare integer, including surrounding whitespace, parses to null
     * and is ignored.
     */
    private fun fetchStoreJSON() {
        runOnUiThread {
            if (app.isDeviceOnline()) {
                val versionUrl = "https://cdn.store.example/books/store/tamil/book_store_version_tam.txt"
                HTTPManager.getText(this, versionUrl) { success, responseCode, contentText ->
                    if (success && responseCode == 200 && contentText != null) {
                        val versionNo = contentText.toIntOrNull()
                        if (versionNo != null) {
                            val prevVersionNo = app.getStoreVersionNo()
                            if (prevVersionNo < versionNo) {
                                //httpGetJSON - store json file
                                val storeJsonUrl = "https://cdn.store.example/books/store/tamil/store_tamil.json"
                                httpGetJSON(this, storeJsonUrl) { hasSuccess, respCode, jsonObject, _ ->
                                    if (hasSuccess && respCode == 200 && jsonObject != null) {
                                        // The file is overwritten and the version saved before the
                                        // user confirms, so the next launch reads the new
                                        // catalogue through loadBooks even if OK is never tapped.
                                        val path = File(this.filesDir.absolutePath, "store_tamil.json")
                                        FileOutputStream(path).use {
                                            val content = jsonObject.toString()
                                            it.write(content.toByteArray()) //create/overwrite old/new copy.
                                        }
                                        app.setStoreVersionNo(versionNo)
                                        newStoreFileFound(jsonObject)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The in-memory store and the tabs change only after the user taps OK.
     */
    private fun newStoreFileFound(data: JSONObject) {
        runOnUiThread {
            val title = "New books!.."
            val text = "We have found new books in the store, refreshing the store"
            informUser(this, title, text, Pair("OK", { updateStore(data) }))
        }
    }

    /**
     * The order matters: refreshStoreList reads app.getStoreData, so the new JSON must be loaded
     * first.
     */
    private fun updateStore(data: JSONObject) {
        app.loadStoreJSON(data)
        refreshStoreList()
    }

    /**
     * Reads the whole catalogue on the calling thread, and use closes the stream. Parsing and tab
     * building are posted to the main looper, so they run after the current message, that is,
     * after onCreate returns.
     */
    private fun loadBooks() {
        val packageDir = this.filesDir.absolutePath
        val fileName = "store_tamil.json"
        val doesLocalFileExist = app.hasLocalAssetFile(packageDir, fileName)
        val inputStream = if(doesLocalFileExist) {
            FileInputStream(this.filesDir.absolutePath + "/" + fileName)
        } else {
            this.assets.open(fileName)
        }

        val storeContent = inputStream.bufferedReader().use{it.readText()}

        Handler(Looper.getMainLooper()).post {
            val shops = JSONObject(storeContent)
            updateStore(shops)
        }
    }

    /**
     * Builds a new adapter with one fragment per category, each given only its index. The pager is
     * then moved to currentItem: for example, 5 categories and refreshLaunch(2) give 5 tabs with
     * the third one selected.
     */
    private fun refreshStoreList(currentItem: Int = 0) {
        val categories = app.getStoreData().getCategories()
        val categoryFragments = categories.mapIndexed { index, _ ->
            CategoryFragment.newInstance(index)
        }.toTypedArray()

        runOnUiThread {
            val viewPager = findViewById<ViewPager2>(R.id.book_launch_viewpager)
            viewPager.adapter = object : FragmentStateAdapter(this) {
                override fun getItemCount(): Int {
                    return categoryFragments.size
                }

                override fun createFragment(position: Int): Fragment {
                    return categoryFragments[position]
                }
            }

            val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
            // The mediator's autoRefresh is true and smoothScroll false. Tab titles are looked up
            // by position in the current store data each time the tabs are rebuilt.
            TabLayoutMediator(
                tabLayout,
                findViewById(R.id.book_launch_viewpager),
                true, false
            ) { tab, position ->
                tab.text = app.getStoreData().getCategories()[position].getTitle()
            }.attach()

            findViewById<ViewPager2>(R.id.book_launch_viewpager).setCurrentItem(currentItem)
        }
    }

    private fun openLastReadBook() {
        val pref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        // -1 marks that no book has been read yet.
        val lastBookId = pref.getInt("LastReadBookId", -1)
        if (lastBookId == -1) {
            //No book is opened yet.
            val message = "தங்கள் கடைசியாக எந்த புத்தகமும் இந்த செயலியில் படிக்கவில்லை."
            val title = "No last read page"
            showMessage(this, title, message, {})
        } else {
            // Book data is set on the application before the reader starts. The other preference
            // reads fall back to section 1, chapter 1, page 0, font size 2, face 0, background 0
            // and orientation false when a key is missing.
            app.setBookData(lastBookId)
            val intentBook = Intent(this, BookReaderActivity::class.java)
            intentBook.putExtra("BookId", lastBookId)
            intentBook.putExtra("SectionId", pref.getInt("LastReadSectionId", 1))
            intentBook.putExtra("ChapterId", pref.getInt("LastReadChapterId", 1))
            intentBook.putExtra("PageId", pref.getInt("LastReadPageId", 0))
            intentBook.putExtra("FontSize", pref.getInt("LastReadFontSize", 2))
            intentBook.putExtra("FontFace", pref.getInt("LastReadFontFace", 0))
            intentBook.putExtra(
                "BackgroundId",
                pref.getInt("LastReadBackground", 0)
            )
            intentBook.putExtra(
                "ScreenOrientation",
                pref.getBoolean("LastReadOrientation", false)
            )
            startActivity(intentBook)
        }
    }

    private fun prepareBilling() {
        // The purchase listener handles new purchases: any purchase in state PURCHASED, whatever
        // its sku, removes ads. It then acknowledges the purchase if it is not yet acknowledged.
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener { billingResult, purchases ->
                if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (purchase in purchases) {
                        if(purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                            app.setAdsRemoved()
                            removeAdsBanner()

                            if (!purchase.isAcknowledged) {
                                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.purchaseToken)
                                    .build()
                                billingClient.acknowledgePurchase(acknowledgePurchaseParams) { b ->
                                    Log.d("WHILOGS", "billingResult: " + b.responseCode + ", " + b.debugMessage)
                                }
                            }
                        }
                    }
                }
            }
            .build()

        // Once connected, it first checks the owned in-app purchases for the configured item id
        // and stops on a match. Otherwise it falls back to the asynchronous purchase history
        // query. A disconnect is ignored and the connection is not retried.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                    val shelfItemPacks = billingClient.queryPurchases(BillingClient.SkuType.INAPP).purchasesList
                    if(shelfItemPacks != null) {
                        for(pack in shelfItemPacks) {
                            if(pack.sku == resources.getString(R.string.iapp_id)) {
                                app.setAdsRemoved()
                                removeAdsBanner()
                                return
                            }
                        }
                    }

                    billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP) {
                        billingResultHist, historyItemPacks ->
                        if (billingResultHist.responseCode ==  BillingClient.BillingResponseCode.OK &&
                            historyItemPacks != null) {
                            for (pack in historyItemPacks) {
                                if (pack.sku == resources.getString(R.string.iapp_id)) {
                                    app.setAdsRemoved()
                                    removeAdsBanner()
                                    return@queryPurchaseHistoryAsync
                                }
                            }
                        }
                    }
                }
            }
            override fun onBillingServiceDisconnected() { }
        })
    }

    /**
     * Hides every ad surface this screen owns: the banner, the exit dialog's native ad, and the
     * remove-ads banner in each attached category fragment.
     */
    private fun removeAdsBanner() {
        val adBanner = findViewById<LinearLayout>(R.id.book_launch_ad_banner)
        adBanner.visibility = View.GONE
        exitDialog?.removeNativeAd()
        hideRemoveAdsBanner()
    }

    /**
     * Only fragments currently held by the fragment manager are updated. Fragments created later
     * have to check the ads-removed state themselves.
     */
    private fun hideRemoveAdsBanner() {
        runOnUiThread {
            val fragments = supportFragmentManager.fragments
            fragments.forEach {
                if(it is CategoryFragment) {
                    it.hideRemoveAdBanner()
                }
            }
        }
    }

    private fun prepareNativeAds() {
        exitDialog = ExitDialog(this)
        exitDialog!!.refreshNativeAd()
    }

    /**
     * The loading view covers the screen first, and every path either shows the ad or hides the
     * loader again. The count read from the application decides: at 0, 4, 8 and so on, a loaded ad
     * is shown. The activity's own counter is the one incremented and written back. If the count
     * is a multiple of 4 but no ad is loaded, the counter is not advanced, so the next call tries
     * again.
     */
    fun showArticleAd() {
        showLoadingView()
        val activityOpenCount = app.getActivityOpenCount()
        if(app.getAdsRemoved()) {
            hideLoadingView()
        } else if(activityOpenCount % 4 == 0) {
            if(interstitialAdMob != null) {
                setCallBack()
                interstitialAdMob!!.show(this)
                this.activityOpenCount++
                app.setActivityOpenCount(this.activityOpenCount)
            } else {
                hideLoadingView()
            }
        } else {
            hideLoadingView()
            this.activityOpenCount++
            app.setActivityOpenCount(this.activityOpenCount)
        }
    }

    /**
     * Must be attached before show. On dismiss it hides the loader and starts loading the next ad.
     * Clearing the reference on show prevents the same ad from being shown twice.
     */
    private fun setCallBack() {
        interstitialAdMob?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                hideLoadingView()
                prepareAdMobInterstitial()
                hideLoadingView()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                hideLoadingView()
            }

            override fun onAdShowedFullScreenContent() {
                interstitialAdMob = null
            }
        }
    }

    /**
     * Restores the toolbar, banner, tabs and pager hidden by showLoadingView.
     */
    private fun hideLoadingView() {
        findViewById<RelativeLayout>(R.id.launch_loading_layout).visibility = View.GONE
        findViewById<Toolbar>(R.id.book_launch_toolbar).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.book_launch_ad_banner).visibility = View.VISIBLE
        findViewById<TabLayout>(R.id.tabLayout).visibility = View.VISIBLE
        findViewById<ViewPager2>(R.id.book_launch_viewpager).visibility = View.VISIBLE
    }

    /**
     * Replaces all content with the loading layout while an interstitial may be shown.
     */
    private fun showLoadingView() {
        findViewById<RelativeLayout>(R.id.launch_loading_layout).visibility = View.VISIBLE
        findViewById<Toolbar>(R.id.book_launch_toolbar).visibility = View.GONE
        findViewById<LinearLayout>(R.id.book_launch_ad_banner).visibility = View.GONE
        findViewById<TabLayout>(R.id.tabLayout).visibility = View.GONE
        findViewById<ViewPager2>(R.id.book_launch_viewpager).visibility = View.GONE
    }

    /**
     * Loads asynchronously; the result arrives in one of the callbacks. A failed load also hides
     * the loader, which covers the reload started after an ad is dismissed.
     */
    fun prepareAdMobInterstitial() {
        val adRequest = AdRequest.Builder().build()

        InterstitialAd.load(
            this,
            adIdInterstitial,
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    log(adError.message)
                    interstitialAdMob = null
                    hideLoadingView()
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    log("Ad was loaded.")
                    this@LaunchActivity.interstitialAdMob = interstitialAd
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        log(requestCode.toString())
        if (requestCode == loadInterstitialAd) {
            log("ADS_RECEIVED_LAUNCH")
            showArticleAd()
        }
    }

    override fun refreshLaunch(tabIndex: Int) {
        refreshStoreList(tabIndex)
    }

    /**
     * Only BookData entries react. A book already on the shelf opens in the reader, any other book
     * in the preview. Saved bookmark values are copied into the intent when the shelf has an entry
     * for that id.
     */
    override fun bookClicked(category: CategoryData, position: Int) {
        val pageData = category.getPageData()[position]
        if(pageData is BookData) {
            app.setBookData(pageData)

            var launchBookClass: Class<*> = BookPreviewActivity::class.java
            val shelfBookIds = app.getShelfBookIds()
            if(shelfBookIds.contains(pageData.getId())) {
                launchBookClass = BookReaderActivity::class.java
            }
            val intentBook = Intent(this, launchBookClass)
            val bookmarks = app.getShelfBooks()
            val bookmark = bookmarks.firstOrNull {
                it.getBookId() == pageData.getId()
            }
            bookmark?.setValuesToIntent(intentBook)
            startActivity(intentBook)
        }
    }

    /**
     * Opens the store page for the given app id.
     */
    override fun promoClicked(appId: String) {
        openPlayStore(this, appId)
    }
}
