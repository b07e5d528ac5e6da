/*
 * Shows one tab of the launch screen, built from the category at this fragment's tab index in the
 * application's store data. Most categories list their page entries as book previews. Two
 * categories, matched by exact title, instead fetch JSON over HTTP: one builds a promo list of
 * section headers and apps, the other an article home feed. onCreate must run first, since it sets
 * the category, image options and delegates that the views use. Taps go to the host activity
 * through the delegate interfaces cast in onCreate, and article screens opened with the ad request
 * code end in an ad call on LaunchActivity.
 */
package com.sylanix.apps.tamil.ghost.stories.view

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.sylanix.apps.tamil.ghost.stories.ArticleType
import com.sylanix.apps.tamil.ghost.stories.LaunchActivity
import com.sylanix.apps.tamil.ghost.stories.R
import com.sylanix.apps.tamil.ghost.stories.ReaderApplication
import com.sylanix.apps.tamil.ghost.stories.articles.ArticleViewActivity
import com.sylanix.apps.tamil.ghost.stories.articles.ArticlesListActivity
import com.sylanix.apps.tamil.ghost.stories.articles.delegates.ArticleHomeDelegate
import com.sylanix.apps.tamil.ghost.stories.articles.models.ArticlesData
import com.sylanix.apps.tamil.ghost.stories.articles.views.ArticlesHomeAdapter
import com.sylanix.apps.tamil.ghost.stories.data.AppData
import com.sylanix.apps.tamil.ghost.stories.data.BookData
import com.sylanix.apps.tamil.ghost.stories.data.CategoryData
import com.sylanix.apps.tamil.ghost.stories.data.PagerData
import com.sylanix.apps.tamil.ghost.stories.delegates.LaunchBookDelegate
import com.sylanix.apps.tamil.ghost.stories.delegates.LaunchPromoDelegate
import com.sylanix.apps.tamil.ghost.stories.delegates.LaunchRefreshDelegate
import com.sylanix.apps.tamil.ghost.stories.dialog.SearchDialog
import com.sylanix.apps.tamil.ghost.stories.dpToPixel
import com.sylanix.apps.tamil.ghost.stories.httpGetJSON
import com.sylanix.apps.tamil.ghost.stories.log
import com.sylanix.apps.tamil.ghost.stories.showImage
import com.sylanix.apps.tamil.ghost.stories.showMessage
import org.json.JSONObject

class CategoryFragment : Fragment(), ArticleHomeDelegate {

    /**
     * Replaced in onCreate by the store category at tabIndex; the book adapter reads its pageData
     * for both the item count and the bound data.
     */
    private var category: CategoryData = CategoryData()
    /**
     * These three delegates are filled in onCreate by casting the host activity, so that activity
     * must implement all three interfaces or onCreate throws ClassCastException.
     */
    private var delegate: LaunchRefreshDelegate? = null
    private var delegateBook: LaunchBookDelegate? = null
    var delegateAppPromo: LaunchPromoDelegate? = null
    /**
     * Stays null until onCreate builds it; while it is null, book binding skips setData entirely.
     */
    private var imageOptions: DisplayImageOptions? = null
    /**
     * A process-wide singleton, initialised with a default configuration in onCreate only if
     * nothing has initialised it yet.
     */
    private val imageLoader = ImageLoader.getInstance()
    /**
     * Read in onCreateView to hide the remove-ads banner; set at creation from the two application
     * flags, or later by hideRemoveAdBanner.
     */
    private var hideAdBanner = false
    /**
     * -1 means no index has been assigned yet; onCreate then falls back to the "INDEX" argument.
     */
    private var tabIndex = -1
    /**
     * Lazy, so the application is read on first use in onCreate; the cast throws if the fragment
     * has no activity at that point.
     */
    private val app by lazy { activity?.application as ReaderApplication }
    /**
     * Request code passed to every startActivityForResult call here; onActivityResult matches it
     * to trigger the article ad.
     */
    private val loadInterstitialAd = 1001

