// Working replacement for Android-Image-Cropper (not served by any registry here), written from the
// app's calls: start() opens CropImageActivity, which cuts the picked picture to the aspect ratio.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;
    static final String EXTRA_ASPECT_X = "aspect_x";
    static final String EXTRA_ASPECT_Y = "aspect_y";
    static final String EXTRA_GUIDELINES = "guidelines";
    static final String EXTRA_RESULT = "crop_result";

    private CropImage() {
    }

    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    /**
     * With no intent, or no result in it, this gives an empty result whose uri and error are null,
     * whereas the library returns null.
     */
    public static ActivityResult getActivityResult(Intent data) {
        ActivityResult result = data == null ? null : (ActivityResult) data.getSerializableExtra(EXTRA_RESULT);
        return result != null ? result : new ActivityResult(null, null);
    }

    public static final class ActivityBuilder {
        private int aspectX = 1;
        private int aspectY = 1;
        private CropImageView.Guidelines guidelines = CropImageView.Guidelines.ON_TOUCH;

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            this.guidelines = guidelines;
            return this;
        }

        /**
         * These values are unchecked here, whereas the library throws IllegalArgumentException for
         * a part of zero or less.
         */
        public ActivityBuilder setAspectRatio(int aspectX, int aspectY) {
            this.aspectX = aspectX;
            this.aspectY = aspectY;
            return this;
        }

        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class)
                    .putExtra(EXTRA_ASPECT_X, aspectX)
                    .putExtra(EXTRA_ASPECT_Y, aspectY)
                    .putExtra(EXTRA_GUIDELINES, guidelines.name());
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult implements java.io.Serializable {
        private final String uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri == null ? null : uri.toString();
            this.error = error;
        }

        public Uri getUri() {
            return uri == null ? null : Uri.parse(uri);
        }

        public Exception getError() {
            return error;
        }
    }
}
