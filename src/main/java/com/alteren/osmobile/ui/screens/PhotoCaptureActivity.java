/*
 * Captures a photo for the current PhotoStep and passes the compressed JPEG bytes to the step. The
 * photo comes from the camera through a temporary file or, when the step allows, from the gallery.
 * Both result callbacks decode into the shared imageBitmap field and call onPhotoTaken to stamp
 * optional text and show it, then reveal the save button. After capture, tapping the image rotates
 * the bitmap in 90-degree steps, and saveAction compresses whatever imageBitmap holds at that
 * moment. The camera path keeps the temp file's path in ConfigPreferences from launch to result
 * and deletes the file once it is decoded.
 */
package com.alteren.osmobile.ui.screens;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.alteren.osmobile.R;
import com.alteren.osmobile.kernel.steps.PhotoStep;
import com.alteren.osmobile.util.ConfigPreferences;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;
import com.alteren.osmobile.util.TextUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Objects;

public class PhotoCaptureActivity extends BaseStepActivity<PhotoStep> {

    /**
     * Preference key for the temp photo path; keeping the path in preferences rather than a field
     * lets it outlive recreation of this activity while the camera runs.
     */
    private static final String CURRENT_PHOTO_PATH = "PhotoPath";
    private static final String READ_ONLY = "r";

    private PhotoStep photoStep;
    private ImageView imageView;
    private Bitmap imageBitmap;
    /**
     * JPEG quality for Bitmap.compress: 80 by default, 100 when the step asks for better quality,
     * and lowered by 10 in getPhotoDataSafety when a result is too large.
     */
    private int compressQuality = 80;