    companion object {
        fun newInstance(tabIndex: Int): CategoryFragment {
            val f = CategoryFragment()
            // The field is set directly so onCreate can use it at once. A recreated fragment gets
            // a fresh instance with the field back at -1, and reads the index from its arguments.
            f.tabIndex = tabIndex
            // Supply index input as an argument.
            val args = Bundle()
            // The key must match the one read back in onCreate.
            args.putInt("INDEX", tabIndex)
            f.arguments = args
            return f
        }
    }

    /**
     * Resolves this tab's category, prepares image loading and binds the activity delegates, all
     * of which onCreateView and the adapters depend on.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        log(tabIndex.toString())
        // The index is read from the arguments only when the field was not set by newInstance,
        // that is, after recreation.
        if (savedInstanceState != null) {
            if (tabIndex == -1) {
                tabIndex = requireArguments().getInt("INDEX")
            }
        }
        // The index must be within the store's categories list, or this lookup throws.
        category = app.storeData.categories[tabIndex]

        if (!imageLoader.isInited) {
            imageLoader.init(ImageLoaderConfiguration.Builder(activity).build())
        }

        // The type of the first page entry chooses the failure placeholder for the whole tab, so
        // the category needs at least one entry or this index throws.
        val isApp = category.pageData[0] is AppData

        imageOptions = DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .showImageOnFail(if (isApp) R.drawable.no_app else R.drawable.no_image)
            .build()

        // Either flag hides the banner.
        hideAdBanner = app.adsRemovedBannerPref || app.adsRemoved
        delegate = activity as LaunchRefreshDelegate
        delegateBook = activity as LaunchBookDelegate
        delegateAppPromo = activity as LaunchPromoDelegate
    }

    /**
     * Picks one of three layouts by comparing the category title with two fixed strings: a promo
     * app list, an article home feed, or the default book preview list. The network branches show
     * a status layout when offline and fill the recycler view later from a callback.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val rootView = inflater.inflate(R.layout.fragment_category, container, false)

        val refreshBtn = rootView.findViewById<ImageView>(R.id.fragment_category_refresh_btn)
        val checkConnectionTxt =
            rootView.findViewById<TextView>(R.id.fragment_category_check_connection_txt)
        val checkConnectionLayout =
            rootView.findViewById<LinearLayout>(R.id.fragment_category_check_connection_layout)

        val articleRecyclerView =
            rootView.findViewById<RecyclerView>(R.id.fragment_category_recycler_view)


        // Asks the activity to reload this tab by its index; the button is only made visible on
        // the offline and failed paths.
        refreshBtn.setOnClickListener { delegate?.refreshLaunch(tabIndex) }
        if (hideAdBanner) rootView.findViewById<RelativeLayout>(R.id.fragment_category_remove_ads_banner).visibility = View.GONE

        // First fixed title: the promo app list.
        if (app.storeData.categories[tabIndex].title == "எமது பிற செயலிகள்") {
            if (app.isDeviceOnline()) {
                refreshBtn.visibility = View.GONE
                // Posting defers the request until after this view is returned. The activity is
                // read again inside because the fragment may be detached by then, in which case
                // nothing is fetched.
                Handler(Looper.getMainLooper()).post {
                    val activity = activity ?: return@post
                    val PROMO_URL =
                        "https://cdn.storyapp.example/samayal/promo_samayal.json"
                    // Only a successful call with status 200 and a parsed body fills the list; any
                    // other result leaves the list empty without a message.
                    activity.httpGetJSON(PROMO_URL) { success, statusCode, json, _ ->
                        if (success && statusCode == 200 && json != null) {
                            // Flattens the sections into one list, each section header followed by
                            // its apps. For example, two sections with 3 and 1 apps give 6 rows:
                            // header, 3 apps, header, app. A missing key throws JSONException from
                            // the getters.
                            val appData: ArrayList<AppDataPromo> = ArrayList()

                            val sections = json.getJSONArray("sections")

                            for (i in 0 until sections.length()) {
                                val section: JSONObject = sections.getJSONObject(i)
                                var promo = AppDataPromo()
                                promo.setSection(title = section.getString("title"))
                                appData.add(promo)
                                val apps = section.getJSONArray("apps")
                                for (j in 0 until apps.length()) {
                                    promo = AppDataPromo()
                                    promo.setApp(appJSON = apps.getJSONObject(j))
                                    appData.add(promo)
                                }
                            }
                            // The adapter is set through runOnUiThread inside populateAppListView.
                            populateAppListView(appData, rootView)
                        }
                    }
                }
            } else {
                checkConnectionLayout.visibility = View.VISIBLE
                refreshBtn.visibility = View.VISIBLE
            }
        } else if (app.storeData.categories[tabIndex].title == "கட்டுரைகள்") {
            if (app.isDeviceOnline()) {
                checkConnectionLayout.visibility = View.VISIBLE
                checkConnectionTxt.text = resources.getString(R.string.please_wait)
                refreshBtn.visibility = View.GONE
                Handler(Looper.getMainLooper()).post {
                    val activity = activity ?: return@post
                    val HOME_URL = "https://api.storyapp.example/articles/home"
                    activity.httpGetJSON(HOME_URL) { success, statusCode, json, _ ->
                        if (success && statusCode == 200 && json != null && json.length() > 0) {
                            val articlesData = ArrayList<ArticlesData>()
                            val articles = json.getJSONArray("home")

                            for (i in 0 until articles.length()) {
                                val article = articles.getJSONObject(i)
                                val articleType = ArticleType.of(article.getInt("type"))
                                // Unknown type codes are dropped, so adapter positions can differ
                                // from the indices in the JSON array.
                                if (articleType == null) continue
                                val data = ArticlesData(articleType)
                                data.setData(article)
                                articlesData.add(data)
                            }

                            val favouritesBtn =
                                rootView.findViewById<ImageView>(R.id.fragment_category_article_favourites_btn)
                            val searchBtn =
                                rootView.findViewById<ImageView>(R.id.fragment_category_article_search_btn)

                            favouritesBtn.visibility = View.VISIBLE
                            searchBtn.visibility = View.VISIBLE
                            checkConnectionLayout.visibility = View.GONE
                            // Puts the offline text back, so the layout reads correctly if it is
                            // shown again later.
                            checkConnectionTxt.text =
                                resources.getString(R.string.check_internet_message)

                            // Started without a request code, so returning from favourites does
                            // not trigger the article ad, unlike search.
                            favouritesBtn.setOnClickListener {
                                val intent = Intent(activity, ArticlesListActivity::class.java)
                                intent.putExtra("FAVOURITES", true)
                                startActivity(intent)
                            }

                            searchBtn.setOnClickListener {
                                val searchDialog = SearchDialog(activity)
                                searchDialog.show()
                                // The keyword is sent with the Type8 value, the same extras
                                // articleClicked sends for a Type8 item.
                                searchDialog.setDialog { keyword: String ->
                                    val intent = Intent(activity, ArticlesListActivity::class.java)
                                    intent.putExtra("KEYWORD", keyword)
                                    intent.putExtra("TYPE", ArticleType.Type8.value)
                                    startActivityForResult(intent, loadInterstitialAd)
                                }
                            }

                            // This fragment is passed as the ArticleHomeDelegate, so taps in the
                            // feed come back through articleClicked.
                            val homeAdapter = ArticlesHomeAdapter(articlesData, activity, this@CategoryFragment)
                            articleRecyclerView.adapter = homeAdapter
                            articleRecyclerView.visibility = View.VISIBLE
                        } else {
                            // On failure the status layout stays visible from before the request,
                            // now with the offline text and a refresh button.
                            checkConnectionTxt.text = resources.getString(R.string.check_internet_message)
                            refreshBtn.visibility = View.VISIBLE
                            activity.showMessage("Sorry!", "Please try again later!", {})
                        }
                    }
                }
            } else {
                checkConnectionLayout.visibility = View.VISIBLE
                refreshBtn.visibility = View.VISIBLE
            }
        } else {
            checkConnectionLayout.visibility = View.GONE
            // Default branch: the adapter reads the category's page entries directly, with no
            // network request.
            articleRecyclerView.adapter = delegateBook?.let { BookPreviewListAdapter(it) }
        }


        return rootView
    }


    /**
     * Builds an anonymous adapter over the flattened promo rows. Row type 0 is an app row and 1 is
     * a section header, and each type inflates its own layout.
     */
    private fun populateAppListView(appData: List<AppDataPromo>, rootView: View) {
        activity?.runOnUiThread {
            val listApps = rootView.findViewById<RecyclerView>(R.id.fragment_category_recycler_view)
            listApps.adapter = object : RecyclerView.Adapter<AppPromoViewHolder>() {
                override fun onCreateViewHolder(
                    parent: ViewGroup,
                    viewType: Int,
                ): AppPromoViewHolder {
                    // The view type is also passed to the holder so it looks up the views that
                    // exist in the chosen layout.
                    return if (viewType != 0) {
                        val itemView = LayoutInflater.from(context).inflate(
                            R.layout.fragment_promo_title,
                            parent,
                            false
                        )
                        AppPromoViewHolder(
                            rootView = itemView,
                            viewType,
                            activity = activity!!,
                            delegateAppPromo = delegateAppPromo,
                            apps = appData
                        )
                    } else {
                        val itemView = LayoutInflater.from(context).inflate(
                            R.layout.fragment_promo_app,
                            parent,
                            false
                        )
                        AppPromoViewHolder(
                            rootView = itemView,
                            viewType,
                            activity = activity!!,
                            delegateAppPromo = delegateAppPromo,
                            apps = appData
                        )
                    }

                }

                override fun onBindViewHolder(holder: AppPromoViewHolder, position: Int) {
                    // The !! throws if the fragment is detached when a row binds.
                    holder.setAppData(appDataPromo = appData[position], activity = activity!!)
                }

                override fun getItemCount(): Int {
                    return appData.size
                }

                override fun getItemViewType(position: Int): Int {
                    // isApp decides the row type, and that type must match the layout used,
                    // because header holders never initialise the app-only views.
                    return if (appData[position].isApp) {
                        0
                    } else
                        1
                }
            }
        }
    }

