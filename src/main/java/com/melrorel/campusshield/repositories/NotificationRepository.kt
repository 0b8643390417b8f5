/*
 * Wraps NotificationDao, reading the notification list once and forwarding inserts.
 */
package com.melrorel.campusshield.repositories

import androidx.annotation.WorkerThread

class NotificationRepository(private val notificationDao: NotificationDao) {

    /**
     * Read once at construction, so later inserts do not appear in this list.
     */
    val allNotifications: List<Notification> = notificationDao.getAllNotifications()

    @Suppress("RedundantSuspendModifier")
    @WorkerThread
    suspend fun insert(notification: Notification) {
        notificationDao.insert(notification)
    }
}
