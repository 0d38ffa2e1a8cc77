package cz.jalmevel.cityguide.preparator

import android.content.Context
import androidx.room.Database
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.Room
import androidx.room.RoomDatabase

/** A value kept on the device across imports (the content database is replaced by each import). */
@Entity(tableName = "local_value")
class LocalValue(@PrimaryKey var key: String, var value: String?)

/** Data of the user on this device, kept apart from the imported content. */
@Database(entities = [LocalValue::class], version = DB_LOCAL_VERSION, exportSchema = false)
abstract class LocalDatabase : RoomDatabase() {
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
