/*
 * Defines the Room database that stores Notification rows and hands out one shared instance.
 * getDatabase builds it once under a lock, using the application context, and stores it in
 * INSTANCE so later calls return it without locking. When the schema version changes, the tables
 * are dropped and rebuilt instead of migrated. The callback only forwards onOpen to the base
 * class.
 */
package com.melrorel.campusshield.repositories

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import kotlinx.coroutines.CoroutineScope

@Database(entities = [Notification::class], version = 1, exportSchema = false)
abstract class AppRoomDatabase : RoomDatabase() {
    abstract fun notificationDao(): NotificationDao

    companion object {
        /**
         * Volatile makes an instance stored by one thread visible to other threads that read
         * INSTANCE outside the lock.
         */
        @Volatile
        private var INSTANCE: AppRoomDatabase? = null

        fun getDatabase(context: Context, scope: CoroutineScope): AppRoomDatabase {
            return INSTANCE ?: synchronized(this) {
                // The application context keeps the database from holding on to any activity.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppRoomDatabase::class.java,
                    "notification_database"
                )
                    .fallbackToDestructiveMigration()
                    .addCallback(AppDatabaseCallback(scope))
                    .build()
                INSTANCE = instance
                instance
            }
        }

        private class AppDatabaseCallback(private val scope: CoroutineScope) : RoomDatabase.Callback() {
            override fun onOpen(db: SupportSQLiteDatabase) {
                super.onOpen(db)
            }
        }
    }
}
