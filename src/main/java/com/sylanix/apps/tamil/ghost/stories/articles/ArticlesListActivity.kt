/*
 * Shows a scrolling list of articles, taken either from the app's saved favourites or, page by
 * page, from an HTTP endpoint filtered by intent extras, and shows an interstitial ad on some
 * returns from the article screen. In network mode, prepareRecyclerView installs a scroll listener
 * that appends a null loading row and calls fetchArticles. fetchArticles works out the offset and
 * posts the request. Its callback drops the null row, appends the new page and calls
 * articlesLoaded, which notifies the adapter and stores the server total. A response that arrives
 * while paused is thrown away and requested again in onResume. For ads, prepareAdMobInterstitial
 * loads an ad ahead of time, onActivityResult decides whether to show it from a shared open
 * counter, and setCallBack loads the next ad once the current one is dismissed.
 */
package com.sylanix.apps.tamil.ghost.stories.articles

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.apps.tamil.ghost.stories.ArticleType
import com.sylanix.apps.tamil.ghost.stories.R
import com.sylanix.apps.tamil.ghost.stories.ReaderApplication
import com.sylanix.apps.tamil.ghost.stories.adIdInterstitial
import com.sylanix.apps.tamil.ghost.stories.arguments
import com.sylanix.apps.tamil.ghost.stories.articles.delegates.ArticleHomeDelegate
import com.sylanix.apps.tamil.ghost.stories.articles.models.ArticlesData
import com.sylanix.apps.tamil.ghost.stories.articles.views.ArticlesHomeAdapter
import com.sylanix.apps.tamil.ghost.stories.defaultIfNotFound
import com.sylanix.apps.tamil.ghost.stories.httpPostJSON
import com.sylanix.apps.tamil.ghost.stories.log
import com.sylanix.apps.tamil.ghost.stories.showMessage
import org.json.JSONArray
import org.json.JSONObject

class ArticlesListActivity : AppCompatActivity(), ArticleHomeDelegate {

    /**
     * Total reported by the server, 0 until the first page arrives; articlesLoaded reads 0 as
     * "first page", and the scroll listener stops paging once the list reaches this size.
     */
    private var totalArticles = 0
    /**
     * Page size, sent as the paging limit.
     */
    private val limitArticles = 10
    /**
     * May end with one null entry, the loading-row placeholder; the offset calculation in
     * fetchArticles leaves it out.
     */
    var articlesList: MutableList<ArticlesData?> = mutableListOf<ArticlesData?>()

    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private val app by lazy { application as ReaderApplication }

    /**
     * Keeps the scroll listener from starting a second request while one is in flight; only
     * articlesLoaded clears it.
     */
    private var isLoading = false
    /**
     * Flipped by onPause and onResume; while it is true, fetchArticles discards the response.
     */
    var isPaused = false
    /** Set when a page came back while the screen was paused; onResume asks for it again. */
    private var fetchOnResume = false

    lateinit var articlesAdapter: ArticlesHomeAdapter


    // ADMOB INTERSTITIAL
    private var interstitialAdMob: InterstitialAd? = null
    /**
     * Request code given to startActivityForResult, so onActivityResult can tell a return from the
     * article screen.
     */
    private val loadInterstitialAd = 1001

