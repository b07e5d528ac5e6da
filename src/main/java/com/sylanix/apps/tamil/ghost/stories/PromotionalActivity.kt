/*
 * Hosts a CategoryFragment in a FrameLayout built in code, whose id is set so that fragment
 * transactions can target it. The fragment shows the store category whose title matches this
 * screen's title. The activity is the fragment's delegate: it opens the Play Store for promotions
 * and ignores book taps.
 */
package com.sylanix.apps.tamil.ghost.stories

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.sylanix.apps.tamil.ghost.stories.data.CategoryData
import com.sylanix.apps.tamil.ghost.stories.delegates.LaunchBookDelegate
import com.sylanix.apps.tamil.ghost.stories.delegates.LaunchPromoDelegate
import com.sylanix.apps.tamil.ghost.stories.delegates.LaunchRefreshDelegate
import com.sylanix.apps.tamil.ghost.stories.view.CategoryFragment

/** The full promotions list: the store's promotions tab on a screen of its own. */
class PromotionalActivity : AppCompatActivity(), LaunchRefreshDelegate, LaunchBookDelegate, LaunchPromoDelegate {
    private val app by lazy { application as ReaderApplication }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this)
        container.id = R.id.promotional_container
        setContentView(container)
        title = "எமது பிற செயலிகள்"
        // Runs only on a fresh start, because after recreation the fragment manager restores the
        // fragment itself.
        if (savedInstanceState == null) refreshLaunch(0)
    }

    override fun refreshLaunch(tabIndex: Int) {
        // The tab index is ignored and the category is found by its title; when the store has no
        // such category, nothing is shown.
        val index = app.storeData.categories.indexOfFirst { it.title == "எமது பிற செயலிகள்" }
        if (index < 0) return
        supportFragmentManager.beginTransaction()
            .replace(R.id.promotional_container, CategoryFragment.newInstance(index))
            .commit()
    }

    override fun bookClicked(category: CategoryData, position: Int) {}

    override fun promoClicked(appId: String) {
        openPlayStore(this, appId)
    }
}
