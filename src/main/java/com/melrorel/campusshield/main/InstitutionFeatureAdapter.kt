package com.melrorel.campusshield.main

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.melrorel.campusshield.R
import com.melrorel.campusshield.helpers.faMap
import com.melrorel.campusshield.helpers.lightenColorBy
import com.melrorel.campusshield.models.InstitutionFeatures

/**
 * myDataset is the fragment's own featureList, mutated externally and followed by
 * notifyDataSetChanged.
 */
class InstitutionFeatureAdapter(private val myDataset: List<InstitutionFeatures>, private val primaryColor: String) :
        RecyclerView.Adapter<InstitutionFeatureAdapter.MyViewHolder>() {

    private var selectedItem: Int? = null


    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    class MyViewHolder(val constraintLayout: ConstraintLayout, val context:Context) : RecyclerView.ViewHolder(constraintLayout)

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InstitutionFeatureAdapter.MyViewHolder {
        // create a new view
        val constraintLayout = LayoutInflater.from(parent.context).inflate(R.layout.cell_feature,
                parent, false) as ConstraintLayout
        /**
         * The parent's context is kept for string lookup and for starting activities on click.
         */
        val context: Context = parent.context

        return MyViewHolder(constraintLayout, context)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: InstitutionFeatureAdapter.MyViewHolder, position: Int) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        val feature = myDataset[position]
        val featureType = feature.feature
        val featureBox = holder.constraintLayout.findViewById<ConstraintLayout>(R.id.featureBox)
        val featureImage = holder.constraintLayout.findViewById<TextView>(R.id.featureImage)
        val featureLabel = holder.constraintLayout.findViewById<TextView>(R.id.featureLabel)

        featureLabel.text = feature.label
        val shape = GradientDrawable()
        shape.cornerRadius = 10F

        if (feature.invertedTileColor) {

            // Integer division pairs tiles up to match the two-column grid. Positions 0–1 lighten
            // by 0, positions 2–3 by 3.0, positions 4–5 by 6.0, so each row shares one shade.
            val tempOffsetPosition = position / 2 // Offsets to appear in pairs

            shape.setColor(Color.parseColor(primaryColor).lightenColorBy(tempOffsetPosition * 3.0F))
            featureImage.setTextColor(Color.WHITE)
            featureLabel.setTextColor(Color.WHITE)

        } else {
            // Non-inverted tiles are white with the icon in the primary color and the label in
            // the layout's dark grey, which a recycled inverted tile may have turned white.
            shape.setColor(Color.WHITE)
            featureImage.setTextColor(Color.parseColor(primaryColor))
            featureLabel.setTextColor(Color.parseColor("#333333"))
        }

        featureBox.background = shape

        // The default glyph comes from the feature type. A custom tile gets a phone glyph when it
        // has a phone number, otherwise a browser glyph. Unknown types get a circle.
        featureImage.text = holder.context.getString(when (feature.feature) {
            "map" -> R.string.fa_map
            "health" -> R.string.fa_head_side_brain
            "timer" -> R.string.fa_stopwatch
            "resource" -> R.string.fa_folder
            "tip" -> R.string.fa_eye
            "custom" -> {
                if (!feature.phone.isNullOrBlank()) R.string.fa_phone
                else R.string.fa_browser
            }
            else -> R.string.fa_circle
        })

        // A non-blank icon name overrides the type glyph. "thebus" and "gameday" hide the glyph by
        // making it transparent and show an image instead. Other names are looked up in faMap, and
        // an unmapped or blank result keeps the type glyph. The image is hidden first, as a
        // recycled view may still show one.
        holder.constraintLayout.findViewById<ImageView>(R.id.altFeatureLogo).visibility = View.GONE
        feature.icon.let {
            if (!feature.icon.isNullOrBlank()) {
                println("Custom Icon? : $position - ${feature.label}: ${feature.icon}")
                when (feature.icon) {
                    "thebus" -> {
                        featureImage.setTextColor(Color.TRANSPARENT)
                        val altFeatureLogo = holder.constraintLayout.findViewById<ImageView>(R.id.altFeatureLogo)
                        altFeatureLogo.visibility = View.VISIBLE
                        altFeatureLogo.setImageResource(R.drawable.the_bus)
                    }
                    "gameday" -> {
                        featureImage.setTextColor(Color.TRANSPARENT)
                        val altFeatureLogo = holder.constraintLayout.findViewById<ImageView>(R.id.altFeatureLogo)
                        altFeatureLogo.visibility = View.VISIBLE
                        altFeatureLogo.setImageResource(R.drawable.gameday)
                    }
                    else -> {
                        faMap[feature.icon]?.let { faMapped ->
                            if (faMapped.isNotBlank()) {
                                featureImage.text = faMapped
                            }
                        }
                    }
                }


            }

        }




        // position and feature are captured at bind time; rebinding replaces this listener.
        holder.constraintLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                selectedItem = position
                println("clicked " + myDataset[position].label)
                val isCustom = featureType == "custom"

                // Non-custom tiles are handled by whatever receives the local "feature-click"
                // broadcast, which carries the type and label.
                if (!isCustom) {
                    println("Send CLICK HAPPENED")
                    val intent = Intent("feature-click")
                    // You can also include some extra data.
                    intent.putExtra("feature", featureType)
                    intent.putExtra("featureLabel", feature.label)
                    LocalBroadcastManager.getInstance(holder.context).sendBroadcast(intent)
                } else {
                    // A phone number takes precedence over a URL; a custom tile with neither does
                    // nothing on click.
                    if (!feature.phone.isNullOrBlank()) {
                        val intent = Intent(Intent.ACTION_DIAL)
                        // ACTION_DIAL opens the dialer pre-filled and does not place the call
                        // itself.
                        intent.data = Uri.parse("tel:${feature.phone}")
                        holder.context.startActivity(intent)
                    } else if (!feature.url.isNullOrBlank()) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(feature.url))
                        holder.context.startActivity(intent)
                    }
                }

            }

        })
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount() = myDataset.size

}
