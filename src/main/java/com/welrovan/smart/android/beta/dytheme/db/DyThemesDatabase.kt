/*
 * Declares the Room database holding store themes and wallpapers and their tag, colour and
 * category tables, and hands out one instance per application context. It also reads rows from an
 * old SQLite database the caller opens, using raw cursors that fill absent or null columns with
 * empty strings and zeros. bulkInsert then upserts those rows into the Room tables. On a schema
 * version change the tables are dropped and rebuilt rather than migrated.
 */
package com.welrovan.smart.android.beta.dytheme.db

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.welrovan.smart.android.beta.dytheme.db.dao.DyCategoriesDao
import com.welrovan.smart.android.beta.dytheme.db.dao.DyColorsDao
import com.welrovan.smart.android.beta.dytheme.db.dao.DyTagsDao
import com.welrovan.smart.android.beta.dytheme.db.dao.DyThemesDao
import com.welrovan.smart.android.beta.dytheme.db.dao.DyWallpapersDao
import com.welrovan.smart.android.beta.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyWallpaperEntity
import kotlinx.coroutines.runBlocking

@Database(
    entities = [DyThemeEntity::class, DyWallpaperEntity::class, DyTagsEntity::class,
        DyColorsEntity::class, DyCategoryEntity::class],
    version = 1,
    exportSchema = false
)
/**
 * DyConverters turns TagType and string-list fields into column text.
 */
@TypeConverters(DyConverters::class)
abstract class DyThemesDatabase : RoomDatabase() {

    abstract fun dyThemesDao(): DyThemesDao
    abstract fun dyWallpapersDao(): DyWallpapersDao
    abstract fun dyTagsDao(): DyTagsDao
    abstract fun dyColorsDao(): DyColorsDao
    abstract fun dyCategoriesDao(): DyCategoriesDao

    companion object {
        const val DB_NAME = "dy_store.db"

        @Volatile
        private var instance: DyThemesDatabase? = null
        /**
         * Compared by identity with the incoming application context; a different application gets
         * a new database that replaces the stored one.
         */
        private var instanceContext: Context? = null

        /** One database per application (a new application, as in tests, opens its own). */
        fun getInstance(context: Context): DyThemesDatabase = synchronized(this) {
            val app = context.applicationContext
            // Runs under the companion's lock, so two threads asking at once for the same
            // application end up with one instance.
            instance?.takeIf { instanceContext === app } ?: Room.databaseBuilder(
                app, DyThemesDatabase::class.java, DB_NAME
            ).fallbackToDestructiveMigration().build().also {
                instance = it
                instanceContext = app
            }
        }

        /** Rows of the old dy_apps.db "themes" table; columns it lacks keep their defaults. */
        fun getAllOldThemes(db: SQLiteDatabase): List<DyThemeEntity> {
            val list = mutableListOf<DyThemeEntity>()
            readTable(db, "themes") { c ->
                list.add(
                    DyThemeEntity(
                        id = c.int("id"), uuid = c.str("uuid"), name = c.str("name"),
                        packageName = c.str("package_name"), creator = c.str("creator"),
                        file = c.str("file"), thumb = c.str("thumb"), disable = c.int("disable"),
                        timestamp = c.long("timestamp"), updatedAt = c.long("updated_at"),
                        tagIds = c.str("tag_ids"), colorIds = c.str("color_ids"),
                        categoryIds = c.str("category_ids"), localSearchKey = c.str("local_searchkey")
                    )
                )
            }
            return list
        }

        fun getAllOldWallpapers(db: SQLiteDatabase): List<DyWallpaperEntity> {
            val list = mutableListOf<DyWallpaperEntity>()
            readTable(db, "wallpapers") { c ->
                list.add(
                    DyWallpaperEntity(
                        id = c.int("id"), uuid = c.str("uuid"), name = c.str("name"),
                        creator = c.str("creator"), file = c.str("file"), thumb = c.str("thumb"),
                        disable = c.int("disable"), timestamp = c.long("timestamp"),
                        updatedAt = c.long("updated_at"), tagIds = c.str("tag_ids"),
                        colorIds = c.str("color_ids"), categoryIds = c.str("category_ids"),
                        localSearchKey = c.str("local_searchkey"), tags = c.str("tags")
                    )
                )
            }
            return list
        }

        /** Blocking: the caller runs it on a background thread. */
        fun bulkInsert(context: Context, themes: List<DyThemeEntity>, wallpapers: List<DyWallpaperEntity>) {
            val db = getInstance(context)
            // Blocks the calling thread until every theme, and then every wallpaper, has been
            // upserted one row at a time.
            runBlocking {
                themes.forEach { db.dyThemesDao().upsert(it) }
                wallpapers.forEach { db.dyWallpapersDao().upsert(it) }
            }
        }

        private fun readTable(db: SQLiteDatabase, table: String, row: (Cursor) -> Unit) {
            // A missing table or any read error ends the loop quietly; rows already passed to row
            // stay in the caller's list.
            try {
                db.rawQuery("SELECT * FROM $table", null).use { c ->
                    while (c.moveToNext()) row(c)
                }
            } catch (e: Exception) {
                // the old database may not have this table
            }
        }

        private fun Cursor.str(col: String): String {
            val i = getColumnIndex(col)
            // An absent column (index -1) or SQL NULL gives an empty string instead of throwing.
            return if (i >= 0 && !isNull(i)) getString(i) else ""
        }

        private fun Cursor.int(col: String): Int {
            val i = getColumnIndex(col)
            // An absent column or SQL NULL gives 0.
            return if (i >= 0 && !isNull(i)) getInt(i) else 0
        }

        private fun Cursor.long(col: String): Long {
            val i = getColumnIndex(col)
            // An absent column or SQL NULL gives 0L.
            return if (i >= 0 && !isNull(i)) getLong(i) else 0L
        }
    }
}
