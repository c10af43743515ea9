/*
 * Holds an item's image view and, on tap, passes the callback the position stored as an Int in the
 * root view's tag; a tap is dropped when the tag holds no Int.
 */
package com.vt.software.converter2d3dfree.ui.grid

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.vt.software.converter2d3dfree.R

internal class ImageViewHolder(
    val rootView: View,
    onClick: (position: Int) -> Unit
) : RecyclerView.ViewHolder(rootView) {

    val imageView: ImageView = rootView.findViewById(R.id.image)

    init {
        imageView.setOnClickListener {
            val position = rootView.tag as? Int
            if (position != null) onClick(position)
        }
    }
}
