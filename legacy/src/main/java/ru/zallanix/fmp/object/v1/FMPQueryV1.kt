/*
 * Builds a SQL-like query through a fluent builder, then either downloads the remote resources
 * behind its tables into a local database or runs the query against that database. The builder
 * appends clause text to one StringBuilder, in call order, while recording the tables and WHERE
 * conditions it saw. The built query keeps these as fields. download() walks the tables in order
 * and asks the injected query kernel to stream each distinct resource once, under a lock on the
 * database, then merges the replies into one result. get() first swaps locally cached table names
 * for real ones, then queries through the database kernel and reads the records out of the JSON
 * reply.
 */
package ru.zallanix.fmp.`object`.v1

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import ru.zallanix.fmp.Util
import ru.zallanix.fmp.contract.fmp.FMPDatabase
import ru.zallanix.fmp.contract.fmp.FMPQuery
import ru.zallanix.fmp.contract.fmp.FMPTable
import ru.zallanix.fmp.contract.fmp.FMPTransaction
import ru.zallanix.fmp.contract.kernel.DatabaseKernel
import ru.zallanix.fmp.contract.kernel.QueryKernel
import ru.zallanix.fmp.model.FMPCommonObject
import ru.zallanix.fmp.model.FMPContext
import ru.zallanix.fmp.model.FMPInject
import ru.zallanix.fmp.model.FMPResult
import ru.zallanix.fmp.model.json.Response

/**
 * Instances come from Builder.build(), which requires a database, or from FMPCommonObject.fromJSON
 * via Builder.fromJSON.
 */
class FMPQueryV1 private constructor(builder: Builder) : FMPQuery, FMPCommonObject() {

    override val database: FMPDatabaseV1
    override val pathForResume: String
    override val query: String
    override val transactions: List<FMPTransaction>
    private val tables: List<FMPTableV1>
    private val wheres: List<String>
    private val context: FMPContext

    /**
     * The query kernel also holds downloadPath and useDownload flags, which download() sets and
     * clears around each stream call.
     */
    private val kernel: QueryKernel by FMPInject.inject()

    private val kernelDatabase: DatabaseKernel by FMPInject.inject()

    init {
        // The builder's database must be an FMPDatabaseV1, otherwise construction throws
        // ClassCastException.
        database = builder.database as FMPDatabaseV1
        pathForResume = builder.pathForResume
        // The clause text is read once here; the built query works on this string from now on.
        query = builder.query.toString()
        transactions = builder.transactions
        tables = builder.tables as List<FMPTableV1>
        wheres = builder.wheres
        context = builder.context
    }

    override fun toString(): String {
        return "[$query]@${database.path}"
    }

    /**
     * Two queries are equal when their databases are equal and their query texts match;
     * transactions, tables and resume paths are ignored.
     */
    override fun equals(other: Any?): Boolean {
        return (other as? FMPQuery)?.let { o ->
            o.database == database && o.query == query
        } ?: false
    }

    /**
     * The hash comes from the query text and the database path, the same text toString() returns.
     */
    override fun hashCode(): Int {
        return toString().hashCode()
    }

