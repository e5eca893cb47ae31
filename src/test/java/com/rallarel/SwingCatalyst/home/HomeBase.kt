package com.rallarel.SwingCatalyst.home

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.rallarel.SwingCatalyst.AppTest
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.presentation.screen.home.HomeActivity
import com.rallarel.SwingCatalyst.presentation.screen.home.fragments.explorer.ExplorerFragment
import org.robolectric.Shadows.shadowOf

/** Home opened for a signed-in user, and the list and tab actions its tests share. */
abstract class HomeBase : AppTest() {

    fun openHome(email: String = "john@example.com", password: String = "password1", intent: Intent = Intent()): HomeActivity {
        signIn(email, password)
        return launch(HomeActivity::class.java, intent).also { settle(300) }
    }

    /** Taps a bottom navigation item. */
    fun HomeActivity.tap(item: Int) {
        findViewById<View>(item).performClick()
        settle(300)
    }

    /** The explorer page of the given class, once its list has loaded. */
    fun <F : Fragment> HomeActivity.page(type: Class<F>): RecyclerView {
        val explorer = supportFragmentManager.fragments.filterIsInstance<ExplorerFragment>().single()
        val page = explorer.childFragmentManager.fragments.filterIsInstance(type).single()
        val list = page.requireView().findViewById<RecyclerView>(R.id.rv_swings)
        waitFor("${type.simpleName} rows") { list.adapter!!.itemCount > 0 }
        return list
    }

    /** The activity start of the given class that the app asked for (others before it are dropped). */
    fun started(type: Class<*>): Intent {
        var found: Intent? = null
        waitFor("${type.simpleName} start") {
            found = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == type.name }
            found != null
        }
        return found!!
    }

    /** What row [i] shows in its TextView [id], bound by the list's own adapter. */
    fun RecyclerView.text(i: Int, id: Int = R.id.tv_itemName) = texts(id, i..i).single()

    /** What the rows (without the trailing loader row) show in their TextView [id], bound by the list's own adapter. */
    fun RecyclerView.texts(id: Int = R.id.tv_itemName, rows: IntRange = 0 until adapter!!.itemCount - 1): List<String> {
        val a = adapter!!
        val holder = a.createViewHolder(this, a.getItemViewType(rows.first))
        return rows.map { a.bindViewHolder(holder, it); holder.itemView.findViewById<TextView>(id).text.toString() }
    }

    /** The row view at position [i], laid out on screen. */
    fun RecyclerView.row(i: Int): View {
        scrollToPosition(i)
        settle(100)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** Scrolls to the last row and lets the next page, if one is asked for, arrive. */
    fun RecyclerView.scrollToEnd() {
        scrollToPosition(adapter!!.itemCount - 1)
        settle(500)
    }

    /** The user's pull to refresh: the layout shows its spinner and calls its listener. */
    fun SwipeRefreshLayout.pull() {
        isRefreshing = true
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(this)
        (listener as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        settle(300)
    }
}
