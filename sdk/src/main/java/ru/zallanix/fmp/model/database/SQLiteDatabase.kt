package ru.zallanix.fmp.model.database

import android.database.Cursor
import java.io.File

import ru.zallanix.fmp.exception.StateException
import ru.zallanix.fmp.model.encryption.Key

/**
 * [Database] для sqlite
 * @property path Путь к БД.
 * @property database Открытое подключение к БД.
 * @property key [Key] для БД.
 */
class SQLiteDatabase private constructor(
    override val path: String,
    private val key: Key
) : Database {
    companion object {
        /**
         * The native library loads once, when the companion is first touched, before any
         * connection is opened.
         */
        init {
            System.loadLibrary("sqlcipher")
        }

        /**
         * Сообщение о том, что БД закрыта.
         */
        private const val MESSAGE_CLOSED = "БД Закрыта."
    }

    /**
     * Поключение к БД.
     */
    private var database: net.sqlcipher.database.SQLiteDatabase? = null

    /**
     * @constructor Базовый конструктор.
     * @param key [Key] для БД.
     */
    class Builder(private val key: Key): Database.Builder {
        /**
         * Путь к БД.
         */
        private var path: String = ""

        /**
         * Путь к БД.
         */
        override fun path(path: String): Database.Builder {
            this.path = path
            return this
        }

        /**
         * @return Готовый объект [SQLiteDatabase]
         */
        override fun build(): Database {
            return SQLiteDatabase(path, key)
        }
    }

    /**
     * @return БД в статусе открытой?
     */
    override val isOpen: Boolean
        get() = database != null

    /**
     * @return Имя БД
     */
    override val name: String
        // Takes the file name and strips every dot, e.g. "/a/b/my.db" gives "mydb"; attach() uses
        // this as the schema alias.
        get() = path.substringAfterLast('/').replace(".", "")

    /**
     * Открыть.
     * @return Открыта?
     * @throws Throwable Техническая ошибка.
     */
    @Synchronized
    override fun open(): Boolean {
        // Repeated open() keeps the existing connection instead of opening a second one.
        if (database != null) {
            return true
        }
        database = net.sqlcipher.database.SQLiteDatabase.openOrCreateDatabase(
            File(path),
            key.string,
            null
        )
        return database != null
    }

    /**
     * Закрыть.
     * @return Закрыта?
     * @throws Throwable Техническая ошибка.
     */
    @Synchronized
    override fun close(): Boolean {
        // close() always reports true, so drop() never stops at its close check.
        database?.close()
        database = null
        return true
    }

    /**
     * Выполнить запрос.
     * @param query Запрос.
     * @throws StateException БД Закрыта.
     * @throws Throwable Прочая техническая ошибка.
     */
    @Synchronized
    override fun query(query: String) {
        // Calls after close() or before open() fail with StateException instead of a null access.
        val db = database ?: throw StateException(MESSAGE_CLOSED)
        db.execSQL(query)
    }

    /**
     * Синхронные данные из БД.
     * @param query Запрос.
     * @return Массив строк: ключ-значение.
     * @throws StateException БД Закрыта.
     * @throws Throwable Прочая техническая ошибка.
     */
    @Synchronized
    override fun select(query: String): List<Map<String, String>> {
        val cursor = database?.rawQuery(query, null) ?: throw StateException(MESSAGE_CLOSED)
        val result = mutableListOf<Map<String, String>>()
        if (cursor.moveToFirst()) {
            do {
                result.add(cursor.row())
            } while (cursor.moveToNext())
        }
        // The cursor is closed only on the normal path; an exception while reading skips this
        // line.
        cursor.close()
        return result
    }

    /**
     * Строки запроса по одной: курсор читается по мере перебора и закрывается после последней.
     * @param query Запрос.
     * @throws StateException БД Закрыта.
     */
    @Synchronized
    override fun iterator(query: String): Iterator<Map<String, String>> {
        val cursor = database?.rawQuery(query, null) ?: throw StateException(MESSAGE_CLOSED)
        return object : Iterator<Map<String, String>> {
            private var hasNext = cursor.moveToFirst().also { if (!it) cursor.close() }

            override fun hasNext() = hasNext

            override fun next(): Map<String, String> {
                if (!hasNext) throw NoSuchElementException()
                val row = cursor.row()
                hasNext = cursor.moveToNext()
                if (!hasNext) cursor.close()
                return row
            }
        }
    }

    private fun Cursor.row(): Map<String, String> {
        val row = mutableMapOf<String, String>()
        for (i in 0 until columnCount) {
            // SQL NULL is returned as an empty string, so NULL and "" cannot be told apart.
            row[getColumnName(i)] = getString(i) ?: ""
        }
        return row
    }

    /**
     * Удалить базу.
     */
    @Synchronized
    override fun drop(): Boolean {
        if (!close()) {
            return false
        }
        // The WAL and shared-memory side files are removed before the main file; only the main
        // file's result is returned.
        File("${path}-wal").delete()
        File("${path}-shm").delete()
        return File(path).delete()
    }

    /**
     * Присоединить базы.
     * @param databases БД.
     */
    @Synchronized
    override fun attach(vararg databases: Database): Boolean {
        for (db in databases) {
            // The open check repeats for each database, so with no arguments a closed database
            // still returns true.
            val connection = database ?: throw StateException(MESSAGE_CLOSED)
            // Each attached file is opened with this database's key, and the path, alias and key
            // are inserted into the SQL text as is.
            connection.execSQL("ATTACH DATABASE '${db.path}' AS ${db.name} KEY '${key.string}';")
        }
        return true
    }
}
