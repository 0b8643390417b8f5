/*
 * Room queries on notification_table: delete by id, read all rows newest first, and insert with
 * replace on an id conflict.
 */
package com.melrorel.campusshield.repositories

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface NotificationDao {
    @Query("DELETE FROM notification_table WHERE id = :id")
    fun delete(id: Int)

    /**
     * Not suspending, so it blocks whichever thread calls it.
     */
    @Query("SELECT * FROM notification_table ORDER BY date DESC")
    fun getAllNotifications(): List<Notification>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(notification: Notification)
}
