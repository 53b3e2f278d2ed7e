/*
 * Shows a dialog that previews a freehand crop: an image file, a path and a list of points arrive
 * through the fragment arguments, and a CanvasFadeView draws them over the loaded image.
 * onCreateView reads the arguments and builds the canvas, then onStart centres, sizes and clears
 * the dialog window. Accepting asks the user where to get another image and hands that choice to
 * the hosting FreehandCropActivity, while cancelling just dismisses the dialog.
 */
package com.privarel.fragment

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout

import androidx.fragment.app.DialogFragment

import com.privarel.R
import com.privarel.activity.FreehandCropActivity
import com.privarel.utils.PathSerializable
import com.privarel.utils.Url
import com.privarel.view.CanvasFadeView

import java.io.File

class PreviewFreehandCropFragment : DialogFragment() {

    private lateinit var cropUri: Uri

    private lateinit var canvasLayout: FrameLayout
    private lateinit var canvasFadeView: CanvasFadeView

    private lateinit var fadePath: PathSerializable
    private var fadePoints: ArrayList<Point> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.DialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_preview_freehand_crop, container, false)

        // The arguments must carry an "image" file path, a "path" PathSerializable and a "points"
        // list; a missing bundle throws here, and a missing key fails at its cast or when the File
        // is built.
        val path = arguments!!.getString("image")
        fadePath = arguments!!.getSerializable("path") as PathSerializable
        fadePoints = arguments!!.getSerializable("points") as ArrayList<Point>

        Log.d("ARIMDOR", path)

        cropUri = Uri.fromFile(File(path))
        canvasLayout = v.findViewById(R.id.flCanvas)
        val accept = v.findViewById<Button>(R.id.btnPreviewAccept)
        val cancel = v.findViewById<Button>(R.id.btnCancel)

        accept.setOnClickListener{
            showSourceDialog()
        }

        cancel.setOnClickListener{
            dismiss()
        }

        // initCanvas reads cropUri and canvasLayout, so it must run after both are set above.
        initCanvas()

        return v
    }

    override fun onStart() {
        super.onStart()

        val dialog = dialog

        dialog?.window?.setGravity(Gravity.CENTER)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && dialog != null){
            val window = dialog.window
            window?.elevation = 12.0f
        }
        if (dialog != null) {
            val window = dialog.window
            // Width is the full screen width less 64 pixels, e.g. 1080 becomes 1016, while the
            // height follows the content.
            window?.setLayout(Resources.getSystem().displayMetrics.widthPixels - 64, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        //make dialog itself transparent
        if (dialog != null){
            val window = dialog.window
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    private fun initCanvas(){
        canvasFadeView = CanvasFadeView(context!!, cropUri)
        canvasLayout.addView(canvasFadeView)
        canvasFadeView.invalidate()
        // The bitmap is loaded and handed to the view only once layout has run; the listener stays
        // registered, so each later layout pass loads the file again and redraws.
        canvasFadeView.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener{
            override fun onGlobalLayout() {
                val bitmap = MediaStore.Images.Media.getBitmap(this@PreviewFreehandCropFragment.activity!!.contentResolver, cropUri)
                canvasFadeView.fadePath = fadePath
                canvasFadeView.fadePoints = fadePoints
                canvasFadeView.setBackgroundImage(
                    bitmap
                )
                canvasFadeView.invalidate()
            }
        })
    }

    private fun showSourceDialog() {
        val srcDialog = AlertDialog.Builder(context)
        srcDialog.setTitle(getString(R.string.freehand_crop_src_dialog_title))
        srcDialog.setItems(arrayOf(getString(R.string.freehand_crop_src_dialog_from_web), getString(R.string.freehand_crop_src_dialog_from_gallery)), object : DialogInterface.OnClickListener{
            override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                // The index follows the order of the items array above: 0 opens the web image
                // source and 1 starts the gallery picker, both through the host activity, which
                // must be a FreehandCropActivity or the cast throws.
                when (which){
                    0 -> { //open google images in browser
                        (context as FreehandCropActivity).openUrl(Url.imagesWebSrc)
                    }
                    1 -> {
                        (context as FreehandCropActivity).pickImageFromGallery()
                    }
                }
            }
        })

        val sourceDialog = srcDialog.create()
        sourceDialog.show()
    }
}
