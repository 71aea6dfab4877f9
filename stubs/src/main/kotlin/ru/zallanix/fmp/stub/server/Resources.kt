/*
 * Part of the stand-in for the SDK's platform server (see Server.kt): the resources, that is their
 * schema, their rows and the record streams (with deltas) that the SDK downloads.
 */
package ru.zallanix.fmp.stub.server

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.TreeMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * A row's values in column order, the resource version that last wrote it and the one that
 * created it (0 when it may have existed before: seeded, or re-created after a delete).
 */
internal class Row(val values: List<String?>, val version: Long, val created: Long)

internal class Table(val name: String, val columns: List<String>) {
    val rows = TreeMap<Long, Row>()

    /** fmp_id -> the version that deleted it, so deltas can name it. */
    val deleted = HashMap<Long, Long>()
}

internal class Resource(val name: String, val schema: JsonObject, val tables: List<Table>) {
    var version = 1L
    var nextId = 1L
}

/** The `filter(true)` query: `table`, `col_<c>`, `hh_order`, `hh_skip`, `hh_limit`. */
internal class Filter(params: Map<String, String>) {
    val table = params["table"]?.takeIf { it.isNotEmpty() }

    val columns = params.filterKeys { it.startsWith("col_") }
        .map { (k, v) -> k.removePrefix("col_").trim() to v }
        .sortedBy { it.first }
    val order = params["hh_order"].orEmpty().split('+', ' ', ',').filter { it.isNotEmpty() }
    val skip = params["hh_skip"]?.toIntOrNull()
    val limit = params["hh_limit"]?.toIntOrNull()
    val isPaged = skip != null || limit != null

    /** Part of the ETag, so a delta is only computed against an answer for the same filter. */
    val key = md5("$table|$columns|$order|$skip|$limit").take(8)
}

internal fun md5(text: String): String =
    MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

internal class Resources(list: JsonArray) {

    /** Changes with every start, so ETags of an earlier run are unknown to this one. */
    private val epoch = java.lang.Long.toString(System.currentTimeMillis(), 36)

    private val all: Map<String, Resource> = list.mapIndexed { i, it -> load(it as JsonObject, i) }.associateBy { it.name }

    fun schema(): JsonObject = JsonObject(all.mapValues { it.value.schema })

    fun rows(resource: String, table: String): List<Map<String, String?>> {
        val res = all[resource] ?: return emptyList()
        synchronized(res) {
            val t = res.tables.firstOrNull { it.name == table } ?: return emptyList()
            return t.rows.map { (id, row) -> mapOf("fmp_id" to id.toString()) + t.columns.zip(row.values) }
        }
    }

    /** #7 and #8: applies the params' changes, then answers the record stream, a delta or 304. */
    fun rpc(c: Call, name: String): Answer {
        val res = all[name] ?: throw ApiError(404, "No resource $name.")
        val text = c.body.decodeToString()
        val params = if (text.isBlank()) JsonObject(emptyMap()) else try {
            Json.parseToJsonElement(text) as? JsonObject ?: JsonObject(emptyMap())
        } catch (e: Exception) {
            throw ApiError(400, "The params are not JSON: ${e.message}")
        }
        val filter = Filter(c.params)
        synchronized(res) {
            res.change(params)
            return res.stream(c, filter)
        }
    }

    private fun load(o: JsonObject, index: Int): Resource {
        val name = o["name"].text() ?: throw IllegalArgumentException("A resource without a name: $o")
        val input = o["input"] as? JsonObject
        val output = (o["output"] as? JsonArray).orEmpty().mapIndexed { i, it -> argument(it as JsonObject, i) }
        val schema = buildJsonObject {
            put("id", o["id"] ?: JsonPrimitive(index + 1))
            put("name", name)
            put("type", o["type"] ?: JsonPrimitive("table"))
            o["lifetime"]?.takeIf { it !is JsonNull }?.let { put("lifetime", it.text()) }
            put("input", buildJsonObject {
                for (kind in listOf("tabular", "scalar")) {
                    put(kind, JsonArray((input?.get(kind) as? JsonArray).orEmpty().mapIndexed { i, it -> argument(it as JsonObject, i) }))
                }
            })
            put("output", JsonArray(output))
        }
        val tables = output.map { arg ->
            Table(arg["name"].text().orEmpty(), (arg["columns"] as JsonArray).map { (it as JsonObject)["name"].text().orEmpty() })
        }
        val resource = Resource(name, schema, tables)
        val rows = o["rows"] as? JsonObject ?: JsonObject(emptyMap())
        for (table in tables) {
            (rows[table.name] as? JsonArray).orEmpty().forEach { element ->
                val values = (element as JsonArray).map { it.text() }
                val id = if (values.size == table.columns.size + 1) values[0]!!.toLong() else resource.nextId
                table.rows[id] = Row(values.takeLast(table.columns.size), resource.version, 0)
                resource.nextId = maxOf(resource.nextId, id + 1)
            }
        }
        return resource
    }

