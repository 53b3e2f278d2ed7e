package com.privarel.utils

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream

class ImageUtil {

    /**
     * Writes a PNG, which keeps the cut's transparency, under the app's files/images folder that
     * the FileProvider paths cover.
     */
    fun createTempImage(bitmap: Bitmap, context: Context): File {
        return createTempImage(bitmap, context, false)
    }

    /**
     * With asJpeg the copy is written as a JPEG, the type a share sends.
     */
    fun createTempImage(bitmap: Bitmap, context: Context, asJpeg: Boolean): File {
        val folder = File(context.filesDir, "images")
        folder.mkdirs()
        val file = File.createTempFile("img_", if (asJpeg) ".jpg" else ".png", folder)
        write(bitmap, file, if (asJpeg) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG)
        return file
    }

    /**
     * Writes the picture as a JPEG into Pictures/Mimix and registers it with the media store.
     */
    fun saveBitmapGallery(bitmap: Bitmap, contentResolver: ContentResolver): File {
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Mimix")
        folder.mkdirs()
        val file = File(folder, "Mimix_" + System.currentTimeMillis() + ".jpg")
        write(bitmap, file, Bitmap.CompressFormat.JPEG)

        val values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE, file.name)
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.name)
        // From Android 10 the media store takes the folder, not the file's path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Mimix")
        } else {
            values.put(MediaStore.Images.Media.DATA, file.absolutePath)
        }
        contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        return file
    }

    private fun write(bitmap: Bitmap, file: File, format: Bitmap.CompressFormat) {
        FileOutputStream(file).use { bitmap.compress(format, 100, it) }
    }

}
