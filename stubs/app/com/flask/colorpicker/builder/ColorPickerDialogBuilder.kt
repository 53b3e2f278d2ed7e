// Working replacement for the QuadFlask colour picker (not served by any registry here), written
// from the app's calls: a dialog holding the colour wheel; its positive button hands on the colour.
package com.flask.colorpicker.builder

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.flask.colorpicker.ColorPickerView
import com.flask.colorpicker.OnColorSelectedListener

class ColorPickerDialogBuilder private constructor(context: Context, theme: Int) {

    private val builder = AlertDialog.Builder(context, theme)
    private val pickerView = ColorPickerView(context)

    init {
        builder.setView(pickerView)
    }

    fun setTitle(title: Int): ColorPickerDialogBuilder = apply { builder.setTitle(title) }

    fun initialColor(color: Int): ColorPickerDialogBuilder = apply { pickerView.selectedColor = color }

    fun wheelType(type: ColorPickerView.WHEEL_TYPE): ColorPickerDialogBuilder = apply { pickerView.wheelType = type }

    fun density(density: Int): ColorPickerDialogBuilder = apply { pickerView.density = density }

    fun setOnColorSelectedListener(listener: OnColorSelectedListener): ColorPickerDialogBuilder =
        apply { pickerView.onColorSelectedListener = listener }

    fun setPositiveButton(text: Int, listener: ColorPickerClickListener): ColorPickerDialogBuilder = apply {
        // The allColors argument here holds only the selected colour, unlike the QuadFlask picker,
        // which passes the colours of all of its colour slots.
        builder.setPositiveButton(text) { dialog, _ ->
            listener.onClick(dialog, pickerView.selectedColor, arrayOf(pickerView.selectedColor))
        }
    }

    fun setNegativeButton(text: Int, listener: DialogInterface.OnClickListener): ColorPickerDialogBuilder =
        apply { builder.setNegativeButton(text, listener) }

    fun build(): AlertDialog = builder.create()

    companion object {
        @JvmStatic
        fun with(context: Context, theme: Int): ColorPickerDialogBuilder = ColorPickerDialogBuilder(context, theme)
    }
}
