package com.vt.software.converter2d3dfree.ui.grid

import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.vt.software.converter2d3dfree.R

/**
 * Gallery from Android Q on: shows the grid of one folder's pictures, then the pager, in
 * R.id.fragment_container. The folder comes in the extra "3DPicturesDirPath".
 */
class ImageNewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_image_new)

        // Both fragments read the folder from this activity-scoped view model.
        ViewModelProvider(this)[ImageNewActivityViewModel::class.java].picturesDirPath =
            intent.getStringExtra("3DPicturesDirPath")

        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, ImageNewGridFragment.newInstance())
                .commit()
        }
    }

    // The grid asks for storage access through this activity, so the answer is handed on to it.
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        supportFragmentManager.fragments.forEach {
            it.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
