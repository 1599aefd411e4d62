package com.galrinex.sdk.adapters

import android.util.SparseArray
import android.view.ViewGroup

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.galrinex.sdk.fragments.CallFragment

/**
 * Keeps a map of position to the fragment the pager actually attached, so getCurrentFragment
 * returns null for pages that are not alive.
 */
class CallFragmentsAdapter(fm: FragmentManager, val callFragments: List<CallFragment>) :
    FragmentStatePagerAdapter(fm) {

    private val mFragments = SparseArray<CallFragment>()

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        mFragments.remove(position)
        super.destroyItem(container, position, obj)
    }

    override fun getCount(): Int {
        return callFragments.size
    }

    override fun getItemPosition(`object`: Any): Int {
        // A page still listed keeps its place: recreating it would add again the very fragment the
        // same update removes. Returning POSITION_NONE for the others makes every
        // notifyDataSetChanged destroy them, so a changed callFragments list is always shown.
        val position = callFragments.indexOf(`object`)
        return if (position >= 0) position else POSITION_NONE
    }

    fun getCurrentFragment(position: Int): CallFragment? {
        return mFragments[position]
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The fragment returned by super is cached, not the getItem instance, because the pager
        // may hand back one it already holds.
        val fragment = super.instantiateItem(container, position) as CallFragment
        mFragments.put(position, fragment)
        return fragment
    }

    override fun getItem(position: Int): CallFragment {
        return callFragments[position]
    }
}
