/*
 * Shows the activity-shared ViewModel's image list in a full-screen ViewPager, opening at the
 * selected index, with buttons to delete, share, show info or go back. The adapter gets the list
 * once at creation and again from an observer whenever the list changes. Deleting asks for
 * confirmation and calls the ViewModel. If the ViewModel then posts an IntentSender, the fragment
 * launches it and finishes the delete in onActivityResult on RESULT_OK. Share and info act on the
 * image at the pager's current page, and page clicks from the adapter advance the pager through
 * onClick.
 */
package com.vt.software.converter2d3dfree.ui.grid

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.vt.software.converter2d3dfree.MainActivity
import com.vt.software.converter2d3dfree.R
import java.text.SimpleDateFormat
import java.util.Locale

class ImageNewPagerFragment : Fragment(),
    PagerClickCallback {
    companion object {
        /**
         * Request code that links the IntentSender launch in the permission observer to the check
         * in onActivityResult; results with any other code are ignored there.
         */
        private const val DELETE_PERMISSION_REQUEST = 0x1033
    }

    private lateinit var viewModel: ImageNewActivityViewModel
    private lateinit var viewPager: ViewPager

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The provider is scoped to the activity, so this returns the same ViewModel instance the
        // activity's other holders get, including its images, selected index and pending delete.
        viewModel = ViewModelProvider(requireActivity()).get(
            ImageNewActivityViewModel::class.java
        )

        val rootView = inflater.inflate(R.layout.image_new_detail_pager, container, false)
        viewPager = rootView.findViewById(R.id.pager)

        val adapter = ViewPagerAdapter(requireContext()).apply {
            setOnClickListener(this@ImageNewPagerFragment)
        }
        // Seeds the adapter before currentItem is set below; the LiveData observer only delivers
        // once the view lifecycle starts, and ViewPager ignores setCurrentItem while its adapter
        // has no pages.
        if (viewModel.images.value != null) adapter.setList(viewModel.images.value!!)
        else adapter.setList(emptyList())
        viewPager.adapter = adapter
        // ViewPager clamps an index past the end to the last page, so a stale index still opens a
        // valid page.
        viewPager.currentItem = viewModel.selectedImageIndex

        // Later changes, such as the list after a delete, replace the adapter's list; the observer
        // is bound to the view lifecycle and stops when the view is destroyed.
        viewModel.images.observe(viewLifecycleOwner) { images ->
            adapter.setList(images)
        }
        // A non-null IntentSender means the delete needs the user's approval from the system; null
        // values are skipped.
        viewModel.permissionNeededForDelete.observe(viewLifecycleOwner) { intentSender ->
            intentSender?.let {
                startIntentSenderForResult(intentSender, DELETE_PERMISSION_REQUEST, null, 0, 0, 0, null)
            }
        }

        val imageViewDelete = rootView.findViewById<ImageView>(R.id.imageViewDelete)
        val imageViewShare = rootView.findViewById<ImageView>(R.id.imageViewShare)
        val imageViewInfo = rootView.findViewById<ImageView>(R.id.imageViewInfo)
        val imageViewBack = rootView.findViewById<ImageView>(R.id.imageViewBack)
        val relativeLayoutActionBar =
            rootView.findViewById<RelativeLayout>(R.id.layoutActionBar)
        // Raises the action bar above its siblings so it stays visible and clickable over the
        // pager.
        relativeLayoutActionBar.bringToFront()

        // One animation instance is shared by all four buttons.
        val animation =
            AnimationUtils.loadAnimation(requireContext(), R.anim.scale_up)

        imageViewDelete.setOnClickListener {
            it.startAnimation(animation)
            deletePicture()
        }

        imageViewShare.setOnClickListener {
            it.startAnimation(animation)
            sharePhotoIntent()
        }

        imageViewInfo.setOnClickListener {
            it.startAnimation(animation)
            pictureInfo()
        }

        imageViewBack.setOnClickListener {
            it.startAnimation(animation)
            requireActivity().supportFragmentManager.popBackStack()
        }

        if (MainActivity.userRight != 10000) {
            // initialize and load the banner ad unless the user right is 10000
            MobileAds.initialize(requireContext()) {}
            val adView: AdView = rootView.findViewById(R.id.adViewPager)
            val adsRequest = AdRequest.Builder().build()
            adView.loadAd(adsRequest)
        }

        return rootView
    }

    /**
     * The index passed to deleteImage is the pager's current page when Yes is pressed, not when
     * the dialog opened; No only closes the dialog.
     */
    private fun deletePicture() {
        AlertDialog.Builder(requireActivity())
            .setTitle(R.string.action_bar_delete)
            .setMessage(getString(R.string.text_dialog_del))
            .setPositiveButton(R.string.alert_dialog_yes) { _, _ ->
                viewModel.deleteImage(viewPager.currentItem)
            }
            .setNegativeButton(R.string.alert_dialog_no) { _, _ ->
            }
            .show()
    }

    /**
     * Sends the image's content URI as EXTRA_STREAM in an ACTION_SEND intent with a generic image
     * MIME type, shown through a chooser.
     */
    private fun sharePhotoIntent() {
        // This is null while the list has not loaded or is empty, and then nothing is shared.
        val currentImage = viewModel.images.value?.getOrNull(viewPager.currentItem)

        if (currentImage != null) {
            val shareImageIntent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_STREAM, currentImage.contentUri)
                type = "image/*"
            }
            startActivity(
                Intent.createChooser(
                    shareImageIntent,
                    resources.getText(R.string.text_share_image)
                )
            )
        }
    }

    /**
     * Builds an info dialog from the image on the current page, and does nothing when there is no
     * image at that index.
     */
    private fun pictureInfo() {
        val currentImage = viewModel.images.value?.getOrNull(viewPager.currentItem)

        if (currentImage != null) {
            val fileName = currentImage.displayName
            val dateAdded = currentImage.dateAdded
            val width = currentImage.width
            val height = currentImage.height
            val relativePath = currentImage.relativePath
            // Uses a 24-hour clock, and a fixed US locale so the digits do not change with the
            // device language.
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val lastModified = formatter.format(dateAdded)
            val fileNameText = resources.getString(R.string.text_file_name)
            val lastModifiedText = resources.getString(R.string.text_last_modified)
            val widthHeightText = resources.getString(R.string.text_pic_size)
            val relativePathText = resources.getString(R.string.text_pic_path)

            AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.text_pic_info_title))
                .setMessage(
                    "$fileNameText: ${fileName}\n\n"
                            + "$lastModifiedText: ${lastModified}\n\n"
                            + "$widthHeightText: ${width} * ${height}\n\n"
                            + "$relativePathText: ../${relativePath}"
                )
                .setPositiveButton(
                    R.string.alert_dialog_close
                ) { _, _ -> }
                .show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an approved result for the delete request finishes the pending delete; a cancelled
        // result leaves it pending.
        if (resultCode == Activity.RESULT_OK && requestCode == DELETE_PERMISSION_REQUEST) {
            viewModel.deletePendingImage()
        }
    }

    /**
     * pos is not used. The pager advances one page with smooth scrolling, and from the last page
     * jumps back to page 0.
     */
    override fun onClick(pos: Int) {
        // With 5 pages, a click on index 3 moves to 4 and a click on index 4 wraps to 0; this
        // relies on the adapter set in onCreateView.
        if (viewPager.currentItem < viewPager.adapter!!.count - 1)
            viewPager.setCurrentItem(viewPager.currentItem + 1, true)
        else viewPager.setCurrentItem(0, true)
    }
}
