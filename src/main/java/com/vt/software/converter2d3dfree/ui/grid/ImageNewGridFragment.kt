/*
 * Shows the device's images in a five-column grid and opens a pager on the tapped image. Image
 * data comes from an activity-scoped view model: the fragment observes its image list, feeds it to
 * a list adapter that loads thumbnails with Glide, and asks the view model to load images only
 * once storage read permission is held. Tapping a cell stores the index in the view model and
 * swaps in the pager fragment. A denied permission leads either to a dialog that asks again or to
 * the app's system settings page.
 */
package com.vt.software.converter2d3dfree.ui.grid

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.vt.software.converter2d3dfree.R

// Displays the contents of the MediaStore's Images media collection.
class ImageNewGridFragment : Fragment() {

    companion object {
        /**
         * Request code sent with every storage permission request and matched in
         * onRequestPermissionsResult to pick out this fragment's result.
         */
        private const val READ_EXTERNAL_STORAGE_REQUEST = 0x1045

        fun newInstance(): ImageNewGridFragment = ImageNewGridFragment()
    }

    // Adapter class for the RecyclerView, contains the device's images.
    // The images are loaded using Glide.
    private inner class GalleryAdapter(val onClick: (Int) -> Unit) :
        ListAdapter<MediaStoreImage, ImageViewHolder>(MediaStoreImage.DiffCallback) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder =
            ImageViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.gallery_layout, parent, false),
                onClick
            )

        override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
            val mediaStoreImage = getItem(position)
            // Stores the bound position on the root view's tag, so the view carries the index of
            // the item it currently shows.
            holder.rootView.tag = position

            // Glide first shows a copy at 33% of the target size, then the full center-cropped
            // image.
            Glide.with(holder.imageView)
                .load(mediaStoreImage.contentUri)
                .thumbnail(0.33f)
                .centerCrop()
                .into(holder.imageView)
        }
    }

    private lateinit var viewModel: ImageNewActivityViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Scoping to the activity rather than the fragment gives this grid and the pager fragment
        // the same view model instance.
        viewModel = ViewModelProvider(requireActivity())[ImageNewActivityViewModel::class.java]
        val root = inflater.inflate(R.layout.fragment_image_new_grid, container, false)

        val adapter = GalleryAdapter {
            val transaction = requireActivity().supportFragmentManager.beginTransaction()
            transaction.replace(
                R.id.fragment_container,
                ImageNewPagerFragment::class.java,
                null
            )
            transaction.setReorderingAllowed(true)
            // With the back stack entry, the back button returns from the pager to this grid.
            transaction.addToBackStack(null)
            // The index is set before commit, so it is already in the shared view model when the
            // commit creates the pager fragment.
            viewModel.setSelectedImageIndex(it)
            transaction.commit()
        }

        // Set up the RecyclerView using Grid layout, 5 images wide.
        val context = requireActivity()
        root.findViewById<RecyclerView>(R.id.gallery).apply {
            layoutManager = GridLayoutManager(context, 5)
            this.adapter = adapter
        }

        // Using viewLifecycleOwner ties the observer to the view, so it is removed when the view
        // is destroyed while the fragment itself lives on.
        viewModel.images.observe(viewLifecycleOwner) { images ->
            // Update the cached copy of the images in the adapter.
            images.let { adapter.submitList(it) }
        }

        if (haveStoragePermission()) {
            showImages()
        } else {
            requestPermission()
        }

        return root
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            READ_EXTERNAL_STORAGE_REQUEST -> {
                // grantResults is empty when the request was cancelled. Index 0 matches the first
                // permission asked for, which is read storage.
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                ) {
                    showImages()
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this.requireActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                    ) {
                    // A rationale is due after a plain denial, so the dialog offers to ask again.
                    showNoAccess()
                } else {
                    // Here the system will no longer show the prompt, so only the settings screen
                    // can grant access.
                    goToSettings()
                }
            }
        }
    }

    private fun showImages() = viewModel.loadImages()

    private fun showNoAccess() {
        AlertDialog
            .Builder(this.requireActivity())
            .setMessage("Release read external storage permission?")
            .setPositiveButton(R.string.alert_dialog_yes) { _, _ ->
                requestPermissions(
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                    READ_EXTERNAL_STORAGE_REQUEST
                )
            }
            .setNegativeButton(R.string.alert_dialog_no) { _, _ -> }
            .show()
    }

    private fun goToSettings() {
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${this.requireContext().applicationContext.packageName}")
        ).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            // NEW_TASK starts the settings screen in its own task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(this)
        }
    }

    // Check to see if we have the necessary permissions for this app.
    private fun haveStoragePermission() = ContextCompat.checkSelfPermission(
        this@ImageNewGridFragment.requireActivity(),
        Manifest.permission.READ_EXTERNAL_STORAGE
    ) == PackageManager.PERMISSION_GRANTED

    // Ask for the necessary permissions if we don't have them yet.
    private fun requestPermission() {
        // The permission is checked again so no prompt appears once it is already granted.
        if (!haveStoragePermission()) {
            ActivityCompat
                .requestPermissions(
                    this@ImageNewGridFragment.requireActivity(),
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    READ_EXTERNAL_STORAGE_REQUEST
                )
        }
    }
}
