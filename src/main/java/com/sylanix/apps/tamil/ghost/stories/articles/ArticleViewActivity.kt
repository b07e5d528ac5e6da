/*
 * Shows one article by fetching it by id from a remote service and building it as a vertical stack
 * of inflated views: title, banner, author and date, body blocks, tag rows and a related-articles
 * carousel. onCreate posts the id twice, once to record the open and once to fetch the article.
 * The fetched JSON is kept in articleData, and parseArticle turns it into views, clearing the root
 * layout first so it can be run again. isPaused, set by onPause and cleared by onResume, holds
 * that build back until the screen is visible. The options menu toggles a favourite, stored as a
 * joined string key through the application, and cycles a text-size offset that parseArticle adds
 * to every text view.
 */
package com.sylanix.apps.tamil.ghost.stories.articles

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.apps.tamil.ghost.stories.ArticleType
import com.sylanix.apps.tamil.ghost.stories.R
import com.sylanix.apps.tamil.ghost.stories.ReaderApplication
import com.sylanix.apps.tamil.ghost.stories.articles.delegates.ArticleViewRelatedDelegate
import com.sylanix.apps.tamil.ghost.stories.articles.views.ArticleViewRelatedAdapter
import com.sylanix.apps.tamil.ghost.stories.getDisplayStringWithSlash
import com.sylanix.apps.tamil.ghost.stories.getStringArray
import com.sylanix.apps.tamil.ghost.stories.httpPostJSON
import com.sylanix.apps.tamil.ghost.stories.intArray
import com.sylanix.apps.tamil.ghost.stories.log
import com.sylanix.apps.tamil.ghost.stories.pixelsToSp
import com.sylanix.apps.tamil.ghost.stories.showImage
import com.sylanix.apps.tamil.ghost.stories.showMessage

import java.text.SimpleDateFormat
import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_article_view.*
import kotlinx.android.synthetic.main.view_article_view_author_date.view.*
import kotlinx.android.synthetic.main.view_article_view_image.view.*
import kotlinx.android.synthetic.main.view_article_view_paragraph.view.*
import kotlinx.android.synthetic.main.view_article_view_quote.view.*
import kotlinx.android.synthetic.main.view_article_view_related.view.*
import kotlinx.android.synthetic.main.view_article_view_subtitle.view.*
import kotlinx.android.synthetic.main.view_article_view_tag3.view.*
import kotlinx.android.synthetic.main.view_article_view_title.view.*

import org.json.JSONArray
import org.json.JSONObject

/**
 * Also acts as the delegate for the related-articles adapter, which calls articleClicked when an
 * item is tapped.
 */
@Suppress("DEPRECATION")
class ArticleViewActivity: AppCompatActivity(), ArticleViewRelatedDelegate {
    private val app by lazy { this.application as ReaderApplication }

