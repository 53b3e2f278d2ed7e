/*
 * Shows a list of tutorial steps in a RecyclerView, one image per row. RecyclerView calls
 * onCreateViewHolder to inflate a row layout and wrap it in a ViewHolder that caches the row's
 * ImageView, then calls onBindViewHolder to fill that image from the step at the given position.
 */
package com.privarel.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.privarel.R
import com.privarel.model.TutorialStep

class TutorialStepAdapter(private val items: ArrayList<TutorialStep>, val context: Context) : RecyclerView.Adapter<TutorialStepAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TutorialStepAdapter.ViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.row_tutorial_step, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: TutorialStepAdapter.ViewHolder, position: Int) {
        // Recycled rows keep their old drawable, so each bind replaces it with the image of the
        // step at this position.
        holder.ivTutorialStep.setImageDrawable(context.getDrawable(items[position].imageResId))
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivTutorialStep: ImageView = itemView.findViewById<ImageView>(R.id.ivTutorialStep)
    }
}