    private ActivityResultLauncher<Uri> cameraResultLauncher;
    private ActivityResultLauncher<Intent> galleryResultLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.photo_view_complete);

            imageView = findViewById(R.id.image_view_photo_material_design);
            photoStep = getBasicStep();

            findViewById(R.id.b_camera).setOnClickListener(view -> dispatchTakePictureIntent());

            imageView.setOnClickListener(view -> dispatchTakePictureIntent());

            // saveAction gets imageBitmap as it is at click time, after any text stamping or
            // rotation.
            findViewById(R.id.fab).setOnClickListener(view -> saveAction(imageBitmap));

            findViewById(R.id.b_album).setOnClickListener(view -> startGallery());

            if (photoStep.getSettings().isAllowSelectFromGalery())
                enableGallery();

            if (photoStep.getSettings().isImproveQuality())
                compressQuality = 100;

            // The Activity Result API needs the launchers registered in onCreate, before the
            // activity starts; the click listeners above only use them after a tap.
            cameraResultLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(), this::cameraResult);
            galleryResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::galleryResult);

        } catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
            goToMainMenu();
        }
    }

    /**
     * result is false when the camera was cancelled or saved nothing, and the screen is then left
     * unchanged.
     */
    private void cameraResult(boolean result) {
        if (result) {
            setPic();

            changeVisibilityFabSaveAction();
        }
    }

    private void galleryResult(ActivityResult activityResult) {
        Intent data = activityResult.getData();
        // A cancelled pick returns no data intent, so nothing is decoded and the save button stays
        // hidden.
        if (data != null) {
            setPic(data.getData());

            changeVisibilityFabSaveAction();
        }
    }

    private void dispatchTakePictureIntent() {
        try {
            File file =  createImageFileTemp();

            // The file is shared through the app's FileProvider, whose authority is the package
            // name plus .provider, so the camera app can write into the app's pictures folder.
            Uri photoURI = FileProvider.getUriForFile(this,
                    getApplicationContext().getPackageName() + ".provider", file);

            // Saved before launch because setPic reads the path back from preferences.
            ConfigPreferences.saveConfig(this, CURRENT_PHOTO_PATH, file.getAbsolutePath());

            cameraResultLauncher.launch(photoURI);
        } catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
            showMessageToastLong(R.string.error_photo_hardware_not_available);
        }
    }

    private void enableGallery() {
        findViewById(R.id.b_album).setVisibility(View.VISIBLE);
    }

    private void changeVisibilityFabSaveAction(){
        findViewById(R.id.fab).setVisibility(View.VISIBLE);
    }

    private void saveAction(Bitmap bitmap) {
        // imageBitmap stays null until a photo has been decoded, or when decoding failed.
        if (bitmap == null) {
            showMessageError(R.string.error_photo_not_captured);
        } else {
            byte[] photoData = getPhotoDataSafety(bitmap);
            photoStep.setByteData(photoData);
            photoStep.executeCurrentStep(this);
        }
    }

    private void startGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        galleryResultLauncher.launch(intent);
    }

    /**
     * Lowers the JPEG quality once when the compressed photo is too large.
     */
    private byte[] getPhotoDataSafety(Bitmap bitmap) {
        // Example: at quality 80 a 1,100,000-byte result is 1074 KB, so it is compressed again at
        // 70, and that second result is returned whatever its size. The lowered quality stays in
        // the field, so a later save starts at 70.
        byte[] photoData = getPhotoData(bitmap);
        if (isTooLarge(photoData)) {
            compressQuality -= 10;
            photoData = getPhotoData(bitmap);
        }
        return photoData;
    }

    private byte[] getPhotoData(Bitmap bitmap) {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, byteBuffer);
        return byteBuffer.toByteArray();
    }

    private boolean isTooLarge(byte[] photoData) {
        // Integer division rounds down: 1,023,999 bytes is 999 KB and passes, while 1,024,000
        // bytes is 1000 KB and counts as too large.
        int sizeInKb = photoData.length / 1024;
        return sizeInKb >= 1000;
    }

    private void onPhotoTaken() {
        runOnUiThread(() -> {
            TextView vTitle = findViewById(R.id.text_view_title);
            vTitle.setVisibility(View.GONE);

            TextView vTitleInsideImg = findViewById(R.id.no_photo_text_view);
            vTitleInsideImg.setText(TextUtil.putInterpolationString(photoStep.getTitle()));

            String textPhoto = photoStep.getTextPhoto();
            // The text is drawn once, before display, so later rotations turn the stamp along with
            // the image.
            if (textPhoto != null && !textPhoto.isEmpty()) {
                imageBitmap = putTextOnPhoto(imageBitmap, textPhoto);
            }
            imageView.setImageBitmap(imageBitmap);
            // Resets the view rotation so the toggle below starts from 0 for each new photo.
            imageView.setRotation(0);
            // The new listener replaces the retake listener, so tapping the image now rotates it
            // while the camera button still retakes. Each tap also rotates the bitmap itself so
            // the saved pixels match what is shown, and 90 followed by -90 restores the original.
            imageView.setOnClickListener(view -> {
                try {
                    if (imageView.getRotation() == 90) {
                        imageView.setRotation(0);
                        imageBitmap = rotateImg(imageBitmap, -90);
                    } else {
                        imageView.setRotation(90);
                        imageBitmap = rotateImg(imageBitmap, 90);
                    }
                } catch (Exception e) {
                    FirebaseCrashlyticsUtils.saveException(e);
                }
            });
        });
    }

    private Bitmap putTextOnPhoto(Bitmap bitmap, String text) {
        Bitmap.Config config = getBitmapConfig(bitmap);

        // Draws onto a new mutable bitmap of the same size, because a decoded bitmap is immutable
        // by default.
        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), config);
        Canvas newCanvas = new Canvas(newBitmap);
        newCanvas.drawBitmap(bitmap, 0, 0, null);
        Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintText.setColor(Color.BLUE);
        paintText.setTextSize(30);
        paintText.setStyle(Paint.Style.FILL);
        paintText.setShadowLayer(10f, 10f, 10f, Color.BLACK);
        // Text starts at the left edge with its baseline 20 px above the bottom, so on a
        // 1000-px-high photo it sits at y = 980; size 30 is in pixels, so it looks smaller on
        // larger photos.
        newCanvas.drawText(text, 0, newCanvas.getHeight() - 20, paintText);
        return newBitmap;
    }

    private Bitmap.Config getBitmapConfig(Bitmap bitmap) {
        Bitmap.Config config = bitmap.getConfig();
        // getConfig can return null for some bitmaps, and ARGB_8888 is then used so createBitmap
        // still gets a config.
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }
        return config;
    }

    private Bitmap rotateImg(Bitmap bitmap, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // filter true smooths the resampling; at 90 or 270 degrees the result has its width and
        // height swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Create a temporary file that record the photo
     *
     * @return reference to the created photo
     */
    private File createImageFileTemp() throws IOException {
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile puts a unique part between prefix and suffix, so repeated captures do not
        // overwrite each other.
        return File.createTempFile("JPEG_PB", ".jpg", storageDir);
    }

    /**
     * Delete temporary image, this should occur after operate it
     *
     * @param path is local address of file
     */
    private void deleteImageFileTemp(String path) {
        File file = new File(path);
        // If deletion fails, the file is queued for removal when the VM exits.
        boolean isDeleted = file.delete();
        if (!isDeleted) {
            file.deleteOnExit();
        }
    }

    private void setPic() {
        try {
            int targetW = imageView.getWidth();
            int targetH = imageView.getHeight();
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // The first pass decodes only the dimensions into bmOptions and allocates no pixels.
            bmOptions.inJustDecodeBounds = true;

            String currentPhotoPath = ConfigPreferences.getConfig(this, CURRENT_PHOTO_PATH, null);
            BitmapFactory.decodeFile(currentPhotoPath, bmOptions);
            int photoW = bmOptions.outWidth;
            int photoH = bmOptions.outHeight;

            int scaleFactor = 3;
            try {
                // Example: a 4000x3000 photo in a 400x300 view gives min(10, 10) = 10. If the view
                // has zero width or height, the integer division throws and the default of 3
                // stays; a photo smaller than the view gives 0, which BitmapFactory treats as 1.
                scaleFactor = Math.min(photoW / targetW, photoH / targetH);
            } catch (Exception exceptionToAvoidNoFeedback) {
            }

            bmOptions.inJustDecodeBounds = false;
            bmOptions.inSampleSize = scaleFactor;

            imageBitmap = BitmapFactory.decodeFile(currentPhotoPath, bmOptions);
            // Applies the EXIF orientation tag so the bitmap is upright before it is shown and
            // stamped.
            imageBitmap = adjustPhotoOrientation(currentPhotoPath, imageBitmap);

            onPhotoTaken();

            // The file is deleted only after decode and display; an exception above jumps to the
            // catch and leaves it in place.
            deleteImageFileTemp(currentPhotoPath);
        } catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
            showMessageToastLong(R.string.error_photo_save);
        }
    }

    private void setPic(Uri selectedImage) {
        try {
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // Gallery images are always downsampled by 3, whatever the view size, and this path
            // applies no EXIF orientation.
            bmOptions.inSampleSize = 3;

            // try-with-resources closes the descriptor after decoding, and requireNonNull turns a
            // null descriptor into an exception for the outer catch.
            try (AssetFileDescriptor assetFileDescriptor = getContentResolver().openAssetFileDescriptor(selectedImage, READ_ONLY)) {
                imageBitmap = BitmapFactory.decodeFileDescriptor(
                        Objects.requireNonNull(assetFileDescriptor).getFileDescriptor(), null, bmOptions);

                onPhotoTaken();
            }
        } catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
            showMessageToastLong(R.string.error_photo_save);
        }
    }

    private Bitmap adjustPhotoOrientation(String photoPath, Bitmap bitmap) {
        try {
            ExifInterface exifInterface = new ExifInterface(photoPath);
            // A missing tag gives ORIENTATION_UNDEFINED; that value and any other value outside
            // the three cases below leave the bitmap unchanged, as does an unreadable file.
            int orientation = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = rotateImg(bitmap, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = rotateImg(imageBitmap, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmap = rotateImg(imageBitmap, 270);
                    break;
            }
        } catch (Exception skip) {
            //nothing to do
        }
        return bitmap;
    }
}
