package com.melrorel.campusshield.dataAdapters

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.R
import com.melrorel.campusshield.helpers.getOffsetGrey
import com.melrorel.campusshield.models.ResourceModel

/**
 * This is used to show safety resources to the user.
 *
 * @property context Set during onCreateViewHolder. We use this to start activities that open
 * the resources showed by this view.
 * @property myDataset The safety resources to be shown
 * @property primaryColor The primary color of the user's campus for theming the category title
 */
class ResourceListAdapter(private val myDataset: List<ResourceModel>, private val primaryColor: String) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    lateinit var context: Context

    /**
     * Contains the resource to be showed to the user along with a listener for when they tap the
     * element for opening or downloading it.
     *
     * @property cell The cell to be manipulated to show the resource, in this case the cell model
     * itself has no values succh as constraints, margin, etc. so instead we'll be working with the
     * the constraint layout to access elements set up on it.
     */
    class ResourceViewHolder(val cell: ConstraintLayout) : RecyclerView.ViewHolder(cell)
    /**
     * Contains the categoryName of a resource section along with styling to make it stand out.
     *
     * @property cell The cell to be manipulated, in this case the cell model itself has no values
     * such as constraints, margin, etc. so instead we'll be working with the the constraint layout
     * to access elements set up on it.
     */
    class CategoryViewHolder(val cell: ConstraintLayout) : RecyclerView.ViewHolder(cell)


    /**
     * Creates a new ViewHolder depending on the view type provided.
     *
     * @param parent - A ViewGroup with a context that can be used to inflate a layout
     * @param viewType - With this an inflater can be used to return the correct view
     * @return A view holder for the corresponding view type
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        /**
         * Reassigned on every holder creation. Click listeners read it only at tap time, after at
         * least one holder has been created.
         */
        this.context = parent.context

        // Retrieve layout inflater so that we can inflate the layout
        val inflater = LayoutInflater.from(parent.context)

        // Depending on the type, we will create either a resource or category cell
        if(viewType == TYPE_RESOURCE) {
            val cell = inflater.inflate(R.layout.cell_with_icon, parent, false) as ConstraintLayout
            return ResourceViewHolder(cell)
        } else if(viewType == TYPE_CATEGORY) {
            val cell = inflater.inflate(R.layout.cell_category, parent, false) as ConstraintLayout
            return CategoryViewHolder(cell)
        } else {
            // Reached only for view types other than TYPE_RESOURCE and TYPE_CATEGORY.
            throw IllegalArgumentException()
        }
    }

    /**
     * Determines whether a resource should create a view holder for a resource or a category.
     *
     * @param position The position of the item to be created within the data array
     * @return A value other than 0 or 1 results in an error. In this case, 0 represents a category
     * and 1 represents a resource element.
     */
    override fun getItemViewType(position: Int): Int {
        // The model's type must be 0 (category) or 1 (resource). Any other value makes
        // onCreateViewHolder throw.
        return myDataset[position].type
    }

    /**
     * Takes a view holder and modifies the view associated based on a position within the data
     * array.
     *
     * @param holder The previously created ViewHolder, used to fill in details.
     * @param position The position of the item within the data array.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val resource = myDataset[position]

        if(holder is ResourceViewHolder) {
            // For this safety resource cell, get the resource within the model
            val r = resource.resource?: return

            // Get cell label that sits next to the icon. Here we set it to a capitalized title, ex.
            // Active Shooter
            val label = holder.cell.findViewById<TextView>(R.id.cellLabel)
            label.text = r.title.capitalize()

            // Hide the icon next to the label
            val icon = holder.cell.findViewById<TextView>(R.id.cellIcon)
            // Resource rows share the icon layout but show only the label.
            icon.visibility = View.GONE

            // Set action for when the user taps on the cell
            holder.cell.setOnClickListener {
                // If the resource contains information about a static website (url or file), attempt
                // to open or download it.
                if(!r.url.isNullOrBlank()) {
                    println("URL ${r.url}")
                    val urlIntent = Intent(Intent.ACTION_VIEW, Uri.parse(r.url))
                    // A url takes priority over a file when both are present.
                    ContextCompat.startActivity(context, urlIntent, null)
                } else if (!r.file.isNullOrBlank()) {
                    println("FILE ${r.file}")
                    // File names are joined to a fixed portal path. The extension of the resulting
                    // URL then decides the MIME type in displayFile.
                    displayFile("https://portal.resources.example/user_content/resources/${r.file}")
                }
            }
        } else if (holder is CategoryViewHolder) {
            // For this category (section) cell, set the label to the cateogry name
            val label = holder.cell.findViewById<TextView>(R.id.categoryLabel)
            label.text = resource.categoryName.capitalize()

            // Get the primary color from the user's campus which we've passed through as an argument
            // and make this color grey. getOffsetGrey is used as a helper function to take the RGB
            // values and return a similar color that is less prominent.
            val colorInt = Color.parseColor(primaryColor)
            // parseColor accepts forms like "#1A2B3C". An unparseable primaryColor throws here
            // during binding, outside any catch.
            holder.cell.setBackgroundColor(colorInt.getOffsetGrey())
        }
    }

    override fun getItemCount(): Int {
        return myDataset.size
    }

    /**
     * These values must match the type field of ResourceModel, because getItemViewType returns it
     * unchanged.
     */
    companion object {
        /** @property TYPE_CATEGORY A value to indicate the type is a category*/
        private const val TYPE_CATEGORY = 0

        /** @property TYPE_RESOURCE A value to indicate the type is a resource*/
        private var TYPE_RESOURCE = 1
    }

    /**
     * Function to look up an application the user has to open the file type with, and
     * open a file.
     */
    private fun displayFile(url: String) {
        // If the URL has no dot, lastIndexOf returns -1 and substring throws. The catch below
        // absorbs this, so nothing opens.
        try {
            // Retrieve the extensions
            val extension = url.substring(url.lastIndexOf("."))

            // Open the page
            val intent: Intent = Intent(Intent.ACTION_VIEW).apply {
                // Lowercased so that names such as "guide.PDF" still match ".pdf".
                val type = when (extension.toLowerCase()) {
                    ".pdf" -> {
                        // If it's a PDF, open with a PDF reader
                        val pdfIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        ContextCompat.startActivity(context, pdfIntent, null)
                        // This returns from displayFile itself, not only from apply, so PDFs never
                        // reach the CLEAR_TOP intent below.
                        return
                    }
                    ".jpg", ".png", ".jpeg", ".bitmap" -> "image/*"
                    ".3gp", ".mp4" -> "video/*"
                    ".csv", ".txt", ".xml" -> "text/*"
                    ".doc" -> "application/msword"
                    ".docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                    else -> null
                }
                // Unknown extensions get the url without a type
                setDataAndType(Uri.parse(url), type)
            }

            // Clear activities above the target and start it
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Any exception from building or starting the intent is printed and not rethrown, so a
            // failed open only does nothing.
            ContextCompat.startActivity(context, intent, null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