    /**
     * Copy of the app-wide counter, taken in onCreate, incremented here and written back to the
     * app.
     */
    private var activityOpenCount: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_articles_list)

        // =========================================================================================
        // ANALYTICS
        // =========================================================================================
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // =========================================================================================
        // ADMOB INTERSTITIAL
        // =========================================================================================
        activityOpenCount = app.activityOpenCount
        // The ad is loaded ahead of time so it is ready when the user comes back from an article.
        if (!app.adsRemoved) {
            prepareAdMobInterstitial()
        }

        // =========================================================================================
        // ARTICLES RECYCLER VIEW
        // =========================================================================================
        if (intent.getBooleanExtra("FAVOURITES", false)) {
            app.loadFavouriteArticles()
            findViewById<TextView>(R.id.articles_list_header_text).visibility = View.VISIBLE

            if (app.getFavoriteArticles().isNotEmpty()) {
                val list = convertFavouritesToJSON()
                if (list.isNotEmpty()) {
                    // This branch uses its own adapter and skips prepareRecyclerView, so neither
                    // articlesAdapter nor the paging listener is set up in favourites mode.
                    findViewById<RecyclerView>(R.id.articles_home_list).adapter = ArticlesHomeAdapter(list, this, this)
                    findViewById<ProgressBar>(R.id.article_list_progress).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.article_list_progress_text).visibility = View.INVISIBLE
                    findViewById<RecyclerView>(R.id.articles_home_list).visibility = View.VISIBLE
                }
                else {
                    // Reached when every saved entry was blank, which makes the converted list
                    // empty.
                    showMessage(this, "Sorry!", "No Favourites added") {
                        finish()
                    }
                }
            }
            else {
                showMessage(this, "Sorry!", "No Favourites added") {
                    finish()
                }
            }
        }
        else {
            // Creates the adapter, wires up the list and asks for the first page, but only while
            // the list is empty.
            if (articlesList.size == 0) {
                articlesAdapter = ArticlesHomeAdapter(articlesList, this, this)
                prepareRecyclerView()
                fetchArticles()
            }
        }
    }

    /**
     * Splits each non-blank favourite string on "~~" into id, title, short_desc and thumbnail_url,
     * e.g. "12~~T~~D~~U" gives id 12. An entry with fewer than four parts throws an index error,
     * and a non-numeric id throws NumberFormatException.
     */
    private fun convertFavouritesToJSON(): List<ArticlesData> {
        val list = mutableListOf<ArticlesData>()
        val favs = app.getFavoriteArticles()

        for (i in 0 until favs.count()) {
            if (favs.elementAt(i).isNotEmpty()) {
                val values = favs.elementAt(i).split("~~")
                val jsonObject = JSONObject()

                jsonObject.put("id", values[0].toInt())
                jsonObject.put("title", values[1])
                jsonObject.put("short_desc", values[2])
                jsonObject.put("thumbnail_url", values[3])

                log(jsonObject.toString())

                // Wrapped as Type11, the same type the network rows use, so one adapter handles
                // both kinds.
                val data = ArticlesData(ArticleType.Type11)
                data.setData(jsonObject)

                // Add to list
                list.add(data)
            }
        }

        return list
    }

    private fun prepareRecyclerView() {
        val linearManager = LinearLayoutManager(this)

        // RECYCLER VIEW    : ARTICLES LIST
        this.findViewById<RecyclerView>(R.id.articles_home_list).also {
            it.setHasFixedSize(true)
            // Stays hidden until articlesLoaded shows it after the first page.
            it.visibility = View.INVISIBLE
            it.layoutManager = linearManager
            it.adapter = articlesAdapter

            it.addOnScrollListener(object : RecyclerView.OnScrollListener(){
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    // Paging trigger, e.g. with 10 items loaded, a total of 25 and the last
                    // visible position at 5: 5 + 5 >= 10, so the next page is requested.
                    if (articlesList.size < totalArticles) {
                        if ((linearManager.findLastVisibleItemPosition() + 5) >= linearManager.itemCount) {
                            if (!isLoading) {
                                isLoading = true
                                // The null row makes the adapter draw a loading item at the end
                                // until the page arrives.
                                articlesList.add(null)
                                articlesAdapter.notifyItemInserted(articlesList.size - 1)

                                fetchArticles()
                            }
                        }
                    }
                }
            })
        }
    }

    private fun fetchArticles() {
        if (app.isDeviceOnline) {

            // Leaves the placeholder out of the offset: 10 articles plus the null row give a size
            // of 11, so the offset is 10.
            val offset = when {
                articlesList.contains(null) -> {
                    articlesList.size - 1
                }
                else -> {
                    articlesList.size
                }
            }

            val params = JSONObject()
            params.put("paging", arguments(JSONObject(),
                mapOf("offset" to offset, "limit" to limitArticles))
            )

            val filter = JSONObject()
            val ids = JSONArray()
            // TYPE decides which filter is sent; any type not matched below sends paging only.
            val type = intent.getIntExtra("TYPE", 6)

            if (type == ArticleType.Type6.value) {
                ids.put(intent.getIntExtra("CATEGORY_ID", 1))
                filter.put("tag_id", ids)
                params.put("filter", filter)
            }
            else if (type == ArticleType.Type7.value || type == ArticleType.Type13.value || type == ArticleType.Type14.value) {
                ids.put(intent.getIntExtra("CATEGORY_ID", 1))
                filter.put("category_id", ids)
                params.put("filter", filter)
            }
            else if (type == ArticleType.Type8.value) {
                // A missing KEYWORD gives null, and org.json's put with a null value leaves
                // "search" out of the filter.
                filter.put("search", intent.getStringExtra("KEYWORD"))
                params.put("filter", filter)
            }
            else if (type == ArticleType.Type9.value) {
                filter.put("author_id", intent.getIntExtra("AUTHOR_ID", 4))
                params.put("filter", filter)
            }

            // Any response that arrives while paused, success or failure, only sets fetchOnResume.
            // The placeholder stays in the list, so the offset computed again in onResume comes
            // out the same.
            httpPostJSON(this, "https://api.articles.example/articles/list", params) { isSuccess, statusCode, json, _ ->
                if (!isPaused && isSuccess && statusCode == 200 && json != null) {
                    // Drop the loading placeholder
                    if (articlesList.size > 0 && articlesList[articlesList.size - 1] == null) {
                        // After the removal the size equals the old last index, which is the
                        // position that was removed.
                        articlesList.removeAt(articlesList.size - 1)
                        articlesAdapter.notifyItemRemoved(articlesList.size)
                    }

                    val articles = json.getJSONArray("articles")

                    for (i in 0 until articles.length()) {
                        val article = articles.getJSONObject(i)
                        val data = ArticlesData(ArticleType.Type11)
                        data.setData(article)

                        // Add to list
                        articlesList.add(data)
                    }

                    // Treated as 0 when the key is absent.
                    val total = json.defaultIfNotFound("total", 0) as Int
                    // Must come after the rows are appended, because articlesLoaded works out the
                    // inserted range from the current list size.
                    articlesLoaded(total, articles.length())

                    // Any empty page, first or later, shows the message and closes the screen.
                    if (articles.length() == 0) {
                        showMessage(this, "Sorry", "No Articles Found") {
                            finish()
                        }
                    }
                }
                else if (isPaused) {
                    fetchOnResume = true
                }
                else {
                    showMessage(this, "Sorry!", "Please check your internet connection!") {
                        finish()
                    }
                }
            }
        }
        else {
            showMessage(this, "Sorry!", "Please check your internet connection!") {
                finish()
            }
        }
    }

    /**
     * On the first call, while totalArticles is still 0, it reveals the list and refreshes
     * everything; later calls insert just the new range. For example, 20 rows after a page of 10
     * gives start 10 and count 10. totalArticles is assigned last so the first-page check sees the
     * old value; if the server reports 0, the next page is again handled as a first page.
     */
    internal fun articlesLoaded(totalArticles: Int, pageSize: Int) {
        isLoading = false
        if (this.totalArticles == 0) {
            findViewById<ProgressBar>(R.id.article_list_progress).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.article_list_progress_text).visibility = View.INVISIBLE
            findViewById<RecyclerView>(R.id.articles_home_list).visibility = View.VISIBLE

            articlesAdapter.notifyDataSetChanged()
        }
        else {
            articlesAdapter.notifyItemRangeInserted(articlesList.size - pageSize, pageSize)
        }
        this.totalArticles = totalArticles
    }

    /**
     * Only the id is passed on; searchString and type are ignored. The request code routes the
     * return through onActivityResult for the ad decision.
     */
    override fun articleClicked(id: Int, searchString: String, type: ArticleType) {
        val intent = Intent(this, ArticleViewActivity::class.java)
        intent.putExtra("ARTICLE_ID", id)
        startActivityForResult(intent, loadInterstitialAd)
    }

    override fun onPause() {
        super.onPause()
        isPaused = true
    }

    override fun onResume() {
        super.onResume()
        isPaused = false
        // Asks again for the page whose response was dropped while paused.
        if (fetchOnResume) {
            fetchOnResume = false
            fetchArticles()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Get open count
        val count = app.activityOpenCount

        // LOADING INTERSTITIAL
        if (requestCode == loadInterstitialAd) {
            // The overlay covers the list while the ad decision is made. Every branch hides it
            // except the one that shows an ad, where setCallBack's handlers hide it.
            showLoadingView()

            if (app.adsRemoved) {
                hideLoadingView()
            }
            else {
                // ADMOB INTERSTITIAL
                if (count % 4 == 0) {
                    if (interstitialAdMob != null) {
                        setCallBack()
                        interstitialAdMob?.show(this)
                        activityOpenCount += 1
                        app.activityOpenCount = activityOpenCount
                    } else {
                        hideLoadingView()
                    }
                } else {
                    hideLoadingView()
                    activityOpenCount += 1
                    app.activityOpenCount = activityOpenCount
                }
            }
        }
    }

    private fun hideLoadingView() {
        // hideLoadingView and showLoadingView swap visibility between the overlay and the list.
        findViewById<RelativeLayout>(R.id.article_list_loading_layout).visibility = View.GONE
        findViewById<RecyclerView>(R.id.articles_home_list).visibility = View.VISIBLE
    }

    private fun showLoadingView() {
        findViewById<RelativeLayout>(R.id.article_list_loading_layout).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.articles_home_list).visibility = View.GONE
    }

    /**
     * Loads in the background and stores the ad in interstitialAdMob. A failed load clears it and
     * hides any overlay that is waiting on the ad.
     */
    private fun prepareAdMobInterstitial() {
        log("PREPARE ADS")

        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(this, adIdInterstitial, adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                log(adError.message)
                interstitialAdMob = null
                hideLoadingView()
            }

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                log("Ad was loaded.")
                this@ArticlesListActivity.interstitialAdMob = interstitialAd
            }
        })
    }

    /**
     * Must run before show so dismissal and failure are handled. Dismissal starts loading the next
     * ad, and onAdShowedFullScreenContent clears the reference so the same ad is not shown twice.
     */
    private fun setCallBack() {
        interstitialAdMob?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                hideLoadingView()
                // Called when fullscreen content is dismissed.
                prepareAdMobInterstitial()
                hideLoadingView()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // Called when fullscreen content failed to show.
                hideLoadingView()
            }

            override fun onAdShowedFullScreenContent() {
                // Until the new load finishes, returns at a multiple of 4 find no ad and skip
                // showing one.
                interstitialAdMob = null
            }
        }
    }
}
