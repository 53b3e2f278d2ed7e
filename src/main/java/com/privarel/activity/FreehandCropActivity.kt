/*
 * Hosts a freehand crop screen: the image whose URI arrives in the start intent is drawn onto a
 * CanvasFreehandCropView, the user traces an outline, and the cut button writes the cropped bitmap
 * to a temp file and opens PreviewFreehandCropFragment with it. The canvas's isReady LiveData
 * drives the UI: when it turns true, the bottom toolbar and restart action appear and, on first
 * use, a chained TutoShowcase tutorial runs. Tutorial progress lives in a JSON string in prefs,
 * which is re-read and rewritten on each change. A later gallery result forwards the cropped URI
 * and the picked background to ImageEditorActivity.
 */
package com.privarel.activity

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import com.github.florent37.tutoshowcase.TutoShowcase
import com.google.gson.Gson
import com.privarel.R
import com.privarel.activity.base.BaseActivity
import com.privarel.fragment.PreviewFreehandCropFragment
import com.privarel.model.ShowCaseTutorial
import com.privarel.utils.Constants
import com.privarel.utils.ImageUtil
import com.privarel.view.CanvasFreehandCropView
import java.io.FileNotFoundException

class FreehandCropActivity : BaseActivity()
{
    /**
     * Source image URI, set from the START_IMG_URI extra by getUriFromIntent during setComponents;
     * the layout listener in initCanvas reads it, so it must be set before the canvas's first
     * layout pass.
     */
    private lateinit var uri: Uri
    private lateinit var canvasFreehandCrop: CanvasFreehandCropView
    /**
     * Temp file of the last cut; null until the cut button succeeds, then passed as FACE_URI in
     * onActivityResult.
     */
    private var croppedUri: Uri? = null
    /**
     * Holds whichever tutorial step is currently shown; each step reassigns it, so the OK handlers
     * dismiss the step that is on screen.
     */
    lateinit var tutorialShowCase: TutoShowcase
    
    public override fun onCreate( savedInstanceState: Bundle? ) {
        super.onCreate( savedInstanceState )
        
        setContentView( R.layout.activity_freehand_crop )
        
        // initCanvas runs before setComponents even though the layout listener it registers reads
        // uri; this works because the listener fires only after layout, by which time
        // setComponents has set uri.
        this.initCanvas()
        this.setComponents()
        
        // The first tutorial step runs only while the stored hasSeenCutMain flag is false.
        val showCase = Gson().fromJson( this.prefs.tutorialJsonString, ShowCaseTutorial::class.java )
        
        if( !showCase.hasSeenCutMain ) {
            this.initTutorial1()
        }
        
        findViewById<ImageView>( R.id.ivHalo )
                .startAnimation( AnimationUtils.loadAnimation( this, R.anim.anim_scissor_halo ) )
        
        findViewById<ImageView>( R.id.ivScissorLeft )
                .startAnimation( AnimationUtils.loadAnimation( this, R.anim.anim_scissor_left ) )
        
        findViewById<ImageView>( R.id.ivScissorRight )
                .startAnimation( AnimationUtils.loadAnimation( this, R.anim.anim_scissor_right ) )
    }
    
    /**
     * First tutorial step: highlights the cut button with a swipe-left hint and puts its text in
     * the top hint panel.
     */
    private fun initTutorial1() {
        this.tutorialShowCase = TutoShowcase.from( this )
                                            .setContentView( R.layout.tuto_demo )
                                            .withDismissView( R.id.btnOKTop )
                                            .on( R.id.btnCut )
                                            .displaySwipableLeft()
                                            .show()
                                            .onClickContentView( R.id.clTutorial, null )
                                            .onClickContentView( R.id.btnOKTop, object : View.OnClickListener
                                            {
                                                override fun onClick( v: View ) {
                                                    // Re-reads the stored JSON rather than reusing the
                                                    // copy from onCreate, so flags written since then,
                                                    // such as hasSeenCutReady, are kept when it is
                                                    // written back.
                                                    val showCase = Gson().fromJson( this@FreehandCropActivity.prefs.tutorialJsonString, ShowCaseTutorial::class.java )
                                                    
                                                    showCase.hasSeenCutMain = true
                                                    
                                                    this@FreehandCropActivity.prefs.tutorialJsonString = Gson().toJson( showCase )
                                
                                                    this@FreehandCropActivity.findViewById<Button>( R.id.btnOKTop ).isEnabled = false
                                                    
                                                    this@FreehandCropActivity.tutorialShowCase.dismiss()
                                                }
                                            } )
        
        // The hint goes in the top panel; the bottom panel is hidden but keeps its space, since it
        // is set to INVISIBLE rather than GONE.
        this.findViewById<ConstraintLayout>( R.id.clTutorialTop ).visibility = View.VISIBLE
        this.findViewById<ConstraintLayout>( R.id.clTutorialBottom ).visibility = View.INVISIBLE
        this.findViewById<TextView>( R.id.tvTutorialHintTop ).text = this.getString( R.string.freehand_crop_tutorial_1 )
    }
    
