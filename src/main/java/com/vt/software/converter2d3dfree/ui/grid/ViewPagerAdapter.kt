package com.vt.software.converter2d3dfree.ui.grid

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide

/**
 * One page a picture, shown with Glide; a tap on a page reports its position.
 */
class ViewPagerAdapter(private val context: Context) : PagerAdapter() {

    private var images: List<MediaStoreImage> = emptyList()
    private var clickCallback: PagerClickCallback? = null

    fun setOnClickListener(callback: PagerClickCallback) {
        clickCallback = callback
    }

    fun setList(images: List<MediaStoreImage>) {
        this.images = images
        notifyDataSetChanged()
    }

    override fun getCount() = images.size

    override fun isViewFromObject(view: View, obj: Any) = view === obj

    // Every page is rebuilt on a new list, so a deleted picture's page shows the next one.
    override fun getItemPosition(obj: Any) = POSITION_NONE

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = ImageView(context)
        imageView.setOnClickListener { clickCallback?.onClick(position) }
        Glide.with(context).load(images[position].contentUri).fitCenter().into(imageView)
        container.addView(imageView)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
