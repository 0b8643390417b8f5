/*
 * Converts ConfirmRegistrationParams to and from JSON with Moshi, passing each field to an Int,
 * Boolean or String adapter built once in the constructor. fromJson walks the object key by key
 * and matches names against a prebuilt options table. It collects values into nullable locals and
 * builds the object only after endObject, throwing JsonDataException if any field was null or
 * absent. toJson writes the four keys in a fixed order and rejects a null value.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ConfirmRegistrationParamsJsonAdapter(moshi: Moshi) : JsonAdapter<ConfirmRegistrationParams>() {
    /**
     * The index of each name here is the case number matched in fromJson, so this order must stay
     * in step with the when branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("institutionId",
        "isNewAccount", "deviceId", "updateByPhone")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.javaPrimitiveType,
        emptySet(), "institutionId")

    /**
     * Reused for both isNewAccount and updateByPhone.
     */
    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter<Boolean>(Boolean::class.javaPrimitiveType, emptySet(), "isNewAccount")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
        emptySet(), "deviceId")

    override fun toString(): String = buildString(47) {
        append("GeneratedJsonAdapter(").append("ConfirmRegistrationParams").append(')') }

    override fun fromJson(reader: JsonReader): ConfirmRegistrationParams {
        var institutionId: Int? = null
        var isNewAccount: Boolean? = null
        var deviceId: String? = null
        var updateByPhone: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // A repeated key overwrites the earlier value, and an explicit JSON null throws at
                // once.
                0 -> institutionId = intAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'institutionId' was null at ${reader.path}")
                1 -> isNewAccount = booleanAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'isNewAccount' was null at ${reader.path}")
                2 -> deviceId = stringAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'deviceId' was null at ${reader.path}")
                3 -> updateByPhone = booleanAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'updateByPhone' was null at ${reader.path}")
            }
        }
        reader.endObject()
        // Missing keys are caught only here, after the whole object is read; for example,
        // {"institutionId":1} throws for isNewAccount first.
        return ConfirmRegistrationParams(
            institutionId = institutionId ?: throw JsonDataException(
                "Required property 'institutionId' missing at ${reader.path}"),
            isNewAccount = isNewAccount ?: throw JsonDataException(
                "Required property 'isNewAccount' missing at ${reader.path}"),
            deviceId = deviceId ?: throw JsonDataException("Required property 'deviceId' missing at ${reader.path}"),
            updateByPhone = updateByPhone ?: throw JsonDataException(
                "Required property 'updateByPhone' missing at ${reader.path}")
        )
    }

    override fun toJson(writer: JsonWriter, value: ConfirmRegistrationParams?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are always written in this fixed order, whatever order they were read in.
        writer.beginObject()
        writer.name("institutionId")
        intAdapter.toJson(writer, value.institutionId)
        writer.name("isNewAccount")
        booleanAdapter.toJson(writer, value.isNewAccount)
        writer.name("deviceId")
        stringAdapter.toJson(writer, value.deviceId)
        writer.name("updateByPhone")
        booleanAdapter.toJson(writer, value.updateByPhone)
        writer.endObject()
    }
}
