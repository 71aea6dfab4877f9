/*
 * Wraps one database file path and forwards each operation to an injected DatabaseKernel, turning
 * the kernel's JSON responses into FMPResult values. Calls pass the path plus SQL, resource names
 * or the context's encryption key to the kernel, run the reply through parseResponse, and where
 * needed parse it with Gson into the private response classes at the bottom. Two flags, isOpen and
 * isResourcesDownloaded, carry state between calls, and most methods are @Synchronized on the
 * instance. Kernel-facing methods catch any exception and return a failed FMPResult carrying the
 * exception text instead of throwing. Instances come only from Builder, which requires a path.
 */
package ru.zallanix.fmp.`object`.v1

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.File
import ru.zallanix.fmp.Util
import ru.zallanix.fmp.contract.fmp.FMPDatabase
import ru.zallanix.fmp.contract.fmp.FMPResource
import ru.zallanix.fmp.contract.fmp.FMPTable
import ru.zallanix.fmp.contract.kernel.DatabaseKernel
import ru.zallanix.fmp.model.FMPCommonObject
import ru.zallanix.fmp.model.FMPContext
import ru.zallanix.fmp.model.FMPIndex
import ru.zallanix.fmp.model.FMPInject
import ru.zallanix.fmp.model.FMPResult
import ru.zallanix.fmp.model.json.Response

