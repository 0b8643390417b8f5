/*
 * Room entity for one stored notification in notification_table.
 */
package com.melrorel.campusshield.repositories

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "notification_table")
class Notification(
    @PrimaryKey(autoGenerate = false) val id: Int,
    @ColumnInfo(name = "communication_id") val communicationId: Int?,
    @ColumnInfo(name = "title") val title: String,
    @ColumnInfo(name = "message") val message: String,
    @ColumnInfo(name = "communication_type") val communicationType: String,
    @ColumnInfo(name = "icon") val icon: String?,
    @ColumnInfo(name = "date") val date: Long = System.currentTimeMillis()
)
