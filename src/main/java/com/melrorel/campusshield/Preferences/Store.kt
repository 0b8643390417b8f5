/*
 * Converts lists of InstitutionFeatures and single InstitutionSettings objects to JSON and back
 * through one shared Moshi instance; on null, empty or JSON-null input, the deserializers return
 * an empty list or a default InstitutionSettings() instead of failing.
 */
package com.melrorel.campusshield.Preferences

import com.melrorel.campusshield.models.InstitutionFeatures
import com.melrorel.campusshield.models.InstitutionSettings
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

import java.io.IOException

class Store {
    // Serializes institution data to and from JSON

    val moshi = Moshi.Builder().build()
    fun serializeInstitutionFeatures(featureList: List<InstitutionFeatures>): String {
        // The element type is built at runtime because generic type arguments are erased, so Moshi
        // could not otherwise know the list holds InstitutionFeatures.
        val featureListParameterized = Types.newParameterizedType(MutableList::class.java, InstitutionFeatures::class.java)
        return moshi.adapter<MutableList<InstitutionFeatures>>(featureListParameterized).toJson(featureList.toMutableList())
    }

    @Throws(IOException::class)
    fun deserializeInstitutionFeatures(json: String?): MutableList<InstitutionFeatures> {
        if (json == null || json == "") {
            return mutableListOf()
        }
        val featureListParameterized = Types.newParameterizedType(MutableList::class.java, InstitutionFeatures::class.java)
        val adapter: JsonAdapter<MutableList<InstitutionFeatures>> = moshi.adapter<MutableList<InstitutionFeatures>>(featureListParameterized)
        // fromJson yields null when the text is the JSON literal null, which also falls back to a
        // new empty list.
        return adapter.fromJson(json) ?: mutableListOf()
    }

    fun serializeInstitutionSettings(institutionSettings: InstitutionSettings): String {
        return moshi.adapter(InstitutionSettings::class.java).toJson(institutionSettings)
    }

    fun deserializeInstitutionSettings(json: String?): InstitutionSettings {
        if (json == null || json == "") {
            return InstitutionSettings()
        }
        return moshi.adapter(InstitutionSettings::class.java).fromJson(json) ?: InstitutionSettings()
    }


}
