/*
 * Feeds a ViewPager2 from fragment instances kept in the order they were added; the pager reads
 * the count and asks for the fragment at each position.
 */
package com.lanbetor.zoom

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

class FragmentListAdapter(fragmentManager: FragmentManager, lifecycle: Lifecycle) : FragmentStateAdapter(fragmentManager, lifecycle) {
    private val fragments: ArrayList<Fragment> = arrayListOf()

    override fun getItemCount(): Int {
        return fragments.size
    }

    override fun createFragment(position: Int): androidx.fragment.app.Fragment {
        return fragments[position]
    }

    /**
     * Appends at the end, so the new fragment's position equals the item count before the call.
     */
    fun addFragment(fragment: Fragment) {
        fragments.add(fragment)
    }
}
