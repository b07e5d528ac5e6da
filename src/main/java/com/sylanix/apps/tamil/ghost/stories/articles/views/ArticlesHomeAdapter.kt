/*
 * Binds a list of article entries to RecyclerView rows, choosing the row kind from each entry's
 * type value. A null entry gets view type 0 and becomes a bare ProgressBar. Type13 becomes a
 * horizontal LinearLayout, filled at bind time with one weighted image per category id. Every
 * other type inflates the shared home row layout, which shows or hides its title, description,
 * image and nested-article list according to which fields are null. Taps go back through the
 * delegate with an id, a keyword and a type.
 */
package com.sylanix.apps.tamil.ghost.stories.articles.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sylanix.apps.tamil.ghost.stories.ArticleType
import com.sylanix.apps.tamil.ghost.stories.R
import com.sylanix.apps.tamil.ghost.stories.articles.delegates.ArticleHomeDelegate
import com.sylanix.apps.tamil.ghost.stories.articles.models.ArticlesData
import com.sylanix.apps.tamil.ghost.stories.showImage

/**
 * Rows of the articles home and of article lists. Most types are one plain row showing what the
 * type holds of title, description and image; Type5 lists its nested articles, Type13 shows four
 * category images, and a null entry is the loading row.
 */
class ArticlesHomeAdapter(
    private val articles: List<ArticlesData?>,
    private val context: Context,
    private val delegate: ArticleHomeDelegate
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * A bare holder: each bind looks up its child views again instead of caching them.
     */
    private class Holder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * A null entry maps to view type 0, the loading row.
     */
    override fun getItemViewType(position: Int): Int = articles[position]?.type?.value ?: 0

    override fun getItemCount(): Int = articles.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = when (viewType) {
            0 -> ProgressBar(context)
            ArticleType.Type13.value -> LinearLayout(context)
            else -> LayoutInflater.from(context).inflate(R.layout.view_article_home_row, parent, false)
        }
        // Views built in code get full-width, content-high params here; the inflated row takes its
        // params from the layout through parent.
        if (viewType == 0 || viewType == ArticleType.Type13.value) {
            view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        return Holder(view)
    }

    /**
     * Image paths in the data are relative and are joined to a fixed base here.
     */
    private fun imageUrl(path: String) = "https://cdn.publisher.example/articles/ta/$path"

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The loading row has nothing to bind.
        val data = articles[position] ?: return
        val view = holder.itemView
        if (data.type == ArticleType.Type13) {
            val row = view as LinearLayout
            // Holders are reused, so old images are removed first. Null ids are dropped, and each
            // remaining image gets width 0 with weight 1, so three ids split the row into three
            // equal thirds.
            row.removeAllViews()
            listOfNotNull(data.categoryId1, data.categoryId2, data.categoryId3, data.categoryId4).forEach { id ->
                val image = ImageView(context)
                image.layoutParams = LinearLayout.LayoutParams(0, 160, 1f)
                image.scaleType = ImageView.ScaleType.CENTER_CROP
                image.setPadding(4, 4, 4, 4)
                showImage(context, "https://cdn.publisher.example/articles/category/$id.png", image)
                // A category tap passes the category id in the article-id slot, with an empty
                // keyword.
                image.setOnClickListener { delegate.articleClicked(id, "", ArticleType.Type13) }
                row.addView(image)
            }
            return
        }
        val title = view.findViewById<TextView>(R.id.view_article_home_row_title)
        val desc = view.findViewById<TextView>(R.id.view_article_home_row_desc)
        val image = view.findViewById<ImageView>(R.id.view_article_home_row_img)
        val items = view.findViewById<LinearLayout>(R.id.view_article_home_row_items)
        title.text = data.title ?: ""
        // Visibility is set both ways because a reused row may have been hidden for an earlier
        // entry.
        title.visibility = if (data.title == null) View.GONE else View.VISIBLE
        desc.text = data.shortDesc ?: ""
        desc.visibility = if (data.shortDesc == null) View.GONE else View.VISIBLE
        // The banner wins when both the banner and the thumbnail are set.
        val picture = data.bannerImgUrl ?: data.thumbNailUrl
        image.visibility = if (picture == null) View.GONE else View.VISIBLE
        if (picture != null) showImage(context, imageUrl(picture), image)
        // Cleared on every bind so a reused row does not keep another entry's nested items.
        items.removeAllViews()
        val nested = data.articleArray
        if (nested != null) {
            for (i in 0 until nested.length()) {
                val article = nested.getJSONObject(i)
                val item = TextView(context)
                item.text = article.getString("title")
                item.setPadding(0, 12, 0, 12)
                // Each nested item reports its own JSON id as a Type5 article; the id is read only
                // when the item is tapped.
                item.setOnClickListener { delegate.articleClicked(article.getInt("id"), "", ArticleType.Type5) }
                items.addView(item)
            }
            // A row with nested items drops any whole-row listener left from reuse, so only its
            // items respond.
            view.setOnClickListener(null)
        } else {
            view.setOnClickListener {
                // A missing id or keyword falls back to 0 or an empty string.
                delegate.articleClicked(data.articleId ?: 0, data.keyword ?: "", data.type)
            }
        }
    }
}
