/*
 * Manages one remote table resource on a server: it looks up the resource's metadata in the shared
 * context database, downloads its data over HTTP into a local database of its own, and reads that
 * data back as JSON rows. A download takes a per-name lock and builds delta, transaction, filter
 * and range headers from local state. It then hands the streamed answer to a response handler, and
 * runs again when that handler sets the restart flag. Delta downloads depend on an ETag and
 * per-table MD5 hashes kept in the context database's `resource` and `table` tables. If the local
 * rows no longer match those hashes, the local database is dropped and a full download follows.
 * The string form of the resource keys the local database file, the resume file and those
 * bookkeeping rows.
 */
package ru.zallanix.fmp.model.fmp.v1

import java.io.File
import kotlin.jvm.internal.Ref

import ru.zallanix.fmp.FMPDatabase
import ru.zallanix.fmp.FMPResource
import ru.zallanix.fmp.FMPResult
import ru.zallanix.fmp.FMPTable
import ru.zallanix.fmp.FMPTransaction
import ru.zallanix.fmp.exception.NotFoundException
import ru.zallanix.fmp.exception.StateException
import ru.zallanix.fmp.exception.UnknownException
import ru.zallanix.fmp.model.analytics.Analytics
import ru.zallanix.fmp.model.api.V1
import ru.zallanix.fmp.model.encryption.Hash
import ru.zallanix.fmp.model.ext.exceptOnError
import ru.zallanix.fmp.model.ext.exceptResult
import ru.zallanix.fmp.model.ext.safe
import ru.zallanix.fmp.model.ext.toFmpResult
import ru.zallanix.fmp.model.fmp.FMPContext
import ru.zallanix.fmp.model.http.HTTP
import ru.zallanix.fmp.model.interpolation.Interpolation
import ru.zallanix.fmp.model.serialization.Json

