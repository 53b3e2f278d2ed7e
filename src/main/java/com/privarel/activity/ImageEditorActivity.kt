/*
 * Runs an image editor screen: it takes a face URI and a background URI from the launching intent,
 * builds a CanvasImageEditor from them inside flCanvas, and wires the toolbar, seek bar and
 * dialogs to change that view's fields and redraw it. onCreate calls setComponents before the URIs
 * are read and before initCanvas creates the canvas, which works because setComponents only
 * registers listeners that reach the canvas later, on user action. Saving renders the canvas to a
 * temporary file and hands its path to SaveActivity. On first use, chains of TutoShowcase overlays
 * walk through the controls; whether each chain has been seen is kept as flags in a JSON string in
 * prefs.
 */
package com.privarel.activity

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.InputFilter
import android.text.InputType
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import com.flask.colorpicker.ColorPickerView
import com.flask.colorpicker.builder.ColorPickerClickListener
import com.flask.colorpicker.builder.ColorPickerDialogBuilder
import com.github.florent37.tutoshowcase.TutoShowcase
import com.google.gson.Gson
import com.privarel.R
import com.privarel.activity.base.BaseActivity
import com.privarel.model.ShowCaseTutorial
import com.privarel.utils.Constants
import com.privarel.utils.ImageUtil
import com.privarel.view.CanvasImageEditor
import kotlinx.android.synthetic.main.activity_image_editor.*

class ImageEditorActivity : BaseActivity() {
    // Both URIs come from intent extras in onCreate and go straight into the CanvasImageEditor
    // constructor, so they must be assigned before initCanvas runs.
    private lateinit var faceURI : Uri
    private lateinit var backgroundURI : Uri
    // Created in initCanvas; every toolbar, seek bar and dialog listener reads or writes this view
    // and then calls invalidate so the change is drawn.
    private lateinit var canvasImageEditor: CanvasImageEditor

