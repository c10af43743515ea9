/*
 * Holds the gallery state shared by both fragments of ImageNewActivity: the folder path, the
 * images queried from MediaStore, the selected index and a delete waiting for consent. Queries and
 * deletes run on new background threads and publish through postValue, and a delete that succeeds
 * queries the folder again. On Q and later, a delete that throws RecoverableSecurityException
 * parks the image and posts the system's IntentSender. deletePendingImage then retries it, once
 * the UI has asked the user.
 */
package com.vt.software.converter2d3dfree.ui.grid

import android.app.Application
import android.app.RecoverableSecurityException
import android.content.ContentUris
import android.content.IntentSender
import android.os.Build
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * The pictures of one MediaStore folder (a RELATIVE_PATH such as "DCIM/2D3DConverter/3D_TV/"),
 * the picture chosen in the grid, and deletes that may need the user's consent.
 */
class ImageNewActivityViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Set by the activity before the fragments query. It is compared for equality with
     * RELATIVE_PATH, so its exact form, including the trailing slash, matters.
     */
    var picturesDirPath: String? = null

    private val _images = MutableLiveData<List<MediaStoreImage>>()
    val images: LiveData<List<MediaStoreImage>> get() = _images

    private var selectedIndex = 0
    /**
     * Only read and written by the fragments. Survives the swap from grid to pager because the
     * view model is scoped to the activity.
     */
    val selectedImageIndex: Int get() = selectedIndex

    fun setSelectedImageIndex(index: Int) {
        selectedIndex = index
    }

    private var pendingDeleteImage: MediaStoreImage? = null
    private val _permissionNeededForDelete = MutableLiveData<IntentSender?>()
    val permissionNeededForDelete: LiveData<IntentSender?> = _permissionNeededForDelete

    fun loadImages() {
        // Each call starts its own thread, and whichever query finishes last wins.
        thread { _images.postValue(queryImages()) }
    }

    fun deleteImage(index: Int) {
        // If the images are not loaded yet or the index is out of range, nothing happens. The
        // image is captured here, so later list changes do not move the target.
        val image = _images.value?.getOrNull(index) ?: return
        thread { performDeleteImage(image) }
    }

    fun deletePendingImage() {
        // Cleared first, so LiveData does not hand the same IntentSender again to an observer that
        // starts later.
        _permissionNeededForDelete.value = null
        val image = pendingDeleteImage ?: return
        // Cleared before the retry, so a second call right after does nothing.
        pendingDeleteImage = null
        thread { performDeleteImage(image) }
    }

    private fun queryImages(): List<MediaStoreImage> {
        val images = mutableListOf<MediaStoreImage>()
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.RELATIVE_PATH
        )
        // Matches the folder exactly, so subfolders are left out; rows come newest first. A null
        // cursor yields an empty list.
        getApplication<Application>().contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            projection,
            "${MediaStore.Images.Media.RELATIVE_PATH} = ?",
            arrayOf(picturesDirPath),
            "${MediaStore.Images.Media.DATE_ADDED} DESC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Columns are read by index in projection order: 0 id, 1 name, 2 width, 3 height,
                // 4 date, 5 path.
                val id = cursor.getLong(0)
                // DATE_ADDED is in seconds since the epoch, so for example 1,600,000,000 becomes
                // 1,600,000,000,000 milliseconds for Date.
                images += MediaStoreImage(
                    id,
                    cursor.getString(1),
                    cursor.getInt(2),
                    cursor.getInt(3),
                    Date(TimeUnit.SECONDS.toMillis(cursor.getLong(4))),
                    ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id),
                    cursor.getString(5)
                )
            }
        }
        return images
    }

    /**
     * Called only on a background thread. Any other SecurityException, and any on older releases,
     * is rethrown on that thread.
     */
    private fun performDeleteImage(image: MediaStoreImage) {
        try {
            getApplication<Application>().contentResolver.delete(
                image.contentUri,
                "${MediaStore.Images.Media._ID} = ?",
                arrayOf(image.id.toString())
            )
        } catch (securityException: SecurityException) {
            // From Q on, deleting another app's picture needs the user's consent: the system hands
            // over an IntentSender, and deletePendingImage finishes the delete once it is given.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                securityException !is RecoverableSecurityException
            ) throw securityException
            // The retry needs the image after the consent round-trip, so it is kept in the view
            // model, which outlives the activity's recreation.
            pendingDeleteImage = image
            _permissionNeededForDelete.postValue(
                securityException.userAction.actionIntent.intentSender
            )
            return
        }
        // Queries the folder again so observers see the list without the deleted picture.
        _images.postValue(queryImages())
    }
}
