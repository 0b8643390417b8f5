/*
 * Extension functions on Android ARGB colour ints. One maps a colour to a near-white grey, tinted
 * towards its single strongest channel; the others shift every RGB channel by the same fraction of
 * full scale. Alpha passes through unchanged in each case.
 */
package com.melrorel.campusshield.helpers

import android.graphics.Color
import kotlin.math.abs
import kotlin.math.min

fun Int.getOffsetGrey() : Int{
    val red = Color.red(this) / 255f // normalized to [0,1]
    val green = Color.green(this) / 255f // normalized to [0,1]
    val blue = Color.blue(this) / 255f // normalized to [0,1]
    val alpha = Color.alpha(this)
    // A channel strictly larger than both others gets 0.96*255, truncated to 244; the rest get
    // 0.94*255, truncated to 239. With ties no channel wins, so pure grey becomes (239,239,239).
    val newRed =
        when {
            (red > green && red > blue) -> 0.96 * 255
            else -> 0.94 * 255
        }.toInt()
    val newGreen =
        when {
            (green > red && green > blue) -> 0.96 * 255
            else -> 0.94 * 255
        }.toInt()
    val newBlue =
        when {
            (blue > red && blue > green) -> 0.96 * 255
            else -> 0.94 * 255
        }.toInt()
    return Color.argb(alpha ,(if(newRed > 0) newRed else 0),(if(newGreen > 0) newGreen else 0),(if(newBlue > 0) newBlue else 0))
}
/**
 * Lighten and darken pass abs(percentage), so the sign of the argument never matters.
 */
fun Int.lightenColorBy(percentage: Float): Int {
    return this.adjustColorBy(abs(percentage))
}
fun Int.darkenColorBy(percentage: Float): Int {
    return this.adjustColorBy(-abs(percentage))
}
/**
 * The percentage is of full scale, not of the current value: 30 adds 0.3, so red 100 (≈0.392)
 * becomes 0.692*255 ≈ 176.
 */
fun Int.adjustColorBy(percentage: Float = 30f): Int {
    val value = percentage / 100
    val red = Color.red(this) / 255f // normalized to [0,1]
    val green = Color.green(this) / 255f // normalized to [0,1]
    val blue = Color.blue(this) / 255f // normalized to [0,1]
    val alpha = Color.alpha(this)
    // min caps lightening at 255, and the > 0 checks in the return clamp darkening at 0.
    val newRed = 255 * min(1f,(red + value))
    val newGreen = 255 * min(1f,(green + value))
    val newBlue = 255 * min(1f,(blue + value))
    return Color.argb(alpha ,(if(newRed > 0) newRed else 0).toInt(),(if(newGreen > 0) newGreen else 0).toInt(),(if(newBlue > 0) newBlue else 0).toInt())
}
