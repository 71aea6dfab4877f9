/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase, whose native library is built for
 * Android only and can't load here. It hands every call on to android.database.sqlite.SQLiteDatabase.
 * The key is NOT applied: databases are stored unencrypted.
 */
package net.sqlcipher.database

import android.database.Cursor
import java.io.File

class SQLiteDatabase private constructor(private val database: android.database.sqlite.SQLiteDatabase) {

    /** Only the null factory is used by the SDK. */
    interface CursorFactory

    fun execSQL(sql: String) = database.execSQL(sql)

    fun rawQuery(sql: String, selectionArgs: Array<String>?): Cursor = database.rawQuery(sql, selectionArgs)

    fun close() = database.close()

    companion object {
        @JvmStatic
        fun openOrCreateDatabase(file: File, password: String, factory: CursorFactory?): SQLiteDatabase =
            SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null))
    }
}