    /**
     * Returns one merged result: raw replies and error descriptions joined in table order, and
     * isOK true only if every reply was OK. Any exception becomes a failed result instead of
     * propagating.
     */
    override fun download(): FMPResult<Boolean> {
        return try {
            Util.log(this, "download()")
            database.prepareResources()
            val result = mutableListOf<Response>()
            val loaded = mutableListOf<String>()
            for (table in tables) {
                Util.log(this, "download() : result = $result, table.resource.name = ${table.resource?.name}, table.name = ${table.name}")
                val resource = table.resource ?: throw IllegalStateException("Resource not specified")
                // The transaction is matched by resource. For a delta resource it is found but not
                // used.
                val transaction = transactions.find { it.resource == resource }
                // Stop after the first failed request
                if (result.lastOrNull()?.isOK == false) {
                    break
                }
                if (resource.isDelta) {
                    // "loaded" keeps each resource name from being streamed twice, for example
                    // when two joined tables share one resource.
                    if (!loaded.contains(resource.name)) {
                        loaded.add(resource.name)
                        // The lock covers setting the kernel's resume flags, the stream call and
                        // clearing the flags, so two queries locked on the same database don't
                        // interleave these shared kernel settings.
                        synchronized(database) {
                            if (pathForResume.isNotEmpty()) {
                                kernel.downloadPath = pathForResume
                                kernel.useDownload = true
                            }
                            result.add(
                                parseResponse(
                                    kernel.v6DeltaStream(
                                        resource.name,
                                        resource.isLocalCached,
                                        resource.params,
                                        database.path,
                                        "",
                                        -1L,
                                        context.retryCount,
                                        context.retryInterval,
                                        "",
                                        ""
                                    )
                                )
                            )
                            if (pathForResume.isNotEmpty()) {
                                kernel.useDownload = false
                            }
                        }
                    }
                } else {
                    // Filter arguments are built only for non-delta resources, and only when the
                    // resource is marked filtered.
                    val args = mutableMapOf<String, String>()
                    if (resource.isFiltered) {
                        filter(args, table)
                    }
                    if (!loaded.contains(resource.name)) {
                        loaded.add(resource.name)
                        synchronized(database) {
                            if (pathForResume.isNotEmpty()) {
                                kernel.downloadPath = pathForResume
                                kernel.useDownload = true
                            }
                            // The matching transaction's uuid is sent, or an empty string when
                            // none matches. The filter map goes as JSON, for example
                            // {"col_id":"5"}.
                            val response = parseResponse(
                                kernel.v6TableStream(
                                    resource.name,
                                    resource.isLocalCached,
                                    transaction?.uuid ?: "",
                                    resource.params,
                                    database.path,
                                    "",
                                    -1L,
                                    context.retryCount,
                                    context.retryInterval,
                                    "",
                                    gson.toJson(args)
                                )
                            )
                            result.add(
                                response
                            )
                            (transaction as? FMPTransactionV1)?.apply {
                                // The transaction's status records the HTTP status of the reply,
                                // or 0 when the reply has no HTTP part.
                                this.status = response.http?.status ?: 0
                            }
                            // The transaction is deleted only after an OK reply, so a failed one
                            // stays available for a later attempt.
                            if (response.isOK) {
                                transaction?.delete()
                            }
                            if (pathForResume.isNotEmpty()) {
                                kernel.useDownload = false
                            }
                        }
                    }
                }
            }
            // With no tables, "result" is empty: all() gives true, and raw and error are both
            // empty strings.
            val success = result.all { it.isOK}
            FMPResult(
                raw = result.joinToString { it.raw },
                error = result.joinToString {
                  it.errors?.joinToString {
                      it.description ?: ""
                  } ?: ""
                },
                isOK = success,
                result = success
            )
        } catch (e: Exception) {
            // This also catches the IllegalStateException thrown for a table with no resource.
            Util.log(this, "download()", e)
            FMPResult(raw = "", error = e.toString(), isOK = false, result = false)
        }
    }

    /**
     * A query-level failure or a missing records list gives an empty list rather than null.
     */
    override fun get(): FMPResult<List<Map<String, String>>> {
        return try {
            Util.log(this, "get()")
            // The query text is rewritten first, because cached tables are stored in the local
            // database under names that differ from the builder's table text.
            val query = parseQueryLocalCached(query)
            val result = parseResponse(
                kernelDatabase.query(
                    database.path,
                    query,
                    -1L
                )
            )
            // The error and isOK come from the parsed reply body, not from the parseResponse
            // result above.
            val queryResult = gson.fromJson(result.raw, QueryResult::class.java)
            FMPResult(result.raw, queryResult.error, queryResult.isOK, queryResult.result?.database?.records ?: listOf())
        } catch (e: Exception) {
            Util.log(this, "get()", e)
            FMPResult(raw = "", error = e.toString(), isOK = false, result = listOf())
        }
    }

    // Plain equality conditions of the WHERE clauses become "col_<column>" filter arguments
    private fun filter(args: MutableMap<String, String>, table: FMPTable) {
        Util.log(this, "filter(args = $args, table = $table)")
        table.resource?.let { resource ->
            wheres.forEach {
                // The split is on whole words only, so "AND"/"OR" as separate words in
                // a quoted value also cut the condition.
                val strings = it.split(Regex("\\b(AND|OR)\\b", RegexOption.IGNORE_CASE))
                strings.forEach {
                    // Only plain equalities count: the check on '<' and '>' drops conditions such
                    // as "a >= 1" and "a <> 2".
                    if (it.contains('=') && !it.contains('>') && !it.contains('<')) {
                        // The "JOIN" test is case-sensitive and looks anywhere in the query text.
                        // Once a join is present, only conditions qualified with this resource's
                        // name are kept.
                        if (!query.contains("JOIN") || (query.contains("JOIN") && it.contains("${resource.name}."))) {
                            // Quotes are stripped, so "name = 'Bob'" becomes key "col_name" with
                            // value "Bob".
                            val condition = it.replace("'", "")
                            val equal = condition.indexOfFirst { it == '=' }
                            // With no dot the column starts at index 0; with a dot the substring
                            // starts just after the dot, so "t.id = 5" gives key "col_id" and
                            // value "5".
                            val dot = condition.indexOfFirst { it == '.' }.let {
                                if (it < 0) 0 else it + 1
                            }
                            // A later condition on the same column overwrites the value of an
                            // earlier one.
                            args["col_${condition.substring(dot, equal).trim()}"] = condition.substring(equal + 1).trim()
                        }
                    }
                }
            }
        }
    }