@Suppress("MemberVisibilityCanBePrivate", "MoveLambdaOutsideParentheses")
class FMPResourceV1 private constructor(
    internal val context: FMPContext,
    override val isCacheByParams: Boolean,
    override val isDelta: Boolean,
    override val isFilter: Boolean,
    override val name: String,
    override val params: String,
    override val isResumeDownload: Boolean,
) : FMPResource {

    companion object {

        private const val BUFFER_HTTP_SIZE = 8192

        /**
         * Marks where a table name ends and its checksum begins in each entry of the
         * `cache-hash-value` header that writeHashes reads.
         */
        private const val SEPARATOR_HASH = "-Hash%3A"
        internal val SEPARATOR_DATA: String = byteArrayOf(
            0xFF.toByte(),
            0x0D,
            0x0A
        ).decodeToString()

        /**
         * Sent with every table request; in download, delta headers with the same key replace
         * these, because the later map wins in `HEADERS + delta`.
         */
        private val HEADERS = mapOf(
            "Accept" to "application/x-tablestream",
            "Content-Type" to "application/json",
        )

    }

    /**
     * Holds a table's column list, its name and a buffer that collects its values.
     */
    internal data class Table(
        val cols: String,
        val name: String,
        val values: StringBuilder,
    )

    internal data class Column constructor(
        val name: String,
        val type: String,
    ) {
        /**
         * Column definition as used in a schema, e.g. Column("id", "INTEGER").schema is "id
         * INTEGER".
         */
        val schema: String get() = "$name $type"
    }

    /**
     * Must stay declared above database, because building database calls toString, which reads
     * hash when params are cached separately.
     */
    private val hash: Hash by context.di.inject()

    internal val interpolation: Interpolation by context.di.inject()

    /**
     * Built once at construction; the file is named after toString, so resources that differ only
     * in params share one file unless isCacheByParams is set.
     */
    override val database: FMPDatabase = context.di.get<FMPDatabase.Builder>()
        .path("${context.cache}/${this}.db")
        .build()

    /**
     * Asks the DI container for a JSON builder on each read rather than keeping one.
     */
    internal val parser: Json.Builder get() = context.di.get<Json.Builder>()

    /**
     * Gives the key used for the database file, the resume file and the bookkeeping rows, e.g.
     * "orders" or, with isCacheByParams, "orders_" followed by the SHA-1 of the params bytes.
     */
    override fun toString() = buildString {

        append(name)

        if (isCacheByParams) {

            append('_')
            append(hash.sha1sum(this@FMPResourceV1.params.toByteArray()))

        }

    }

    /**
     * Equal only when both share the same context instance, name and params; the flags are not
     * compared.
     */
    override fun equals(other: Any?): Boolean = when (other) {

        is FMPResourceV1 -> other.context === context
                && other.name == name
                && other.params == params

        else -> false

    }

    override fun hashCode(): Int = toString().hashCode()

    /**
     * Builds one FMPTable per output argument in the metadata; output being null gives an empty
     * list, and failed metadata is rethrown so the result fails.
     */
    override val tables: FMPResult<List<FMPTable>> get() = try {

        val analytics = Analytics(
            caller = this,
            context = context,
            method = "getTables",
            args = emptyMap()
        )

        val meta = meta

        val tables = mutableListOf<FMPTable>()

        // Uses the exception carried by the failed metadata result and falls back to a generic
        // one.
        if (!meta.status) throw meta.exception ?: UnknownException(message = "Не удалось получить метаданные")

        meta.result.output?.forEach {

            tables.add(
                context.di.get<FMPTable.Builder>()
                    .name(it.name)
                    .resource(this)
                    .build()
            )

        }

        analytics.finale()

        FMPResult(true, tables)

    } catch (exception: Exception) {

        context.log.error("$this : getTables() : $exception")

        exception.exceptResult(emptyList())

    }

    /**
     * Fetches the server's transaction list and turns each array element, parsed as its own JSON
     * object, into an FMPTransaction keyed by its "uuid" field.
     */
    override val transactions: FMPResult<List<FMPTransaction>> get() = try {

        val analytics = Analytics(
            caller = this,
            context = context,
            method = "getTransactions",
            args = emptyMap()
        )

        val http: HTTP.Builder by context.di.inject()

        val response = http.address(context.address.plus(V1.transactionList(name)))
            .method(HTTP.Method.GET)
            .build()
            .request()
            .exceptOnError()

        val list = mutableListOf<FMPTransaction>()

        parser.from(response.data.decodeToString())
            .toArray()
            .forEach {

                val info = parser.from(it)
                    .toObject()

                list += context.di.get<FMPTransaction.Builder>()
                    .resource(this)
                    .uuid(info["uuid"])
                    .build()

            }

        analytics.hadHttp(response.stats)
        analytics.finale()

        response.toFmpResult(list)

    } catch (exception: Exception) {

        context.log.error("$this : getTransactions() : $exception")

        exception.exceptResult(emptyList())

    }

    @Suppress("DuplicatedCode")
    override fun download(
        transaction: FMPTransaction?,
        filters: List<FMPResource.Filter>?,
        onProgress: ((Double) -> Unit)?
    ): FMPResult<Boolean> = try {

        // The lock is keyed by name, so download and dropCache on resources with the same name
        // never overlap; finally releases it on every path.
        context.sync.lock(name)

        val analytics = Analytics(
            caller = this,
            context = context,
            method = "download",
            args = mapOf(
                "transaction" to "$transaction",
                "filters.size" to "${filters?.size}",
                "onProgress" to "$onProgress",
            )
        ).hadResource(this)

        val restart = Ref.BooleanRef()
        val isDataReceived = Ref.BooleanRef()

        // Progress goes 0.0 at the start, 0.1 once the request is prepared, and 1.0 in finally;
        // each value passes through interpolation first.
        onProgress?.invoke(interpolation.value(0.0))

        val result = database.open()

        // Opening may fail without an exception, so a failed status is turned into one here.
        if (!result.status) throw result.exception ?: UnknownException(message = "Не удалось открыть БД ${database.path}")

        // deltaHeaders stays unchanged for the resumable handler, while the copy also gets
        // transaction and range headers for the request.
        val deltaHeaders = prepareDelta(database)
        val delta = deltaHeaders.toMutableMap()

        transaction?.uuid?.let {

            delta["X-Transaction-ID"] = it

        }

        // Filter pairs end up in the query string only when the resource was built with filtering
        // and the caller passed a list.
        val filter = if (isFilter && filters != null) filters.map {

            it.toPair()

        } else listOf()

        onProgress?.invoke(interpolation.value(0.1))

        val processingTime = Ref.LongRef()
        val downloadSize = Ref.IntRef()

        // A resumed download keeps the received part of the answer in a file and asks for the rest.
        val cache = File("${context.cache}/${this}.download")

        if (isResumeDownload && cache.length() > 0) delta["Range"] = "bytes=${cache.length()}"

        // Only the resumable handler takes the meta from here; DownloadResponseHandler reads it itself.
        val handler = if (isResumeDownload) meta.let { meta -> FMPResourceV1DownloadResponse(
            onProgress = onProgress,
            resource = this,
            cache = cache,
            isResume = true,
            headersDelta = deltaHeaders,
            restart = restart,
            processingTime = processingTime,
            isCached = meta.result.lifetime != null && !isDelta,
            downloadSize = downloadSize,
            isDataReceived = isDataReceived,
            meta = meta,
        ) } else DownloadResponseHandler(onProgress, this, restart, processingTime, downloadSize, isDataReceived)

        val http: HTTP.Builder by context.di.inject()

        val response = http.address(context.address.plus(V1.table(name)).plus(getGetParams(filter)))
            .data(params.toByteArray())
            .headers(HEADERS + delta)
            .method(HTTP.Method.POST)
            .build()
            .request(handler)

        // The handler counts bytes and local processing time itself; subtracting that time leaves
        // downloadTime as network time only.
        response.stats.downloadSize = downloadSize.element.toLong()
        response.stats.downloadTime -= processingTime.element

        analytics.hadHttp(response.stats)
            .hadProcessing(processingTime.element)
            .finale()

        // A handler that asked for a restart makes this call release the lock and return the
        // result of a fresh download with the same arguments.
        if (restart.element) {

            context.sync.unlock(name)

            download(
                transaction = transaction,
                filters = filters,
                onProgress = onProgress,
            )

        } else response.exceptOnError().toFmpResult()

    } catch (exception: Exception) {

        context.log.error("$this : download(transaction = $transaction, filters = $filters) : $exception")

        exception.exceptResult(false)

    } finally {

        context.sync.unlock(name)

        // Wrapped in safe so an exception from the caller's progress callback cannot escape the
        // finally block and replace the result.
        safe { onProgress?.invoke(interpolation.value(1.0)) }

    }

    /**
     * Posts the params to the table endpoint with only the default headers and no handler, so
     * nothing is stored locally; the result only tells whether the call succeeded.
     */
    override fun rpc(): FMPResult<Boolean> = try {

        val analytics = Analytics(
            caller = this,
            context = context,
            method = "rpc",
            args = emptyMap()
        )

        val http: HTTP.Builder by context.di.inject()

        val response = http.address(context.address.plus(V1.table(name)))
            .data(params.toByteArray())
            .headers(HEADERS)
            .method(HTTP.Method.POST)
            .build()
            .request()
            .exceptOnError()

        analytics.hadHttp(response.stats)
        analytics.finale()

        response.toFmpResult()

    } catch (exception: Exception) {

        context.log.error("$this : rpc() : $exception")

        exception.exceptResult(false)

    }

    /**
     * Opens the local database and returns a lazy iterator; each row turns into a JSON object
     * string only when the caller advances it.
     */
    override fun iterateAsJson(table: FMPTable): FMPResult<Iterator<String>> = try {

        val analytics = Analytics(this, context, "iterateAsJson", mapOf("table" to "$table"))

        database.open()

        // Backticks in the table name are doubled so the quoted identifier stays intact.
        val rows = (database as FMPDatabaseV1).database
            .iterator("SELECT * FROM `${table.toString().replace("`", "``")}`;")

        analytics.finale()

        FMPResult(true, rows.asSequence().map { row ->

            row.entries.fold(parser.from("").toObject()) { json, (key, value) -> json.set(key, value) }.toString()

        }.iterator())

    } catch (exception: Exception) {

        context.log.error("$this : iterateAsJson(table = $table) : $exception")

        exception.exceptResult(emptyList<String>().iterator())

    }

    /**
     * Holds the same per-name lock as download, so the database file is not dropped while a
     * download writes to it.
     */
    override fun dropCache(): FMPResult<Boolean> = try {

        context.sync.lock(name)

        val analytics = Analytics(
            caller = this,
            context = context,
            method = "dropCache",
            args = emptyMap()
        )

        val result = database.drop()

        analytics.finale()

        result

    } catch (exception: Exception) {

        context.log.error("$this : dropCache() : $exception")

        exception.exceptResult(false)

    } finally {

        context.sync.unlock(name)

    }

    /**
     * Reads the JSON list of all resources that the context database keeps under key 'resources'
     * and takes the entry under this resource's name.
     */
    override val meta: FMPResult<FMPResource.Meta> get() = try {

        val analytics = Analytics(
            caller = this,
            context = context,
            method = "getMeta",
            args = emptyMap()
        )

        val json = context.database.select(
            query = "SELECT value FROM meta WHERE key = 'resources';"
        ).firstOrNull()?.get("value")

        if (json != null) {

            analytics.finale()

            val meta = parser.from(json)
                .toObject()
                .getObject(name)
                .toMeta() ?: throw NotFoundException()

            FMPResult(true, meta)

        } else throw StateException("Список ресурсов не загружен.")

    } catch (exception: Exception) {

        context.log.error("$this : getMeta() : $exception")

        // Failures give a failed result carrying an empty Meta, so callers must check status
        // before reading fields.
        exception.exceptResult(FMPResource.Meta())

    }

    /**
     * Returns null when "id" is not an integer, which meta reports as not found; a missing input
     * or output stays null and an empty lifetime becomes null.
     */
    private fun Json.JsonObject.toMeta(): FMPResource.Meta? {

        val id = get("id").toIntOrNull() ?: return null

        return FMPResource.Meta(
            id = id,
            name = get("name"),
            type = get("type"),
            input = if (has("input")) getObject("input").toInput() else null,
            output = if (has("output")) getArray("output").toArgumentList() else null,
            lifetime = get("lifetime").ifEmpty { null }
        )

    }

    /**
     * Copies every setting into a new builder so callers can change one setting and build a
     * similar resource.
     */
    override fun rebuild(): FMPResource.Builder = Builder(context)
        .cacheByParams(isCacheByParams)
        .delta(isDelta)
        .filter(isFilter)
        .name(name)
        .params(params)
        .resumeDownload(isResumeDownload)

    internal fun Json.JsonArray.toColumnList(): List<FMPResource.Meta.Column> {

        val result = mutableListOf<FMPResource.Meta.Column>()

        forEach(ColumnParser(result, this@FMPResourceV1))

        return result

    }

    internal fun Json.JsonObject.toSource(): FMPResource.Meta.Source = FMPResource.Meta.Source(
        name = this["name"],
        type = this["type"],
    )

    private fun Json.JsonArray.toArgumentList(): List<FMPResource.Meta.Argument> {

        val result = mutableListOf<FMPResource.Meta.Argument>()

        forEach(ArgumentParser(result, this@FMPResourceV1))

        return result

    }

    private fun Json.JsonObject.toInput(): FMPResource.Meta.Input = FMPResource.Meta.Input(
        getArray("tabular").toArgumentList(),
        getArray("scalar").toArgumentList()
    )

    /**
     * Turns filter pairs into a query string, e.g. [("a","1"),("b","2")] gives "?a=1&b=2": the
     * last character, a trailing '&', is deleted. With no pairs the lone '?' is deleted, so the
     * result is empty.
     */
    private fun getGetParams(pairs: List<Pair<String, String>>): String = buildString {

        append("?")

        pairs.forEach {

            append(it.first)
            append("=")
            append(it.second)
            append("&")

        }

        deleteCharAt(lastIndex)

    }

    /**
     * Delta headers come only when the local copy is whole and an ETag is stored; otherwise the
     * local database is dropped and reopened empty and no headers are sent, so the server sends
     * the full data.
     */
    private fun prepareDelta(database: FMPDatabase): Map<String, String> {

        context.log.debug("$this : prepareDelta(database = $database)")

        if (!isDelta) return emptyMap()

        if (!checkIntegrity(database, this)) {

            database.drop()
            database.open()

            return emptyMap()

        }

        val version = readETag()

        if (version.isNullOrEmpty()) {

            database.drop()
            database.open()

            return emptyMap()

        }

        return mapOf(
            "X-Delta" to "auto",
            "If-None-Match" to version,
        )

    }

    /**
     * Fails when the resource has no local tables, or when any table's stored hash differs from
     * the MD5 of its sorted ids; a table without a stored hash is skipped.
     */
    internal fun checkIntegrity(database: FMPDatabase, resource: FMPResource): Boolean {

        context.log.debug("$database : checkIntegrity()")

        val list = findTables(database, resource)

        if (list.isEmpty()) return false

        list.forEach { table ->

            val stored = readHash(table) ?: return@forEach

            if (stored != hash.md5sum(readIDs(database, table.toString()).toByteArray())) return false

        }

        return true

    }

    internal fun writeETag(version: String) {

        context.log.debug("$this : writeDeltaVersion(version = $version)")

        // Single quotes are doubled here and in the other bookkeeping queries so names and values
        // stay inside their SQL string literals.
        val name = toString().replace("'", "''")

        // Delete then insert keeps at most one ETag row per resource key.
        context.database.query(
            query = "DELETE FROM `resource` WHERE `name` = '$name';"
        )

        context.database.query(
            query = "INSERT INTO `resource` (name, etag) VALUES ('$name', '${version.replace("'", "''")}');"
        )

    }

    private fun readETag(): String? {

        context.log.debug("$this : readETag()")

        return context.database.select(
            query = "SELECT `etag` FROM `resource` WHERE `name` = '${toString().replace("'", "''")}';"
        )

            .firstOrNull()?.get("etag")

    }

    private fun readHash(table: FMPTable): String? {

        context.log.debug("$table : readHash()")

        return context.database.select(
            query = "SELECT `hash` FROM `table` WHERE `name` = '${table.toString().replace("'", "''")}';"
        )

            .firstOrNull()?.get("hash")

    }

    private fun writeHash(table: FMPTable, hash: String) {

        context.log.debug("$table : writeHash(hash = $hash)")

        val name = table.toString().replace("'", "''")

        context.database.query(
            query = "DELETE FROM `table` WHERE name = '$name';"
        )

        context.database.query(
            query = "INSERT INTO `table` (`name`,`hash`) VALUES ('$name','${hash.replace("'", "''")}')"
        )

    }

    /**
     * Joins the ids in ascending order, each followed by ';', e.g. ids 5, 1, 2 give "1;2;5;", so
     * the hash does not depend on row order.
     */
    private fun readIDs(database: FMPDatabase, table: String): String = context.run {

        log.debug("$database : readIDs(table = $table)")

        database.select(
            query = "SELECT `fmp_id` FROM `${table.replace("`", "``")}` ORDER BY `fmp_id` ASC;"
        )

            .result
            .joinToString(separator = "") {

                "${it["fmp_id"]};"

            }

    }

    /**
     * Replaces every stored hash of this resource with those from the `cache-hash-value` header;
     * entries are ';'-separated and each holds a table name and a checksum around SEPARATOR_HASH.
     */
    internal fun writeHashes(connection: HTTP.Connection) {

        context.log.debug("$this : writeHashes(connection = $connection)")

        val hashValue = connection.headers["cache-hash-value"]?.firstOrNull()

        val split = hashValue?.split(';')

        // Removes the rows whose name starts with this resource's key and '_', even when the
        // header is absent, so stale hashes never outlive a download.
        context.database.query(
            query = "DELETE FROM `table` WHERE instr(name, '${toString().replace("'", "''")}_') = 1;"
        )

        split?.forEach { table ->

            val name = table.substringBefore(SEPARATOR_HASH)
            val checksum = table.substringAfter(SEPARATOR_HASH)

            writeHash(
                table = context.di.get<FMPTable.Builder>()
                    .name(name)
                    .resource(this)
                    .build(),
                hash = checksum
            )

        }

    }

    /**
     * Lists the tables in sqlite_master of this resource's own database whose names begin with the
     * resource key and strips the key and '_' to get each table name.
     */
    private fun findTables(database: FMPDatabase, resource: FMPResource): List<FMPTable> = context.run {

        log.debug("$database : findTables(resource = $resource)")

        val result = mutableListOf<FMPTable>()

        this@FMPResourceV1.database.select(
            query = "SELECT `name` FROM `sqlite_master` WHERE `type` = 'table' AND `name` LIKE '${resource.toString().replace("'", "''")}%';"
        ).result.forEach {

            // substringAfter gives back the whole name when the prefix is absent; rows without a
            // name are skipped.
            val name = it["name"]?.substringAfter("${resource}_") ?: return@forEach

            val tableBuilder: FMPTable.Builder by context.di.inject()

            result.add(
                tableBuilder
                    .resource(resource)
                    .name(name)
                    .build()
            )

        }

        result

    }

    /**
     * Values of the array under whichever of [keys] the record holds.
     */
    internal fun toList(json: Json.JsonObject, vararg keys: String): List<String> {

        // Absent keys add nothing; an error while reading one key is swallowed by safe, and the
        // other keys are still read in order.
        context.log.debug("$this : getList()")

        val result = mutableListOf<String>()

        keys.forEach { key ->

            safe {

                if (json.has(key)) json.getArray(key).forEach { result += it }

            }

        }

        return result

    }

    /**
     * Collects the settings for a resource; all flags default to false and name and params default
     * to empty.
     */
    class Builder(val context: FMPContext): FMPResource.Builder {

        internal var cacheByParams = false
        internal var delta = false
        internal var filtered = false
        internal var name = ""
        internal var params = ""
        internal var resumeDownload = false

        override fun name(name: String): FMPResource.Builder = apply {

            this.name = name

        }

        override fun params(params: String): FMPResource.Builder = apply {

            this.params = params

        }

        override fun cacheByParams(cacheByParams: Boolean): FMPResource.Builder = apply {

            this.cacheByParams = cacheByParams

        }

        override fun delta(delta: Boolean): FMPResource.Builder = apply {

            this.delta = delta

        }

        override fun filter(filter: Boolean): FMPResource.Builder = apply {

            this.filtered = filter

        }

        override fun resumeDownload(enable: Boolean): FMPResource.Builder = apply {

            this.resumeDownload = enable

        }

        override fun build(): FMPResource {

            // Only the name is required; empty params are allowed and are still sent as the
            // request body.
            if (name.isEmpty()) throw StateException("Название не указано.")

            return FMPResourceV1(
                context = context,
                isCacheByParams = cacheByParams,
                isDelta = delta,
                isFilter = filtered,
                name = name,
                params = params,
                isResumeDownload = resumeDownload
            )

        }

    }

}
