// Working replacement for Android-Image-Cropper's crop screen (not served by any registry here): it
// asks the gallery for a picture, cuts the largest centred region of the asked aspect ratio from it,
// writes it to a file and returns its uri.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileOutputStream;

public class CropImageActivity extends Activity {
    static final int PICK_IMAGE_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), PICK_IMAGE_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE_REQUEST_CODE) return;
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        try {
            Uri cropped = crop(data.getData());
            answer(RESULT_OK, new CropImage.ActivityResult(cropped, null));
        } catch (Exception e) {
            answer(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new CropImage.ActivityResult(null, e));
        }
    }

    /**
     * No crop window is shown, so the user cannot move or size the region as in the library, and
     * the guidelines extra that CropImage sends is never read.
     */
    private Uri crop(Uri source) throws Exception {
        Bitmap picture = MediaStore.Images.Media.getBitmap(getContentResolver(), source);
        int aspectX = getIntent().getIntExtra(CropImage.EXTRA_ASPECT_X, 1);
        int aspectY = getIntent().getIntExtra(CropImage.EXTRA_ASPECT_Y, 1);
        int width = picture.getWidth();
        int height = width * aspectY / aspectX;
        if (height > picture.getHeight()) {
            height = picture.getHeight();
            width = height * aspectX / aspectY;
        }
        Bitmap region = Bitmap.createBitmap(picture, (picture.getWidth() - width) / 2, (picture.getHeight() - height) / 2, width, height);
        File file = File.createTempFile("cropped", ".jpg", getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            region.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return Uri.fromFile(file);
    }

    private void answer(int resultCode, CropImage.ActivityResult result) {
        setResult(resultCode, new Intent().putExtra(CropImage.EXTRA_RESULT, result));
        finish();
    }
}
