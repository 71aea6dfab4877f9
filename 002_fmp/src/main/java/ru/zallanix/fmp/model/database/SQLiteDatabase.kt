package ru.zallanix.fmp.model.database

import java.io.File
import ru.zallanix.fmp.model.Util
import ru.zallanix.fmp.model.encryption.Key

class SQLiteDatabase private constructor(
    override val path: String,
    private val key: Key
): Database {

    private var database: net.sqlcipher.database.SQLiteDatabase? = null

    override val isOpen: Boolean get() = database != null

    // File name without directories and dots, used as the schema alias when attaching
    override val name: String
        get() = path.substringAfterLast('/').replace(".", "")

    @Synchronized
    override fun open(): Boolean {
        Util.log(this, "open()")
        // Repeated opens reuse the existing handle, so open() is idempotent.
        if (database != null) return true
        database = net.sqlcipher.database.SQLiteDatabase.openOrCreateDatabase(File(path), key.string, null)
        return database != null
    }

    @Synchronized
    override fun close(): Boolean {
        Util.log(this, "close()")
        database?.close()
        database = null
        return true
    }

    @Synchronized
    override fun query(query: String) {
        Util.log(this, "query(query = $query)")
        database?.execSQL(query)
    }

    @Synchronized
    override fun select(query: String): List<Map<String, String>> {
        Util.log(this, "select(query = $query)")

        // A closed database yields an empty list rather than an error.
        val cursor = database?.rawQuery(query, null) ?: return emptyList()
        val result = mutableListOf<Map<String, String>>()
        if (cursor.moveToFirst()) {
            do {
                val row = mutableMapOf<String, String>()
                (0..<cursor.columnCount).forEach { i ->
                    row[cursor.getColumnName(i)] = (cursor.getString(i) ?: "null")
                }
                result.add(row)
            } while (cursor.moveToNext())
        }
        cursor.close()
        return result
    }

    @Synchronized
    override fun drop(): Boolean {
        Util.log(this, "drop()")
        // close() always returns true, so this guard never stops the drop; the files are deleted
        // only after the handle is released.
        if (!close()) return false
        File(path).delete()
        // SQLite keeps write-ahead log and shared-memory files beside the main file, so removing
        // only the main file would leave stale journal data.
        File("$path-wal").delete()
        File("$path-shm").delete()
        return true
    }

    @Synchronized
    override fun attach(vararg databases: Database): Boolean {
        Util.log(this, "attach(databases = ${databases.joinToString()})")
        databases.forEach {
            // When this database is not open, every item is skipped silently and the method still
            // returns true.
            database ?: return@forEach
            // The attached schema is named by the other database's name property, so two files
            // whose names differ only by dots collide; both are opened with this instance's key.
            database?.execSQL("ATTACH DATABASE '${it.path}' AS ${it.name} KEY '${key.string}';")
        }
        return true
    }

    class Builder(private val key: Key): Database.Builder {
        private var path: String = ""

        override fun path(path: String): Database.Builder = apply { this.path = path }
        override fun build(): Database = SQLiteDatabase(path, key)
    }

    companion object {
        /**
         * The native library must be loaded before any SQLCipher call, so it loads once when the
         * class is first used.
         */
        init { System.loadLibrary("sqlcipher") }
    }
}
