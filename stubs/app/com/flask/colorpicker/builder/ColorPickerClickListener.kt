// Working replacement for the QuadFlask colour picker (not served by any registry here).
package com.flask.colorpicker.builder

import android.content.DialogInterface

fun interface ColorPickerClickListener {
    fun onClick(d: DialogInterface, lastSelectedColor: Int, allColors: Array<Int>)
}
