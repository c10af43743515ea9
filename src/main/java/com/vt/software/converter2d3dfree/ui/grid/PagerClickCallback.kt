/*
 * Declares the single-method click callback that the pager fragment implements and passes to its
 * adapter.
 */
package com.vt.software.converter2d3dfree.ui.grid

interface PagerClickCallback {
    fun onClick(pos: Int)
}
