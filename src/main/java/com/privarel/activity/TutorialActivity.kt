/*
 * Shows a screen with a header and a back arrow above a RecyclerView that lists five tutorial
 * images in a fixed order; setComponents fills the step list and then calls setRV to attach it.
 */
package com.privarel.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.privarel.R
import com.privarel.activity.base.BaseActivity
import com.privarel.adapter.TutorialStepAdapter
import com.privarel.model.TutorialStep
import java.util.ArrayList

class TutorialActivity : BaseActivity() {
	/**
	 * Filled by setComponents and passed to the adapter in setRV; each call to setComponents
	 * appends five more steps.
	 */
	private val tutorialSteps = ArrayList<TutorialStep>()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_tutorial)

		setComponents()
	}

	override fun setComponents() {
		findViewById<TextView>(R.id.tvActionHeader).text = getString(
			R.string.tutorial_header
		)

		findViewById<ImageView>(R.id.ivActionLeft).setImageDrawable(
			getDrawable(R.drawable.ic_tool_arrow_back)
		)
		// Made visible and wired to onBackPressed, so the header arrow acts as Back.
		findViewById<ConstraintLayout>(R.id.clActionLeft).visibility = View.VISIBLE
		findViewById<ConstraintLayout>(R.id.clActionLeft).setOnClickListener {
			onBackPressed()
		}

		// Steps are added in display order, one per tutorial image from 01 to 05.
		tutorialSteps.add(
			TutorialStep(
				R.drawable.img_tutorial_01
			)
		)
		tutorialSteps.add(
				TutorialStep(
						R.drawable.img_tutorial_02
				)
		)
		tutorialSteps.add(
				TutorialStep(
						R.drawable.img_tutorial_03
				)
		)
		tutorialSteps.add(
				TutorialStep(
						R.drawable.img_tutorial_04
				)
		)
		tutorialSteps.add(
				TutorialStep(
						R.drawable.img_tutorial_05
				)
		)

		// Runs after the list is filled, so the adapter starts with all five steps.
		setRV()
	}

	private fun setRV() {
		// LinearLayoutManager defaults to vertical, so the images stack top to bottom.
		findViewById<RecyclerView>(R.id.rvTutorial).layoutManager = LinearLayoutManager(this)
		findViewById<RecyclerView>(R.id.rvTutorial).adapter = TutorialStepAdapter(
			tutorialSteps,
			this
		)
	}
}