    /**
     * Second and third tutorial steps, started by the isReady observer: step two circles btnSave,
     * and its dismissal chains step three on btnPower. Only step three's OK writes
     * hasSeenCutReady, so leaving before then shows step two again the next time isReady turns
     * true.
     */
    private fun initTutorial2() {
        this.tutorialShowCase = TutoShowcase.from( this )
                .setContentView( R.layout.tuto_demo )
                .withDismissView( R.id.btnOKTop )
                .on( R.id.btnSave )
                .addCircle()
                .withBorder()
                .show()
                .onClickContentView( R.id.clTutorial, null )
                .onClickContentView( R.id.btnOKTop, object : View.OnClickListener
                {
                    override fun onClick( v: View ) {
                        // This OK persists nothing; completion is recorded only in step three.
                        this@FreehandCropActivity.findViewById<Button>( R.id.btnOKTop ).isEnabled = false
                        
                        this@FreehandCropActivity.tutorialShowCase.dismiss()
                    }
                } )
                .setListener( object: TutoShowcase.Listener
                {
                    // Chains the third tutorial step once the second one is dismissed
                    override fun onDismissed() {
                        // Replaces tutorialShowCase with the third step, so its OK handler
                        // dismisses the new showcase rather than the finished one.
                        this@FreehandCropActivity.tutorialShowCase = TutoShowcase.from( this@FreehandCropActivity )
                                .setContentView( R.layout.tuto_demo )
                                .withDismissView( R.id.btnOKTop )
                                .on( R.id.btnPower )
                                .addCircle()
                                .withBorder()
                                .show()
                                .onClickContentView( R.id.clTutorial, null )
                                .onClickContentView( R.id.btnOKTop, object : View.OnClickListener
                                {
                                    override fun onClick( v: View ) {
                                        val showCase = Gson().fromJson( this@FreehandCropActivity.prefs.tutorialJsonString,
                                                                        ShowCaseTutorial::class.java )
                                        
                                        showCase.hasSeenCutReady = true
    
                                        this@FreehandCropActivity.prefs.tutorialJsonString = Gson().toJson( showCase )
    
                                        this@FreehandCropActivity.findViewById<Button>( R.id.btnOKTop ).isEnabled = false
    
                                        this@FreehandCropActivity.tutorialShowCase.dismiss()
                                    }
                                } )
    
                        // Same panel layout as step two, with the hint text switched to the third
                        // message.
                        this@FreehandCropActivity.findViewById<ConstraintLayout>( R.id.clTutorialTop ).visibility = View.VISIBLE
                        this@FreehandCropActivity.findViewById<ConstraintLayout>( R.id.clTutorialBottom ).visibility = View.INVISIBLE
                        this@FreehandCropActivity.findViewById<TextView>( R.id.tvTutorialHintTop ).text =
                                this@FreehandCropActivity.getString( R.string.freehand_crop_tutorial_3 )
                    }
                })
    
        this.findViewById<ConstraintLayout>( R.id.clTutorialTop ).visibility = View.VISIBLE
        this.findViewById<ConstraintLayout>( R.id.clTutorialBottom ).visibility = View.INVISIBLE
        this.findViewById<TextView>( R.id.tvTutorialHintTop ).text = this.getString( R.string.freehand_crop_tutorial_2 )
    }
    
