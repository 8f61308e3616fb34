/*
 * Serves user settings through a ContentProvider from one SQLite table, where each row holds a
 * key, a KeyType name and a text value. onCreate opens the database through getMainDb, which also
 * builds dbHelper lazily, and then runs migrateIfNeeded. That step copies older SharedPreferences
 * files into the table once, gated by a version number and a done flag stored in the "app_version"
 * preferences. insert and query then work on the same table whatever the URI.
 */
package com.welrovan.smart.android.beta.settings.db

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.util.Log

import com.welrovan.smart.android.beta.common.Crash
import com.welrovan.smart.android.beta.common.isMainProcess

import java.util.Locale

class UserPreferenceProvider : ContentProvider() {
    /**
     * Only the main process migrates. Write-ahead logging lets readers on other connections run
     * while a write is in progress.
     */
    override fun onCreate(): Boolean {
        val context = this.context
        if (context != null) {
            val mainDb = getMainDb()
            if (context.isMainProcess) {
                mainDb?.enableWriteAheadLogging()
                migrateIfNeeded(context, mainDb)
            } else {
                logMessage("Not main process to migrate ")
            }
        }
        return true
    }

    /**
     * Synchronized so that provider calls from several threads open the database one at a time.
     * Returns null only for a read-only database outside the main process; in the main process a
     * read-only database is reported as a non-fatal crash and still returned.
     */
    @Synchronized
    private fun getMainDb(): SQLiteDatabase? {
        val db = dbHelper.writableDatabase
        println("Error state=> ${db.isOpen} Read Only:${db.isReadOnly}")
        if (db.isReadOnly) {
            if (context?.isMainProcess != true) {
                logMessage("Not main process to migrate remote")
                return null
            } else {
                context?.let { Crash.sendNonFatalReport(it, "User database is ready only state") }
            }
        }
        return db
    }

    /**
     * A row with an existing pref_key is replaced. Returns null only when getMainDb gave no
     * database; otherwise the request URI comes back unchanged.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        getMainDb()?.insertWithOnConflict(
            TABLE_NAME, null, values,
            SQLiteDatabase.CONFLICT_REPLACE
        ) ?: return null
        return uri
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        // The main process opens a writable connection and other processes a readable one; the URI
        // is not used to pick rows.
        val db = if (context?.isMainProcess == true) dbHelper.writableDatabase
        else dbHelper.readableDatabase
        return db?.query(TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        return 0
    }

    companion object {
        private const val DB_NAME = "user_pref.db"
        private const val DB_VERSION = 1
        const val TABLE_NAME = "user_settings"
        const val MIGRATION_DONE_KEY = "settings_migration_done"


        @JvmStatic
        fun userPreferenceURI(context: Context): Uri =
            ContentUris.withAppendedId(
                Uri.parse(
                    "${ContentResolver.SCHEME_CONTENT}://" + context.packageName +
                            ".user_preference"
                ), 0
            )

        /**
         * Sets the locale on a copy of the configuration, so the given context's resources are
         * left unchanged; any exception falls back to returning that context.
         */
        @JvmStatic
        fun getLocalizedContext(locale: Locale, context: Context): Context {

            return try {
                val conf = Configuration(context.resources.configuration)
                conf.setLocale(locale)
                context.createConfigurationContext(conf)
            } catch (e: Exception) {
                context
            }
        }

        /**
         * Shared by both migration routines, so neither starts while a migration is in progress;
         * each run clears it when it finishes.
         */
        private var isRunning = false
        private fun migrateIfNeeded(context: Context, db: SQLiteDatabase?) {
            db ?: return
            if (isRunning) {
                logMessage("Already running")
                return
            }
            isRunning = true
            val appVersionSP =
                context.getSharedPreferences("app_version", Context.MODE_PRIVATE)
            val versionCode = appVersionSP.getInt("version", 0)
            val isAlreadyMigrated = appVersionSP.getBoolean(MIGRATION_DONE_KEY, false)
            // Runs only if no migration is recorded and a non-zero version was saved earlier; with
            // no stored version (default 0) the copy is skipped. lock_settings is copied whole,
            // application_settings only for the listed keys.
            if (isAlreadyMigrated.not() && versionCode != 0) {
                val lockPref =
                    context.getSharedPreferences("lock_settings", Context.MODE_PRIVATE)
                db.migratePrefFileDb(lockPref)
                val appPref =
                    context.getSharedPreferences("application_settings", Context.MODE_PRIVATE)
                db.migratePrefFileDb(appPref,
                    listOf(
                        "blocked_notification", "pref_key__icon_pack_type",
                        "pref_key__icon_pack", "locked_apps",
                        "pref_pattern", "pref_passcode_digit",
                        "pref_passcode_4", "pref_passcode_5", "pref_passcode_6"
                    )
                )
                // migratePrefFileDb catches its own errors, so this flag is written after every
                // attempt and later starts skip the copy.
                appVersionSP.edit().putBoolean(MIGRATION_DONE_KEY, true).apply()
                isRunning = false
            } else {
                logMessage("Already migrated or not needed" + versionCode)
                isRunning = false
            }
        }

