/*
 * Opens a full-screen, untitled chooser screen whose two buttons send the user to the 3D pictures
 * kept in the "3D_TV" or the "3D_PHONE" subfolder of a media directory. That directory comes from
 * the launching intent's "mediaDirPath" extra, or from MainActivity.mediaStorageDirPath when the
 * intent has no extras. goGalleryActivity hands the chosen folder path on as the
 * "3DPicturesDirPath" extra, then finishes this screen so Back skips it.
 */
package com.vt.software.converter2d3dfree;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.vt.software.converter2d3dfree.ui.ImageGridActivity;
import com.vt.software.converter2d3dfree.ui.grid.ImageNewActivity;

import java.io.File;

public class GalleryStartup extends AppCompatActivity {
	private String filePathTV;
    private String filePathOthers;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		// The no-title feature must be requested before setContentView adds content, or Android
		// throws at that call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.gallery_startup);
       
		Button buttonTVGallery = findViewById(R.id.buttonTVGallery);
        Button buttonPhoneGallery = findViewById(R.id.buttonPhoneGallery);


        Bundle bundle = getIntent().getExtras();
        String mediaDirPath;
        if(bundle != null){
            mediaDirPath = bundle.getString("mediaDirPath");
        }else{
            mediaDirPath = MainActivity.mediaStorageDirPath;
        }

        // Both paths end with a separator, e.g. "/x" gives "/x/3D_TV/".
        filePathTV = mediaDirPath + File.separator+"3D_TV"+ File.separator;
        filePathOthers = mediaDirPath + File.separator+"3D_PHONE"+ File.separator;

        buttonTVGallery.setOnClickListener(v -> goGalleryActivity(filePathTV));
        buttonPhoneGallery.setOnClickListener(v -> goGalleryActivity(filePathOthers));

	}

    private void goGalleryActivity(String filePath) {
	    // From Android 10 (Q) on, the folder is not listed here: ImageNewActivity is opened
	    // unconditionally and gets the path.
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent intent = new Intent(this, ImageNewActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("3DPicturesDirPath", filePath);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        }else {
            // Below Q the folder is read directly, and the grid screen opens only when it holds at
            // least one entry.
            File pictureFolder = new File(filePath);
            File[] picturesArray = pictureFolder.listFiles();

            // listFiles gives null when the path is not a readable directory, e.g. not made yet;
            // then, as for an empty folder, the toast says there is no image.
            if (picturesArray != null && picturesArray.length > 0) {
                Intent intent = new Intent(this, ImageGridActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("3DPicturesDirPath", filePath);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(this, R.string.text_no_image, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
