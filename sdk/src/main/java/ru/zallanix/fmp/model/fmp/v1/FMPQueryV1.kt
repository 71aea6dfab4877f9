/*
 * Builds SQL text through a fluent builder that appends each clause in call order, while also
 * recording the tables and the raw WHERE conditions. A built query can download each table's
 * resource on its own thread. Each download gets any matching transaction and filters taken from
 * simple equality conditions. It can then read rows by opening the first table's database,
 * attaching the other databases, running the select and detaching them. `read` first waits on the
 * shared sync object for every resource name, and `rebuild` copies the state into a new builder so
 * further clauses continue the same text.
 */
package ru.zallanix.fmp.model.fmp.v1

import ru.zallanix.fmp.FMPQuery
import ru.zallanix.fmp.FMPResource
import ru.zallanix.fmp.FMPResult
import ru.zallanix.fmp.FMPTable
import ru.zallanix.fmp.FMPTransaction
import ru.zallanix.fmp.exception.FileIOException
import ru.zallanix.fmp.exception.StateException
import ru.zallanix.fmp.model.ext.exceptResult
import ru.zallanix.fmp.model.http.HTTP
import ru.zallanix.fmp.model.analytics.Analytics
import ru.zallanix.fmp.model.fmp.FMPContext
import ru.zallanix.fmp.model.mapper.FMPResponseMapper
import kotlin.concurrent.thread