    /**
     * Replaced in onCreate by the ARTICLE_ID extra, so this initial value is only seen before
     * then.
     */
    private var articleId = 1
    /**
     * Set only when the article request succeeds; onResume checks isInitialized before using it.
     */
    private lateinit var articleData: JSONObject
    /**
     * Holds whichever view parseArticle inflated most recently; each section overwrites it before
     * filling and adding it.
     */
    private lateinit var view: View
    private var articleTitle = ""
    /**
     * Scratch value, read back from each freshly inflated text view. Because views are inflated
     * again on every build, the offset is always added to the layout's own size and never piles up
     * across rebuilds.
     */
    private var viewArticleDefaultFontSize = 0f
    /**
     * True between onPause and onResume; the network callbacks check it before touching the UI or
     * logging.
     */
    var isPaused = false
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var preferences: SharedPreferences


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_article_view)

        // Loads favourites before the menu is prepared, since onPrepareOptionsMenu reads the
        // favourites collection.
        app.loadFavouriteArticles()

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        preferences = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)

        // Falls back to article 40 when the launching intent carries no ARTICLE_ID extra.
        articleId = intent.getIntExtra("ARTICLE_ID", 40)

        // The same one-field body, {"id": articleId}, is sent to both endpoints below.
        val articleRequestJSON = JSONObject().put("id", articleId)

        // Records that the article was opened; the result is only logged, and the log is skipped
        // if the screen is paused when the reply comes.
        httpPostJSON(this, "https://api.publisher.example/articles/opened", articleRequestJSON) { success, statusCode, _, _ ->
            if (isPaused) return@httpPostJSON
            if (success && statusCode == 200) {
                log("ARTICLE_OPENED")
            }
        }

        // Fetches the article itself. Any failure, a non-200 status or a null body shows a message
        // whose callback closes the screen.
        httpPostJSON(this, "https://api.publisher.example/articles/get", articleRequestJSON) { success, statusCode, response, _ ->
            if (success && statusCode == 200 && response != null) {
                articleData = response
                // An article that arrives while the screen is paused is shown on resume.
                if (!isPaused) parseArticle()
            } else {
                showMessage(this, "Sorry", "Please Check your internet connection and try again") {
                    finish()
                }
            }
        }
    }


    /**
     * Rebuilds the whole article UI from articleData and the saved font offset. It is called after
     * loading, from onResume and after each text-size change. The order of addView calls sets the
     * on-screen order: title, banner, author/date, body, tags, related.
     */
    @SuppressLint("SimpleDateFormat")
    internal fun parseArticle() {
        // When offline, nothing is built and only a message is shown; the empty callback leaves
        // the screen open.
        if (app.isDeviceOnline()) {

            val articleDataJSON = articleData.getJSONObject("article")
            val articleContentArray = articleDataJSON.getJSONArray("content")
            val fontSize = app.getArticleViewFontSize()

            // Clearing first is what makes repeated calls rebuild the layout instead of appending
            // a second copy.
            if (article_view_root_layout.childCount>0)article_view_root_layout.removeAllViews()

            // getContentIndex finds the first content object that has the key, so only one title
            // is shown, and none if no object carries it.
            var index = getContentIndex(articleContentArray, "title")
            if (index != null) {
                articleTitle = articleContentArray.getJSONObject(index).getString("title")
                view = layoutInflater.inflate(R.layout.view_article_view_title, article_view_root_layout, false)
                view.view_article_view_title_txt.text = articleTitle

                // Example: a 20sp title with a saved offset of 2 is set to 22sp.
                viewArticleDefaultFontSize = pixelsToSp(this, view.view_article_view_title_txt.textSize)
                view.view_article_view_title_txt.textSize = (viewArticleDefaultFontSize + fontSize)

                article_view_root_layout.addView(view)
            }

            // An empty banner_url skips the banner. The key itself must exist, because getString
            // throws when it is missing.
            val imageUrl = articleDataJSON.getString("banner_url")
            if (imageUrl.isNotEmpty()) {
                view = layoutInflater.inflate(R.layout.view_article_view_image, article_view_root_layout, false)
                // The banner never shows a caption, so its description text is hidden.
                view.view_article_view_img_desc_txt.visibility = View.GONE

                viewArticleDefaultFontSize = pixelsToSp(this, view.view_article_view_img_desc_txt.textSize)
                view.view_article_view_img_desc_txt.textSize = (viewArticleDefaultFontSize + fontSize)

                viewArticleDefaultFontSize = pixelsToSp(this, view.view_article_view_img_desc_txt.textSize)

                // The banner path from the JSON is appended to a fixed image prefix.
                val url = "https://cdn.publisher.example/articles/ta/" + articleDataJSON.getString("banner_url")
                showImage(this, url, view.view_article_view_image_img)
                article_view_root_layout.addView(view)
            }

            // The author/date row is inflated and added whether or not an author_name entry
            // exists. Without one, only the author image and the click handler are set.
            view = layoutInflater.inflate(R.layout.view_article_view_author_date, article_view_root_layout, false)

            index = getContentIndex(articleContentArray, "author_name")
            if (index != null) {
                view.view_article_view_author_name_txt.text = articleContentArray.getJSONObject(index).getString("author_name")

                viewArticleDefaultFontSize = pixelsToSp(this, view.view_article_view_author_name_txt.textSize)
                view.view_article_view_author_name_txt.textSize = (viewArticleDefaultFontSize + fontSize)

                // createdAt is expected to start with a yyyy-MM-dd date, for example 2021-03-05.
                // It is only parsed when an author_name entry exists.
                val inputFormat = SimpleDateFormat("yyyy-MM-dd")
                val date = inputFormat.parse(articleDataJSON.getString("createdAt"))
                view.view_article_view_date.text = date?.getDisplayStringWithSlash()

                viewArticleDefaultFontSize = pixelsToSp(this, view.view_article_view_date.textSize)
                view.view_article_view_date.textSize = (viewArticleDefaultFontSize + fontSize)
            }

            // The author image URL is built from the numeric author_id followed by .png.
            val authorUrl = "https://cdn.publisher.example/articles/author_image/${articleDataJSON.getInt("author_id")}.png"
            showImage(this, authorUrl, view.view_article_view_author_img)

            // Tapping the author opens the article list filtered by AUTHOR_ID, with TYPE set to
            // ArticleType.Type9.
            view.view_author_layout.setOnClickListener {
                val intent = Intent(this, ArticlesListActivity::class.java)
                intent.putExtra("AUTHOR_ID", articleDataJSON.getInt("author_id"))
                intent.putExtra("TYPE", ArticleType.Type9.value)
                startActivity(intent)
            }

            article_view_root_layout.addView(view)

            (0 until articleContentArray.length()).forEach { index ->
                val jsonObject = articleContentArray.getJSONObject(index)
                // A single content object may hold several of these keys, and each one adds its
                // own view in key-iteration order. Other keys such as title, author_name,
                // tag_names and relevance are ignored here because they are handled elsewhere.
                jsonObject.keys().forEach { key ->
                    when {
                        (key == "sub_title") -> {
                            view = layoutInflater.inflate(R.layout.view_article_view_subtitle, article_view_root_layout, false)
                            view.view_article_view_subtitle_txt.text = jsonObject.getString("sub_title")

                            viewArticleDefaultFontSize = pixelsToSp(this, view.view_article_view_subtitle_txt.textSize)
                            view.view_article_view_subtitle_txt.textSize = (viewArticleDefaultFontSize + fontSize)


                            article_view_root_layout.addView(view)
                        }
                        (key == "para") -> {
                            view = layoutInflater.inflate(R.layout.view_article_view_paragraph, article_view_root_layout, false)
                            view.view_article_view_paragraph_txt.text = jsonObject.getString("para")

                            viewArticleDefaultFontSize = pixelsToSp(this, view.view_article_view_paragraph_txt.textSize)
                            view.view_article_view_paragraph_txt.textSize = (viewArticleDefaultFontSize + fontSize)

                            article_view_root_layout.addView(view)
                        }
                        (key == "quote") -> {
                            view = layoutInflater.inflate(R.layout.view_article_view_quote, article_view_root_layout, false)
                            // Quote text is shown wrapped in literal double quotes.
                            view.view_article_view_quote_txt.text = "\"${jsonObject.getString("quote")}\""

                            viewArticleDefaultFontSize = pixelsToSp(this, view.view_article_view_quote_txt.textSize)
                            view.view_article_view_quote_txt.textSize = (viewArticleDefaultFontSize + fontSize)

                            article_view_root_layout.addView(view)
                        }
                        (key == "img_url") -> {
                            view = layoutInflater.inflate(R.layout.view_article_view_image, article_view_root_layout, false)

                            // An img_url object must also carry img_desc, because getString below
                            // throws when the key is missing. An empty description hides the
                            // caption.
                            val url = "https://cdn.publisher.example/articles/ta/" + jsonObject.getString("img_url")
                            showImage(this, url, view.view_article_view_image_img)

                            if (jsonObject.getString("img_desc").isEmpty()) {
                                view.view_article_view_img_desc_txt.visibility = View.GONE
                            } else {
                                view.view_article_view_img_desc_txt.text = jsonObject.getString("img_desc")

                                viewArticleDefaultFontSize = pixelsToSp(this, view.view_article_view_img_desc_txt.textSize)
                                view.view_article_view_img_desc_txt.textSize = (viewArticleDefaultFontSize + fontSize)
                            }

                            article_view_root_layout.addView(view)
                        }
                    }
                }

                // Runs once per content object inside the loop, so the toolbar setup is repeated
                // for every block.
                setupActionBar()
            }

            index = getContentIndex(articleContentArray, "tag_names")
            if (index != null) {
                val tagsJSONObject = articleContentArray.getJSONObject(index)
                val tagNames = tagsJSONObject.getStringArray("tag_names")
                if (tagNames.isNotEmpty()) {
                    val tagIds = articleDataJSON.getJSONArray("tag_ids")
                    val tagIdsArray = tagIds.intArray()
                    if (tagIdsArray.isNotEmpty()) {
                        // Tag rows are built only when names and ids are both non-empty and have
                        // equal counts, so name i pairs with id i. Otherwise no tags are shown.
                        if (tagNames.size == tagIdsArray.size) {
                            // Each entry holds up to three names with their ids. Unused slots
                            // carry "" and -1.
                            val dividedList = divideTags(tagNames, tagIdsArray) // 3MAX
                            (0 until dividedList.size).forEach { dl ->
                                view = layoutInflater.inflate(R.layout.view_article_view_tag3, article_view_root_layout, false)
                                val tag = view.view_article_view_tag1_txt
                                val tag2 = view.view_article_view_tag2_txt
                                val tag3 = view.view_article_view_tag3_txt

                                // Only non-empty slots are made visible and clickable. The view's
                                // tag field stores the id that the click handler reads back as an
                                // Int.
                                if (dividedList[dl].first.first.isNotEmpty()) {
                                    tag.visibility = View.VISIBLE
                                    tag.text = dividedList[dl].first.first
                                    tag.tag = dividedList[dl].second.first
                                    tag.setOnClickListener {
                                        val id = tag.tag as Int
                                        tagClicked(id)
                                    }
                                }

                                if (dividedList[dl].first.second.isNotEmpty()) {
                                    tag2.visibility = View.VISIBLE
                                    tag2.text = dividedList[dl].first.second
                                    tag2.tag = dividedList[dl].second.second
                                    tag2.setOnClickListener {
                                        val id = tag2.tag as Int
                                        tagClicked(id)
                                    }
                                }

                                if (dividedList[dl].first.third.isNotEmpty()) {
                                    tag3.visibility = View.VISIBLE
                                    tag3.text = dividedList[dl].first.third
                                    tag3.tag = dividedList[dl].second.third
                                    tag3.setOnClickListener {
                                        val id = tag3.tag as Int
                                        tagClicked(id)
                                    }
                                }

                                article_view_root_layout.addView(view)
                            }
                        }
                    }
                }
            }

            index = getContentIndex(articleContentArray, "relevance")
            if (index != null) {
                // relevance is an array of related articles handed as-is to the adapter. An empty
                // array adds no carousel.
                val relevance = articleContentArray.getJSONObject(index).getJSONArray("relevance")

                log(relevance.toString())
                if (relevance.length() > 0) {
                    view = layoutInflater.inflate(R.layout.view_article_view_related, article_view_root_layout, false)

                    // Passing this as the delegate routes item taps to articleClicked.
                    val adapter = ArticleViewRelatedAdapter(applicationContext, relevance, this)
                    view.view_article_view_related_rv.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
                    view.view_article_view_related_rv.adapter = adapter
                    view.view_article_view_related_rv.addItemDecoration(ArticleViewRelatedRvItemDecorator(applicationContext)) // For Divider
                    // Snaps the horizontal list so that one item settles in place after a fling.
                    val snapHelper = LinearSnapHelper()
                    snapHelper.attachToRecyclerView(view.view_article_view_related_rv)

                    article_view_root_layout.addView(view)
                }
            }
        } else {
            showMessage(this, "Sorry!", "Please check your internet connection!") {

            }
        }
    }


    /**
     * Linear scan that returns the position of the first object containing key, or null when none
     * does or the array is empty.
     */
    private fun getContentIndex(articleContentArray: JSONArray, key: String): Int? {
        (0 until articleContentArray.length()).forEach { i ->
            if (articleContentArray.getJSONObject(i).has(key)) {
                return i
            }
        }
        return null
    }


    /**
     * Installs the layout toolbar as the action bar, hides its title and shows an up arrow tinted
     * with colorBlack. The up arrow is handled in onOptionsItemSelected.
     */
    private fun setupActionBar() {
        setSupportActionBar(view_article_view_tool_bar)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        val arrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material)
        arrow?.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(this, R.color.colorBlack), PorterDuff.Mode.SRC_ATOP)

        supportActionBar?.setHomeAsUpIndicator(arrow)
    }


    /**
     * Draws a vertical divider to the right of each related-article item.
     */
    class ArticleViewRelatedRvItemDecorator(applicationContext: Context) : RecyclerView.ItemDecoration() {
        private val articleDivider = intArrayOf(android.R.attr.divider)
        /**
         * The divider drawable is the android:divider attribute of the ArticleView style. The !!
         * makes construction fail if that style defines no divider.
         */
        private val mDivider: Drawable = applicationContext.obtainStyledAttributes(R.style.ArticleView, articleDivider).getDrawable(0)!!

        override fun onDraw(c: Canvas, parent: RecyclerView) {
            drawVerticleLine(c, parent)
        }

        private fun drawVerticleLine(canvas: Canvas, parent: RecyclerView) {
            val top = parent.paddingTop
            val bottom = parent.height - parent.paddingBottom
            // Stops one short of the visible child count, so there is no divider after the last
            // visible item. With 4 children, dividers follow children 0, 1 and 2.
            val childCount = parent.childCount - 1
            (0 until childCount).forEach { i ->
                val child = parent.getChildAt(i)
                val params = child.layoutParams as RecyclerView.LayoutParams
                // Each divider starts at the child's right edge plus its right margin, is as wide
                // as the drawable's intrinsic width, and spans the parent's height minus its top
                // and bottom padding.
                val left = child.right + params.rightMargin
                val right = left + mDivider.intrinsicWidth
                mDivider.setBounds(left, top, right, bottom)
                mDivider.draw(canvas)
            }
        }
    }


    /**
     * Opens the chosen related article in a new instance of this activity, stacked above the
     * current one.
     */
    override fun articleClicked(articleId: Int) {
        val intent = Intent(this, ArticleViewActivity::class.java)
        intent.putExtra("ARTICLE_ID", articleId)
        startActivity(intent)
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu, menu)
        return true
    }


    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val favourites = menu.findItem(R.id.menu_article_view_favourites)
        val favoriteArticles = app.getFavoriteArticles()
        // The favourite key is "id~~title~~short_desc~~thumbnail_url" from the loaded article.
        // setFavouriteIcon builds the same string, and the two must match for the lookup to work.
        val data = "$articleId~~${articleData.getJSONObject("article").getString("title")}~~${articleData.getJSONObject("article").getString("short_desc")}~~${articleData.getJSONObject("article").getString("thumbnail_url")}"
        if (favoriteArticles.contains(data)) {
            favourites.icon = ContextCompat.getDrawable(this, R.drawable.favorite_selected)
        } else {
            favourites.icon = ContextCompat.getDrawable(this, R.drawable.favorite_default)
        }
        return true
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow closes the screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        if (item.itemId == R.id.menu_article_view_favourites) {
            setFavouriteIcon(item)
            return true
        }
        if (item.itemId == R.id.menu_article_view_text_size) {
            // Cycles the offset in steps of 2: -4, -2, 0, 2, 4 and then back to -4. A saved value
            // outside -4..4 is saved again unchanged.
            var fontSize = app.getArticleViewFontSize()
            if (fontSize >= -4f && fontSize < 4f) {
                fontSize += 2f
            } else if (fontSize == 4f) {
                fontSize = -4f
            }

            app.saveArticleViewFontSize(fontSize)
            // Saves first so that parseArticle reads the new offset when it rebuilds every view.
            parseArticle()
        }
        // The text-size branch does not return early, so it also falls through to the superclass
        // handler.
        return super.onOptionsItemSelected(item)
    }


    /**
     * Toggles the favourite state of this article and updates the menu icon to match.
     */
    private fun setFavouriteIcon(item: MenuItem) {
        val data = "$articleId~~${articleData.getJSONObject("article").getString("title")}~~${articleData.getJSONObject("article").getString("short_desc")}~~${articleData.getJSONObject("article").getString("thumbnail_url")}"
        val isDataFound = app.getFavoriteArticles().contains(data)

        if (isDataFound) {
            item.icon = ContextCompat.getDrawable(this, R.drawable.favorite_selected)
        }

        // selected is the new state: an article already in favourites is removed, and one not in
        // favourites is added.
        val selected = !isDataFound

        item.icon = ContextCompat.getDrawable(this, if (selected) R.drawable.favorite_selected else R.drawable.favorite_default)

        if (selected) {
            val json = JSONObject().put("id", articleId)
            // Only adding a favourite is reported to the server. Removal is local only, and the
            // reply is just logged.
            httpPostJSON(this, "https://api.publisher.example/articles/liked", json) { success, statusCode, _, _ ->
                if (isPaused) return@httpPostJSON
                if (success && statusCode == 200) {
                    log("ARTICLE_LIKEd")
                }
            }
            // Changes go through the collection returned by getFavoriteArticles and are then
            // persisted by saveFavoriteArticles.
            app.getFavoriteArticles().add(data)
        } else {
            app.getFavoriteArticles().remove(data)
        }

        app.saveFavoriteArticles()
    }


    override fun onPause() {
        super.onPause()
        isPaused = true
    }


    override fun onResume() {
        super.onResume()
        isPaused = false
        // Builds the article if it arrived while paused. A non-empty root layout means it is
        // already shown, so it is not rebuilt.
        if (::articleData.isInitialized && article_view_root_layout.childCount == 0) parseArticle()
    }


    // Groups the tags into rows of up to three that fit within the screen width
    private fun divideTags(tags: Array<String>, tagIds: Array<Int>): List<Pair<Triple<String, String, String>, Triple<Int, Int, Int>>> {
        // Walks the tags greedily. At each step it takes three names if their measured widths
        // together fit within width, otherwise two if they fit, otherwise one. For example, with 5
        // tags where the first three fit, the first row takes tags 0–2 and the remaining 2 go to
        // the two-tag case.
        val tagsList: ArrayList<Pair<Triple<String, String, String>, Triple<Int, Int, Int>>> = arrayListOf()

        val displayMetrics = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display?.getRealMetrics(displayMetrics)
        } else {
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getMetrics(displayMetrics)
        }

        // Screen width in pixels divided by scaledDensity. For example, 1080px at a scaledDensity
        // of 3 gives 360.
        val screenWidthSp = displayMetrics.widthPixels / resources.displayMetrics.scaledDensity

        // Subtracts 24dp in the same units. At density 3 that is 72px, which is 24, leaving 336
        // for the row.
        val width = screenWidthSp - TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            24f,
            resources.displayMetrics
        ) / resources.displayMetrics.scaledDensity

        var index = 0
        while (index < tags.size) {
            val textPaint = Paint()
            // Text is measured with a fixed paint size of 18, not with the size of the inflated
            // tag views.
            textPaint.textSize = 18f
            when (tags.size - index) {
                1 -> {
                    // A lone tag always gets its own row, so the loop always moves forward and
                    // ends.
                    tagsList.add(Pair(Triple(tags[index], "", ""), Triple(tagIds[index], -1, -1)))
                    index += 1
                }
                2 -> {
                    if ((textPaint.measureText(tags[index]) + textPaint.measureText(tags[index + 1])) < width) {
                        tagsList.add(Pair(Triple(tags[index], tags[index + 1], ""), Triple(tagIds[index], tagIds[index + 1], -1)))
                        index += 2
                    } else {
                        tagsList.add(Pair(Triple(tags[index], "", ""), Triple(tagIds[index], -1, -1)))
                        index += 1
                    }
                }
                else -> {
                    if ((textPaint.measureText(tags[index]) + textPaint.measureText(tags[index + 1]) + textPaint.measureText(tags[index + 2])) < width) {
                        tagsList.add(Pair(Triple(tags[index], tags[index + 1], tags[index + 2]), Triple(tagIds[index], tagIds[index + 1], tagIds[index + 2])))
                        index += 3
                    } else if ((textPaint.measureText(tags[index]) + textPaint.measureText(tags[index + 1])) < width) {
                        tagsList.add(Pair(Triple(tags[index], tags[index + 1], ""), Triple(tagIds[index], tagIds[index + 1], -1)))
                        index += 2
                    } else {
                        tagsList.add(Pair(Triple(tags[index], "", ""), Triple(tagIds[index], -1, -1)))
                        index += 1
                    }
                }
            }
        }
        return tagsList
    }


    /**
     * Opens the article list for the tapped tag, passing its id as CATEGORY_ID with TYPE set to
     * ArticleType.Type6.
     */
    internal fun tagClicked(tagId: Int) {
        val intent = Intent(this, ArticlesListActivity::class.java)
        intent.putExtra("CATEGORY_ID", tagId)
        intent.putExtra("TYPE", ArticleType.Type6.value)
        startActivity(intent)
    }
}
