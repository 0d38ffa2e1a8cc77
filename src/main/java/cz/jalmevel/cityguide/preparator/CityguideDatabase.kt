/*
 * Declares the Room database that holds the imported content and hands out one shared instance of
 * it. Date columns are stored as epoch milliseconds through DateConverters. getPreparatorDatabase
 * builds the instance once under double-checked locking, optionally seeded from the copy in the
 * assets. A change of schema version drops the tables and rebuilds them instead of migrating them.
 */
package cz.jalmevel.cityguide.preparator

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import java.util.Date

/** Room date columns are stored as epoch milliseconds. */
class DateConverters {
    /**
     * Null maps to null in both directions; 0 becomes the epoch start.
     */
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? = value?.let { Date(it) }

    @TypeConverter
    fun toTimestamp(date: Date?): Long? = date?.time
}

/**
 * The imported content (sections, items and their parts). Rebuilt by every import.
 */
@Database(
    entities = [Section::class, Item::class, Attribute::class, Contact::class, ItemDate::class, Control::class, Option::class],
    version = DB_PREPARATOR_VERSION,
    exportSchema = false
)
@TypeConverters(DateConverters::class)
abstract class CityguideDatabase : RoomDatabase() {
    abstract fun sectionDao(): SectionDao
    abstract fun itemDao(): ItemDao
    abstract fun importDao(): ImportDao

    companion object {
        const val NAME = "cityguide_preparator.db"
        /**
         * The prepackaged copy must lie under "database/" in the assets with the same file name.
         */
        const val ASSET_PATH = "database/$NAME"

        @Volatile
        private var instance: CityguideDatabase? = null

        /** With useAssets the database starts from the prepackaged copy in the assets. */
        fun getPreparatorDatabase(context: Context, useAssets: Boolean): CityguideDatabase {
            // useAssets only counts on the first call; later calls get the existing instance
            // whatever flag they pass. The second null check inside the lock stops two threads
            // from both building a database.
            return instance ?: synchronized(this) {
                // Built on the application context, so the instance does not hold the caller's
                // context.
                instance ?: Room.databaseBuilder(context.applicationContext, CityguideDatabase::class.java, NAME)
                    .apply { if (useAssets) createFromAsset(ASSET_PATH) }
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { instance = it }
            }
        }
    }
}
