/*
 * Binds a JSONArray of related articles to a RecyclerView, choosing for each item a layout with or
 * without a thumbnail, and reports taps through ArticleViewRelatedDelegate. Each item is parsed
 * again into an ArticleRelatedData wherever it is needed: in getItemViewType, in the holder's
 * setData during binding, and in the click listener. getItemViewType returns 1 when thumbnail_url
 * is non-empty, onCreateViewHolder inflates the matching layout, and the holder looks up the image
 * view only for type 1. Thumbnails load through the shared Universal Image Loader singleton, which
 * the constructor initialises once.
 */
package com.sylanix.apps.tamil.ghost.stories.articles.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.sylanix.apps.tamil.ghost.stories.R
import com.sylanix.apps.tamil.ghost.stories.articles.delegates.ArticleViewRelatedDelegate
import com.sylanix.apps.tamil.ghost.stories.articles.models.ArticleRelatedData
import com.sylanix.apps.tamil.ghost.stories.getDisplayStringWithSlash
import java.text.SimpleDateFormat
import org.json.JSONArray
import org.json.JSONObject

class ArticleViewRelatedAdapter(
    context: Context,
    private val articleRelatedData: JSONArray,
    private val articleViewRelatedDelegate: ArticleViewRelatedDelegate
) : RecyclerView.Adapter<ArticleViewRelatedAdapter.RelatedArticlesHolder>() {

    private val imageLoader: ImageLoader = ImageLoader.getInstance()
    private val config: ImageLoaderConfiguration = ImageLoaderConfiguration.Builder(context).build()
    /**
     * Failed loads show no_image, while a load in progress or an empty URI shows image_loading,
     * and loaded images are cached in memory and on disk.
     */
    private val options: DisplayImageOptions = DisplayImageOptions.Builder()
        .showImageOnFail(R.drawable.no_image)
        .showImageForEmptyUri(R.drawable.image_loading)
        .showImageOnLoading(R.drawable.image_loading)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .build()

    init {
        // The singleton can be initialised only once, so when it is already set up, this adapter
        // builds its config but never uses it.
        if (!imageLoader.isInited) {
            imageLoader.init(config)
        }
    }

    class RelatedArticlesHolder(
        rootView: View,
        articleViewRelatedDelegate: ArticleViewRelatedDelegate,
        articleDetails: JSONArray,
        viewType: Int
    ) : RecyclerView.ViewHolder(rootView) {

        var title: TextView? = null
        var dateOfPublish: TextView? = null
        var thumbnailImg: ImageView? = null

        init {
            // Layouts for viewType 0 have no image view, so thumbnailImg stays null and setData
            // skips the image load.
            if (viewType == 1) {
                title = rootView.findViewById(R.id.view_article_view_related_title_txt)
                dateOfPublish = rootView.findViewById(R.id.view_article_view_related_date_txt)
                thumbnailImg = rootView.findViewById(R.id.view_article_view_related_thumbnail_img)
            } else {
                title = rootView.findViewById(R.id.view_article_view_related_title_txt)
                dateOfPublish = rootView.findViewById(R.id.view_article_view_related_date_txt)
            }

            rootView.setOnClickListener {
                // Dims the row as tap feedback; setData restores the alpha when the row is bound.
                rootView.alpha = 0.5F
                val articleRelatedData = ArticleRelatedData()
                // Looks up the item from adapterPosition at click time and parses it again only to
                // get its id.
                articleRelatedData.setData(articleDetails.get(adapterPosition) as JSONObject)
                articleViewRelatedDelegate.articleClicked(articleRelatedData.relevanceId!!)
            }
        }

        fun setData(
            articleDetails: JSONArray,
            imageLoader: ImageLoader,
            options: DisplayImageOptions
        ) {
            itemView.alpha = 1F
            val articleRelatedData = ArticleRelatedData()
            // Reads the item at the holder's adapterPosition, because onBindViewHolder passes the
            // whole array instead of the position.
            articleRelatedData.setData(articleDetails.get(adapterPosition) as JSONObject)

            title?.text = articleRelatedData.relevanceTitle
            val dateOfPublishValue =
                articleRelatedData.relevanceDateOfPublish?.let {
                    // Expects the yyyy-MM-dd pattern, and input that does not match makes parse
                    // throw ParseException, which fails the bind.
                    SimpleDateFormat("yyyy-MM-dd").parse(
                        it
                    )
                }
            // With no publish date the text is set to null, which clears any date left over from a
            // recycled row.
            dateOfPublish?.text =
                dateOfPublishValue?.let {
                    dateOfPublishValue.getDisplayStringWithSlash()
                }
            thumbnailImg?.let {
                // The stored thumbnail value is appended to a fixed base path to form the full
                // image URL.
                imageLoader.displayImage(
                    "https://assets.example/articles/ta/${articleRelatedData.relevanceThumbnailUrl}",
                    it,
                    options
                )
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RelatedArticlesHolder {
        return if (viewType == 1) {
            RelatedArticlesHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.view_article_view_related_rv_child_with_img,
                    parent,
                    false
                ),
                articleViewRelatedDelegate,
                articleRelatedData,
                viewType
            )
        } else {
            RelatedArticlesHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.view_article_view_related_rv_child_without_img,
                    parent,
                    false
                ),
                articleViewRelatedDelegate,
                articleRelatedData,
                viewType
            )
        }
    }

    override fun onBindViewHolder(holder: RelatedArticlesHolder, position: Int) {
        holder.setData(articleRelatedData, imageLoader, options)
    }

    // 1 for articles that have a thumbnail, 0 otherwise
    override fun getItemViewType(position: Int): Int {
        // Called for each position, so every item's JSON is parsed here as well as in setData.
        val articleRelatedData = ArticleRelatedData()
        articleRelatedData.setData(this.articleRelatedData.get(position) as JSONObject)
        return if (articleRelatedData.relevanceThumbnailUrl!!.isNotEmpty()) 1 else 0
    }

    /**
     * One row for each element of the JSONArray passed to the constructor.
     */
    override fun getItemCount(): Int = articleRelatedData.length()

}
