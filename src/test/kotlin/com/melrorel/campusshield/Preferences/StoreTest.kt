/*
 * Checks that institution features and settings survive a Store serialise and deserialise round
 * trip, and what Store returns when the cached text is missing. It also checks how AppColors and
 * getOffsetGrey use those settings. The second test writes settings into the real preference file
 * under Robolectric before building AppColors, so AppColors can only pass by reading that file.
 */
package com.melrorel.campusshield.Preferences

import android.content.Context
import android.graphics.Color
import com.melrorel.campusshield.R
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.helpers.getOffsetGrey
import com.melrorel.campusshield.models.InstitutionFeatures
import com.melrorel.campusshield.models.InstitutionSettings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val store = Store()

    @Test
    fun featuresAndSettingsSurviveTheirCacheAndMissingCachesGiveDefaults() {
        val features = listOf(
            InstitutionFeatures("timer", "Safety Timer", "fa_clock", 0),
            InstitutionFeatures("custom", "Call Us", null, 1, null, "5551234567", true))
        assertEquals(features, store.deserializeInstitutionFeatures(store.serializeInstitutionFeatures(features)))
        // Null, an empty string and the literal text "null" all count as no cache and must give an
        // empty list.
        for (missing in listOf(null, "", "null")) {
            assertEquals(listOf<InstitutionFeatures>(), store.deserializeInstitutionFeatures(missing))
        }

        val settings = InstitutionSettings(tipChat = true, headerLogo = "logo.png", hexColorPrimary = "#c75b12", institutionId = 28)
        assertEquals(settings, store.deserializeInstitutionSettings(store.serializeInstitutionSettings(settings)))
        // A JSON object holding only institutionId must leave every other field at its constructor
        // default.
        assertEquals(InstitutionSettings(institutionId = 7), store.deserializeInstitutionSettings("""{"institutionId":7}"""))
        assertEquals(InstitutionSettings(), store.deserializeInstitutionSettings(null))
    }

    @Test
    fun appColorsReadTheStoredSettingsAndGreyKeepsTheLeadingChannel() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
            .putString(app.getString(R.string.institution_settings),
                store.serializeInstitutionSettings(InstitutionSettings(hexColorPrimary = "#c75b12", hexColorEmergency = "#b3261e")))
            .commit()
        val colors = AppColors(app)
        // Both stored colours come back unchanged as hex strings.
        assertEquals(listOf("#c75b12", "#b3261e"), listOf(colors.appColorPrimary, colors.appColorEmergency))

        // Worked example: opaque #ff9900 becomes opaque 244,239,239, a grey whose first colour
        // channel stays higher than the other two.
        assertEquals(Color.rgb(244, 239, 239), Color.parseColor("#ff9900").getOffsetGrey())
        // Alpha passes through: 128 in gives 128 out, while the dark 10,10,10 becomes 239,239,239.
        assertEquals(Color.argb(128, 239, 239, 239), Color.argb(128, 10, 10, 10).getOffsetGrey())
    }
}