    /**
     * Returns null without changing anything when there is no view, either before onCreateView or
     * after the view is destroyed. In that case the flag is not set either, so a later
     * onCreateView falls back to the application flags.
     */
    fun hideRemoveAdBanner(): Unit? {
        val rootView = view ?: return null
        hideAdBanner = true
        val removeAdBanner =
            rootView.findViewById<RelativeLayout>(R.id.fragment_category_remove_ads_banner)
        removeAdBanner.visibility = View.GONE
        return Unit
    }

    /**
     * Inner class so it can read the fragment's category, tabIndex, image loader and options.
     */
    private inner class BookPreviewListAdapter(val delegates: LaunchBookDelegate) :
        RecyclerView.Adapter<BookPreviewViewHolder>() {

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): BookPreviewViewHolder {
            val itemView = LayoutInflater.from(
                context
            ).inflate(R.layout.fragment_book_view, parent, false)
            // The holder keeps the category given at creation and passes it back on click.
            return BookPreviewViewHolder(itemView, category, delegates, activity)
        }

        override fun onBindViewHolder(holderBookPreview: BookPreviewViewHolder, position: Int) {
            val pageData = category.pageData[position]
            // Binding is skipped when options are missing or the fragment is detached, so the
            // holder keeps whatever it last showed.
            imageOptions?.let { options ->
                activity?.let { activity ->
                    holderBookPreview.setData(
                        pageData,
                        tabIndex,
                        imageLoader,
                        options,
                        activity
                    )
                }
            }
        }

