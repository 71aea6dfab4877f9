/*
 * Reads one HTTP response for a resource download and loads its records into the resource's
 * database, returning an empty byte array on every path that does not throw. A 304 ends at once. A
 * 2xx body is first appended to the cache file when resuming, then read as text split on
 * SEPARATOR_DATA, with each piece parsed as a JSON record that creates a table, queues an insert
 * row or deletes rows by fmp_id. Other codes are parsed as an error. The Ref fields are shared
 * with the caller, which reads restart, processingTime, downloadSize and isDataReceived after the
 * call.
 */
package ru.zallanix.fmp.model.fmp.v1

import java.io.File
import java.io.FileOutputStream
import kotlin.jvm.internal.Ref
import ru.zallanix.fmp.FMPResource
import ru.zallanix.fmp.FMPResult
import ru.zallanix.fmp.exception.DataIntegrityException
import ru.zallanix.fmp.exception.OutdatedSchemaException
import ru.zallanix.fmp.exception.ServerException
import ru.zallanix.fmp.model.api.V1
import ru.zallanix.fmp.model.http.HTTP
import ru.zallanix.fmp.model.serialization.Json

/**
 * Each Ref parameter is an out-value written here; processingTime and downloadSize are added to,
 * never reset, so totals can build up over several responses.
 */