    // Holds whichever tutorial overlay is currently on screen; each step's OK handler dismisses
    // through this field, so every step reassigns it as it is shown.
    private lateinit var tutorialShowCase : TutoShowcase

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_editor)
        // Only installs listeners and static toolbar state; none of them touch canvasImageEditor
        // until the user acts, which is after initCanvas below.
        setComponents()

        faceURI = intent.getParcelableExtra(Constants.Extra.FACE_URI.value)
        backgroundURI = intent.getParcelableExtra(Constants.Extra.BACKGROUND_URI.value)

        // Maps slider progress to the canvas font size with a floor of 24, e.g. progress 0 gives
        // 24f and progress 16 gives 40f.
        this.sbTextSize.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                canvasImageEditor.fontSize = (progress + 24).toFloat()
                canvasImageEditor.invalidate()
            }

            // Only the live progress matters, so touch start and stop are ignored.
            override fun onStartTrackingTouch(seekBar: SeekBar?) { }

            override fun onStopTrackingTouch(seekBar: SeekBar?) { }
        })

        // Must follow the two URI reads above because the canvas is built from them.
        initCanvas()

        // The tutorial flags are read back from JSON in prefs; the main tutorial starts only while
        // hasSeenEditMain is still false.
        val tutorial = Gson().fromJson(this.prefs.tutorialJsonString, ShowCaseTutorial::class.java)
        if (!tutorial.hasSeenEditMain) { initTutorial() }
    }

    // Builds a six-step tutorial as nested onDismissed listeners: canvas, background lock, face
    // lock, text, color filter, then save. Each step is created only after the previous overlay
    // reports it was dismissed, so only one overlay exists at a time. The hint text and panel for
    // a step are set right after the show() that creates it. Only the final step's OK writes
    // hasSeenEditMain, so leaving the screen mid-way makes the whole chain start again next time.
    private fun initTutorial() {
        tutorialShowCase = TutoShowcase.from(this)
            .setContentView(R.layout.tuto_demo)
            .withDismissView(R.id.btnOKBottom)
            .on(R.id.clTutorialCanvas)
            .displaySwipableLeft()
            .show()
            .onClickContentView(R.id.clTutorial, null)
            .onClickContentView(R.id.btnOKBottom, View.OnClickListener {
                // Disabling the OK button before dismissing stops a further tap from running this
                // handler again for the same overlay.
                findViewById<Button>(R.id.btnOKBottom).isEnabled = false
                tutorialShowCase.dismiss()
            })
            .setListener(object : TutoShowcase.Listener {
                override fun onDismissed() {
                    // Reassigning the field here is what lets the next step's OK handler dismiss
                    // the overlay that is now visible rather than the one already gone.
                    tutorialShowCase = TutoShowcase.from(this@ImageEditorActivity)
                        .setContentView(R.layout.tuto_demo)
                        .withDismissView(R.id.btnOKTop)
                        .on(R.id.btnLockBackground)
                        .addCircle()
                        .withBorder()
                        .show()
                        .onClickContentView(R.id.clTutorial, null)
                        .onClickContentView(R.id.btnOKTop, View.OnClickListener {
                            findViewById<Button>(R.id.btnOKTop).isEnabled = false
                            tutorialShowCase.dismiss()
                        })
                        .setListener(object : TutoShowcase.Listener {
                            override fun onDismissed() {
                                tutorialShowCase = TutoShowcase.from(this@ImageEditorActivity)
                                    .setContentView(R.layout.tuto_demo)
                                    .withDismissView(R.id.btnOKTop)
                                    .on(R.id.btnLockface)
                                    .addCircle()
                                    .withBorder()
                                    .show()
                                    .onClickContentView(R.id.clTutorial, null)
                                    .onClickContentView(R.id.btnOKTop, View.OnClickListener {
                                        findViewById<Button>(R.id.btnOKTop).isEnabled = false
                                        tutorialShowCase.dismiss()
                                    })
                                    .setListener(object : TutoShowcase.Listener {
                                        override fun onDismissed() {
                                            tutorialShowCase = TutoShowcase.from(this@ImageEditorActivity)
                                                .setContentView(R.layout.tuto_demo)
                                                .withDismissView(R.id.btnOKTop)
                                                .on(R.id.btnTextCustomization)
                                                .addCircle()
                                                .withBorder()
                                                .show()
                                                .onClickContentView(R.id.clTutorial, null)
                                                .onClickContentView(R.id.btnOKTop, View.OnClickListener {
                                                    findViewById<Button>(R.id.btnOKTop).isEnabled = false
                                                    tutorialShowCase.dismiss()
                                                })
                                                .setListener(object : TutoShowcase.Listener {
                                                    override fun onDismissed() {
                                                        tutorialShowCase = TutoShowcase.from(this@ImageEditorActivity)
                                                            .setContentView(R.layout.tuto_demo)
                                                            .withDismissView(R.id.btnOKTop)
                                                            .on(R.id.btnColorFilter)
                                                            .addCircle()
                                                            .withBorder()
                                                            .show()
                                                            .onClickContentView(R.id.clTutorial, null)
                                                            .onClickContentView(R.id.btnOKTop, View.OnClickListener {
                                                                findViewById<Button>(R.id.btnOKTop).isEnabled = false
                                                                tutorialShowCase.dismiss()
                                                            })
                                                            .setListener(object : TutoShowcase.Listener {
                                                                override fun onDismissed() {
                                                                    tutorialShowCase = TutoShowcase.from(this@ImageEditorActivity)
                                                                        .setContentView(R.layout.tuto_demo)
                                                                        .withDismissView(R.id.btnOKTop)
                                                                        .on(R.id.btnSave)
                                                                        .addCircle()
                                                                        .withBorder()
                                                                        .show()
                                                                        .onClickContentView(R.id.clTutorial, null)
                                                                        .onClickContentView(R.id.btnOKTop, View.OnClickListener {
                                                                            // Re-reads the stored JSON instead of reusing a
                                                                            // cached object, so any other flag such as
                                                                            // hasSeenEditText is kept when the updated JSON is
                                                                            // written back.
                                                                            val tutorial = Gson().fromJson(prefs.tutorialJsonString, ShowCaseTutorial::class.java)
                                                                            tutorial.hasSeenEditMain = true
                                                                            prefs.tutorialJsonString = Gson().toJson(tutorial)
                                                                            findViewById<Button>(R.id.btnOKTop).isEnabled = false
                                                                            tutorialShowCase.dismiss()
                                                                        })

                                                                    // From the second step on, the hint sits in the top
                                                                    // panel and the bottom panel is hidden; the last
                                                                    // step sets no dismiss listener, which ends the
                                                                    // chain.
                                                                    findViewById<ConstraintLayout>(R.id.clTutorialTop).visibility = View.VISIBLE
                                                                    findViewById<ConstraintLayout>(R.id.clTutorialBottom).visibility = View.INVISIBLE
                                                                    findViewById<TextView>(R.id.tvTutorialHintTop).text = getString(R.string.image_editor_tutorial_6)
                                                                }
                                                            })

                                                        findViewById<ConstraintLayout>(R.id.clTutorialTop).visibility = View.VISIBLE
                                                        findViewById<ConstraintLayout>(R.id.clTutorialBottom).visibility = View.INVISIBLE
                                                        findViewById<TextView>(R.id.tvTutorialHintTop).text = getString(R.string.image_editor_tutorial_5)
                                                    }
                                                })

                                            findViewById<ConstraintLayout>(R.id.clTutorialTop).visibility = View.VISIBLE
                                            findViewById<ConstraintLayout>(R.id.clTutorialBottom).visibility = View.INVISIBLE
                                            findViewById<TextView>(R.id.tvTutorialHintTop).text = getString(R.string.image_editor_tutorial_4)
                                        }
                                    })

                                findViewById<ConstraintLayout>(R.id.clTutorialTop).visibility = View.VISIBLE
                                findViewById<ConstraintLayout>(R.id.clTutorialBottom).visibility = View.INVISIBLE
                                findViewById<TextView>(R.id.tvTutorialHintTop).text = getString(R.string.image_editor_tutorial_3)
                            }
                        })

                    findViewById<ConstraintLayout>(R.id.clTutorialTop).visibility = View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.clTutorialBottom).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.tvTutorialHintTop).text = getString(R.string.image_editor_tutorial_2)
                }
            })

        // The first step, pointing at the canvas, uses the bottom panel for its hint, unlike every
        // later step.
        findViewById<ConstraintLayout>(R.id.clTutorialTop).visibility = View.INVISIBLE
        findViewById<ConstraintLayout>(R.id.clTutorialBottom).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvTutorialHintBottom).text = getString(R.string.image_editor_tutorial_1)
    }

    // Two-step tutorial for the text controls, started from the text dialog the first time text is
    // added: first the customization panel, then the done button. Only the second step's OK stores
    // hasSeenEditText = true.
    private fun initTutorial2() {
        tutorialShowCase = TutoShowcase.from(this)
            .setContentView(R.layout.tuto_demo)
            .withDismissView(R.id.btnOKBottom)
            .on(R.id.clTutorialTextCustomization)
            .addCircle()
            .withBorder()
            .show()
            .onClickContentView(R.id.clTutorial, null)
            .onClickContentView(R.id.btnOKBottom, View.OnClickListener {
                // Unlike the other steps, this OK handler leaves the button enabled before
                // dismissing.
                tutorialShowCase.dismiss()
            })
            .setListener(object : TutoShowcase.Listener {
                override fun onDismissed() {
                    tutorialShowCase = TutoShowcase.from(this@ImageEditorActivity)
                        .setContentView(R.layout.tuto_demo)
                        .withDismissView(R.id.btnOKBottom)
                        .on(R.id.btnTextReady)
                        .addCircle()
                        .withBorder()
                        .show()
                        .onClickContentView(R.id.clTutorial, null)
                        .onClickContentView(R.id.btnOKBottom, View.OnClickListener {
                            val tutorial = Gson().fromJson(prefs.tutorialJsonString, ShowCaseTutorial::class.java)
                            tutorial.hasSeenEditText = true
                            prefs.tutorialJsonString = Gson().toJson(tutorial)
                            findViewById<Button>(R.id.btnOKBottom).isEnabled = false
                            tutorialShowCase.dismiss()
                        })

                    // Both steps of this chain place their hint in the bottom panel.
                    findViewById<ConstraintLayout>(R.id.clTutorialTop).visibility = View.INVISIBLE
                    findViewById<ConstraintLayout>(R.id.clTutorialBottom).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tvTutorialHintBottom).text = getString(R.string.image_editor_tutorial_8)
                }
            })

        findViewById<ConstraintLayout>(R.id.clTutorialTop).visibility = View.INVISIBLE
        findViewById<ConstraintLayout>(R.id.clTutorialBottom).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvTutorialHintBottom).text = getString(R.string.image_editor_tutorial_7)
    }

    // FLAG_SECURE keeps the window's content out of screenshots and off non-secure displays.
    override fun setComponents() {
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )

        this.tvActionHeader.text = getString(R.string.image_editor_header)

        this.ivActionLeft.setImageResource(R.drawable.ic_tool_arrow_back)
        this.clActionLeft.visibility = View.VISIBLE
        // The header back arrow goes through onBackPressed, so it also gets the discard
        // confirmation below.
        this.clActionLeft.setOnClickListener{ onBackPressed() }

        // The text panel and the lock panel alternate in the same space; the screen starts on the
        // locks.
        this.clTextCustomization.visibility = View.GONE
        this.clLocks.visibility = View.VISIBLE

        // For the premium plan the color filter and text buttons switch to their "on" icons; other
        // plans keep the icons from the layout.
        if (prefs.planId == Constants.Plan.Premium.id) {
            this.btnColorFilter.setImageDrawable(
                this.getDrawable(
                    R.drawable.ic_toolbar_color_filter_on
                )
            )
            this.btnTextCustomization.setImageDrawable(
                this.getDrawable(
                    R.drawable.ic_toolbar_text_on
                )
            )
        }

        // The save work is posted 300 ms later on the main thread, which gives the loading view
        // time to show before the canvas is rendered to a bitmap and written to a file.
        this.btnSave.setOnClickListener {
            showLoading()
            Handler().postDelayed({
                val tmpImage = ImageUtil().createTempImage(canvasImageEditor.getCanvasAsBitmap(), this)
                val photoURI = Uri.fromFile(tmpImage)
                Log.d("EDITOR_DEV", photoURI.path!!)

                val bundle = Bundle()
                // SaveActivity receives the file path as a plain string under "imageEdited", not
                // the Uri itself.
                bundle.putString("imageEdited", photoURI.path!!)

                val saveIntent = Intent(this, SaveActivity::class.java)
                saveIntent.putExtras(bundle)

                // The loading view is hidden before SaveActivity starts, so it is gone when the
                // user comes back.
                hideLoading()
                startActivity(saveIntent)
            }, 300L)
        }

        // Text editing is open to the premium plan or while trialCount is above zero; otherwise
        // the user is sent to PlanActivity. trialCount is only read in this activity, never
        // changed.
        this.btnTextCustomization.setOnClickListener {
            if (
                prefs.planId == Constants.Plan.Premium.id
                || prefs.trialCount > 0
            ) {
                showTextInputDialog()
            } else {
                startActivity(Intent(this, PlanActivity::class.java))
            }
        }

        // The color filter is gated by the same plan-or-trial rule as text editing.
        this.btnColorFilter.setOnClickListener {
            if (
                prefs.planId == Constants.Plan.Premium.id
                || prefs.trialCount > 0
            ) {
                showColorPicker()
            } else {
                startActivity(Intent(this, PlanActivity::class.java))
            }
        }

        // Finishing text editing swaps back to the lock panel after a 300 ms delay.
        this.btnTextReady.setOnClickListener {
            Handler().postDelayed({
                this.clTextCustomization.visibility = View.GONE
                this.clLocks.visibility = View.VISIBLE
            }, 300L)
        }

        // Each lock button flips the matching canvas flag and swaps its icon to match the new
        // state, so the icon stays in step with the canvas only as long as changes go through this
        // handler.
        this.btnLockBackground.setOnClickListener {
            if (canvasImageEditor.isBackgroundLocked) {
                canvasImageEditor.isBackgroundLocked = false
                this.btnLockBackground.setImageDrawable(this.getDrawable(R.drawable.ic_lock_background_off))
            } else {
                canvasImageEditor.isBackgroundLocked = true
                this.btnLockBackground.setImageDrawable(this.getDrawable(R.drawable.ic_lock_background_on))
            }
        }

        this.btnLockface.setOnClickListener {
            if (canvasImageEditor.isFaceLocked) {
                canvasImageEditor.isFaceLocked = false
                this.btnLockface.setImageDrawable(this.getDrawable(R.drawable.ic_lock_face_off))
            } else {
                canvasImageEditor.isFaceLocked = true
                this.btnLockface.setImageDrawable(this.getDrawable(R.drawable.ic_lock_face_on))
            }
        }
    }

    // Creates the editor view from the two URIs and adds it to flCanvas.
    private fun initCanvas() {
        canvasImageEditor = CanvasImageEditor(this, this.faceURI, this.backgroundURI)
        flCanvas.addView(canvasImageEditor)
        canvasImageEditor.invalidate()

        // The global layout listener redraws the canvas on every layout pass, including the first,
        // once the view has its real size; it is never removed.
        val vto = canvasImageEditor.viewTreeObserver
        vto.addOnGlobalLayoutListener(
            ViewTreeObserver.OnGlobalLayoutListener {
                canvasImageEditor.invalidate()
            }
        )
    }

    // Shows a dialog with two centered fields for the top and bottom captions, filled in with the
    // canvas's current texts so the user edits them rather than starting over.
    private fun showTextInputDialog() {
        val builder = AlertDialog.Builder(this, R.style.AppDialogTheme)
        builder.setTitle(R.string.image_editor_insert_text)

        val linearLayout = LinearLayout(this)
        linearLayout.orientation = LinearLayout.VERTICAL

        val topEditText = EditText(this)
        // The AllCaps filter upper-cases typed text as it is entered; the confirm handler
        // upper-cases again before storing.
        topEditText.filters = arrayOf(InputFilter.AllCaps())
        topEditText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        topEditText.textAlignment = View.TEXT_ALIGNMENT_CENTER
        topEditText.hint = getString(R.string.image_editor_text_top)
        topEditText.setHintTextColor(resources.getColor(R.color.gray))
        topEditText.setTextColor(resources.getColor(R.color.white))
        topEditText.setText(canvasImageEditor.topText)
        linearLayout.addView(topEditText)

        val bottomEditText = EditText(this)
        bottomEditText.filters = arrayOf(InputFilter.AllCaps())
        bottomEditText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        bottomEditText.textAlignment = View.TEXT_ALIGNMENT_CENTER
        bottomEditText.hint = getString(R.string.image_editor_text_bottom)
        bottomEditText.setHintTextColor(resources.getColor(R.color.gray))
        bottomEditText.setTextColor(resources.getColor(R.color.white))
        bottomEditText.setText(canvasImageEditor.bottomText)
        linearLayout.addView(bottomEditText)

        builder.setView(linearLayout)

        builder.setPositiveButton(R.string.image_editor_text_positive) { _, _ ->
            canvasImageEditor.topText = topEditText.text.toString().toUpperCase()
            canvasImageEditor.bottomText = bottomEditText.text.toString().toUpperCase()
            canvasImageEditor.invalidate()

            // If either caption is non-empty the text panel replaces the locks, e.g. top "HELLO"
            // with bottom "" still shows it; only when both are empty does the lock panel return.
            if (canvasImageEditor.topText.isNotEmpty() || canvasImageEditor.bottomText.isNotEmpty()) {
                clTextCustomization.visibility = View.VISIBLE
                clLocks.visibility = View.GONE

                val tutorial = Gson().fromJson(prefs.tutorialJsonString, ShowCaseTutorial::class.java)
                // The text tutorial is offered only here, after text has actually been added, and
                // only while hasSeenEditText is false.
                if (!tutorial.hasSeenEditText) { initTutorial2() }
            } else {
                clTextCustomization.visibility = View.GONE
                clLocks.visibility = View.VISIBLE
            }
        }

        // Cancelling leaves both captions on the canvas as they were.
        builder.setNegativeButton(R.string.image_editor_text_negative) { dialog, _ ->
            dialog.cancel()
        }

        builder.show()
    }

    // Opens a flower-style color wheel seeded with the canvas's current faceColor; only the
    // positive button applies a color.
    private fun showColorPicker() {
        val colorSelectorDialog : ColorPickerDialogBuilder
            = ColorPickerDialogBuilder
            .with(this, R.style.AppDialogTheme)
            .setTitle(R.string.image_editor_color_dialog_title)

        colorSelectorDialog.initialColor(canvasImageEditor.faceColor)
        colorSelectorDialog.wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
        colorSelectorDialog.density(12)
        // Picking a color in the wheel only logs it, in decimal and as hex, e.g. opaque red logs
        // -65536 and 0xffff0000; the canvas is not changed.
        colorSelectorDialog.setOnColorSelectedListener { selectedColor ->
            Log.d("onColorSelected", selectedColor.toString())
            Log.d("onColorSelected", "0x" + Integer.toHexString(selectedColor))
        }.setPositiveButton(
            R.string.image_editor_color_dialog_positive,
            ColorPickerClickListener { _, selectedColor, _ ->
                canvasImageEditor.faceColor = selectedColor
                canvasImageEditor.invalidate()
            }
        )

        // The negative button has an empty listener, so it only closes the dialog and keeps the
        // old color.
        colorSelectorDialog.setNegativeButton(
            R.string.image_editor_color_dialog_negative,
            DialogInterface.OnClickListener { _, _ -> }
        )

        colorSelectorDialog.build().show()
    }

    // Back always asks for confirmation first; only the positive button calls the default back
    // handling, which leaves this screen and loses unsaved edits.
    override fun onBackPressed() {
        AlertDialog
            .Builder(this, R.style.AppDialogTheme)
            .setTitle(getString(R.string.app_name))
            .setCancelable(true)
            .setMessage(getString(R.string.image_editor_back_dialog_title))
            .setPositiveButton(getString(R.string.image_editor_back_dialog_positive)) {
                    _, _ -> super.onBackPressed()
            }
            .setNegativeButton(getString(R.string.image_editor_back_dialog_negative)) {
                    dialog, _ -> dialog.dismiss()
            }
            .show()
    }
}