    override fun setComponents() {
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays while the image
        // is on screen.
        this.window.setFlags( WindowManager.LayoutParams.FLAG_SECURE,
                              WindowManager.LayoutParams.FLAG_SECURE )
        
        this.findViewById<TextView>( R.id.tvActionHeader ).text = this.getString( R.string.freehand_crop_header )
        this.findViewById<ImageView>( R.id.ivActionRight ).setImageResource( R.drawable.ic_tool_restart )
        this.findViewById<ConstraintLayout>( R.id.clActionRight ).visibility = View.VISIBLE
        this.findViewById<ImageView>( R.id.ivActionLeft ).setImageResource( R.drawable.ic_tool_arrow_back )
        this.findViewById<ConstraintLayout>( R.id.clActionLeft ).visibility = View.VISIBLE
        // clActionRight was made visible a few lines above; this later call leaves it INVISIBLE,
        // like the bottom toolbar, until the isReady observer shows them.
        this.findViewById<ConstraintLayout>( R.id.clActionRight ).visibility = View.INVISIBLE
        this.findViewById<ConstraintLayout>( R.id.clToolbarBottom ).visibility = View.INVISIBLE
        
        // Sets uri here, before any layout pass can run the canvas's layout listener.
        this.getUriFromIntent()
        
        this.findViewById<FrameLayout>( R.id.btnCut ).setOnClickListener(object : View.OnClickListener
        {
            override fun onClick( v: View ) {
                // Acts only when the canvas reports ready. isReady must already hold a value
                // because the !! throws on null, and croppedImage must be non-null once ready.
                if( this@FreehandCropActivity.canvasFreehandCrop.isReady.value!! ) {
                    val croppedImage: Bitmap = this@FreehandCropActivity.canvasFreehandCrop.croppedImage!!
                    
                    // The cropped bitmap is written to a temp file through ImageUtil; its URI is
                    // kept for onActivityResult.
                    this@FreehandCropActivity.croppedUri = Uri.fromFile( ImageUtil().createTempImage( croppedImage,
                                                                                                      this@FreehandCropActivity ) )
                    
                    val fragment = PreviewFreehandCropFragment()
                    val bundle = Bundle()
                    
                    // The fragment receives the file path, not the URI, plus the canvas path and
                    // point list as Serializable extras, so those canvas types must stay
                    // serializable.
                    bundle.putString( "image", this@FreehandCropActivity.croppedUri!!.path )
                    bundle.putSerializable( "path", this@FreehandCropActivity.canvasFreehandCrop.fadePath )
                    bundle.putSerializable( "points", this@FreehandCropActivity.canvasFreehandCrop.listPoints )
                    
                    fragment.arguments = bundle
                    fragment.show( this@FreehandCropActivity.supportFragmentManager , "fragment_preview_freehand_crop" )
                }
            }
        })
        
        this.findViewById<ConstraintLayout>( R.id.clActionLeft ).setOnClickListener(object : View.OnClickListener
        {
            override fun onClick( v: View ) {
                // Routes through onBackPressed so the header back arrow also asks for
                // confirmation.
                this@FreehandCropActivity.onBackPressed()
            }
        })
        
        this.findViewById<ConstraintLayout>( R.id.clActionRight ).setOnClickListener(object : View.OnClickListener
        {
            override fun onClick( v: View ) {
                this@FreehandCropActivity.findViewById<ConstraintLayout>( R.id.clToolbarBottom ).visibility = View.INVISIBLE
                this@FreehandCropActivity.findViewById<ConstraintLayout>( R.id.clActionRight ).visibility = View.INVISIBLE
    
                // Clearing mPath and redrawing empties the traced outline; the toolbar and restart
                // action are hidden here directly, not through isReady.
                this@FreehandCropActivity.canvasFreehandCrop.mPath.reset()
                this@FreehandCropActivity.canvasFreehandCrop.invalidate()
            }
        })
    }
    