    /** An Arg of the schema with the ids, types, columns and column sources the client reads filled in. */
    private fun argument(arg: JsonObject, index: Int): JsonObject = buildJsonObject {
        put("id", arg["id"] ?: JsonPrimitive(index + 1))
        put("name", arg["name"] ?: JsonPrimitive(""))
        put("type", arg["type"] ?: JsonPrimitive("table"))
        put("columns", buildJsonArray {
            (arg["columns"] as? JsonArray).orEmpty().forEachIndexed { i, element ->
                val col = element as JsonObject
                val name = col["name"] ?: JsonPrimitive("")
                val type = col["type"] ?: JsonPrimitive("TEXT")
                add(buildJsonObject {
                    put("id", col["id"] ?: JsonPrimitive(i + 1))
                    put("name", name)
                    put("type", type)
                    put("source", col["source"] ?: buildJsonObject {
                        put("name", name)
                        put("type", type)
                    })
                })
            }
        })
        arg.forEach { (k, v) -> if (k !in ARGUMENT_KEYS) put(k, v) }
    }

    /** Applies `upsert_rows` and `delete_ids`; bumps the version when anything changed. */
    private fun Resource.change(params: JsonObject) {
        val next = version + 1
        var changed = false

        fun table(name: String) = tables.firstOrNull { it.name == name } ?: throw ApiError(400, "No table $name in ${this.name}.")

        fun upsert(table: Table, rows: JsonElement?) {
            val list = rows as? JsonArray ?: throw ApiError(400, "upsert_rows for ${table.name} must be an array of rows.")
            list.forEach { element ->
                val o = element as? JsonObject ?: throw ApiError(400, "A row in upsert_rows must be an object by column name.")
                o.keys.firstOrNull { it != "fmp_id" && it !in table.columns }?.let { throw ApiError(400, "No column $it in ${table.name}.") }
                val id = o["fmp_id"].text()?.let { it.toLongOrNull() ?: throw ApiError(400, "Bad fmp_id $it.") } ?: nextId
                val old = table.rows[id]
                val values = table.columns.mapIndexed { i, col -> if (o.containsKey(col)) o[col].text() else old?.values?.get(i) }
                if (old == null || old.values != values) {
                    val created = old?.created ?: if (table.deleted.containsKey(id)) 0 else next
                    table.rows[id] = Row(values, next, created)
                    table.deleted.remove(id)
                    changed = true
                }
                nextId = maxOf(nextId, id + 1)
            }
        }

        fun delete(candidates: List<Table>, ids: JsonElement?) {
            val list = ids as? JsonArray ?: throw ApiError(400, "delete_ids must be an array of fmp_id.")
            list.forEach { element ->
                val id = element.text()?.toLongOrNull() ?: throw ApiError(400, "Bad fmp_id $element.")
                candidates.firstOrNull { it.rows.containsKey(id) }?.let {
                    it.rows.remove(id)
                    it.deleted[id] = next
                    changed = true
                }
            }
        }

        when (val upserts = params["upsert_rows"]) {
            null, JsonNull -> Unit
            is JsonArray -> upsert(tables.firstOrNull() ?: throw ApiError(400, "$name has no output table."), upserts)
            is JsonObject -> upserts.forEach { (t, rows) -> upsert(table(t), rows) }
            else -> throw ApiError(400, "upsert_rows must be an array or an object by table.")
        }
        when (val deletes = params["delete_ids"]) {
            null, JsonNull -> Unit
            is JsonArray -> delete(tables, deletes)
            is JsonObject -> deletes.forEach { (t, ids) -> delete(listOf(table(t)), ids) }
            else -> throw ApiError(400, "delete_ids must be an array or an object by table.")
        }
        if (changed) version = next
    }

