/*
 * Lets the pager move only forward. The shared prevPage holds the highest page selected so far,
 * and selecting a lower page scrolls back to it. For example, with prevPage at 2, selecting page 1
 * returns to page 2, while selecting page 3 raises prevPage to 3.
 */
package com.galrinex.sdk.ui

import androidx.viewpager.widget.ViewPager

import kotlin.jvm.internal.Ref

class PageChangeListener(
    private val pager: MyViewPager,
    private val prevPage: Ref.IntRef
) : ViewPager.OnPageChangeListener {

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    // Prevents swiping back to an earlier page
    override fun onPageSelected(position: Int) {
        if (position < prevPage.element) {
            pager.setCurrentItem(prevPage.element, true)
        } else {
            prevPage.element = position
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
    }
}