internal class FMPDatabaseV1 private constructor(
    builder: Builder
) : FMPCommonObject(), FMPDatabase {
    /**
     * Builder.build rejects a null path before calling the private constructor, so this assertion
     * holds for instances made there.
     */
    override val path = builder.path!!
    private val context = builder.context
    /**
     * The kernel is supplied through the FMPInject property delegate rather than passed in by the
     * builder.
     */
    private val kernel: DatabaseKernel by FMPInject.inject<DatabaseKernel>()

    /**
     * Becomes true on the first successful open and is cleared only by a close that the kernel
     * confirms.
     */
    private var isOpen = false
    /**
     * Set by downloadResources and read by prepareResources to skip repeat downloads.
     */
    private var isResourcesDownloaded = false

    override fun toString(): String = path

    /**
     * Identity is the path alone, so any FMPDatabase implementation with the same path counts as
     * equal.
     */
    override fun equals(other: Any?): Boolean =
        if (other is FMPDatabase) other.path == this.path else false

    /**
     * Hashes the path through toString, which keeps hashCode consistent with equals.
     */
    override fun hashCode(): Int = toString().hashCode()

    @Synchronized
    override fun open(): FMPResult<Boolean> = try {
        Util.log(this, "open()")
        this.context.index.add(FMPIndex.Type.DATABASE, this.path)
        // Because of the short-circuit ||, openBase is skipped once isOpen is true, so a second
        // open call does not reopen the base. The index entry is added on every call, even a
        // repeated one.
        isOpen = isOpen || kernel.openBase(this.path, context.encryptionKey)

        // SQLite temp files go to the database's directory
        parseResponse(kernel.query(this.path, "PRAGMA temp_store_directory = '${this.path.substringBeforeLast('/')}'", -1))

        FMPResult("", "", isOpen, isOpen)
    } catch (e: Exception) {
        Util.log(this, "open()", e)
        FMPResult("", e.toString(), false, false)
    }

    @Synchronized
    override fun close(): FMPResult<Boolean> = try {
        Util.log(this, "close()")
        // Closing a database that is not open counts as success without calling the kernel.
        val isClosed = if (isOpen) kernel.closeBase(this.path) else true
        // If the kernel fails to close, isOpen stays true so a later close tries again.
        if (isClosed) isOpen = false
        FMPResult("", "", isClosed, isClosed)
    } catch (e: Exception) {
        Util.log(this, "close()", e)
        FMPResult("", e.toString(), false, false)
    }

    @Synchronized
    override fun query(
        query: String
    ): FMPResult<String> = try {
        Util.log(this, "query(query = $query)")
        // The raw kernel JSON is returned both as the raw field and as the value.
        parseResponse(kernel.query(this.path, query, -1)).let {
            FMPResult(it.raw, it.error, it.isOK, it.raw)
        }
    } catch (e: Exception) {
        Util.log(this, "query(query = $query)", e)
        FMPResult("", e.toString(), false, "")
    }

    override fun getTableName(
        table: FMPTable
    ): FMPResult<String> = try {
        Util.log(this, "getTableName(table = $table) : resource = ${table.resource}")
        // A table without a resource throws here, and the catch below turns that into a failed
        // result.
        val resource = table.resource ?: throw IllegalStateException("Resource not specified")
        val response = parseResponse(kernel.getTablesName(this.path, resource.name, resource.params, -1))
        val tableNames = gson.fromJson(response.raw, TableNameResult::class.java)
        // Picks the first record whose name contains table.name as a substring. For example,
        // "orders" would match "res_orders" or "orders_archive", whichever comes first. Any
        // missing level or no match yields "".
        FMPResult(response.raw, tableNames.error, tableNames.isOK, tableNames.result?.database?.records?.firstOrNull { it.name?.contains(table.name) == true }?.name ?: "")
    } catch (e: Exception) {
        Util.log(this, "getTableName(table = $table [${table.resource?.params}])", e)
        FMPResult("", e.toString(), false, "")
    }

    @Synchronized
    override fun dropCache(
        resource: FMPResource
    ): FMPResult<Boolean> = try {
        Util.log(this, "dropCache(resource = $resource)")
        val result = parseResponse(
            kernel.dropCache(
                this.path,
                resource.name,
                if (resource.isLocalCached) resource.params else "",
                -1
            )
        )
        FMPResult(result.raw, result.error, result.isOK, result.isOK)
    } catch (e: Exception) {
        Util.log(this, "dropCache()", e)
        FMPResult("", e.toString(), false, false)
    }

    @Synchronized
    override fun drop(): FMPResult<Boolean> = try {
        Util.log(this, "drop()")
        // The close result is ignored; deletion is attempted either way.
        close()
        // SQLite's write-ahead log (-wal) and shared-memory (-shm) companions are deleted only if
        // present. Boolean `and` evaluates both sides, so each delete runs even after an earlier
        // failure, and isDeleted is true only if every attempted delete succeeded.
        var isDeleted = File(this.path).delete()
        val cacheWal = File(this.path + "-wal")
        val cacheShm = File(this.path + "-shm")
        if (cacheWal.exists())
            isDeleted = isDeleted and cacheWal.delete()
        if (cacheShm.exists())
            isDeleted = isDeleted and cacheShm.delete()
        // The index entry is removed whether or not the files were deleted.
        context.index.remove(this.path)

        FMPResult("", "", isDeleted, isDeleted)
    } catch (e: Exception) {
        Util.log(this, "drop()", e)
        FMPResult("", e.toString(), false, false)
    }

    override fun getResources(): FMPResult<List<FMPResource>> = try {
        Util.log(this, "getResources()")
        val result = parseResponse(
            kernel.query(
                this.path,
                "SELECT * FROM hyperhive_resources;",
                -1
            )
        )
        // Each record's schema field is itself JSON text, so it is parsed a second time below into
        // resourceObject. One malformed schema fails the whole call with an empty list.
        val gsonScheme = gson.fromJson(result.raw, GSONScheme::class.java)
        for (record in gsonScheme.result.database.records)
            record.resourceObject = gson.fromJson(record.schema, GSONScheme.Resource::class.java)
        val resources = mutableListOf<FMPResource>().apply {
            for (record in gsonScheme.result.database.records) {
                val inputTabulars = mutableListOf<FMPResource.Meta.InputType>()
                val inputScalars = mutableListOf<FMPResource.Meta.InputType>()
                val outputs = mutableListOf<FMPResource.Meta.Output>()

                record.resourceObject.input
                    ?.tabular
                    ?.forEach {
                        inputTabulars.add(it.toMetaInputType())
                    }
                record.resourceObject.input
                    ?.scalar
                    ?.forEach {
                        inputScalars.add(it.toMetaInputType())
                    }
                record.resourceObject.output?.forEach {
                    outputs.add(it.toMetaOutput())
                }
                // Each record becomes an FMPResourceV1 sharing this database's context. Missing
                // meta fields default to 0 or "".
                val builder = FMPResourceV1.Builder(context)
                builder.setName(record.resource)
                builder.setMeta(
                    FMPResource.Meta(
                        record.resourceObject.id ?: 0,
                        record.resourceObject.name ?: "",
                        record.resourceObject.type ?: "",
                        FMPResource.Meta.Input(
                            inputTabulars,
                            inputScalars
                        ),
                        outputs,
                        record.resourceObject.lifetime ?: ""
                    )
                )
                this.add(builder.build())
            }
        }
        // On success the raw and error fields are empty and only the list is returned.
        FMPResult("", "", true, resources)
    } catch (e: Exception) {
        Util.log(this, "getResources()", e)
        FMPResult("", e.toString(), false, emptyList())
    }

    @Synchronized
    override fun downloadResources(): FMPResult<Boolean> = try {
        Util.log(this, "downloadResources()")
        val result = parseResponse(kernel.v6Resources(this.path, context.encryptionKey, "",-1))
        // The flag tracks the latest download's outcome, so a failed later download clears it.
        isResourcesDownloaded = result.isOK
        FMPResult(result.raw, result.error, result.isOK, result.isOK)
    } catch (e: Exception) {
        Util.log(this, "downloadResources()", e)
        FMPResult("", e.toString(), false, false)
    }

    /**
     * Returns a builder preset with the same context and path; the caller may change the path
     * before building.
     */
    override fun copy(): FMPDatabase.Builder = Builder(context)
        .path(this.path)

    @Synchronized
    internal fun prepareResources() = try {
        isResourcesDownloaded || downloadResources().status
    } catch (e: Exception) {
        Util.log(this, "prepareResources()", e)
        false
    }

    class Builder(
        val context: FMPContext
    ) : FMPDatabase.Builder {
        /**
         * Stays null until path() is called; build refuses to proceed without it.
         */
        var path: String? = null

        override fun path(
            path: String
        ): FMPDatabase.Builder = this.apply {
            this.path = path
        }

        override fun build(): FMPDatabase {
            if (path == null)
                throw IllegalStateException("Path not specified")
            return FMPDatabaseV1(this)
        }
        /**
         * Delegates to the two-argument fromJSON with FMPDatabaseV1 as the target class.
         */
        override fun fromJSON(json: String): FMPDatabase = fromJSON(json, FMPDatabaseV1::class.java)
    }

    /**
     * Maps the table-list reply shape result.database.records[].name. Every level is nullable, so
     * a missing level ends the lookup in getTableName with "".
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

    /**
     * Maps hyperhive_resources rows: each record carries the resource name and its schema as a
     * JSON string. Unlike TableNameResult, the envelope fields default to non-null objects.
     */
    private class GSONScheme : Response() {
        @Expose
        @SerializedName("result")
        var result: Result = Result()

        inner class Result {
            @Expose
            @SerializedName("database")
            internal var database: Database = Database()
        }

        inner class Database {
            @Expose
            @SerializedName("records")
            internal var records: List<Record> = emptyList()
        }

        inner
        class Record {
            @Expose
            @SerializedName("resource")
            internal var resource: String = ""
            @Expose
            @SerializedName("schema")
            internal var schema: String = ""
            internal var resourceObject: Resource = Resource()
        }
        inner
        class Resource {
            @Expose
            @SerializedName("id")
            var id: Int? = null
            @Expose
            @SerializedName("name")
            var name: String? = null
            @Expose
            @SerializedName("type")
            var type: String? = null
            @Expose
            @SerializedName("input")
            var input: Input? = null
            @Expose
            @SerializedName("output")
            var output: List<Output>? = null
            @Expose
            @SerializedName("lifetime")
            var lifetime: String? = null
        }

        inner
        class Input {
            @Expose
            @SerializedName("tabular")
            var tabular: List<InputType>? = null
            @Expose
            @SerializedName("scalar")
            var scalar: List<InputType>? = null
        }

        inner
        class InputType {
            @Expose
            @SerializedName("name")
            var name: String? = null
            @Expose
            @SerializedName("columns")
            var columns: List<Column>? = null
        }

        inner
        class Output {
            @Expose
            @SerializedName("id")
            var id: Int? = null
            @Expose
            @SerializedName("name")
            var name: String? = null
            @Expose
            @SerializedName("columns")
            var columns: List<Column>? = null
        }

        inner
        class Column {
            @Expose
            @SerializedName("id")
            var id: Int? = null
            @Expose
            @SerializedName("name")
            var name: String? = null
            @Expose
            @SerializedName("type")
            var type: String? = null
            @Expose
            @SerializedName("source")
            var source: Source? = null
        }

        class Source {
            @Expose
            @SerializedName("name")
            var name: String? = null
            @Expose
            @SerializedName("type")
            var type: String? = null
        }
    }

    /**
     * These converters copy nullable parsed fields into FMPResource.Meta types, replacing null
     * with 0, "" or an empty list.
     */
    private fun GSONScheme.InputType.toMetaInputType() = FMPResource.Meta.InputType(
        this.name ?: "",
        this.columns?.map { it.toMetaColumn() } ?: emptyList()
    )

    private fun GSONScheme.Output.toMetaOutput() = FMPResource.Meta.Output(
        this.id ?: 0,
        this.name ?: "",
        this.columns?.map { it.toMetaColumn() } ?: emptyList(),
    )

    /**
     * Unlike the other fields, source is left null when absent rather than defaulted.
     */
    private fun GSONScheme.Column.toMetaColumn() = FMPResource.Meta.Column(
        this.id ?: 0,
        this.name ?: "",
        this.type ?: "",
        this.source?.toMetaSource()
    )

    private fun GSONScheme.Source.toMetaSource() = FMPResource.Meta.Source(
        this.name ?: "",
        this.type ?: ""
    )
}
