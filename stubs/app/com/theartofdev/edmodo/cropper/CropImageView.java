// Working replacement for Android-Image-Cropper (not served by any registry here): the guideline
// setting that CropImage.activity() takes.
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    public enum Guidelines { OFF, ON_TOUCH, ON }
}