internal class FMPQueryV1 private constructor(
    internal val context: FMPContext,
    internal val tables: List<FMPTable>,
    internal val wheres: List<String>,
    override val query: String,
    override val transactions: List<FMPTransaction>
) : FMPQuery {

    private val log get() = context.log
    private val sync get() = context.sync

    class Builder(val context: FMPContext) : FMPQuery.Builder {

        /**
         * Clauses are appended without any checks, so the order of builder calls is the order of
         * clauses in the SQL.
         */
        internal var query = StringBuilder()
        internal var tables = mutableListOf<FMPTable>()
        /**
         * These conditions are kept apart from the query text so that `filter` can parse them for
         * resource downloads.
         */
        internal var wheres = mutableListOf<String>()
        internal var transactions = listOf<FMPTransaction>()

        override fun select(columns: String): FMPQuery.Builder {
            query.append("SELECT $columns")
            return this
        }

        override fun from(table: FMPTable): FMPQuery.Builder {
            query.append(" FROM $table")
            tables.add(table)
            return this
        }

        override fun where(where: String): FMPQuery.Builder {
            query.append(" WHERE $where")
            wheres.add(where)
            return this
        }

        override fun join(table: FMPTable, join: FMPQuery.Join): FMPQuery.Builder {
            query.append(" $join JOIN $table")
            tables.add(table)
            return this
        }

        override fun on(on: String): FMPQuery.Builder {
            query.append(" ON $on")
            return this
        }

        override fun order(columns: Map<String, FMPQuery.Order>): FMPQuery.Builder {
            query.append(" ORDER BY ")
            // `count` falls to 1 on the last entry, so a separator follows every pair but the
            // last. For columns a and b the text becomes " ORDER BY a X, b Y", where X and Y are
            // the values' string forms.
            var count = columns.size
            columns.forEach { (key, value) ->
                query.append("$key $value")
                if (count > 1) query.append(", ")
                count--
            }
            return this
        }

        override fun using(column: String): FMPQuery.Builder {
            query.append(" USING ($column)")
            return this
        }

        override fun limit(limit: Int, offset: Int): FMPQuery.Builder {
            query.append(" LIMIT $limit OFFSET $offset")
            return this
        }

        override fun group(by: String): FMPQuery.Builder {
            query.append(" GROUP BY $by")
            return this
        }

        override fun having(condition: String): FMPQuery.Builder {
            query.append(" HAVING $condition")
            return this
        }

        override fun transactions(transactions: List<FMPTransaction>): FMPQuery.Builder {
            this.transactions = transactions
            return this
        }

        override fun build(): FMPQuery {
            // The builder's lists are passed as they are, so the query shares them with this
            // builder. `rebuild` instead starts from copies.
            return FMPQueryV1(context, tables, wheres, query.toString(), transactions)
        }
    }

    override fun toString(): String {
        return query
    }

    override fun equals(other: Any?): Boolean {
        // Equality requires the same context object, while hashCode uses only the query text;
        // equal queries still share a hash.
        return other is FMPQueryV1 && other.context === context && other.query == query
    }

    /**
     * Uses only the query text, matching the `query == query` part of `equals`.
     */
    override fun hashCode(): Int {
        return toString().hashCode()
    }

    override fun download(onProgress: ((progress: Double) -> Unit)?): FMPResult<Boolean> {
        return try {
            val analytics = Analytics(this, context, "download", emptyMap())
            val tasks = arrayListOf<() -> FMPResult<Boolean>>()
            val downloaded = arrayListOf<FMPResource>()
            tables.forEach { table ->
                val resource = table.resource
                // A non-filter resource is queued once, however many tables use it. A filter
                // resource is queued for every table, because each table gets its own filters.
                if (!downloaded.contains(resource)) {
                    tasks.add {
                        // Takes the first transaction whose resource matches, or null if none
                        // matches.
                        val transaction = transactions.find { it.resource == table.resource }
                        resource.download(transaction, filter(table), onProgress)
                    }
                    if (!resource.isFilter) {
                        downloaded.add(resource)
                    }
                }
            }
            val results = arrayListOf<FMPResult<Boolean>>()
            val threads = arrayListOf<Thread>()
            val stats = HTTP.Stats()
            // Each resource downloads in its own thread; results and stats are collected under a lock
            tasks.forEach { task ->
                threads.add(thread {
                    val result = task.invoke()
                    synchronized(results) {
                        result.response?.stats?.let { stats.add(FMPResponseMapper.toHttpStats(it)) }
                        results.add(result)
                    }
                })
            }
            // All threads must finish before a result is chosen, because `results` is filled from
            // the worker threads.
            threads.forEach { it.join() }
            // A failed result takes priority. Otherwise the last one added is returned, which
            // depends on thread finish order. With no tables, `results` is empty, and `last()`
            // throws into the catch below, which gives a false result.
            val response = results.find { it.exception != null } ?: results.last()
            response.exception?.let {
                log.error("$this : download() : $it")
            }
            // The stats hold the sum over all downloads, since every thread adds to the same
            // object.
            analytics.hadHttp(stats)
            analytics.finale()
            return response
        } catch (e: Exception) {
            log.error("$this : download() : $e")
            e.exceptResult(false)
        }
    }

    override fun read(): FMPResult<List<Map<String, String>>> {
        return try {
            val analytics = Analytics(this, context, "read", emptyMap())

            // `map` is used only to wait once for each resource name before any database is
            // touched.
            tables.map { sync.wait(it.resource.name) }

            // The set keeps first-seen order, so `first()` is the first table's database. Two
            // tables sharing a database attach it only once.
            val databases = tables.map { it.resource.database }.toSet()

            // With no tables this throws NoSuchElementException, which the catch turns into an
            // empty list.
            val main = databases.first()

            val open = main.open()
            if (!open.status) throw open.exception ?: StateException(
                "E0016: $main : open() : Не удалось открыть базу данных."
            )

            val attached = databases.minus(main).toList()
            val attach = main.attach(attached)
            if (!attach.result) throw FileIOException(attach.exception?.cause)

            // The others are detached again, so the next read can attach them anew.
            val result = try {
                main.select(query)
            } finally {
                // The finally block detaches the databases even when the select throws.
                attached.forEach { main.query("DETACH DATABASE $it;") }
            }

            analytics.finale()

            return result
        } catch (e: Exception) {
            log.error("$this : read() : $e")
            e.exceptResult(emptyList())
        }
    }

    // Turns simple equality conditions of the WHERE clauses that apply to this table into resource filters
    private fun filter(table: FMPTable): List<FMPResource.Filter> {
        log.debug("$table : filter()")
        val result = arrayListOf<FMPResource.Filter>()
        // Resources that are not filters get no filters at all.
        if (!table.resource.isFilter) return result
        // The first filter always names the table, even when no condition applies.
        result.add(FMPResource.FilterTable(table.name))
        wheres.forEach { where ->
            val parts = where.split(" AND ", " OR ", ignoreCase = true)
            parts.forEach {
                if (it.contains("=") && !it.contains(">") && !it.contains("<")) {
                    // With a JOIN present, a condition is used only if it mentions the resource
                    // name followed by '.'. The table name is not checked.
                    if (!query.contains("JOIN") || query.contains("JOIN") && it.contains("${table.resource.name}.")) {
                        // Quote marks are dropped, so "t.name = 'bob'" yields the value bob.
                        val q = it.replace("\'", "").replace("\"", "").replace("`", "")
                        val index = q.indexOf('=')
                        // Strips the text up to and including the first '.', so "t.id = 5"
                        // becomes "id"; a condition without '.' keeps its column whole.
                        val column = q.substring(q.substring(0, index).indexOf('.') + 1, index).trim()
                        // Everything after the first '=' is the value, so "t.a = b = c" gives "b =
                        // c".
                        val value = q.substring(index + 1).trim()
                        result.add(FMPResource.FilterColumn(column, value))
                    }
                }
            }
        }
        return result
    }

    override fun rebuild(): FMPQuery.Builder {
        val builder = Builder(context)
        // Copying the text and lists lets the new builder add clauses without changing this query.
        // The transactions list is shared.
        builder.query = StringBuilder(query)
        builder.tables = tables.toMutableList()
        builder.wheres = wheres.toMutableList()
        builder.transactions = transactions
        return builder
    }
}