    // Replaces locally cached table names with the names found in the local database
    private fun parseQueryLocalCached(query: String): String {
        Util.log(this, "parseQuery(query = $query)")
        var result = query
        // Only tables whose resource is locally cached are looked up. Each lookup is a separate
        // kernel call.
        tables.forEach { table ->
            table.resource?.let { resource ->
                if (resource.isLocalCached) {
                    gson.fromJson(
                        parseResponse(
                            kernelDatabase.getTablesName(
                                database.path,
                                resource.name,
                                resource.params,
                                -1L
                            )
                        ).raw,
                        TableNameResult::class.java
                    ).result?.database?.records.orEmpty().let { records ->
                        val tableName = records.fold("") { acc, record ->
                            val matches = record.name?.let { name ->
                                Regex(
                                    "^${resource.name}.*_${table.name}\$"
                                ).containsMatchIn(name)
                            }
                            if (matches == true) {
                                record.name ?: acc
                            } else {
                                acc
                            }
                        }
                        // Every occurrence of the table's string form is replaced. That is the
                        // same text from() and join() appended to the query.
                        result = result.replace(table.toString(), tableName)
                    }
                }
            }
        }
        return result
    }

    /**
     * The new builder gets copies of the table and WHERE lists, so adding clauses to it leaves
     * this query's lists unchanged. The transactions list is shared.
     */
    override fun copy(): FMPQuery.Builder {
        return Builder(context).apply {
            this.database = this@FMPQueryV1.database
            this.query = StringBuilder(this@FMPQueryV1.query)
            this.tables = this@FMPQueryV1.tables.toMutableList()
            this.pathForResume = this@FMPQueryV1.pathForResume
            this.wheres = this@FMPQueryV1.wheres.toMutableList()
            this.transactions = this@FMPQueryV1.transactions
        }
    }

    /**
     * The clause methods do no validation and only append, so the SQL comes out in the order the
     * calls are made. Only from() and join() record tables, and only where() records conditions
     * for filtering.
     */
    class Builder(val context: FMPContext): FMPQuery.Builder {
        var database: FMPDatabase? = null
        var query = StringBuilder()
        var pathForResume = ""
        var tables = mutableListOf<FMPTable>()
        var wheres = mutableListOf<String>()
        var transactions = listOf<FMPTransaction>()

        override fun database(database: FMPDatabase): FMPQuery.Builder {
            this.database = database
            return this
        }

        /**
         * select("a", "b") appends "SELECT a, b", with no comma after the last column.
         */
        override fun select(vararg columns: String): FMPQuery.Builder {
            query.append("SELECT ")
            columns.forEachIndexed { index, column ->
                query.append(column)
                if (index != columns.lastIndex) {
                    query.append(", ")
                }
            }
            return this
        }

        /**
         * The table's toString() text goes into the query. parseQueryLocalCached later looks for
         * that same text.
         */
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

        /**
         * "count" holds the number of columns still to write, so a comma follows every column
         * except the last. Each key is followed by its Sort value's string form.
         */
        override fun order(columns: Map<String, FMPQuery.Sort>): FMPQuery.Builder {
            query.append(" ORDER BY ")
            var count = columns.size
            columns.keys.forEach {
                query.append("$it ${columns[it]}")
                if (count > 1) {
                    query.append(", ")
                }
                count -= 1
            }
            return this
        }

        override fun using(column: String): FMPQuery.Builder {
            query.append(" USING($column)")
            return this
        }

        override fun limit(limit: Int, offset: Int): FMPQuery.Builder {
            // Both parts are always written, for example " LIMIT 10 OFFSET 0".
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

        override fun pathForResume(path: String): FMPQuery.Builder {
            // The path ends with exactly one slash: "/tmp/dl//" becomes "/tmp/dl/". An empty path
            // becomes "/", which is non-empty and so makes download() turn on the resume settings.
            pathForResume = path.trimEnd('/') + "/"
            return this
        }

        override fun transactions(transactions: List<FMPTransaction>): FMPQuery.Builder {
            this.transactions = transactions
            return this
        }

        override fun build(): FMPQuery {
            // Throws IllegalStateException when database() was never called.
            check(database != null) {
                "Database not specified"
            }
            return FMPQueryV1(this)
        }

        override fun fromJSON(json: String): FMPQuery {
            // The JSON alone decides the result: this builder's fields and context are not used.
            return FMPCommonObject.fromJSON(json, FMPQueryV1::class.java)
        }

    }

    /**
     * The JSON reply has the shape result.database.records, where each record maps column names to
     * string values.
     */
    private class QueryResult: Response() {
        @Expose
        @SerializedName("result")
        var result: Result? = null

        inner class Result {
            @Expose
            @SerializedName("database")
            var database: Database? = null
        }

        class Database {
            @Expose
            @SerializedName("records")
            var records: List<Map<String, String>>? = null
        }
    }

    /**
     * The table-name lookup reply has the same shape as a query reply, but each record carries
     * only a table name.
     */
    private class TableNameResult: Response() {
        @Expose
        @SerializedName("result")
        var result: Result? = null

        inner class Result {
            @Expose
            @SerializedName("database")
            var database: Database? = null
        }

        inner class Database {
            @Expose
            @SerializedName("records")
            var records: List<Table>? = null
        }

        class Table {
            @Expose
            @SerializedName("name")
            var name: String? = null
        }
    }

}
