/*
 * Wraps one database file path in the FMPDatabase interface and hands the real work to a Database
 * built through the context's dependency injection. The mutating calls (open, close, query, drop,
 * attach) take context.sync.lock on the path and release it in finally. select only calls
 * context.sync.wait on the path and never locks or unlocks. Each operation records an Analytics
 * entry and calls finale() only on the success path. Failures are logged, wrapped in
 * FileIOException or SQLException and turned into a fallback result through exceptResult.
 * Instances come from the nested Builder, which rejects blank paths.
 */
package ru.zallanix.fmp.model.fmp.v1

import java.io.File

import ru.zallanix.fmp.FMPDatabase
import ru.zallanix.fmp.FMPResult
import ru.zallanix.fmp.exception.FileIOException
import ru.zallanix.fmp.exception.SQLException
import ru.zallanix.fmp.exception.StateException
import ru.zallanix.fmp.model.analytics.Analytics
import ru.zallanix.fmp.model.database.Database
import ru.zallanix.fmp.model.ext.except
import ru.zallanix.fmp.model.ext.exceptResult
import ru.zallanix.fmp.model.ext.safeOpen
import ru.zallanix.fmp.model.fmp.FMPContext

class FMPDatabaseV1 private constructor(
    internal val context: FMPContext,
    override val path: String
) : FMPDatabase {
    /**
     * Text after the last '/' without dots, so "/data/db/main.sqlite" gives "mainsqlite", the alias
     * the database is attached under; a path with no '/' is used whole.
     */
    override val name: String = path.substringAfterLast('/').replace(".", "")

    /**
     * Assigned in init; if building fails, the exception is passed to except() and this field is
     * not assigned here.
     */
    internal lateinit var database: Database

    init {
        try {
            context.log.info("$this : init()")
            // The builder is obtained through the inject delegate and used once, to create the
            // Database for this path.
            val builder by context.di.inject<Database.Builder>()
            database = builder
                .path(path).build()
        } catch (e: Exception) {
            e.except()
        }
    }

    override fun toString(): String {
        return name
    }

    /**
     * Two wrappers are equal only when they share the very same context instance and an equal path
     * string.
     */
    override fun equals(other: Any?): Boolean {
        return other is FMPDatabaseV1 &&
                other.context === context &&
                other.path == path
    }

    /**
     * Hashes the name, which is derived from the path, so wrappers that are equal by path always
     * get the same hash.
     */
    override fun hashCode(): Int {
        return toString().hashCode()
    }

    override fun open(): FMPResult<Boolean> {
        try {
            // The per-path lock orders this call against other locking calls on the same file;
            // finally releases it even when an exception escapes.
            context.sync.lock(path)
            val analytics = Analytics(this, context, "open", mapOf())
            val wasOpen = database.isOpen
            val isOpen = database.safeOpen()
            if (wasOpen) {
                context.log.warning("$this : open() : \u0411\u0430\u0437\u0430 \u0434\u0430\u043d\u043d\u044b\u0445 \u0443\u0436\u0435 \u043e\u0442\u043a\u0440\u044b\u0442\u0430.")
            } else if (!isOpen) {
                context.log.error("$this : open() : \u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0431\u0430\u0437\u0443 \u0434\u0430\u043d\u043d\u044b\u0445.")
            }
            analytics.finale()
            // The first value is whether the database ends open; the second is true only when this
            // call opened it. Already open gives (true, false), newly opened gives (true, true)
            // and a failed open gives (false, false).
            return FMPResult(isOpen, isOpen && !wasOpen)
        } catch (e: Exception) {
            context.log.error("$this : open() : $e")
            return FileIOException(e).exceptResult(false)
        } finally {
            context.sync.unlock(path)
        }
    }

    override fun close(): FMPResult<Boolean> {
        try {
            context.sync.lock(path)
            val analytics = Analytics(this, context, "close", mapOf())
            val wasOpen = database.isOpen
            // close() is skipped when the database is already closed, and the state is read again
            // afterwards to detect a close that did not take effect.
            if (wasOpen) database.close()
            val isOpen = database.isOpen
            if (!wasOpen) {
                context.log.warning("$this : close() : \u0411\u0430\u0437\u0430 \u0434\u0430\u043d\u043d\u044b\u0445 \u0443\u0436\u0435 \u0437\u0430\u043a\u0440\u044b\u0442\u0430.")
            } else if (isOpen) {
                context.log.error("$this : close() : \u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u043a\u0440\u044b\u0442\u044c \u0431\u0430\u0437\u0443 \u0434\u0430\u043d\u043d\u044b\u0445.")
            }
            analytics.finale()
            // Mirrors open: already closed gives (true, false), closed by this call gives (true,
            // true), still open gives (false, false).
            return FMPResult(!isOpen, wasOpen && !isOpen)
        } catch (e: Exception) {
            context.log.error("$this : close() : $e")
            return FileIOException(e).exceptResult(false)
        } finally {
            context.sync.unlock(path)
        }
    }

    override fun query(query: String): FMPResult<Boolean> {
        try {
            context.sync.lock(path)
            val analytics = Analytics(this, context, "query", mapOf("query.length" to query.length.toString()))
            // Opens the database if needed, so callers may query without calling open first.
            checkOpen()
            database.query(query)
            analytics.finale()
            return FMPResult(true, true)
        } catch (e: Exception) {
            context.log.error("$this : query(query = $query) : $e", true)
            // The full query text goes to the log and into the SQLException; the fallback value is
            // false.
            return SQLException(e, query).exceptResult(false)
        } finally {
            context.sync.unlock(path)
        }
    }

    override fun select(query: String): FMPResult<List<Map<String, String>>> {
        try {
            // Waits on the path instead of locking, so this method has no unlock and selects do
            // not take the lock themselves.
            context.sync.wait(path)
            val analytics = Analytics(this, context, "select", mapOf("query.length" to query.length.toString()))
            checkOpen()
            val result = database.select(query)
            analytics.finale()
            return FMPResult(true, result)
        } catch (e: Exception) {
            context.log.error("$this : select(query = $query) : $e", true)
            return SQLException(e, query).exceptResult(listOf())
        }
    }

    override fun drop(): FMPResult<Boolean> {
        try {
            context.sync.lock(path)
            val analytics = Analytics(this, context, "drop", mapOf())
            // Existence is checked before dropping, because afterwards the file is absent in
            // either case.
            val isExist = File(path).exists()
            val result = database.drop()
            if (!isExist) {
                context.log.warning("$this : drop() : \u0411\u0430\u0437\u0430 \u0434\u0430\u043d\u043d\u044b\u0445 \u043d\u0435 \u0441\u0443\u0449\u0435\u0441\u0442\u0432\u0443\u0435\u0442.")
            } else if (!result) {
                context.log.error("$this : drop() : \u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0443\u0434\u0430\u043b\u0438\u0442\u044c \u0431\u0430\u0437\u0443 \u0434\u0430\u043d\u043d\u044b\u0445.")
            }
            analytics.finale()
            // A missing file counts as success: nothing to delete gives (true, false), and a
            // failed delete of an existing file gives (false, false).
            return FMPResult(result || !isExist, result)
        } catch (e: Exception) {
            context.log.error("$this : drop() : $e")
            return FileIOException(e).exceptResult(false)
        } finally {
            context.sync.unlock(path)
        }
    }

    override fun attach(databases: List<FMPDatabase>): FMPResult<Boolean> {
        try {
            context.sync.lock(path)
            val analytics = Analytics(this, context, "attach", mapOf("databases" to databases.joinToString { it.name }))
            checkOpen()
            // Each element must be an FMPDatabaseV1; any other FMPDatabase implementation raises
            // ClassCastException, which the catch turns into a false result.
            val dbs = databases.map { (it as FMPDatabaseV1).database }
            val result = database.attach(*dbs.toTypedArray())
            if (!result) {
                context.log.error("$this : attach(databases = ${databases.joinToString { it.name }}) : \u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0431\u044a\u0435\u0434\u0438\u043d\u0438\u0442\u044c \u0431\u0430\u0437\u044b \u0434\u0430\u043d\u043d\u044b\u0445.")
            }
            analytics.finale()
            // The first value is true whenever no exception occurred; only the second reflects
            // whether attaching succeeded.
            return FMPResult(true, result)
        } catch (e: Exception) {
            context.log.error("$this : attach(databases = ${databases.joinToString { it.name }}) : $e")
            return FileIOException(e).exceptResult(false)
        } finally {
            context.sync.unlock(path)
        }
    }

    @Deprecated("\u041f\u0435\u0440\u0435\u0434\u0430\u0432\u0430\u0439\u0442\u0435 \u0441\u043f\u0438\u0441\u043e\u043a \u0432\u043c\u0435\u0441\u0442\u043e vararg.")
    override fun attach(vararg databases: FMPDatabase): FMPResult<Boolean> {
        // Forwards the vararg form to the list overload.
        return attach(databases.toList())
    }

    override fun rebuild(): FMPDatabase.Builder {
        // Returns a new builder preset with this context and path, so its build() yields a new
        // wrapper equal to this one.
        return Builder(context).path(path)
    }

    private fun checkOpen() {
        try {
            // An exception from open is wrapped in FileIOException and passed to except().
            if (!database.isOpen) database.open()
        } catch (e: Exception) {
            FileIOException(e).except()
        }
    }

    class Builder(
        val context: FMPContext
    ) : FMPDatabase.Builder {
        /**
         * Starts blank, so build() throws StateException until path() is given a non-blank value.
         */
        private var path: String = ""

        override fun path(path: String): FMPDatabase.Builder {
            this.path = path
            return this
        }

        override fun build(): FMPDatabase {
            // Blank also covers whitespace-only paths such as "  ".
            if (path.isBlank()) throw StateException("\u041f\u0443\u0442\u044c \u043a \u0444\u0430\u0439\u043b\u0443 \u0411\u0414 \u043d\u0435 \u0443\u043a\u0430\u0437\u0430\u043d.")
            return FMPDatabaseV1(context, path)
        }
    }
}