    /** The rows of [table] the filter selects, in the order it asks for. */
    private fun view(table: Table, filter: Filter): List<Pair<Long, Row>> {
        fun value(id: Long, row: Row, column: String): String? =
            if (column == "fmp_id") id.toString() else table.columns.indexOf(column).let { if (it < 0) null else row.values[it] }

        val conditions = filter.columns.filter { it.first == "fmp_id" || it.first in table.columns }
        var rows = table.rows.toList().filter { (id, row) ->
            conditions.all { (column, wanted) -> same(value(id, row, column), wanted) }
        }
        val order = filter.order.filter { it == "fmp_id" || it in table.columns }
        if (order.isNotEmpty()) rows = rows.sortedWith { a, b ->
            order.asSequence().map { compare(value(a.first, a.second, it), value(b.first, b.second, it)) }
                .firstOrNull { it != 0 } ?: a.first.compareTo(b.first)
        }
        return rows.drop(filter.skip ?: 0).let { if (filter.limit != null) it.take(filter.limit) else it }
    }

    private fun same(value: String?, wanted: String): Boolean = value == wanted ||
            (value?.toDoubleOrNull() != null && value.toDouble() == wanted.toDoubleOrNull())

    private fun compare(a: String?, b: String?): Int {
        if (a == null || b == null) return compareValues(a, b)
        val x = a.toDoubleOrNull()
        val y = b.toDoubleOrNull()
        return if (x != null && y != null) x.compareTo(y) else a.compareTo(b)
    }

    private fun Resource.stream(c: Call, filter: Filter): Answer {
        val views = (if (filter.table == null) tables else tables.filter { it.name == filter.table })
            .ifEmpty { if (filter.table != null) throw ApiError(404, "No table ${filter.table} in $name.") else emptyList() }
            .map { it to view(it, filter) }
        val etag = "$epoch.$version.${filter.key}"
        val hashes = views.joinToString(";") { (table, rows) ->
            table.name + HASH + md5(rows.map { it.first }.sorted().joinToString("") { "$it;" })
        }
        val headers = mapOf("ETag" to "\"$etag\"", "Cache-Hash-Value" to hashes)
        val sent = c.header("If-None-Match")?.replace("W/", "")?.trim()?.trim('"')
        if (sent == etag) return Answer(304, headers = headers)
        val since = if (sent != null && c.header("X-Delta").equals("auto", ignoreCase = true)) known(sent, filter) else null

        val out = ByteArrayOutputStream()
        fun write(record: JsonObject) {
            out.write(record.toString().toByteArray())
            out.write(SEPARATOR)
        }

        fun row(table: Table, row: Pair<Long, Row>) = buildJsonObject {
            put("name", table.name)
            put("row", buildJsonArray {
                add(row.first)
                row.second.values.forEach { add(it) }
            })
        }

        fun deletes(table: Table, ids: Collection<Long>) = buildJsonObject {
            put("name", table.name)
            put("delete_ids", buildJsonArray { ids.forEach { add(it) } })
        }

        for ((table, rows) in views) {
            if (since == null) {
                rows.forEach { write(row(table, it)) }
                continue
            }
            // The client inserts plainly (fmp_id is UNIQUE), so every changed id is deleted first;
            // deleting an id it doesn't have is harmless. Its reader needs a row as a table's first
            // record and runs deletes at once but inserts at the end of each read, hence: one row
            // (a new one if there is, which needs no delete), the deletes, then the other rows.
            val ids = (table.deleted.filterValues { it > since }.keys + table.rows.filterValues { it.version > since }.keys).toSortedSet()
            if (ids.isEmpty()) continue
            val changed = rows.filter { it.second.version > since }
            val first = changed.firstOrNull { it.second.created > since } ?: changed.firstOrNull() ?: rows.firstOrNull()
                ?: throw ApiError(1013, "The delta can't be expressed; load in full.", 409)
            write(row(table, first))
            write(deletes(table, (if (first.second.created > since) ids - first.first else ids + first.first).sorted()))
            changed.filter { it !== first }.forEach { write(row(table, it)) }
        }
        return Answer(200, out.toByteArray(), headers, "application/x-tablestream")
    }

    /** The version of an ETag this run issued for the same filter; else 409 with code 1013. */
    private fun Resource.known(etag: String, filter: Filter): Long {
        val parts = etag.split('.')
        val version = parts.getOrNull(1)?.toLongOrNull()
        if (parts.size != 3 || parts[0] != epoch || parts[2] != filter.key || version == null || version > this.version) {
            throw ApiError(1013, "Unknown ETag $etag; load in full.", 409)
        }
        if (filter.isPaged) throw ApiError(1013, "No delta for a paged request; load in full.", 409)
        return version
    }

    private companion object {
        const val HASH = "-Hash%3A"
        val ARGUMENT_KEYS = setOf("id", "name", "type", "columns")
        val SEPARATOR = byteArrayOf(0xFF.toByte(), 0x0D, 0x0A)
    }
}
