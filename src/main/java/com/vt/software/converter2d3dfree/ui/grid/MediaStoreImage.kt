/*
 * Holds one image's MediaStore fields and provides a DiffUtil callback. Two items count as the
 * same image when their ids match, and as unchanged only when every field is equal under
 * data-class equality.
 */
package com.vt.software.converter2d3dfree.ui.grid

import android.net.Uri
import androidx.recyclerview.widget.DiffUtil
import java.util.Date

data class MediaStoreImage(
    val id: Long,
    val displayName: String,
    val width: Int,
    val height: Int,
    val dateAdded: Date,
    val contentUri: Uri,
    val relativePath: String
) {
    companion object {
        val DiffCallback = object : DiffUtil.ItemCallback<MediaStoreImage>() {
            override fun areItemsTheSame(
                oldItem: MediaStoreImage,
                newItem: MediaStoreImage
            ) = oldItem.id == newItem.id

            override fun areContentsTheSame(
                oldItem: MediaStoreImage,
                newItem: MediaStoreImage
            ) = oldItem == newItem
        }
    }
}
