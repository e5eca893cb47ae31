// Stand-in for the FragNav library (com.ncapdevi.fragnav: FragNavController,
// FragNavTransactionOptions): one fragment stack per bottom-navigation tab in one container, with
// real fragment transactions. Switching tabs hides (or, with DETACH, detaches) the current tab's
// top fragment and shows the other tab's top, adding that tab's root the first time. Any hide
// strategy but DETACH (0) hides on switch, as 2 (detach on navigate, hide on switch) does.
package com.ncapdevi.fragnav

import android.os.Bundle
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

class FragNavTransactionOptions private constructor(val transition: Int) {

    class Builder {
        private var transition = FragmentTransaction.TRANSIT_NONE

        fun transition(transition: Int) = apply { this.transition = transition }
        fun build() = FragNavTransactionOptions(transition)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class FragNavController(private val fragmentManager: FragmentManager, @IdRes private val containerId: Int) {
    var rootFragments: List<Fragment>? = null
    var defaultTransactionOptions: FragNavTransactionOptions? = null
    var fragmentHideStrategy = DETACH

    private var stacks: List<MutableList<Fragment>> = emptyList()
    private var currentIndex = -1

    private val currentStack get() = stacks[currentIndex]

    val isRootFragment get() = currentStack.size <= 1

    /** Restores the tab stacks saved by onSaveInstanceState, or else opens the root of tab [index]. */
    fun initialize(index: Int, savedInstanceState: Bundle?) {
        stacks = rootFragments!!.indices.map { tab ->
            savedInstanceState?.getStringArrayList(KEY_STACK + tab).orEmpty()
                .mapNotNull { fragmentManager.findFragmentByTag(it) }.toMutableList()
        }
        currentIndex = savedInstanceState?.getInt(KEY_INDEX, -1) ?: -1
        if (currentIndex < 0 || currentStack.isEmpty()) switchTab(index)
    }

    fun switchTab(index: Int) {
        if (index == currentIndex && currentStack.isNotEmpty()) return
        val transaction = newTransaction()
        if (currentIndex >= 0) currentStack.lastOrNull()?.let {
            if (fragmentHideStrategy == DETACH) transaction.detach(it) else transaction.hide(it)
        }
        currentIndex = index
        val top = currentStack.lastOrNull()
        if (top == null) {
            val root = rootFragments!![index]
            transaction.add(containerId, root, "${root.javaClass.name}:$index:0")
            currentStack.add(root)
        } else {
            show(transaction, top)
        }
        transaction.commit()
    }

    /** Removes the current tab's top fragment and shows the one under it. */
    fun popFragment(): Boolean {
        if (isRootFragment) return false
        val transaction = newTransaction().remove(currentStack.removeAt(currentStack.lastIndex))
        show(transaction, currentStack.last())
        transaction.commit()
        return true
    }

    fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(KEY_INDEX, currentIndex)
        stacks.forEachIndexed { tab, stack -> outState.putStringArrayList(KEY_STACK + tab, ArrayList(stack.mapNotNull { it.tag })) }
    }

    private fun newTransaction() = fragmentManager.beginTransaction()
        .setTransition(defaultTransactionOptions?.transition ?: FragmentTransaction.TRANSIT_NONE)

    private fun show(transaction: FragmentTransaction, fragment: Fragment) {
        if (fragment.isDetached) transaction.attach(fragment) else transaction.show(fragment)
    }

    companion object {
        const val DETACH = 0
        private const val KEY_INDEX = "fragnav:index"
        private const val KEY_STACK = "fragnav:stack:"
    }
}
