/*
 * Lets the user pick a safety-timer length and describe an activity, then hands the contact IDs,
 * description and chosen minutes to SafetyTimerActivity and closes itself. onCreate reads optional
 * extras, tints the header, slider and button with the primary color from AppColors, and wires the
 * slider so that its position updates the shared minutes field. The start button reads that field
 * only once a non-blank description is entered, while the exit link just hides the keyboard and
 * finishes. onResume reloads an institution logo from shared preferences each time the screen
 * returns to the foreground.
 */
package com.melrorel.campusshield.features

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.melrorel.campusshield.R
import com.melrorel.campusshield.helpers.AppColors
import com.squareup.picasso.Picasso

class TimerSetupActivity : AppCompatActivity() {
    /**
     * The slider range is set through step, min and max. The bar runs from 0 to (max - min) /
     * step, and each position maps back to min + position * step minutes.
     */
    private val step = 1
    private val max = 120
    private val min = 5
    private var contactIds = ""
    private var timerTitle = "Safety Timer"
    /**
     * This is the duration shown before the slider moves. minutes starts equal to it, so the start
     * button sends 20 if the slider is never touched.
     */
    private var initialProgress = 20
    private var minutes: Int = initialProgress

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_timer_setup)

        val colors = AppColors(this)
        val dynamicColor = Color.parseColor(colors.appColorPrimary)

        val header = findViewById<ConstraintLayout>(R.id.headerTimerSetup)
        header.setBackgroundColor(dynamicColor)

        // Missing extras or missing keys leave the defaults in place, so contactIds may be
        // forwarded as an empty string.
        val extras = intent.extras
        if (extras != null) {
            contactIds = extras.getString("contactIds") ?: contactIds
            timerTitle = extras.getString("timerTitle") ?: timerTitle
        }

        val timerMinutesText = findViewById<TextView>(R.id.timerMinutes)
        timerMinutesText.text = "$initialProgress minutes"
        findViewById<TextView>(R.id.timerMinutes).setTextColor(dynamicColor)

        findViewById<TextView>(R.id.safetyTimerLabel).text = timerTitle

        val fieldDescribeActivity = findViewById<EditText>(R.id.fieldDescribeActivity)
        fieldDescribeActivity.hint = "Describe your Activity"
        findViewById<EditText>(R.id.fieldDescribeActivity).requestFocus()
        findViewById<EditText>(R.id.fieldDescribeActivity).setTextColor(dynamicColor)

        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // This opens the keyboard along with the focus request above, so the user can type the
        // description at once.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0)

        val slider = findViewById<SeekBar>(R.id.timerSeekBar)
        slider.progressDrawable.setColorFilter(dynamicColor, PorterDuff.Mode.SRC_IN)
        slider.thumb.setColorFilter(dynamicColor, PorterDuff.Mode.SRC_IN)

        // With max 120, min 5 and step 1, the bar spans 0 to 115, and starting at progress 15
        // shows 20 minutes.
        findViewById<SeekBar>(R.id.timerSeekBar).max = (max - min) / step
        findViewById<SeekBar>(R.id.timerSeekBar).progress = initialProgress - min
        findViewById<SeekBar>(R.id.timerSeekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // For example, progress 0 gives 5 minutes and progress 115 gives 120 minutes.
                minutes = min + progress * step
                val timerMinutes = findViewById<TextView>(R.id.timerMinutes)
                timerMinutes.text = "$minutes minutes"
            }
            override fun onStartTrackingTouch(seek: SeekBar) {
            }
            override fun onStopTrackingTouch(seek: SeekBar) {
            }

        })

        findViewById<Button>(R.id.buttonStartTimer)
            .background.setColorFilter(dynamicColor, PorterDuff.Mode.MULTIPLY)

        findViewById<Button>(R.id.buttonStartTimer).setTextColor(Color.WHITE)
        findViewById<Button>(R.id.buttonStartTimer).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // A blank or whitespace-only description makes the tap do nothing, so the
                    // timer cannot start without one.
                    if(findViewById<EditText>(R.id.fieldDescribeActivity).text.isNullOrBlank() == true) {
                        return
                    }

                    val input = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    // The keyboard is hidden before leaving so it does not stay up over the next
                    // screen.
                    input.hideSoftInputFromWindow(findViewById<EditText>(R.id.fieldDescribeActivity).windowToken, 0)

                    val intent = Intent(this@TimerSetupActivity, SafetyTimerActivity::class.java)
                    intent.putExtra("contactIds", contactIds)
                    intent.putExtra("description", findViewById<EditText>(R.id.fieldDescribeActivity).text.toString())
                    intent.putExtra("duration", minutes)
                    startActivity(intent)

                    // Finishing removes this setup screen, so going back from the timer screen
                    // does not return here.
                    finish()
                }
            })

        val exitTimerSetup = findViewById<TextView>(R.id.exitTimerSetup)
        exitTimerSetup.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val input = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                input.hideSoftInputFromWindow(findViewById<EditText>(R.id.fieldDescribeActivity).windowToken, 0)
                finish()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        val sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        val institutionLogoURL = sharedPref.getString(getString(R.string.institution_logo_url), "")

        // An empty or absent preference leaves the layout's own logo image untouched.
        if(institutionLogoURL.isNullOrBlank() == false) {
            Picasso.get().load(institutionLogoURL).into(findViewById<ImageView>(R.id.timerSetupHeaderLogo))
        }
    }
}
