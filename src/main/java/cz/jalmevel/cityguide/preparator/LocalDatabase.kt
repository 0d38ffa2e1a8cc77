package cz.jalmevel.cityguide.preparator

import android.content.Context
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase

/** A value kept on the device across imports (the content database is replaced by each import). */
@Entity(tableName = "local_value")
class LocalValue(@PrimaryKey var key: String, var value: String?)

@Dao
interface LocalValueDao {
    @Query("SELECT value FROM local_value WHERE `key` = :key")
    fun get(key: String): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun put(value: LocalValue)
}

/** Data of the user on this device, kept apart from the imported content. */
@Database(entities = [LocalValue::class], version = DB_LOCAL_VERSION, exportSchema = false)
abstract class LocalDatabase : RoomDatabase() {
    abstract fun localValueDao(): LocalValueDao

    companion object {
        @Volatile
        private var instance: LocalDatabase? = null

        fun getDatabase(context: Context): LocalDatabase {
            return instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext, LocalDatabase::class.java, "cityguide_local.db")
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { instance = it }
            }
        }
    }
}
