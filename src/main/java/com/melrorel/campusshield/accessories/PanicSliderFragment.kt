package com.melrorel.campusshield.accessories

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.melrorel.campusshield.APP_COLOR_EMERGENCY
import com.melrorel.campusshield.APP_COLOR_PRIMARY
import com.melrorel.campusshield.R
import com.melrorel.campusshield.features.EmergencyActivity
import com.melrorel.campusshield.helpers.getOffsetGrey
import com.melrorel.campusshield.registration.SafetyPinActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A simple [Fragment] subclass.
 * Use the [PanicSliderFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class PanicSliderFragment : Fragment() {
    /**
     * These defaults stand when arguments are absent; the colors go to Color.parseColor, so they
     * must be color strings it accepts.
     */
    private var isTutorial: Boolean = false
    private var backgroundColor = APP_COLOR_PRIMARY
    private var emergencyColor = APP_COLOR_EMERGENCY
    private var phoneOffset = 0f
    private fun broadcastDemoAttempt() {
        // send intent to broadcast receiver
        val intent = Intent("panic-demo")
        LocalBroadcastManager.getInstance(context!!).sendBroadcast(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            isTutorial = it.getBoolean("isTutorial")
            // A missing key keeps the current default instead of storing null.
            backgroundColor = it.getString("backgroundColor") ?: backgroundColor
            emergencyColor = it.getString("emergencyColor") ?: emergencyColor
        }
    }

    var initialX = 0f
    var farthestLeft = 0f
    var farthestRight = 0f
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Sizes read zero until the first layout pass, so the measuring waits for this callback.
        requireView().findViewById<View>(R.id.viewDrag).viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed at once so that later layout passes never reset initialX or the drag
                // limits.
                requireView().findViewById<View>(R.id.viewDrag).viewTreeObserver.removeOnGlobalLayoutListener(this)
                // here you can get the view's real position, size etc.
                val btnSOSParams = GradientDrawable()
                // Half the height as the radius gives pill-shaped ends; this uses the fragment
                // root's height for all three shapes.
                btnSOSParams.cornerRadius = view.height / 2f
                btnSOSParams.setColor(Color.parseColor(emergencyColor))
                requireView().findViewById<View>(R.id.viewDrag).background = btnSOSParams
                val sliderParams = GradientDrawable()
                sliderParams.cornerRadius = view.height / 2f
                val bgColor = Color.parseColor(backgroundColor)
                sliderParams.setColor(bgColor.getOffsetGrey())
                requireView().findViewById<ConstraintLayout>(R.id.sliderLayout).background = sliderParams
                val sliderOverlayParams = GradientDrawable()
                sliderOverlayParams.cornerRadius = view.height / 2f
                sliderOverlayParams.setColor(Color.DKGRAY)
                requireView().findViewById<ConstraintLayout>(R.id.sliderOverlay).background = sliderOverlayParams
                requireView().findViewById<ConstraintLayout>(R.id.sliderOverlay).clipChildren = true
                // The overlay is 50 px narrower than the button, e.g. a 200 px button gives a 150
                // px overlay.
                val sliderOverlayWidth = requireView().findViewById<View>(R.id.viewDrag).width - 50
                val sliderOverlayLayoutParams = ConstraintLayout.LayoutParams(sliderOverlayWidth, requireView().findViewById<ConstraintLayout>(R.id.sliderLayout).height)
                requireView().findViewById<ConstraintLayout>(R.id.sliderOverlay).layoutParams = sliderOverlayLayoutParams
                // get the sliderTextLeft view
                val sliderTextLeft = requireView().findViewById<TextView>(R.id.sliderTextLeft)
                val sliderTextLeftParams = sliderTextLeft.layoutParams

                sliderTextLeftParams.width = requireView().findViewById<ConstraintLayout>(R.id.sliderLayout).width - requireView().findViewById<View>(R.id.viewDrag).width
                requireView().findViewById<TextView>(R.id.sliderTextLeft).layoutParams = sliderTextLeftParams
                initialX = requireView().findViewById<View>(R.id.viewDrag).x
                farthestLeft = 0f
                // This is the largest left-edge x for the button, e.g. a 1000 px track and a 200
                // px button give 800.
                farthestRight = (requireView().findViewById<ConstraintLayout>(R.id.sliderLayout).width - requireView().findViewById<View>(R.id.viewDrag).width).toFloat()
                // This centers the icon on the button, e.g. 200 * .5 - 60 * .5 = 70 for a 60 px
                // icon.
                phoneOffset = (requireView().findViewById<View>(R.id.viewDrag).width * .5 - requireView().findViewById<TextView>(R.id.sliderPhone).width * .5).toFloat()
                // Text is resized only for buttons taller than 75 px, to a quarter of the height
                // in sp, e.g. 120 gives 30.
                if (requireView().findViewById<View>(R.id.viewDrag).height > 75) {
                    requireView().findViewById<TextView>(R.id.sliderPhone).textSize = requireView().findViewById<View>(R.id.viewDrag).height / 4.toFloat()

                }
            }
        })
        // Attached before layout, so farthestRight stays 0 and every drag clamps to 0 until
        // onGlobalLayout runs.
        requireView().findViewById<View>(R.id.viewDrag).setOnTouchListener(dragListener)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_panic_slider, container, false)
        // onCreate has already read isTutorial from the arguments by the time this runs.
        if (isTutorial) {
            view.findViewById<TextView>(R.id.sliderTextLeft).text = "Continue"
            view.findViewById<TextView>(R.id.sliderTextRight).text = "Slide to Continue"
        }
        return view
    }

    /**
     * Subtracting half the width keeps the button centered under the finger.
     */
    var dragListener = View.OnTouchListener { v, event ->
        val rawOffsetX = event.rawX - v.width / 2
        var offsetX = rawOffsetX
        // This offset is to make sure the slider doesn't go outside the layout
        if (offsetX < farthestLeft) {
            offsetX = farthestLeft
        } else if (offsetX > farthestRight) {
            offsetX = farthestRight
        }

        if (event.action == MotionEvent.ACTION_MOVE) {
            // Set the view's X position to the offset
            v.x = offsetX
            // set the phone icon to be in the middle of the button
            requireView().findViewById<TextView>(R.id.sliderPhone).x = offsetX + phoneOffset
            // Set the overlay view's width to the X position of the button

            // Set the width of the overlay view
            val newWidth = offsetX.toInt() + requireView().findViewById<View>(R.id.viewDrag).width
            val newHeight = requireView().findViewById<ConstraintLayout>(R.id.sliderLayout).height
            // Overlay width follows the button's right edge less 50 px and is capped at the track
            // width less 50.
            val params = ConstraintLayout.LayoutParams(if (newWidth > requireView().findViewById<ConstraintLayout>(R.id.sliderLayout)
                    .width
            ) requireView().findViewById<ConstraintLayout>(R.id.sliderLayout).width - 50 else newWidth - 50, newHeight)
            requireView().findViewById<ConstraintLayout>(R.id.sliderOverlay).layoutParams = params
        }
        if (event.action == MotionEvent.ACTION_UP) {
            // This uses the unclamped offset, so a release past the end gives a negative distance
            // and still counts.
            val distanceFromEdge = farthestRight - rawOffsetX

            // A release within 50 px of the end triggers, e.g. farthestRight 800 and raw offset
            // 760 give 40.
            if (distanceFromEdge < 50) {
                // If the user has dragged the button to the end, trigger the emergency functionality
                if (!isTutorial) {
                    val intent = Intent(context, EmergencyActivity::class.java)
                    startActivity(intent)
                    // GlobalScope is not tied to the fragment's lifecycle, so this keeps running
                    // after the fragment goes away.
                    GlobalScope.launch {
                        emergencyLaunch(this@PanicSliderFragment)
                    }
                    // set the slider to the end and keep the span animated ValueAnimator
                    val valueAnimator = ValueAnimator.ofInt(
                        requireView().findViewById<ConstraintLayout>(R.id.sliderOverlay).width, requireView()
                            .findViewById<View>(R.id.viewDrag).width - 50)
                    valueAnimator.addUpdateListener(
                        resetUpdateListener(this)
                    )
                    valueAnimator.duration = 1500
                    valueAnimator.start()
                } else {
                    val intent = Intent(context, SafetyPinActivity::class.java)
                    startActivity(intent)
                }
            } else {
                // If the user has not dragged the button to the end, reset the button
                // Snap the view's X position back to the initial position
                val snapAnimation = ObjectAnimator.ofFloat(v, "translationX", initialX)
                snapAnimation.duration = 250
                snapAnimation.start()
                val snapAnimationPhone = ObjectAnimator.ofFloat(requireView().findViewById<TextView>(R.id.sliderPhone), "translationX", initialX)
                snapAnimationPhone.duration = 250
                snapAnimationPhone.start()
                // Animate the width of the overlay view back to the button width
                val valueAnimator = ValueAnimator.ofInt(
                    requireView().findViewById<ConstraintLayout>(R.id.sliderOverlay).width, requireView()
                        .findViewById<View>(R.id.viewDrag).width - 50)
                valueAnimator.addUpdateListener(
                    resetUpdateListener(this)
                )
                valueAnimator.duration = 250
                valueAnimator.start()
            }
        }
        // Returning true consumes the touch stream, so MOVE and UP events keep arriving after
        // DOWN.
        true
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param isTutorial Whether the slider is shown in the tutorial.
         * @param emergencyColor Color of the drag button.
         * @param backgroundColor Base color of the slider track.
         * @return A new instance of fragment PanicSliderFragment.
         */
        @JvmStatic
        fun newInstance(isTutorial: Boolean, emergencyColor: String, backgroundColor: String): PanicSliderFragment {
            // Create a new instance of the fragment
            val fragment = PanicSliderFragment()
            // Create a Bundle to store the arguments
            val args = Bundle()
            // Put the arguments into the Bundle
            args.putBoolean("isTutorial", isTutorial)
            // These keys must match the ones read in onCreate.
            args.putString("emergencyColor", emergencyColor)
            args.putString("backgroundColor", backgroundColor)
            // Set the arguments to the fragment
            fragment.arguments = args
            // Return the fragment
            return fragment
        }
    }
}

/**
 * Width animation of the overlay: it follows the animated value, at the slider track's height.
 * Once the fragment's view is gone the update does nothing.
 */
private fun resetUpdateListener(fragment: PanicSliderFragment) = ValueAnimator.AnimatorUpdateListener { animator ->
    val view = fragment.view ?: return@AnimatorUpdateListener
    val height = view.findViewById<ConstraintLayout>(R.id.sliderLayout).height
    view.findViewById<ConstraintLayout>(R.id.sliderOverlay).layoutParams =
        ConstraintLayout.LayoutParams(animator.animatedValue as Int, height)
}

/**
 * What follows a completed slide once the emergency screen is on its way: the button and its phone
 * icon glide back to the start over the overlay's 1500 ms, so the slider is ready when the user
 * comes back.
 */
private suspend fun emergencyLaunch(fragment: PanicSliderFragment) = withContext(Dispatchers.Main) {
    val view = fragment.view ?: return@withContext
    for (id in listOf(R.id.viewDrag, R.id.sliderPhone)) {
        val glideHome = ObjectAnimator.ofFloat(view.findViewById<View>(id), "translationX", fragment.initialX)
        glideHome.duration = 1500
        glideHome.start()
    }
}
