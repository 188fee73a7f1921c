/*
 * Provides one shared Room database that stores Link rows, and exposes them only through LinkDao.
 * getInstance builds the database lazily on first use and then reuses it, with a volatile field
 * and a lock guarding the build. InstantConverter lets Room store Instant columns as epoch
 * milliseconds.
 */
package com.quavazo.mynews360.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import com.quavazo.mynews360.api.Link
import com.quavazo.mynews360.data.dao.LinkDao
import org.threeten.bp.Instant

@Database(entities = [Link::class], version = 1, exportSchema = false)
@TypeConverters(AppDatabase.InstantConverter::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun linkDao(): LinkDao

    /**
     * Converts Instant values to and from epoch milliseconds, so any sub-millisecond part of an
     * Instant is dropped when it is stored.
     */
    class InstantConverter {
        @TypeConverter
        fun fromEpochMilli(value: Long): Instant = Instant.ofEpochMilli(value)

        @TypeConverter
        fun toEpochMilli(instant: Instant): Long = instant.toEpochMilli()
    }

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {
            return instance ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both saw null from
                // each building a database.
                instance ?: buildDatabase(context).also { instance = it }
            }
        }

        private fun buildDatabase(context: Context): AppDatabase {
            return Room.databaseBuilder(
                context,
                AppDatabase::class.java,
                "app-db"
            ).build()
        }
    }
}
