/*
 * Shows a row of PIN boxes whose digits come from a hidden EditText, which holds the real input.
 * Creation arguments from newInstance set the digit count and colours in onCreate, and
 * onCreateView uses them to style the boxes and wire the listeners. Each text change is copied box
 * by box into the visible fields, trimmed to numDigits, and a marker is slid under the next empty
 * box. When the IME reports done, the hidden text goes to the hosting activity through
 * OnFragmentInteractionListener, which onAttach requires and onDetach clears.
 */
package com.melrorel.campusshield.accessories

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Space
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.melrorel.campusshield.R

/**
 * A simple [Fragment] subclass.
 * Use the [PinFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class PinFragment : Fragment() {

    /**
     * Defaults to 4 only when no arguments bundle is set; onCreate overwrites it from the bundle.
     */
    private var numDigits = 4
    private var textColor:String? = null
    private var backgroundColor:String? = null

    private var listener: OnFragmentInteractionListener? = null
    private var mContext: Context? = null
    /**
     * Marker x captured when the view is built, restored if a marker animation throws.
     */
    private var initialX = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // If a bundle exists without this key, getInt gives 0, not 4.
            numDigits = it.getInt("numDigits")
            textColor = it.getString("textColor")
            backgroundColor = it.getString("backgroundColor")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_pin, container, false)

        // The layout has six boxes; only a count of exactly 4 hides boxes 5 and 6 and their
        // spacers, so any other value shows all six.
        if(numDigits == 4) {
            view.findViewById<Space>(R.id.spacer4).visibility = View.GONE
            view.findViewById<Space>(R.id.spacer5).visibility = View.GONE
            view.findViewById<TextView>(R.id.pin5).visibility = View.GONE
            view.findViewById<TextView>(R.id.pin6).visibility = View.GONE
        }

        val marker:TextView = view.findViewById(R.id.pinMarker)
        // Read right after inflation, before the view has been laid out.
        initialX = marker.x

        for (pin in listOf<TextView>(
            view.findViewById(R.id.pin1),
            view.findViewById(R.id.pin2),
            view.findViewById(R.id.pin3),
            view.findViewById(R.id.pin4),
            view.findViewById(R.id.pin5),
            view.findViewById(R.id.pin6))) {
            pin.text = ""
            pin.textSize = 18f
            val shape =  GradientDrawable()
            shape.cornerRadius = 10f
            // Color.parseColor throws IllegalArgumentException on a malformed string; white is
            // used when no colour was passed.
            shape.setColor(Color.parseColor(backgroundColor ?: "#FFFFFF"))
            pin.background = shape
            pin.setTextColor(Color.parseColor(textColor ?: "#000000"))
            // Tapping any box toggles the soft keyboard for the hidden input, since the boxes
            // themselves take no text.
            pin.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    toggleKeyboard()
                }
            })
        }

        // The marker's text takes the box background colour, which is white by default.
        view.findViewById<TextView>(R.id.pinMarker).setTextColor(Color.parseColor(backgroundColor ?: "#FFFFFF"))


        view.findViewById<EditText>(R.id.hiddenInput).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(chars: CharSequence, p1: Int, p2: Int, p3: Int) {
                System.out.println("Before text changes")
            }

            override fun onTextChanged(chars: CharSequence, p1: Int, p2: Int, p3: Int) {
                // Character i of the hidden text goes into box i+1 and missing positions are
                // blanked, so deleting a digit clears its box.
                requireView().findViewById<TextView>(R.id.pin1).text = if(chars.length > 0) chars[0].toString() else ""
                requireView().findViewById<TextView>(R.id.pin2).text = if(chars.length > 1) chars[1].toString() else ""
                requireView().findViewById<TextView>(R.id.pin3).text = if(chars.length > 2) chars[2].toString() else ""
                requireView().findViewById<TextView>(R.id.pin4).text = if(chars.length > 3) chars[3].toString() else ""
                requireView().findViewById<TextView>(R.id.pin5).text = if(chars.length > 4) chars[4].toString() else ""
                requireView().findViewById<TextView>(R.id.pin6).text = if(chars.length > 5) chars[5].toString() else ""
            }

            override fun afterTextChanged(chars: Editable) {
                // For example, with numDigits 4, typing a fifth digit into "1234" gives "12345",
                // which is cut back to "1234" with the cursor at 4. The setText call fires this
                // watcher again, but that pass sees length 4 and does not trim.
                if (chars.length > numDigits) {
                    requireView().findViewById<EditText>(R.id.hiddenInput).setText(
                        requireView().findViewById<EditText>(R.id.hiddenInput).text.subSequence(
                            0,
                            numDigits
                        ).toString()
                    )
                    requireView().findViewById<EditText>(R.id.hiddenInput).setSelection(numDigits)
                }
                // The marker stays visible while boxes remain empty and fades out once the PIN is
                // full.
                val opacity = if (chars.length < numDigits) 1f else 0f
                try {
                    if (chars.length < numDigits) {
                        // The offset is one box-plus-spacer step per entered digit. With a box 100
                        // px wide, a spacer of 20 px and 2 digits, the marker moves to
                        // translationX 240.
                        val animation = ObjectAnimator.ofFloat(
                            requireView().findViewById(R.id.pinMarker), "translationX",
                            (requireView().findViewById<TextView>(R.id.pin1).width + requireView().findViewById<Space>(
                                R.id.spacer1
                            ).width) * requireView().findViewById<EditText>(R.id.hiddenInput).text.length.toFloat()
                        )
                        animation.duration = 250
                        animation.start()
                    }
                    val fade = ObjectAnimator.ofFloat(
                        requireView().findViewById(R.id.pinMarker),
                        "alpha", opacity
                    )
                    fade.duration = 75
                    fade.start()
                } catch(e:Exception) {
                    // Any exception from the animation puts the marker back at its start position,
                    // fully visible.
                    requireView().findViewById<TextView>(R.id.pinMarker).x = initialX
                    requireView().findViewById<TextView>(R.id.pinMarker).alpha = 1f
                }
            }
        })

        // Submit the entered pin when the IME "done" action is triggered
        view.findViewById<EditText>(R.id.hiddenInput).setOnEditorActionListener(object:TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the done action is handled and consumed; returning false for other actions
                // lets the default handling run.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    toggleKeyboard()
                    if(listener != null) {
                        // The listener is null after onDetach, so nothing is submitted then.
                        listener!!.submitPin(requireView().findViewById<EditText>(R.id.hiddenInput).text.toString())
                    }
                    return true
                }
                return false
            }

        })
        return view
    }


    /**
     * Resets the entry from outside the fragment. Clearing the hidden input also fires the
     * watcher, which blanks the boxes and moves the marker back.
     */
    fun clearPin() {
        try {
            requireView().findViewById<EditText>(R.id.hiddenInput).setText("")
            requireView().findViewById<TextView>(R.id.pin1).text = ""
            requireView().findViewById<TextView>(R.id.pin2).text = ""
            requireView().findViewById<TextView>(R.id.pin3).text = ""
            requireView().findViewById<TextView>(R.id.pin4).text = ""
            requireView().findViewById<TextView>(R.id.pin5).text = ""
            requireView().findViewById<TextView>(R.id.pin6).text = ""
        } catch(e:Exception) {
            // requireView throws IllegalStateException when the fragment has no view; that case is
            // logged under the tag "Pin".
            Log.e("Pin", e.message)
        }
    }

    private fun toggleKeyboard() {
        if(context != null) {
            val imm: InputMethodManager =
                context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // SHOW_FORCED with a toggle hides the keyboard if it is showing and shows it if not,
            // so the same call serves both tap and done.
            imm.toggleSoftInputFromWindow(
                requireView().findViewById<EditText>(R.id.hiddenInput).applicationWindowToken,
                InputMethodManager.SHOW_FORCED, 0
            )
            // Focus moves to the hidden input so typed keys reach the watcher.
            requireView().findViewById<EditText>(R.id.hiddenInput).requestFocus()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        // The host must implement the listener; attaching to any other context fails at once with
        // a RuntimeException.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Dropped so that no PIN is delivered to an activity the fragment has left.
        listener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment so the entered pin can be passed on to the activity.
     */
    interface OnFragmentInteractionListener {
        /**
         * Receives the hidden input's full text when the user presses done.
         */
        fun submitPin(pin: String)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param numDigits Number of pin digits.
         * @param textColor Text color of the pin fields.
         * @param backgroundColor Background color of the pin fields.
         * @return A new instance of fragment PinFragment.
         */
        @JvmStatic
        fun newInstance(numDigits: Int, textColor: String, backgroundColor: String) =
            PinFragment().apply {
                // These keys must match the ones read in onCreate.
                arguments = Bundle().apply {
                    putInt("numDigits", numDigits)
                    putString("textColor", textColor)
                    putString("backgroundColor", backgroundColor)
                }
            }
    }
}