    public override fun onActivityResult( requestCode: Int, resultCode: Int, data: Intent? ) {
        // Handles a result with the gallery request code and non-null data. data.data is the
        // chosen background, paired with the last cropped URI, which is still null if no cut has
        // happened.
        if( requestCode == Constants.Result.GALLERY.value && data != null ) {
            try
            {
                this.startActivity( Intent( this, ImageEditorActivity::class.java )
                                  .putExtra( Constants.Extra.FACE_URI.value, this.croppedUri )
                                  .putExtra( Constants.Extra.BACKGROUND_URI.value, data.data ) )
                
            } catch( e: FileNotFoundException ) {
                e.printStackTrace()
            }
        }
    }
    
    private fun initCanvas() {
        // The canvas is built in code and added to the flCanvas container rather than inflated
        // from the layout.
        this.canvasFreehandCrop = CanvasFreehandCropView( this )
        
        this.findViewById<FrameLayout>( R.id.flCanvas ).addView( this.canvasFreehandCrop )
        this.canvasFreehandCrop.invalidate()
        // The listener is never removed, so every global layout pass decodes the source URI again
        // and resets the canvas background, not only the first pass.
        this.canvasFreehandCrop.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener
        {
            override fun onGlobalLayout() {
                this@FreehandCropActivity.setCanvasImage( this@FreehandCropActivity.uri )
                this@FreehandCropActivity.canvasFreehandCrop.invalidate()
            }
        })
        
        // With this activity as lifecycle owner, updates arrive only while it is started; the !!
        // below treats a null value as impossible.
        this.canvasFreehandCrop.isReady.observe( this, object : Observer<Boolean?>
        {
            override fun onChanged( ready: Boolean? ) {
                if( ready!! ) {
                    this@FreehandCropActivity.findViewById<ConstraintLayout>( R.id.clToolbarBottom )
                                               .visibility = View.VISIBLE

                    this@FreehandCropActivity.findViewById<ConstraintLayout>( R.id.clActionRight )
                                               .visibility = View.VISIBLE
                    
                    // Step two runs only until step three's OK has stored hasSeenCutReady.
                    if( !Gson().fromJson( this@FreehandCropActivity.prefs.tutorialJsonString,
                                          ShowCaseTutorial::class.java ).hasSeenCutReady ) {
    
                        this@FreehandCropActivity.initTutorial2()
                    }
                }
                else {
                    this@FreehandCropActivity.findViewById<ConstraintLayout>( R.id.clToolbarBottom )
                                               .visibility = View.INVISIBLE
                    
                    this@FreehandCropActivity.findViewById<ConstraintLayout>( R.id.clActionRight )
                                               .visibility = View.INVISIBLE
                }
            }
        })
    }
    
    private fun setCanvasImage( uri: Uri ) {
        // getBitmap decodes the whole image synchronously on the calling thread, here the main
        // thread via the layout listener, and throws if the URI cannot be opened.
        val bitmap = MediaStore.Images.Media.getBitmap( this.contentResolver, uri )
        
        this.canvasFreehandCrop.setBackgroundImage( bitmap )
    }
    
    private fun getUriFromIntent() {
        // The !! makes a missing START_IMG_URI extra throw, which ends onCreate.
        this.uri = this.intent.getParcelableExtra( Constants.Extra.START_IMG_URI.value )!!
    }
    
    public override fun onBackPressed() {
        // Back always asks first: the positive button runs the default back handling through
        // super, which finishes the activity, while the negative button only closes the dialog.
        AlertDialog.Builder( this, R.style.AppDialogTheme )
                   .setTitle( this.getString( R.string.app_name ) )
                   .setCancelable( true )
                   .setMessage( this.getString( R.string.freehand_crop_back_dialog_message ) )
                   .setPositiveButton( this.getString( R.string.freehand_crop_back_dialog_positive ), object : DialogInterface.OnClickListener
                   {
                       override fun onClick( dialog: DialogInterface, which: Int ) {
                           super@FreehandCropActivity.onBackPressed()
                       }
                   } )
                   .setNegativeButton( this.getString( R.string.freehand_crop_back_dialog_negative ), object : DialogInterface.OnClickListener
                   {
                       override fun onClick( dialog: DialogInterface, which: Int ) {
                           dialog.dismiss()
                       }
                   } )
                   .show()
    }
}
