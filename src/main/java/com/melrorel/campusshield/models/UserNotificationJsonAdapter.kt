/*
 * Converts UserNotification to and from a JSON object through Moshi, field by field. Reading
 * matches each key against a fixed name table and hands each value to a per-type adapter built
 * once from the Moshi instance. The object is built only after the closing brace, so key order in
 * the input does not matter. Writing emits all six keys in a fixed order, including id and icon
 * when they are null.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class UserNotificationJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<UserNotification>() {
    /**
     * Positions in this table are the branch numbers in fromJson, so reordering the names here
     * requires renumbering the when arms to match.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "message",
        "notificationType",
        "title",
        "id",
        "icon",
        "date",
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "message")

    /**
     * The boxed Integer type is requested so that a null id can pass through in both directions.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "id")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "icon")

    override fun fromJson(reader: JsonReader): UserNotification {
        // Each local stays null until its key is read, and a repeated key overwrites the earlier
        // value.
        var message: String? = null
        var notificationType: String? = null
        var title: String? = null
        var id: Int? = null
        var icon: String? = null
        var date: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A key that is present with a null value fails here, separately from an absent
                // key, which fails after the loop.
                0 -> message = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'message' was null at ${reader.path}"
                )
                1 -> notificationType = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'notificationType' was null at ${reader.path}"
                )
                2 -> title = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'title' was null at ${reader.path}"
                )
                // id and icon stay null both when the key is absent and when its value is JSON
                // null.
                3 -> id = nullableIntAdapter.fromJson(reader)
                4 -> icon = nullableStringAdapter.fromJson(reader)
                5 -> date = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'date' was null at ${reader.path}"
                )
                else -> {
                    // selectName returns -1 for names outside the table; consuming the name and
                    // its whole value, nested or not, keeps the reader on the next key. For
                    // example, an extra "read": true pair is dropped.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // Required keys that were never seen are reported here, after endObject, so the error path
        // points at the enclosing object.
        return UserNotification(
            message ?: throw JsonDataException("Required property 'message' missing at ${reader.path}"),
            notificationType
                ?: throw JsonDataException("Required property 'notificationType' missing at ${reader.path}"),
            title ?: throw JsonDataException("Required property 'title' missing at ${reader.path}"),
            id,
            icon,
            date ?: throw JsonDataException("Required property 'date' missing at ${reader.path}"),
        )
    }

    override fun toJson(
        writer: JsonWriter,
        value: UserNotification?,
    ) {
        if (value == null) {
            // Null is rejected rather than written as JSON null, which is left to a nullSafe
            // wrapper.
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("message")
        stringAdapter.toJson(writer, value.message)
        writer.name("notificationType")
        stringAdapter.toJson(writer, value.notificationType)
        writer.name("title")
        stringAdapter.toJson(writer, value.title)
        writer.name("id")
        nullableIntAdapter.toJson(writer, value.id)
        writer.name("icon")
        nullableStringAdapter.toJson(writer, value.icon)
        writer.name("date")
        stringAdapter.toJson(writer, value.date)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(UserNotification)"
}
