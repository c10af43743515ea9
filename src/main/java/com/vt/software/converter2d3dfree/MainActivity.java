package com.vt.software.converter2d3dfree;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.vt.software.converter2d3dfree.billing.BillingViewModel;
import com.vt.software.converter2d3dfree.billing.MakePurchaseActivity;
import com.vt.software.converter2d3dfree.billing.billingrepo.localdb.AdvancedFunction;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    private static String TAG = "MainActivity";
    public static int userRight = 7895;
    public static final int FREE_VERSION = 7895;
    public static final int FULL_VERSION = 10000;
    private ImageView imageDraw;
    final static String FORMAT_JPS = ".jps";
    final static String FORMAT_JPEG = ".jpg";

    private static final int DONOT_SHOW_INFO = 2;
    private static final int SHOW_INFO = 1;
    private static final int LEFT = 1;
    private static final int RIGHT = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    //3D picture display mode
    private final int MODE_3D_TV = 0; /** Half-width SBS 3D picture, like in TV:
     the SBS picture is squeezed to half of its width. **/

    private final int MODE_3D_PHONE = 1; /** Normal mode: display the left and right
     pictures, when using VR glasses play it can be produced three-dimensional effect **/

    private final int MODE_3D_BOTH = 2; // Display both

    private int mPicOutputMode = MODE_3D_PHONE;// combine 3D picture display mode

    private String mPhotoFormat = FORMAT_JPEG;

    private int displayPixelsWidth;
    private int backgroundHeight;    // background height
    private Button getFullVersionButton;
    private ImageView buttonSetting;
    private ImageView buttonMove;
    private TextView tvInstruction;

    private Bitmap bmOriginal, mScaledBitmap;
    public static String mediaStorageDirPath;
    private boolean lastTaskFinish = true;
    private Canvas canvas;
    private Paint mBitmapPaint;
    private int moveOffsetX;
    private int oriWidth, oriHeight;

    private int switchLeftRight = LEFT;
    private boolean loaded = false;
    private int mNotShowSelInfo = SHOW_INFO;

    private InterstitialAd mInterstitialAd;

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor sharedEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = this.getWindow();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        // userRight is static, so an entitlement set by the observer below lasts for the whole
        // process. On the first creation it still holds FREE_VERSION, so ads are initialised
        // before any entitlement arrives.
        if( userRight != FULL_VERSION) {// check the version purchase (ads) or not purchase(no ads)
            // Initialize the Mobile Ads SDK.
            MobileAds.initialize(this, initializationStatus -> {
            });
            loadAds();
        }

        getDisplayPixels(); // get the display pixels

        imageDraw = findViewById(R.id.imageView_background);

        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        mBitmapPaint.setAlpha(255);

        // define the button to load images
        ImageView buttonGallery = findViewById(R.id.button_gallery);
        ImageView buttonLoad = findViewById(R.id.button_Load);
        ImageView buttonSave = findViewById(R.id.button_save);
        ImageView buttonPlusMinus = findViewById(R.id.button_plusminus);
        buttonSetting = findViewById(R.id.buttonSetting);
        buttonMove = findViewById(R.id.buttonMove);

        tvInstruction = findViewById(R.id.textView_instruction);
        tvInstruction.setText(R.string.text_load_2d_image);

        getFullVersionButton = findViewById(R.id.buttonGetFullVersion);

        // Runs before any dialog can read mPhotoFormat or mPicOutputMode.
        loadSettingData(); // load output photo format setting

        // go to get full version setting
        getFullVersionButton.setOnClickListener(v -> startActivity(new Intent(MainActivity.this, MakePurchaseActivity.class)));

        buttonSetting.setOnClickListener(v -> showSettingDialog());

        // pick a 2D image to load
        buttonLoad.setOnClickListener(v -> {
                        // call Gallery to select a image file
                        Intent it = new Intent(Intent.ACTION_PICK);
                        it.setType("image/*");
                        mStartForResult.launch(it);
        });

        buttonPlusMinus.setOnClickListener(v -> {
            // Each tap flips the shift direction and swaps the button icons to match the new
            // direction.
            if( switchLeftRight == LEFT){ // change + to -
                buttonPlusMinus.setBackgroundResource(R.mipmap.button_switch_plus);
                switchLeftRight = RIGHT;
                buttonMove.setBackgroundResource(R.drawable.anim_button_move_right);
            }
            else{ // change - to +
                buttonPlusMinus.setBackgroundResource(R.mipmap.button_switch_minus);
                switchLeftRight = LEFT;
                buttonMove.setBackgroundResource(R.drawable.anim_button_move_left);
            }
        });

        // save the combined 3D image
        buttonSave.setOnClickListener(v -> {
            if(loaded) {
                // Guards against starting a second combine task while one is still running. The
                // instruction text and the ad still appear on every tap.
                if (lastTaskFinish) {  // check the last save task finish or not
                    lastTaskFinish = false;
                    new CombineTwoImagesTask().execute();
                }
                tvInstruction.setText(R.string.text_saving_3d_image);

                if( userRight != FULL_VERSION){ // not full version, then display ads
                    // The ad reference is cleared once shown, so each loaded ad is shown at most
                    // once.
                    if (mInterstitialAd != null) {
                        mInterstitialAd.show(MainActivity.this);
                    }
                }
            }
            else
                Toast.makeText(MainActivity.this, R.string.text_load_2d_image, Toast.LENGTH_SHORT).show();

        });

        // click to move the right picture
        buttonMove.setOnClickListener(v -> moveRightPaint());

        buttonGallery.setOnClickListener(view -> {
            // open Gallery
            Intent intent = new Intent(MainActivity.this, GalleryStartup.class);
            // 将数据放进bundle对象
            Bundle bundle = new Bundle();
            bundle.putString("mediaDirPath", mediaStorageDirPath);
            // 将bundle对象放进intent并传输到其他的activity
            intent.putExtras(bundle);
            startActivity(intent);
        });

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Below API 29, a failure to set up the folders ends the activity, because saves write
            // straight to those paths.
            if (!CreateAllFiles()) { // first time create needed directory
                finish();
            }
        }
        else{
            // From API 29 this holds a relative DCIM path rather than an absolute one. It is
            // passed on to GalleryStartup as is.
            mediaStorageDirPath =  Environment.DIRECTORY_DCIM + File.separator + "2D3DConverter";
        }

        // check purchase success or not
        BillingViewModel.Factory factory = new BillingViewModel.Factory(getApplication());
        BillingViewModel billingViewModel = new ViewModelProvider(this, factory)
                .get(BillingViewModel.class);

        LiveData<AdvancedFunction> advancedFunctionLiveData = billingViewModel.getAdvancedFunctionLiveData();
        advancedFunctionLiveData.observe(this, advancedFunction -> {
                if (advancedFunction != null && advancedFunction.isEntitled() != null) {
                    if (advancedFunction.isEntitled()) {
                        // Only ever raises the right to FULL_VERSION. A later non-entitled value
                        // does not lower it again.
                        userRight = FULL_VERSION;
                        getFullVersionButton.setVisibility(View.GONE);
                    }
                }
        });

        // Must be assigned before isItFirestTime, which reads and writes through these fields.
        sharedPreferences = getPreferences(MODE_PRIVATE);
        sharedEditor = sharedPreferences.edit();

        if( isItFirestTime() ){
            AlertDialog alertDialog= new AlertDialog.Builder(this)
                    .setTitle(R.string.title_first_install)
                    .setMessage(R.string.message_first_install)
                    .setNeutralButton(R.string.alert_dialog_ok, (dialog, id) -> dialog.dismiss())
                    .create();
            alertDialog.show();
        }
    }

    /**
     * loadAd
     * Loads an interstitial ad.
     */
    void loadAds() {
            InterstitialAd.load(this,"ca-app-pub-0000000000000000/0000000000",
                    new AdRequest.Builder().build(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd interstitialAd) {
                            mInterstitialAd = interstitialAd;
                            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdShowedFullScreenContent() {
                                    // Clearing the reference and loading again keeps at most one
                                    // ad ready for the next save.
                                    mInterstitialAd = null;
                                    loadAds();
                                }
                            });
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            mInterstitialAd = null;
                        }
                    });
    }


    // Launcher to pick an image and load it into the canvas
    private final ActivityResultLauncher<Intent> mStartForResult =
            // registers a request to start an activity for result
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if(result.getResultCode() == RESULT_OK){ // there are data returned from activity
                    // The offset is cleared when a pick comes back; a cancelled one keeps it. A
                    // successful load then replaces it with the one-percent starting shift.
                    moveOffsetX = 0; // set the move offset X back to zero
                    Intent intent = result.getData(); // data
                    if(intent != null) {
                        Uri uri = intent.getData();
                        ParcelFileDescriptor parcelFileDescriptor;
                        try {
                            parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            Log.e(TAG, "File not found.");
                            return;
                        }
                        // This descriptor is handed to the decoder. Any failure inside
                        // setBitmaptoCanvas is caught there, so loaded is set only when the
                        // picked file was decoded.
                        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                        setBitmaptoCanvas(fileDescriptor);
                        try {
                            parcelFileDescriptor.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        loaded = bmOriginal != null;
                        tvInstruction.setText(loaded ? R.string.text_wear_vr : R.string.text_fail_to_load_image);
                    }
                    else // not successful load image
                        tvInstruction.setText(R.string.text_fail_to_load_image);
                }
            });

    /**
     * Check if this is the first time to running this application
     * @return true if is, else return false
     */
    public boolean isItFirestTime(){
        // The flag is written false on the first call, so the welcome dialog appears once until
        // app data is cleared.
        if (sharedPreferences.getBoolean("firstTime", true)) {
            // first time task
            sharedEditor.putBoolean("firstTime", false);
            sharedEditor.commit();
            sharedEditor.apply();
            return true;
        }
        return false;
    }
    /**
     * set the load image to the canvas
     */
    public void setBitmaptoCanvas(FileDescriptor fileDescriptor){

        try{
            // Scale image into the left-half screen
            bmOriginal = BitmapFactory.decodeFileDescriptor(fileDescriptor); // Get the original image
            oriHeight = bmOriginal.getHeight(); // get the original picture parameters
            oriWidth = bmOriginal.getWidth();
            // The starting shift is one percent of the source width, to the left. A 4000-wide
            // source starts at -40. This value is later applied in preview pixels by redrawLayers.
            moveOffsetX = -oriWidth/100;
            // The source is scaled to fill half the display width, keeping its aspect ratio. For
            // example, 1080 / 2 = 540 and 540 / 4000 = 0.135, so a 3000-high source gets
            // backgroundHeight 405.
            float scaleRatio = (float) (displayPixelsWidth / 2) / (float) bmOriginal.getWidth();
            backgroundHeight = (int) (scaleRatio * bmOriginal.getHeight()); // get the background height

            // Scale the picture
            mScaledBitmap = Bitmap.createScaledBitmap(bmOriginal, displayPixelsWidth / 2, backgroundHeight, true);

            Bitmap bitmap = Bitmap.createBitmap(displayPixelsWidth, backgroundHeight, Bitmap.Config.RGB_565); // create empty background
            canvas = new Canvas(bitmap); // initialize canvas;
            imageDraw.setImageBitmap(bitmap); // set background set 3D image

            redrawLayers(); // draw layer

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * redraw layers
     */
    private void redrawLayers(){
        // Nothing is drawn until an image has been loaded and scaled.
        if(null == mScaledBitmap)
            return;

        canvas.drawColor(Color.BLACK); // clear the previous frame
        canvas.drawBitmap(mScaledBitmap, 0, 0, mBitmapPaint); // Draw the left half of picture from 0, 0

        // The right copy starts at the screen midpoint plus the offset. A negative offset overlaps
        // the left copy, and a positive one leaves a gap at the midpoint.
        canvas.drawBitmap(mScaledBitmap, displayPixelsWidth / 2f + moveOffsetX,
                                            0, mBitmapPaint); //draw the right half of picture start from half width add move offset

        // The divider is drawn after both copies so that it stays on top of any overlap between
        // them.
        canvas.drawLine((float) displayPixelsWidth / 2, 0, (float) displayPixelsWidth / 2, mScaledBitmap.getHeight(), mBitmapPaint); // draw a line between pictures
        imageDraw.invalidate();
    }

    // Calculate input sample size for decoding the image to the requested size
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Get original image height and width
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Besides returning the sample size, this resets the stored source size and the initial
        // shift to match the bounds just read.
        oriHeight = height;
        oriWidth = width;
        moveOffsetX = -oriWidth/100;

        int inSampleSize = 1;

        // Sampling only ever reduces the image. Example: 4000x3000 with a 1000x1000 request gives
        // ratios 4 and 3, so inSampleSize is 3.
        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = Math.min(heightRatio, widthRatio);
        }

        return inSampleSize;
    }

    // first read image parameter and calculate suitable sample size,  then compress it to need size
    public Bitmap decodeSampledBitmapFromFile(FileDescriptor fileDescriptor, int reqWidth,
                                              int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the decode only fills outWidth and outHeight and returns no
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor,null, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
    }

    /**
     * Join two images and save to file
     * @return true if it is success
     */
    private boolean joinTwoImages() throws IOException {

        // create a blank file
        Bitmap bt;
        int oWidth = oriWidth*2;
        int oHeight = oriHeight;

        // calculate the move offset x according to the mScaledBitmap to original image
        float moveScale = (float) oHeight / (float) backgroundHeight;

        // moveOffsetX is measured in preview pixels, so it is scaled back to source pixels here.
        // Because backgroundHeight = scaleRatio * oriHeight, moveScale is about 1 / scaleRatio.
        // For a 4000x3000 source on a 1080-wide display, backgroundHeight is 405 and moveScale is
        // about 7.41, so a preview offset of -40 becomes about -296 source pixels.
        int offsetX = (int) ( (float) moveOffsetX * moveScale);

        try {
            // The output is two source widths wide and 4 bytes per pixel. For a 4000x3000 source
            // that is 8000 x 3000 x 4 = 96,000,000 bytes, which is why an OutOfMemoryError is
            // caught here.
            bt = Bitmap.createBitmap(oWidth, oHeight, Bitmap.Config.ARGB_8888);
        }
        catch (OutOfMemoryError e){
            e.printStackTrace();
            return false;
        }
        // paint the combine picture into blank bitmap
        Canvas cv = new Canvas(bt);

        // draw the left half picture
        cv.drawBitmap(bmOriginal, 0, 0, null);

        // draw the right half picture
        cv.drawBitmap(bmOriginal, (float)oWidth / 2 + offsetX,
                                            0, null);

        // Save into the image file
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        String time = sdf.format(new Date());
        String filename = "IMG_3D_" + time + mPhotoFormat;

        return save3DBitmapToFile(bt, filename, mPicOutputMode);
    }

    /**
     * Save SBS 3D image Bitmap to file
     *
     * @param bitmap    3D image bitmap
     * @param fileName  file name
     * @return  True if it is success, False otherwise
     */
    public boolean save3DBitmapToFile(Bitmap bitmap, String fileName,
                                         int picMode) {
        // From API 29 files go through MediaStore under DCIM/2D3DConverter. Below that, they are
        // written directly under mediaStorageDirPath, which CreateAllFiles must have set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean isOk = true;
            // In MODE_3D_BOTH both branches run, writing the same file name into the 3D_PHONE and
            // 3D_TV folders; a failure of either fails the save.
            if (picMode == MODE_3D_PHONE || picMode == MODE_3D_BOTH) {
                isOk = saveBitmapToPhoneMode(bitmap, fileName);
            }
            if (picMode == MODE_3D_BOTH || picMode == MODE_3D_TV) {
                isOk = saveBitmapToTvMode(bitmap, fileName) && isOk;
            }
            return isOk;
        }
        else{
            if (picMode == MODE_3D_PHONE || picMode == MODE_3D_BOTH) {
                File pictureFile = getOutputMediaFile(mediaStorageDirPath
                        + File.separator + NAME_3D_PHONE
                        + File.separator + fileName);

                FileOutputStream fos;
                try {
                    fos = new FileOutputStream(pictureFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    fos.close();

                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            if (picMode == MODE_3D_BOTH || picMode == MODE_3D_TV) {

                File pictureFile = getOutputMediaFile(mediaStorageDirPath
                        + File.separator + NAME_3D_TV
                        + File.separator + fileName);

                Matrix m = new Matrix();
                // Halving only the horizontal axis squeezes each eye's view to half width. For
                // example, 8000x3000 becomes 4000x3000.
                m.postScale(0.5f, 1);

                FileOutputStream fos = null;
                try {
                    Bitmap output = Bitmap.createBitmap(bitmap, 0, 0, bitmap
                            .getWidth(), bitmap.getHeight(), m, false);
                    fos = new FileOutputStream(pictureFile);

                    output.compress(Bitmap.CompressFormat.JPEG, 90, fos);

                    fos.close();
                    output.recycle();

                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            return true;

        }
    }

    /**
     * Return a file with specific name.
     * If there is already a file with the same name, then delete it.
     */
    private File getOutputMediaFile(String fileName) {
        File pictureFile = new File(fileName);

        if (pictureFile.exists()) {
            // An existing file with the same name is replaced. Names carry a timestamp to the
            // second, so a clash needs two saves within the same second.
            pictureFile.delete();
        }

        return pictureFile;
    }

    public static final String NAME_3D_TV = "3D_TV"; // directory name to store '3D_TV' formatted file
    public static final String NAME_3D_PHONE = "3D_PHONE"; // directory name to store '3D_PHONE' formatted file

    // request storage permission
    private static void requestPermission(final Context context) {
        Activity activity = (Activity) context;
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The rationale dialog shows first only when the platform says the user has declined
            // before. The request itself is made on "yes".
            new AlertDialog.Builder(context)
                    .setMessage("Release write external storage permission?")
                    .setPositiveButton(context.getString(R.string.alert_dialog_yes), (dialog, which) ->
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    REQUEST_WRITE_EXTERNAL_STORAGE))
                    .show();
        } else {
            ActivityCompat.requestPermissions(activity,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }

    // handle REQUEST_WRITE_EXTERNAL_STORAGE permission
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only the storage request code is handled. Other codes do not reach super.
            case REQUEST_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Permission is granted", Toast.LENGTH_SHORT).show();
                    if (!CreateAllFiles()) { // create the needed directories now
                        finish();
                    }
                }
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Save a bitmap file to DCIM directory for phone mode
     */
    private boolean saveBitmapToPhoneMode(Bitmap bitmap, String fileName){
        ContentResolver resolver = getContentResolver();

        ContentValues contentValues = new ContentValues();
        String relativePath = Environment.DIRECTORY_DCIM + File.separator + "2D3DConverter"
                                + File.separator + NAME_3D_PHONE;

        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);

        Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        OutputStream outputStream;

        try {
            assert imageUri != null;
            outputStream = resolver.openOutputStream(imageUri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        try {
            assert outputStream != null;
            outputStream.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }


    /***
     * Save a bitmap file to DCIM directory for TV mode
     * @param bitmap
     * @param fileName
     * @return
     */
    private boolean saveBitmapToTvMode(Bitmap bitmap, String fileName){
        ContentResolver resolver = getContentResolver();

        ContentValues contentValues = new ContentValues();
        String relativePath = Environment.DIRECTORY_DCIM + File.separator + "2D3DConverter"
                + File.separator + NAME_3D_TV;

        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);

        Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        OutputStream outputStream;

        try {
            assert imageUri != null;
            outputStream = resolver.openOutputStream(imageUri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        Matrix m = new Matrix();
        // Same half-width squeeze as the file-path branch, so TV output is one source width wide.
        m.postScale(0.5f, 1);
        Bitmap output = Bitmap.createBitmap(bitmap, 0, 0, bitmap
                .getWidth(), bitmap.getHeight(), m, false);
        output.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);

        try {
            assert outputStream != null;
            outputStream.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    // Settings are stored little-endian in a byte buffer
    byte[] SettingSaveArray = new byte[16]; // buffer of the setting file
    int InitPointer = 0;

    // create directories , first time use this software
    private boolean CreateAllFiles(){

        // ready to save file to SD card , check SD card existing or not
        // Check the SD card is in state?
        String sdCardExist = Environment.getExternalStorageState();
        if (sdCardExist.equals(android.os.Environment.MEDIA_MOUNTED)) {

            File saveDir;
            // Save path is the public DCIM directory

            // Create a folder (API 23 after judgment permissions)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // requestPermission returns at once without waiting for the user's answer, so
                // without permission the folders are made only once it is granted.
                int permissionCheck = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    saveDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                            "2D3DConverter");
                }
                else {
                    // request storage WRITE permission
                    requestPermission(this);
                    return true;
                }
            }
            else {
                saveDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                        "2D3DConverter");
            }

            // File does not exist, create folder
            boolean mk;
            if (!saveDir.exists()) {
                mk = saveDir.mkdirs();
                if (!mk) {
                    Toast.makeText(MainActivity.this,R.string.text_fail_create, Toast.LENGTH_LONG).show();
                    return false;
                }
            }
            // Set only after the root folder exists. Both subfolders must also exist before this
            // method returns true.
            mediaStorageDirPath = saveDir.getPath();

            File saveDir1 = new File(saveDir.getPath(), NAME_3D_TV);
            if (!saveDir1.exists()) {
                mk = saveDir1.mkdirs();
                if (!mk) {
                    Toast.makeText(MainActivity.this,R.string.text_fail_create, Toast.LENGTH_LONG).show();
                    return false;
                }
            }

            File saveDir2 = new File(saveDir.getPath(), NAME_3D_PHONE);
            if (!saveDir2.exists()) {
                mk = saveDir2.mkdirs();
                if (!mk) {
                    Toast.makeText(MainActivity.this,R.string.text_fail_create, Toast.LENGTH_LONG).show();
                    return false;
                }
            }
            return true;
        } else {
            Toast.makeText(MainActivity.this,R.string.toast_no_SDCard, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    // show the setting dialog
    private void showSettingDialog(){
        View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.setting_dialog, null);
        // Click outside the popup window area, the popup window closes
        PopupWindow popWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Set a background image to have a fading effect (also remove the background will not be able to click outside the popup window area)
        ColorDrawable cd = new ColorDrawable(0);
        popWindow.setBackgroundDrawable(cd);
        // Set to click outside the popup window area canceled
        popWindow.setOutsideTouchable(true);

        // The popup is placed to the left of the settings button by about 2.3 button widths, and
        // raised by one button height.
        popWindow.showAsDropDown(buttonSetting, -(int)(buttonSetting.getWidth()*2.3 ), -buttonSetting.getHeight());
        ImageView imageViewPic = view.findViewById(R.id.imageViewPicFormat);
        imageViewPic.setOnClickListener(v -> {
            showPicFormatDialog();
            popWindow.dismiss();
        });

        ImageView imageViewOutputMode = view.findViewById(R.id.imageViewOutputMode);
        imageViewOutputMode.setOnClickListener(v -> {
            showOutputModeDialog();
            popWindow.dismiss();
        });
    }

    // output format selection
    private void showPicFormatDialog() {
        int nSel;
        // Index 0 of R.array.picformat is JPS and index 1 is JPEG. These must stay in step with
        // the handler below.
        if (mPhotoFormat.equals(FORMAT_JPEG)) {
            nSel = 1;
        }
        else {
            nSel = 0;
        }

        AlertDialog formatDialog = new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.menu_pictureformat)
                .setSingleChoiceItems(R.array.picformat, nSel, (dialog, which) -> {
                    if (which == 0)
                        mPhotoFormat = FORMAT_JPS;

                    if (which == 1)
                        mPhotoFormat = FORMAT_JPEG;

                    saveSettingData();
                    dialog.dismiss();
                }).setNeutralButton(R.string.alert_dialog_close, (dialog, which) -> {
                })
                .create(); // Set up the dialog event
        formatDialog.show();
    }

    private void showOutputModeDialog() {
        AlertDialog modeDialog;
        int nSel = mPicOutputMode;
        modeDialog = new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.menu_pictureoutputmode)
                .setSingleChoiceItems(R.array.outputmode, nSel, (dialog, which) -> {
                    mPicOutputMode = which;
                    saveSettingData();
                    // Once the user ticks "do not show", the info dialog is skipped for every
                    // later mode change.
                    if(mNotShowSelInfo == SHOW_INFO) {
                        showOutputModeInfoDialog(which);
                    }
                    dialog.dismiss();
                })
                .setNeutralButton(R.string.alert_dialog_close, (dialog, which) -> { })
                .create(); // Set up the dialog event
        modeDialog.show();
    }

    private void showOutputModeInfoDialog(int modeIndex){
        String infoString = "";
        switch (modeIndex) {
            case MODE_3D_TV:
                infoString = getResources().getString(R.string.text_outputmode0);
                break;
            case MODE_3D_PHONE:
                infoString = getResources().getString(R.string.text_outputmode1);
                break;
            case MODE_3D_BOTH:
                infoString = getResources().getString(R.string.text_outputmode2);
                break;
            default:
                break;
        }

        AlertDialog.Builder infoDialogBuilder = new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.action_bar_info)
                .setMessage(infoString)
                .setNeutralButton(R.string.alert_dialog_close, (dialog, which) -> dialog.dismiss());

        // load the view
        View view = getLayoutInflater().inflate(R.layout.view_mode_info_dialog, null);
        infoDialogBuilder.setView(view);
        infoDialogBuilder.show();

        CheckBox chBox = view.findViewById(R.id.checkBoxShow);
        chBox.setOnClickListener(v -> {
            CheckBox ckb = (CheckBox) v;
            // This only ever switches the info off. Unticking the box does not switch it back on.
            if (ckb.isChecked()) {
                mNotShowSelInfo = DONOT_SHOW_INFO;
                saveSettingData();
            }
        });
    }

    private void loadSettingData() {

        InitPointer = 0;
        try {
            // open the setting file and read the values
            FileInputStream fis = openFileInput("Converter2D3DSetting");
            fis.read(SettingSaveArray); // read the user settings data

            // The reads must follow the write order in saveSettingData: format code, output mode,
            // then the show-info flag. InitPointer is reset to 0 first so that every load starts
            // at byte 0.
            int temp = byteArrayToInt();
            mPicOutputMode = byteArrayToInt();
            mNotShowSelInfo = byteArrayToInt();

            // Format codes are 1 for JPS and 2 for JPEG. Any other value leaves the default JPEG.
            if (temp == 1) mPhotoFormat = FORMAT_JPS;
            if (temp == 2) mPhotoFormat = FORMAT_JPEG;
            fis.close();
        } catch (FileNotFoundException e) {

            // With no settings file yet, the current defaults (JPEG, phone mode, show info) are
            // written so that later loads find a file.
            saveSettingData();
            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    // Save the settings to the setting file
    private void saveSettingData() {
        InitPointer = 0;
        try {
            // open the setting file and write the values
            FileOutputStream fos = openFileOutput("Converter2D3DSetting", MODE_PRIVATE);
            int temp = 0;
            if (mPhotoFormat.equals(FORMAT_JPS)) temp = 1;
            if (mPhotoFormat.equals(FORMAT_JPEG)) temp = 2;

            intToByteArray(temp);
            intToByteArray(mPicOutputMode);
            intToByteArray(mNotShowSelInfo);

            fos.write(SettingSaveArray);
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // int in Byte array parser
    public int byteArrayToInt() {
        byte []b = new byte[4];

        // Bytes are read back in reverse into b, so b[0] ends up as the most significant byte. For
        // the value 2 the file holds 02 00 00 00 and b becomes 00 00 00 02. Each call consumes
        // exactly 4 bytes and advances InitPointer by 4.
        for( int m = 3; m >= 0; m--) {
            b[m] = SettingSaveArray[InitPointer];
            InitPointer++;
        }
        return  (  ((b[0] & 0xff) << 24) + ((b[1] & 0xff) << 16) +((b[2] & 0xff) << 8) + (b[3] & 0xff)  );
    }

    // int to Byte array sparser
    public void intToByteArray(int saveValue) {
        byte[] b = new byte[4];
        b[0] = (byte) ((saveValue >> 24) & 0xff);
        b[1] = (byte) ((saveValue >> 16) & 0xff);
        b[2] = (byte) ((saveValue >> 8) & 0xff);
        b[3] = (byte) (saveValue & 0xff);

        // Addressing from low to high with the Byte array parameter

        for( int n = 3; n >= 0; n--) {
            // Writes the low byte first, giving little-endian order, and advances InitPointer by 4
            // per call. Three calls fill bytes 0..11 of the 16-byte buffer. The order of the calls
            // here must match the order of the reads in loadSettingData.
            SettingSaveArray[InitPointer] = b[n];
            InitPointer++;
        }
    }

    @SuppressWarnings("deprecation")
    private void getDisplayPixels() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        displayPixelsWidth = dm.widthPixels;
        // Below API 17 the raw width is read by reflection. If that fails, the metrics width is
        // kept.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                displayPixelsWidth = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
            } catch (Exception e) {
                // Do nothing
            }

        }
        // The real size includes the system bars. Because the window is full screen, the preview
        // then spans the full physical width.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                displayPixelsWidth = realSize.x;
            } catch (Exception e) {
                // Do nothing
            }
        }
    }

    /**
     * left / right picture mover.
     */
    private void moveRightPaint() {
        if(loaded) {
            int moveDelta;
            // Each tap moves the right copy by 2 preview pixels. In LEFT mode the move is to the
            // left, which makes the offset more negative.
            if( switchLeftRight == LEFT)
                moveDelta = -2;
            else
                moveDelta = 2;
            moveOffsetX += moveDelta;
            redrawLayers();
            tvInstruction.setText(R.string.text_save_3d_image);
        }
        else
            Toast.makeText(MainActivity.this, R.string.text_load_2d_image, Toast.LENGTH_SHORT).show();
    }

// *****************************************************************************************
    // AsyncTask to combine and save the 3D picture in background
    private class CombineTwoImagesTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... path)
        {
            // Set again on the worker thread. The UI thread has already checked and set it before
            // calling execute.
            lastTaskFinish = false;
            try {
                return joinTwoImages(); // save the 3D picture
            } catch (IOException e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onProgressUpdate(Integer... progress){
        }

        @Override
        protected void onPostExecute(Boolean result) {
            lastTaskFinish = true;
            if(result){
                tvInstruction.setText(R.string.text_saved_3d_image);
            }
            else
                tvInstruction.setText(R.string.text_fail_to_save_image);
        }
    }

}
