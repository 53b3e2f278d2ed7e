// Working replacement for the QuadFlask colour picker (not served by any registry here).
package com.flask.colorpicker

fun interface OnColorSelectedListener {
    fun onColorSelected(selectedColor: Int)
}