        /**
         * Migrates only the lock settings file.
         */
        private fun migrateFallback(context: Context, db: SQLiteDatabase?) {
            // Copies all of lock_settings without checking the app_version flags, but still
            // honours the shared isRunning guard.
            db ?: return
            if (isRunning) {
                logMessage("Already running")
                return
            }
            isRunning = true
            val lockPref =
                context.getSharedPreferences("lock_settings", Context.MODE_PRIVATE)
            db.migratePrefFileDb(lockPref)
            isRunning = false
        }

        /**
         * Copies one preferences file into the table in a single transaction; a non-empty keys
         * list limits the copy to those keys. Booleans become "1" or "0", numbers use toString,
         * and string sets or "%%%"-separated strings become one StringList joined with "§§§".
         */
        private fun SQLiteDatabase.migratePrefFileDb(
            sp: SharedPreferences,
            keys: List<String> = emptyList()
        ) {
            val mapSp = sp.all ?: return
            // An exception here skips setTransactionSuccessful, so endTransaction rolls back every
            // row written for this file. Insert errors are caught inside putValue and do not abort
            // the copy.
            try {
                beginTransaction()
                for (entry in mapSp) {
                    val key = entry.key ?: continue
                    if (keys.isNotEmpty().and(!keys.contains(key))) {
                        continue
                    }
                    val value = entry.value ?: continue
                    val type = when (value) {
                        is Boolean -> {
                            putValue(key, (if (value) "1" else "0"), KeyType.Bool)
                            continue
                        }
                        is Int -> KeyType.Int
                        is Long -> KeyType.Long
                        is Float -> KeyType.Float
                        is Double -> KeyType.Double
                        is String -> {
                            // Lists stored with the "%%%" separator are rewritten to use "§§§"
                            val hasOldSeparator = value.contains("%%%")
                            if (key == "locked_apps" || hasOldSeparator) {
                                // Example: "a%%%b" splits into [a, b] and is stored as "a§§§b";
                                // the replace below then finds no "%%%" left in any piece.
                                val set = if (hasOldSeparator) {
                                    value.split("%%%")
                                } else {
                                    // A locked_apps value with neither separator holds a single
                                    // app and is copied as it is; only an empty one is skipped.
                                    if (value.isEmpty()) continue
                                    value.split("§§§")
                                }.mapNotNull { item ->
                                    if (hasOldSeparator) {
                                        item.replace("%%%", "§§§")
                                    } else {
                                        item
                                    }
                                }
                                putValue(
                                    key,
                                    set.joinToString("§§§"),
                                    KeyType.StringList
                                )
                                continue
                            }
                            KeyType.String
                        }
                        is MutableSet<*> -> {
                            // Each item must be a String. The old separator inside an item is
                            // rewritten, so {"x", "y%%%z"} is stored as "x§§§y§§§z", in the set's
                            // iteration order.
                            @Suppress("UNCHECKED_CAST")
                            val set = value.mapNotNull { item ->
                                item as String
                                item.replace("%%%", "§§§")
                            }
                            putValue(key, set.joinToString("§§§"), KeyType.StringList)
                            continue
                        }
                        else -> {
                            Log.d(
                                "TAG",
                                "Type not found " + value::class.java.simpleName
                            )
                            continue
                        }
                    }
                    // Int, Long, Float and Double values reach this line; for example 3.5f is
                    // stored as "3.5" with type Float.
                    putValue(key, value.toString(), type)
                }
                setTransactionSuccessful()
            } catch (e: Exception) {
                logMessage("Error $e")
            } finally {
                endTransaction()
            }
        }

        /**
         * Stores the KeyType's name in the type column and replaces any row with the same key.
         * Failures are only logged, so the surrounding transaction goes on with the next entry.
         */
        private fun SQLiteDatabase.putValue(
            key: String,
            value: String,
            type: KeyType
        ) {
            try {
                val contentValues = ContentValues()
                contentValues.put("pref_key", key)
                contentValues.put("value", value)
                contentValues.put("type", type.name)
                insertWithOnConflict(
                    UserPreferenceProvider.TABLE_NAME,
                    null, contentValues, SQLiteDatabase.CONFLICT_REPLACE
                )
                logMessage("Migrating-> $contentValues")
            } catch (e: Exception) {
                Log.d("TAG", "Error while inserting ", e)
            }
        }

        private fun logMessage(message: String) {}

    }

    /**
     * The constant names are stored as text, so renaming one leaves existing rows with a name that
     * no longer matches.
     */
    enum class KeyType {
        Int, Bool, Float, Double, String, StringList, Long
    }

    private val dbHelper: UserPrefDBHelper by lazy {
        UserPrefDBHelper(context)
    }

    private class UserPrefDBHelper(ctx: Context?) :
        SQLiteOpenHelper(ctx, DB_NAME, null, DB_VERSION) {

        override fun onCreate(db: SQLiteDatabase) {
            // ON CONFLICT REPLACE deletes the old row for a repeated key, so each key has at most
            // one row, and the new row gets a new id.
            db.execSQL(
                "CREATE TABLE $TABLE_NAME " +
                        "(id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "pref_key TEXT,type TEXT,value TEXT," +
                        "UNIQUE(pref_key) ON CONFLICT REPLACE)"
            )
        }

        /**
         * Raising DB_VERSION recreates the table empty. The app_version flag stays set, so the
         * migration does not copy the settings again.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
            onCreate(db)
        }
    }
}