        override fun getItemCount(): Int {
            return category.pageData.size
        }

    }


    /**
     * Routes a feed tap by article type. Types 6 and 7 open the list by CATEGORY_ID, Type8 by
     * KEYWORD, and 13 and 14 by CATEGORY_ID; any other type opens a single article by ARTICLE_ID.
     * For example, (42, "", Type7) opens the list with CATEGORY_ID 42 and TYPE set to Type7.value.
     * Every route uses the ad request code.
     */
    override fun articleClicked(id: Int, searchString: String, type: ArticleType) {
        log(id.toString())
        when (type) {
            ArticleType.Type6, ArticleType.Type7, ArticleType.Type8 -> {
                val intent = Intent(activity, ArticlesListActivity::class.java)
                when (type) {
                    ArticleType.Type6, ArticleType.Type7 -> intent.putExtra("CATEGORY_ID", id)
                    else -> intent.putExtra("KEYWORD", searchString)
                }
                intent.putExtra("TYPE", type.value)
                startActivityForResult(intent, loadInterstitialAd)
            }
            ArticleType.Type13 -> {
                val intent = Intent(activity, ArticlesListActivity::class.java)
                intent.putExtra("CATEGORY_ID", id)
                intent.putExtra("TYPE", type.value)
                startActivityForResult(intent, loadInterstitialAd)
            }
            ArticleType.Type14 -> {
                val intent = Intent(activity, ArticlesListActivity::class.java)
                intent.putExtra("CATEGORY_ID", id)
                intent.putExtra("TYPE", type.value)
                startActivityForResult(intent, loadInterstitialAd)
            }
            else -> {
                val intent = Intent(activity, ArticleViewActivity::class.java)
                intent.putExtra("ARTICLE_ID", id)
                startActivityForResult(intent, loadInterstitialAd)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code and data are ignored, so any return from these screens triggers the ad.
        // The cast throws if the host is not a LaunchActivity.
        if (requestCode == loadInterstitialAd) {
            (activity as LaunchActivity).showArticleAd()
        }
    }

    /**
     * Holds one book preview row. A click plays the button animation and reports the row's
     * category and position to the book delegate when the animation ends.
     */
    class BookPreviewViewHolder : RecyclerView.ViewHolder {

        lateinit var thumbnail: ImageView
        lateinit var titleTextView: TextView
        lateinit var authorTextView: TextView
        lateinit var descTextView: TextView
        lateinit var readNowTextView: TextView

        constructor(
            rootView: View,
            category: CategoryData,
            delegate: LaunchBookDelegate,
            activity: FragmentActivity?
        ) : super(rootView) {
            thumbnail = rootView.findViewById(R.id.fragment_book_thumbnail_img)
            titleTextView = rootView.findViewById(R.id.fragment_book_title_txt)
            authorTextView = rootView.findViewById(R.id.fragment_book_author_txt)
            descTextView = rootView.findViewById(R.id.fragment_book_desc_txt)
            readNowTextView = rootView.findViewById(R.id.fragment_book_readNow_Txt)

            rootView.setOnClickListener {
                val animation = AnimationUtils.loadAnimation(activity, R.anim.button_click)
                animation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {
                    }

                    override fun onAnimationEnd(animation: Animation?) {
                        // adapterPosition is read when the animation ends, not at the tap, so a
                        // row removed in between reports NO_POSITION.
                        delegate.bookClicked(category, adapterPosition)
                    }

                    override fun onAnimationRepeat(animation: Animation?) {
                    }

                })
                rootView.startAnimation(animation)
            }
        }

        /**
         * Fills the row from one page entry; book entries also get a remote thumbnail at a fixed
         * size.
         */
        fun setData(
            pageData: PagerData,
            tabIndex: Int,
            imageLoader: ImageLoader,
            imageOptions: DisplayImageOptions,
            activity: FragmentActivity
        ) {

            // The read-now label appears only on the first tab.
            readNowTextView.visibility = if (tabIndex == 0) View.VISIBLE else View.GONE
            titleTextView.text = pageData.title
            descTextView.text = pageData.desc
            // A fixed author text is set first, so non-book entries show it; BookData entries
            // replace it with their own author below.
            authorTextView.text = "அருண் வேலன்"

            if (pageData is BookData) {
                authorTextView.text = pageData.author
                // The thumbnail URL is built from the book id plus ".png"; the view is then forced
                // to 80 by 105 dp, converted to pixels.
                imageLoader.displayImage(
                    "https://cdn.storyapp.example/books/store/tamil/" + pageData.id + ".png",
                    thumbnail, imageOptions
                )
                val layoutParams = thumbnail.layoutParams
                layoutParams.height = activity.dpToPixel(105.0f)
                layoutParams.width = activity.dpToPixel(80.0f)
                thumbnail.requestLayout()
            }


        }
    }

    /**
     * Serves both promo row types. Header rows set only promoTitle, leaving the other lateinit
     * views unset, so setAppData touches those views only for app rows.
     */
    class AppPromoViewHolder : RecyclerView.ViewHolder {

        lateinit var promoTitle: TextView
        lateinit var promoSubTitle: TextView
        lateinit var promoAppRating: ImageView
        lateinit var promoAppIcon: ImageView

        constructor(
            rootView: View,
            viewType: Int,
            activity: FragmentActivity,
            delegateAppPromo: LaunchPromoDelegate?,
            apps: List<AppDataPromo>,
        ) : super(rootView) {
            if (viewType == 1) {
                promoTitle = rootView.findViewById(R.id.promoTitle)
            } else {
                promoTitle = rootView.findViewById(R.id.fragment_promo_app_title)
                promoSubTitle = rootView.findViewById(R.id.fragment_promo_app_subtitle)
                promoAppRating = rootView.findViewById(R.id.fragment_promo_app_rating)
                promoAppIcon = rootView.findViewById(R.id.fragment_promo_app_icon)

            }

            rootView.setOnClickListener {
                val animation = AnimationUtils.loadAnimation(activity, R.anim.button_click)
                animation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {}
                    override fun onAnimationEnd(animation: Animation?) {
                        // Looks up the tapped row in the shared flattened list by adapterPosition;
                        // header rows have this listener too and report their own entry's id.
                        delegateAppPromo?.promoClicked(apps[adapterPosition].id)
                    }

                    override fun onAnimationRepeat(animation: Animation?) {}

                })
                rootView.startAnimation(animation)
            }
        }

        /**
         * Header entries only set the title; app entries also load the icon from the promo image
         * path and choose a rating image.
         */
        fun setAppData(appDataPromo: AppDataPromo, activity: FragmentActivity) {
            if (appDataPromo.isApp) {
                promoTitle.text = appDataPromo.title
                promoSubTitle.text = appDataPromo.subTitle

                activity.showImage(
                    imageUrl = "https://cdn.storyapp.example/promo/" + appDataPromo.img,
                    imageView = promoAppIcon
                )
                val rating = appDataPromo.rating
                promoAppRating.setImageResource(
                    when (rating) {
                        // Only 9 and 10 have their own images; any other rating value shows the
                        // eight image.
                        9 -> R.drawable.rating_nine
                        10 -> R.drawable.rating_ten
                        else -> R.drawable.rating_eight
                    }
                )
            } else {
                promoTitle.text = appDataPromo.title
            }
        }

    }

    /**
     * One row of the flattened promo list, either a section header (isApp false) or an app (isApp
     * true). The defaults hold until one of the two setters runs.
     */
    class AppDataPromo {

        var isApp = false
        var title: String = ""
        var subTitle: String = ""
        var id: String = ""
        var img: String = ""
        var rating: Int = 10

        /**
         * Requires all five keys, and rating must be an integer; a missing key makes the getter
         * throw JSONException.
         */
        fun setApp(appJSON: JSONObject) {
            isApp = true
            title = appJSON.getString("title")
            subTitle = appJSON.getString("subtitle")
            id = appJSON.getString("id")
            img = appJSON.getString("img_url")
            rating = appJSON.getInt("rating")
        }

        /**
         * Only isApp and the title change; the app fields keep their defaults.
         */
        fun setSection(title: String) {
            this.isApp = false
            this.title = title
        }

    }

}