internal class FMPResourceV1DownloadResponse(
    private val onProgress: ((Double) -> Unit)?,
    private val resource: FMPResourceV1,
    private val cache: File,
    private val isResume: Boolean,
    private val headersDelta: Map<String, String>,
    private val restart: Ref.BooleanRef,
    private val processingTime: Ref.LongRef,
    private val isCached: Boolean,
    private val downloadSize: Ref.IntRef,
    private val isDataReceived: Ref.BooleanRef,
    private val meta: FMPResult<FMPResource.Meta>,
) : (HTTP.Connection) -> ByteArray {
    override fun invoke(connection: HTTP.Connection): ByteArray {

        // Progress starts at 0.2 of the interpolated range, and record passes later move it from
        // 0.3 toward 1.0.
        onProgress?.invoke(resource.interpolation.value(0.2))
        // Not Modified carries no body, so both the cache and the database are left as they are.
        if (connection.code == 304) {
            return byteArrayOf()
        }

        //clear cache if full resource
        if (connection.code == 200) {
            // A full 200 body replaces any earlier partial bytes; other 2xx codes keep the file so
            // the append below continues it.
            cache.delete()
            cache.createNewFile()
        }

        //appends the network response to the cache
        // Only a 2xx answer has a body to keep; an error answer is read below as an error.
        if (isResume && connection.code / 100 == 2) {

            var read: Int
            val buf = ByteArray(8 * 1024)
            val networkInput = connection.input
            val cacheOutput = FileOutputStream(cache, true)
            // A read of 0 bytes writes nothing; only a negative result ends the copy.
            while (networkInput.read(buf, 0, buf.size).also { read = it } >= 0) {
                if (read != 0) {
                    cacheOutput.write(buf, 0, read)
                }
            }
            cacheOutput.close()
            networkInput.close()

            // An empty cache after the copy means there is nothing to parse, so the method returns
            // before the database is touched.
            if (cache.length() == 0L) {
                cache.delete()
                return byteArrayOf()
            }
        }

        val prepStart = System.currentTimeMillis()
        if (connection.code / 100 == 2) {

            // With no delta headers, the whole database is dropped and reopened before loading.
            if (headersDelta.isEmpty()) {
                resource.database.drop()
                resource.database.open()
            }

            processingTime.element += System.currentTimeMillis() - prepStart

            val buffer = CharArray(8 * 1024)
            val data = StringBuilder()
            val parser: Json.Builder = resource.parser
            val tables = mutableListOf<FMPResourceV1.Table>()
            // Set once the stream has ended with text still buffered, to force a final parse of
            // that leftover.
            var isDataDirty = false
            // Grows by 0.1 for each read pass and is normalized by the interpolation to set
            // progress.
            var loop = 0.0
            var read = 0

            if (isCached) {
                resource.context.log.info(
                    "I0006: ${resource.name}: Кэшируемый ресурс без параметра delta. Работа с ресурсом может быть значительно ускорена при передаче параметра delta(true)"
                )
            }

            // When resuming, records are read from the cache file, which now holds earlier and new
            // bytes, not from the network stream. The reader decodes UTF-8 across reads.
            val input = (if (isResume) cache.inputStream() else connection.input).reader()

            // The loop is left only by a return at end of stream or by an exception.
            while (true) {
                read = input.read(buffer, 0, buffer.size)
                if (read < 0) {
                    // The stream has ended and every record has been handled, so downloading is
                    // finished.
                    if (data.isEmpty()) {

                        cache.delete()
                        val validationStart = System.currentTimeMillis()

                        // Validation runs only if some pass processed data, either in this call or
                        // earlier through the shared flag.
                        if (isDataReceived.element) {
                            // The first etag value is stored without its weak "W/" prefix.
                            connection.headers["etag"]?.get(0)?.let { etag ->
                                resource.writeETag(etag.replace("W/", ""))
                            }

                            resource.writeHashes(connection)

                            input.close()
                            if (!resource.checkIntegrity(resource.database, resource)) {
                                throw DataIntegrityException(
                                    "E0037: Ошибка проверки целостности кэша ресурса $resource"

                                )
                            }
                        }

                        processingTime.element += (System.currentTimeMillis() - validationStart)

                        return byteArrayOf()
                    } else {
                        // A trailing record with no separator after it still needs one more pass.
                        isDataDirty = true
                    }
                } else {
                    // Counts decoded characters, because the input is a reader.
                    downloadSize.element += read
                }

                isDataReceived.element = true
                val processingStart = System.currentTimeMillis()
                // On the final pass read is -1, so nothing is appended.
                if (read > 0) data.appendRange(buffer, 0, read)

                // Parsing runs only when this chunk holds a separator, or on the final pass;
                // otherwise text keeps accumulating.
                // The accumulated text is searched, so a separator split between two reads is found
                // too.
                if (data.contains(FMPResourceV1.SEPARATOR_DATA) || isDataDirty) {
                    // Each iteration consumes one record, so every complete record in the buffer
                    // is handled before the next read.
                    do {
                        // A final leftover without a separator is a whole last record.
                        val end = data.indexOf(FMPResourceV1.SEPARATOR_DATA).let { if (it < 0) data.length else it }
                        val json = parser.from(
                            data.substring(0, end)
                        ).toObject()

                        val name = json["name"]
                        val row = resource.toList(json, "row", "insert_row", "delete_ids")

                        // A table is set up only on the first record with that name in this call.
                        if (tables.none { it.name == name }) {
                            val columns = mutableListOf<FMPResourceV1.Column>()
                            // Column names are wrapped in backticks, with inner backticks doubled.
                            meta.result.output?.firstOrNull { it.name == name }?.columns?.forEach {
                                columns.add(
                                    FMPResourceV1.Column(
                                        name = "`" + it.name.replace("`", "``") + "`",
                                        type = it.type,
                                    )
                                )
                            }

                            // For example, if the meta has 3 columns and the first row has 4
                            // values, an fmp_id BIGINT UNIQUE column is put first. Any other count
                            // mismatch throws. Only the first record of each table is checked.
                            if (row.size == columns.size + 1) {
                                columns.add(
                                    0,
                                    FMPResourceV1.Column(
                                        name = "`fmp_id`",
                                        type = "BIGINT UNIQUE",
                                    )
                                )
                            } else if (row.size != columns.size) {
                                throw OutdatedSchemaException()
                            }

                            // IF NOT EXISTS keeps an existing table and its rows when a delta is
                            // loaded.
                            resource.database.query(
                                StringBuilder()
                                    .append(
                                        "CREATE TABLE IF NOT EXISTS "
                                            .plus(tableName(name))
                                            .plus(" (")
                                    )
                                    .append(columns.joinToString(",") {
                                        "${it.name} ${it.type}"
                                    })
                                    .append(");")
                                    .toString()
                            )

                            tables += FMPResourceV1.Table(
                                cols = columns.joinToString(",") { it.name },
                                name = name,
                                values = StringBuilder(),
                            )
                        }

                        //handling delete_ids
                        if (json.has("delete_ids")) {
                            // Deletes run at once, while inserts wait for the end of the pass, so
                            // in one pass deletes run before the inserts queued in that pass. The
                            // text "null" becomes SQL NULL, and single quotes are doubled.
                            row.forEach {
                                resource.database.query(
                                    "DELETE FROM ${tableName(name)} "
                                        .plus("WHERE `fmp_id` = ")
                                        .plus(if (it == "null") "NULL" else ("'" + it.replace("'", "''") + "'"))
                                        .plus(";")
                                )
                            }
                        } else {
                            // Appends one tuple such as ('1','a'), to the table's pending values.
                            // Every non-null value is quoted as a string.
                            tables.firstOrNull { it.name == name }?.let {
                                it.values.append("(")
                                it.values.append(
                                    row.joinToString(",") {
                                        if (it == "null") "NULL" else ("'" + it.replace(
                                            "'",
                                            "''"
                                        ) + "'")
                                    }
                                )
                                it.values.append("),")
                            }
                        }
                        // Removes the record and its separator. On the final leftover the end goes
                        // past the buffer and is clamped to its length.
                        data.delete(0, end + FMPResourceV1.SEPARATOR_DATA.length)
                    } while (data.contains(FMPResourceV1.SEPARATOR_DATA))
                }

                // Each table with pending tuples gets one INSERT per pass, and deleteCharAt drops
                // the trailing comma from ('1','a'),('2','b'),.
                tables.forEach {
                    if (it.values.isNotEmpty()) {
                        resource.database.query(
                            StringBuilder()
                                .append(
                                    "INSERT INTO "
                                        .plus(tableName(it.name))
                                        .plus("(").plus(it.cols).plus(") VALUES")
                                )
                                .append(it.values.deleteCharAt(it.values.length - 1))
                                .append(";")
                                .toString()
                        )
                        // Clearing the buffer stops rows from being inserted twice on later
                        // passes.
                        it.values.clear()
                    }
                }

                processingTime.element += (System.currentTimeMillis() - processingStart)
                loop += 0.1
                onProgress?.invoke(resource.interpolation.value(0.3 + (0.7 * resource.interpolation.normalize(loop))))
            }
        } else {
            // The error body is JSON whose code becomes -1 when it is missing or not a number.
            val raw = connection.error
            val parser: Json.Builder = resource.parser
            val json = parser.from(raw).toObject()
            val code = json["code"].toIntOrNull() ?: -1
            val message = json["description"]

            return when (code) {
                // A stale or bad ETag clears the stored ETag and sets restart for the caller,
                // without throwing.
                V1.Error.RESOURCE_ETAG_OLD, V1.Error.RESOURCE_ETAG_BAD -> {
                    resource.writeETag("")
                    restart.element = true
                    byteArrayOf()
                }

                else -> throw ServerException(
                    message = message,
                    code = code,
                    raw = raw,
                )
            }

        }
    }

    /**
     * Gives the same resource_name form as FMPTableV1.toString, backtick-quoted with inner
     * backticks doubled. A null name ends in "null".
     */
    private fun tableName(name: String?): String =
        "`" + "${resource}_$name".replace("`", "``") + "`"
}
