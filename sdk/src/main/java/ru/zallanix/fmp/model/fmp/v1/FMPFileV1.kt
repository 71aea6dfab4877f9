/*
 * Moves one file or directory between a remote path on a mount and either a local path or a
 * caller's stream, over HTTP. The nested Builder normalises the paths and checks the options
 * before the private constructor runs, and rebuild() returns a Builder with the same settings.
 * Each public operation opens an Analytics record, runs its request or file access, adds the HTTP
 * stats, calls finale(), and catches exceptions into an FMPResult with a fallback value. Downloads
 * go through a ".tmp" cache next to the local path, optionally encrypted behind a leading IV, and
 * can resume with a Range header; read() decrypts that layout. Directory operations recurse
 * through child instances made by getChildFile or lsLocal, limited by depth, while download and
 * deleteLocal lock the local path in context.sync and upload and read wait on it.
 */
package ru.zallanix.fmp.model.fmp.v1

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import kotlin.math.max

import ru.zallanix.fmp.FMPFile
import ru.zallanix.fmp.FMPResponse
import ru.zallanix.fmp.FMPResult
import ru.zallanix.fmp.exception.FileIOException
import ru.zallanix.fmp.exception.IOException
import ru.zallanix.fmp.exception.NotFoundException
import ru.zallanix.fmp.exception.StateException
import ru.zallanix.fmp.exception.UnknownException
import ru.zallanix.fmp.exception.UnsupportedException
import ru.zallanix.fmp.model.analytics.Analytics
import ru.zallanix.fmp.model.api.V1
import ru.zallanix.fmp.model.encryption.Encryption
import ru.zallanix.fmp.model.ext.exceptOnError
import ru.zallanix.fmp.model.ext.exceptResult
import ru.zallanix.fmp.model.ext.safe
import ru.zallanix.fmp.model.ext.toFmpResult
import ru.zallanix.fmp.model.ext.write
import ru.zallanix.fmp.model.fmp.FMPContext
import ru.zallanix.fmp.model.http.HTTP
import ru.zallanix.fmp.model.mapper.FMPResponseMapper
import ru.zallanix.fmp.model.serialization.Json

/**
 * The constructor is private, so instances come only from Builder.build() or getChildFile(). When
 * input or output is set, it takes the place of the local file.
 */
internal class FMPFileV1 private constructor(
    internal val context: FMPContext,
    internal val input: InputStream?,
    internal val output: OutputStream?,
    override val depth: Int,
    override val encryption: Boolean,
    override val isDirectory: Boolean,
    override val local: String,
    override val mount: String,
    override val remote: String,
) : FMPFile {

    /**
     * Resolved from context.di again on every access, because this is a getter and not a stored
     * value.
     */
    private val parser: Json.Builder get() = context.di.get()
    /**
     * substringAfterLast returns the whole string when there is no '/'. A remote of "./" yields
     * "", so the name falls back to the last segment of local, for example "x" for "/data/x".
     */
    override val name: String get() = remote.substringAfterLast('/').ifEmpty { local.substringAfterLast('/') }
    /**
     * When true, upload skips the local existence check, and downloadFile neither creates parent
     * directories nor renames the cache.
     */
    private val isStream = input != null || output != null
    /**
     * For example, a local of "/data/a.bin" gives "/data/a.bin.tmp".
     */
    private val cachePath get() = "$local.tmp"

    companion object {

        private const val BUFFER_SIZE = 8192
        /**
         * This is the value of a listing entry's "type" field that marks a directory, and
         * isDirectoryByType compares against it.
         */
        private const val TAG_DIRECTORY = "directory"
    }

    /**
     * By default encryption is on, depth is unbounded and both paths are empty.
     */
    class Builder(val context: FMPContext) : FMPFile.Builder {

        private var remote = ""
        private var mount = ""
        /**
         * build() clamps this with max(0, depth), so a negative depth such as -3 becomes 0.
         */
        private var depth = Int.MAX_VALUE
        private var isDirectory = false
        private var local = ""
        private var encryption = true
        private var input: InputStream? = null
        private var output: OutputStream? = null

        override fun remote(path: String): FMPFile.Builder = apply {
            // Leading "." and ".." segments and the slashes around are removed, so "./a/" becomes
            // "a" and ".a" stays. A path that becomes empty maps to "./".
            remote = path.trim('/').split('/').dropWhile { it == "." || it == ".." }.joinToString("/").ifEmpty { "./" }
        }

        override fun mount(mount: String): FMPFile.Builder = apply {
            this.mount = mount
        }

        override fun directory(directory: Boolean): FMPFile.Builder = apply {
            this.isDirectory = directory
        }

        override fun depth(depth: Int): FMPFile.Builder = apply {
            this.depth = depth
        }

        override fun local(path: String): FMPFile.Builder = apply {
            // Trailing slashes are trimmed so that getChildFile's "$local/$name" never doubles a
            // slash. For example, "/tmp/d/" becomes "/tmp/d".
            this.local = path.trimEnd('/')
        }

        override fun encryption(encryption: Boolean): FMPFile.Builder {
            this.encryption = encryption
            return this
        }

        override fun input(stream: InputStream): FMPFile.Builder {
            this.input = stream
            return this
        }

        override fun output(stream: OutputStream): FMPFile.Builder {
            this.output = stream
            return this
        }

        override fun build(): FMPFile {
            // A local path and a stream are mutually exclusive, and a directory cannot take a
            // stream. These checks run only here; getChildFile builds children without them.
            if (local.isNotEmpty() && (input != null || output != null)) throw StateException("Единовременно возможно указать только local или input/output.")
            if (isDirectory && (input != null || output != null)) throw StateException("Невозможно указать input/output для директории.")
            return FMPFileV1(
                context = context,
                input = input,
                output = output,
                depth = max(0, depth),
                encryption = encryption,
                isDirectory = isDirectory,
                local = local,
                mount = mount,
                remote = remote,
            )
        }
    }

    override fun toString() = "$mount://$remote : $local"

    /**
     * The context is compared by identity. Depth, encryption, isDirectory and the streams play no
     * part, so two instances that differ only in those are equal.
     */
    override fun equals(other: Any?) = other is FMPFileV1
            && other.context === context
            && other.mount == mount
            && other.remote == remote
            && other.local == local

    /**
     * Equal instances share mount, remote and local, so they produce the same string and therefore
     * the same hash.
     */
    override fun hashCode() = toString().hashCode()

    /**
     * Uses the private search with a substring test on each entry's name. Any failure becomes an
     * empty list that carries the exception.
     */
    override fun search(search: String, ignoreCase: Boolean): FMPResult<List<FMPFile>> = try {
        val analytics = Analytics(this, context, "search", mapOf("search" to search, "ignoreCase" to ignoreCase.toString()))
        search { it.contains(search, ignoreCase) }.also {
            // Response stats come back in FMPResult form, so they are mapped to HTTP.Stats before
            // Analytics records them.
            it.response?.stats?.also { stats -> analytics.hadHttp(FMPResponseMapper.toHttpStats(stats)) }
            analytics.finale()
        }
    } catch (e: Exception) {
        context.log.error("$this : search(search = $search, ignoreCase = $ignoreCase) : $e")
        e.exceptResult(emptyList())
    }

    override fun search(regex: Regex): FMPResult<List<FMPFile>> = try {
        val analytics = Analytics(this, context, "search", mapOf("regex" to regex.toString()))
        search { regex.containsMatchIn(it) }.also {
            it.response?.stats?.also { stats -> analytics.hadHttp(FMPResponseMapper.toHttpStats(stats)) }
            analytics.finale()
        }
    } catch (e: Exception) {
        context.log.error("$this : search(regex = $regex) : $e")
        e.exceptResult(emptyList())
    }

    /**
     * The local path stays locked for the whole transfer, and the finally block releases it on
     * every exit.
     */
    override fun download(): FMPResult<Boolean> = try {
        context.sync.lock(local)
        val analytics = Analytics(this, context, "download", mapOf())
        when {
            isDirectory -> downloadDirectory()
            else -> downloadFile()
        }.also {
            // downloadFile and downloadDirectory can return an exception inside the result as well
            // as throw one. This logs the returned kind.
            it.exception?.also { ex -> context.log.error("$this : download() : $ex") }
            it.response?.stats?.also { stats -> analytics.hadHttp(FMPResponseMapper.toHttpStats(stats)) }
            analytics.finale()
        }
    } catch (e: SecurityException) {
        context.log.error("$this : download() : $e")
        FileIOException(e).exceptResult(false)
    } catch (e: IOException) {
        context.log.error("$this : download() : $e")
        FileIOException(e).exceptResult(false)
    } catch (e: Exception) {
        context.log.error("$this : download() : $e")
        e.exceptResult(false)
    } finally {
        context.sync.unlock(local)
    }

    override val meta: FMPResult<FMPFile.Meta> get() = try {
        val analytics = Analytics(this, context, "getMeta", mapOf())
        // The Analytics record is created before this check, so for a directory it is never
        // finished.
        if (isDirectory) throw UnsupportedException("Метаданные директорий не поддерживаются.")

        val http: HTTP.Builder by context.di.inject()
        val response = http
            .address(context.address + V1.fileMeta(mount, remote))
            .build()
            .request()
            .exceptOnError()
        context.log.debug("$this : meta : response = $response", true)

        // Only the "stat" object of the response is read. Each field passes through
        // getLongOrDefault, so a missing or non-numeric field becomes -1.
        val json = parser.from(response.data.decodeToString()).toObject().getObject("stat")
        context.log.debug("$this : meta : json = ${response.data.decodeToString()}", true)

        // The arguments are positional and must stay in the order of FMPFile.Meta's constructor.
        FMPFile.Meta(
            json.getLongOrDefault("st_mode"),
            json.getLongOrDefault("st_ino"),
            json.getLongOrDefault("st_dev"),
            json.getLongOrDefault("st_nlink"),
            json.getLongOrDefault("st_uid"),
            json.getLongOrDefault("st_gid"),
            json.getLongOrDefault("st_size"),
            json.getLongOrDefault("st_atime_ns"),
            json.getLongOrDefault("st_mtime_ns"),
            json.getLongOrDefault("st_ctime_ns"),
            json.getLongOrDefault("st_blocks"),
            json.getLongOrDefault("st_blksize"),
            json.getLongOrDefault("st_rdev"),
        ).let {
            analytics.hadHttp(response.stats)
            analytics.finale()
            response.toFmpResult(it)
        }
    } catch (e: Exception) {
        context.log.error("$this : meta : $e")
        e.exceptResult(FMPFile.Meta())
    }

    /**
     * The endpoint is chosen by isDirectory, and both are called with DELETE. A non-success
     * response is thrown by exceptOnError and turned into false.
     */
    override fun deleteRemote(): FMPResult<Boolean> = try {
        val analytics = Analytics(this, context, "deleteRemote", mapOf())
        (if (isDirectory) V1.fileDirDelete(mount, remote)
        else V1.fileDelete(mount, remote))
            .let {
                val http: HTTP.Builder by context.di.inject()
                http
                    .address(context.address + it)
                    .method(HTTP.Method.DELETE)
                    .build()
                    .request()
                    .exceptOnError()
            }.also {
                analytics.hadHttp(it.stats)
                analytics.finale()
            }.toFmpResult()
    } catch (e: Exception) {
        context.log.error("$this : deleteRemote() : $e")
        e.exceptResult(false)
    }

    /**
     * A missing file is not an exception here. The result has status false with a
     * NotFoundException, and result holds the return of delete(), which is false.
     */
    override fun deleteLocal(): FMPResult<Boolean> = try {
        context.sync.lock(local)
        val analytics = Analytics(this, context, "deleteLocal", mapOf())
        val file = File(local)
        val isExists = file.exists()

        if (!isExists) context.log.warning("$this : deleteLocal() : Файл не существует.")

        // deleteRecursively removes a directory's contents first. A plain delete() on a non-empty
        // directory returns false.
        val result = if (isDirectory) file.deleteRecursively() else file.delete()
        val exception = if (isExists) null else NotFoundException()
        analytics.finale()
        // Status tells whether the file existed, while result tells whether it was removed.
        FMPResult(status = exception == null, result = result, exception = exception)
    } catch (e: SecurityException) {
        context.log.error("$this : deleteLocal() : $e")
        FileIOException(e).exceptResult(false)
    } catch (e: IOException) {
        context.log.error("$this : deleteLocal() : $e")
        FileIOException(e).exceptResult(false)
    } catch (e: Exception) {
        context.log.error("$this : deleteLocal() : $e")
        e.exceptResult(false)
    } finally {
        context.sync.unlock(local)
    }

    /**
     * upload waits on the local path instead of locking it, so it does not start while download or
     * deleteLocal holds the lock.
     */
    override fun upload(): FMPResult<Boolean> = try {
        context.sync.wait(local)
        val analytics = Analytics(this, context, "upload", mapOf())
        val stats = HTTP.Stats()

        if (!isStream && !File(local).exists()) throw NotFoundException()

        var result: FMPResult<Boolean>? = null
        if (isDirectory) {
            // With depth 0 nothing is sent and result stays null, so the UnknownException below is
            // thrown.
            if (depth > 0) {
                // Children are listed before the remote directory is created, and a failing mkdir
                // is rethrown before any child is sent.
                val content = lsLocal()
                result = mkdir().also { it.exception?.also { ex -> throw ex } }
                for (file in content) {
                    // The child's depth is one less than this one. The first child that fails
                    // throws, which skips the remaining children and yields false in the catch
                    // below.
                    result = file.rebuild()
                        .depth(depth - 1)
                        .build()
                        .upload()
                        .also { it.response?.stats?.also { s -> stats.add(FMPResponseMapper.toHttpStats(s)) } }
                        .also { it.exception?.also { ex -> throw ex } }
                }
            }
        } else {
            // A single file is sent with PUT, and the request body is the caller's input stream or
            // the local file, as stored.
            val http: HTTP.Builder by context.di.inject()
            result = http
                .address(context.address + V1.fileUpload(mount, remote))
                .method(HTTP.Method.PUT)
                .headers(mapOf("Content-Disposition" to "inline; filename=$name"))
                .build()
                .request { connection ->
                    val stream = input ?: FileInputStream(File(local))
                    // The source is copied into the connection in BUFFER_SIZE chunks through the
                    // imported write extension.
                    connection.output.write(stream, BUFFER_SIZE).flush()
                    // The response body is read and discarded. The empty array returned below
                    // becomes the response data.
                    connection.input.readBytes()
                    stream.close()
                    ByteArray(0)
                }
                .exceptOnError()
                .also { stats.add(it.stats) }
                .toFmpResult()
        }
        analytics.finale()
        // For a directory, the result is that of the last child uploaded, or of mkdir when it has
        // none.
        result ?: throw UnknownException(null, "Ошибка выгрузки файлов.")
    } catch (e: SecurityException) {
        context.log.error("$this : upload() : $e")
        FileIOException(e).exceptResult(false)
    } catch (e: IOException) {
        context.log.error("$this : upload() : $e")
        FileIOException(e).exceptResult(false)
    } catch (e: Exception) {
        context.log.error("$this : upload() : $e")
        e.exceptResult(false)
    }

    /**
     * Lists one level with depth 1. A child whose name getChildFile rejects throws, so the whole
     * call returns an empty list with that exception.
     */
    override fun ls(): FMPResult<List<FMPFile>> = try {
        val analytics = Analytics(this, context, "ls", mapOf())
        if (!isDirectory) throw StateException("$name не указан как директория.")
        val http: HTTP.Builder by context.di.inject()
        http
            .address(context.address + V1.fileListDirectory(mount, remote, 1))
            .build()
            .request()
            .exceptOnError()
            .let {
                parser.from(it.data.decodeToString())
                    .toObject()
                    .getArray("children")
                    .let { array ->
                        (0  until array.size)
                            .map { array.getObject(it) }
                            .map { getChildFile(it.get("name"), it.get("type")) }
                    }
                    .let { list ->
                        analytics.hadHttp(it.stats)
                        analytics.finale()
                        it.toFmpResult<List<FMPFile>>(list)
                    }
            }
    } catch (e: Exception) {
        context.log.error("$this : ls() : $e")
        e.exceptResult(emptyList())
    }

    /**
     * A directory exists when ls() succeeds. A file exists when meta reports a size of 0 or more,
     * and a size of -1 from getLongOrDefault counts as absent.
     */
    override fun existsRemote(): FMPResult<Boolean> = try {
        val analytics = Analytics(this, context, "existsRemote", mapOf())
        (if (isDirectory) ls() else meta)
            .let {
                val exists = when (val value = it.result) {
                    is FMPFile.Meta -> value.size >= 0L
                    is List<*> -> it.status
                    else -> throw UnknownException(StateException("$it"))
                }
                it.response?.stats?.also { stats -> analytics.hadHttp(FMPResponseMapper.toHttpStats(stats)) }
                analytics.finale()
                // The status reflects only whether the inner call raised an exception. It does not
                // say whether the file exists.
                FMPResult(it.exception == null, exists, it.response, it.exception)
            }
    } catch (e: Exception) {
        context.log.error("$this : existsRemote() : $e")
        e.exceptResult(false)
    }

    /**
     * The status is true whenever exists() returns, whatever the answer. Only an exception gives
     * false status.
     */
    override fun existsLocal(): FMPResult<Boolean> = try {
        val analytics = Analytics(this, context, "existsLocal", mapOf())
        File(local)
            .exists()
            .also { analytics.finale() }
            .let { FMPResult(true, it) }
    } catch (e: SecurityException) {
        context.log.error("$this : existsLocal() : $e")
        FileIOException(e).exceptResult(false)
    } catch (e: IOException) {
        context.log.error("$this : existsLocal() : $e")
        FileIOException(e).exceptResult(false)
    } catch (e: Exception) {
        context.log.error("$this : existsLocal() : $e")
        e.exceptResult(false)
    }

    /**
     * Waits on the local path so it does not read a file that download or deleteLocal holds
     * locked.
     */
    override fun read(): FMPResult<ByteArray> = try {
        context.sync.wait(local)
        val analytics = Analytics(this, context, "read", mapOf())
        if (File(local).exists().not()) throw NotFoundException()
        val encryptionBuilder: Encryption.Builder by context.di.inject()
        val localFile = File(local)
        // The read layout mirrors downloadFile: the first ivSize bytes hold the IV, followed by
        // the cipher data.
        val streamLocal = localFile.inputStream().buffered()
        // Encrypted files start with the IV
        val iv = ByteArray(encryptionBuilder.ivSize).also { if (encryption) streamLocal.read(it) }
        val decryptor = encryptionBuilder
            .mode(Encryption.Mode.DECRYPT)
            .iv(iv)
            .build()
        // The buffer is presized to the file length, which is a little above the plain size when
        // the file is encrypted.
        val outputStream = ByteArrayOutputStream(localFile.length().toInt())
        val buf = ByteArray(BUFFER_SIZE)
        var count: Int

        // read returns -1 at the end of the stream, and chunks of zero bytes are skipped.
        while (streamLocal.read(buf).also { count = it } >= 0)
            if (count != 0)
                if (encryption) outputStream.write(decryptor.append(buf, 0, count))
                else outputStream.write(buf, 0, count)
        streamLocal.close()
        // finish emits the decryptor's last output, which append holds back until the end.
        if (encryption) outputStream.write(decryptor.finish(ByteArray(0), 0, 0))
        outputStream.toByteArray()
            .also { analytics.finale() }
            .let { FMPResult(true, it) }
    } catch (e: SecurityException) {
        context.log.error("$this : read() : $e")
        FileIOException(e).exceptResult(ByteArray(0))
    } catch (e: IOException) {
        context.log.error("$this : read() : $e")
        FileIOException(e).exceptResult(ByteArray(0))
    } catch (e: Exception) {
        context.log.error("$this : read() : $e")
        e.exceptResult(ByteArray(0))
    }

    /**
     * Fails with StateException before any request when this instance is not a directory.
     */
    override fun mkdir(): FMPResult<Boolean> = try {
        val analytics = Analytics(this, context, "mkdir", mapOf())
        if (!isDirectory) throw StateException("$name не указан как директория.")
        val http: HTTP.Builder by context.di.inject()
        http
            .address(context.address + V1.fileDirCreate(mount, remote))
            .method(HTTP.Method.PUT)
            .build()
            .request()
            .exceptOnError()
            .also {
                analytics.hadHttp(it.stats)
                analytics.finale()
            }
            .toFmpResult()
    } catch (e: Exception) {
        context.log.error("$this : mkdir() : $e")
        e.exceptResult(false)
    }

    /**
     * The input and output streams are not carried over, so a rebuilt file always uses its local
     * path.
     */
    override fun rebuild(): FMPFile.Builder = Builder(context)
        .depth(depth)
        .directory(isDirectory)
        .encryption(encryption)
        .local(local)
        .mount(mount)
        .remote(remote)

    /**
     * listFiles returns null when local is not a readable directory, and then the list is empty.
     * Each child takes its absolute local path, and its remote goes through Builder.remote
     * normalisation.
     */
    private fun lsLocal(): List<FMPFile> {
        context.log.info("$this : lsLocal()")
        return File(local)
            .listFiles()
            ?.map {
            Builder(context)
                .depth(depth - 1)
                .directory(it.isDirectory)
                .local(it.absolutePath)
                .mount(mount)
                .remote("$remote/${it.name}")
                .build()
        }
            .orEmpty()
    }

    private fun isDirectoryByType(type: String) = type == TAG_DIRECTORY

    /**
     * Prepares the ".tmp" cache and returns the Range header for a resume, or an empty map for a
     * fresh download.
     */
    private fun checkCache(): Map<String, String> {
        context.log.info("$this : checkCache()")
        val encryptionBuilder: Encryption.Builder by context.di.inject()
        val cacheFile = File(cachePath)
        try {
            // Drop an incomplete trailing cipher block
            if (encryption && cacheFile.length() % encryptionBuilder.blockSize != 0L) {
                // For example, with a blockSize of 16 and a 100-byte cache, 100 % 16 = 4, so
                // blocks = 6 and the file is cut to 96 bytes. With an ivSize of 16, the Range
                // header becomes "bytes=80-". A blockSize of 0 throws ArithmeticException, which
                // the empty catch ignores.
                val blocks = cacheFile.length() / encryptionBuilder.blockSize
                val tail = encryptionBuilder.blockSize * blocks
                RandomAccessFile(cacheFile, "rwd").setLength(tail)
            }
        } catch (e: ArithmeticException) {}
        // Resume only when the cache holds more than the IV. With encryption on, a cache of ivSize
        // bytes or fewer has no cipher data, so it is deleted and the download starts over without
        // a Range header.
        // Each whole cipher block stands for one plain block, so the plain offset is the cache
        // length less the IV.
        return if (cacheFile.length() > if (encryption) encryptionBuilder.ivSize else 0)
            mapOf("Range" to "bytes=${cacheFile.length() - if (encryption) encryptionBuilder.ivSize else 0}-")
        else {
            cacheFile.delete()
            mapOf()
        }
    }

    /**
     * Streams one remote file into the cache or the caller's output, encrypting when enabled, and
     * renames the cache to local on success.
     */
    private fun downloadFile(): FMPResult<Boolean> {
        try {
            context.log.info("$this : downloadFile()")
            if (!isStream) File(local.substringBeforeLast('/')).mkdirs()
            val file = File(local)
            val fileCache = File(cachePath)
            val encryptionBuilder: Encryption.Builder by context.di.inject()
            val headersResume = checkCache()
            // On resume the last cipher block of the cache serves as the IV
            if (encryption && headersResume.isNotEmpty()) FileInputStream(fileCache).use { stream ->
                stream.skip(fileCache.length() - encryptionBuilder.blockSize.toLong())
                // The IV goes to the builder before build() below, so the encryptor continues the
                // chain that the cached cipher data ends with.
                ByteArray(encryptionBuilder.blockSize)
                    .also { stream.read(it) }
                    .also { encryptionBuilder.iv(it) }
            }
            val encryptor = encryptionBuilder.mode(Encryption.Mode.ENCRYPT).build()
            // The cache is opened in append mode, so resumed bytes follow the kept whole blocks.
            val streamLocal = output ?: FileOutputStream(fileCache, true)
            val http: HTTP.Builder by context.di.inject()
            return http
                .address(context.address + V1.fileDownload(mount, remote))
                .headers(headersResume)
                .build()
                .request {
                    val streamRemote = it.input.buffered()
                    val buf = ByteArray(BUFFER_SIZE)

                    // Only a fresh download writes the IV first, because a resumed cache already
                    // starts with it. This layout matches the ivSize bytes that read() consumes.
                    if (encryption && headersResume.isEmpty()) streamLocal.write(encryptor.iv)

                    var count = 0
                    // finish runs only after some bytes arrived. With encryption on, an empty body
                    // leaves just the IV in the cache.
                    var hasData = false
                    while (streamRemote.read(buf).also { count = it } >= 0)
                        if (count != 0) {
                            if (encryption) streamLocal.write(encryptor.append(buf, 0, count))
                            else streamLocal.write(buf, 0, count)
                            hasData = true
                        }
                    if (encryption && hasData) streamLocal.write(encryptor.finish(ByteArray(0), 0, 0))
                    streamRemote.close()
                    // This also closes a caller-supplied output stream.
                    streamLocal.close()
                    ByteArray(0)
                }
                .exceptOnError()
                .also {
                    // Only a file-backed download is renamed, and a failed rename throws
                    // StateException instead of returning false.
                    if (!isStream && !fileCache.renameTo(file)) throw StateException("Не удалось переименовать файл назначения.")
                }
                .toFmpResult()
        } finally {
            // safe keeps a failed delete from replacing the result or the exception. The failure
            // is only logged as a warning.
            safe { if (!File(cachePath).delete()) context.log.warning("$this : Не получилось удалить временный файл.") }
        }
    }

    /**
     * Makes one listing request at this depth, then lets each file download itself. Each child's
     * download() locks its own local path.
     */
    private fun downloadDirectory(): FMPResult<Boolean> {
        context.log.info("$this : downloadDirectory()")
        val totalStats = HTTP.Stats()
        val http: HTTP.Builder by context.di.inject()
        return http
            .address(context.address + V1.fileListDirectory(mount, remote, depth))
            .build()
            .request()
            .exceptOnError()
            .also { totalStats.add(it.stats) }
            .let {
                val json = parser.from(it.data.decodeToString()).toObject()
                val responses = mutableListOf<FMPResponse>()
                downloadDirectoryIter(json, depth, responses)
                responses.onEach { rsp -> totalStats.add(FMPResponseMapper.toHttpStats(rsp.stats)) }
                // The first response that carries an exception wins, otherwise the last one is
                // used. With no files found, NotFoundException is thrown.
                FMPResponseMapper.toHttpResponse(
                    responses.firstOrNull { rsp -> rsp.exception != null } ?: responses.lastOrNull() ?: throw NotFoundException()
                )
            }
            .also { it.stats = totalStats }
            .toFmpResult()
    }

    /**
     * Walks the nested "children" arrays of a single listing response, so subdirectories need no
     * further listing request.
     */
    private fun downloadDirectoryIter(json: Json.JsonObject, rDepth: Int, responses: MutableList<FMPResponse>) {
        context.log.info("$this : downloadDirectoryIter(json = $json, rDepth = $rDepth, responses.size = ${responses.size})")
        if (rDepth <= 0) return

        json.getArray("children")
            .let { array ->
                (0  until array.size)
                    .map { array.getObject(it) }
            }
            .onEach { fileJson ->
                val fmpFile = getChildFile(fileJson.get("name"), fileJson.get("type"))
                // A child directory recurses into its own JSON node with one less level. A file
                // download whose result has no response adds nothing to responses.
                if (fmpFile.isDirectory) fmpFile.downloadDirectoryIter(fileJson, rDepth - 1, responses)
                else fmpFile.download().response?.also { responses.add(it) }
            }
    }

    /**
     * Fetches the whole tree once, to depth levels, and searchIter matches against it locally.
     */
    private fun search(predicate: (String) -> Boolean): FMPResult<List<FMPFile>> {
        if (!isDirectory) throw StateException("$name не указан как директория.")

        val http: HTTP.Builder by context.di.inject()
        return http
            .address(context.address + V1.fileListDirectory(mount, remote, depth))
            .build()
            .request()
            .exceptOnError()
            .let {
                // The walk starts at this instance, so the searched directory itself is added when
                // its own name matches.
                mutableListOf<FMPFileV1>().also { result ->
                    searchIter(
                        rDepth = depth,
                        json = parser.from(it.data.decodeToString()).toObject(),
                        predicate = predicate,
                        result = result,
                    )
                }
                .let { list ->
                    context.log.debug("$this : search() : result.size = ${list.size}")
                    it.toFmpResult<List<FMPFile>>(list)
                }
            }
    }

    /**
     * With rDepth 1, this node and its direct children are tested, because each child is called
     * with 0, tests itself, and returns.
     */
    private fun searchIter(
        rDepth: Int,
        json: Json.JsonObject,
        predicate: (String) -> Boolean,
        result: MutableList<FMPFileV1>,
    ) {
        if (predicate(name)) result.add(this)
        if (rDepth <= 0) return

        // Only directories descend into "children". A file stops after its own test.
        if (isDirectory) json
            .getArray("children")
            .let { array ->
                (0  until array.size)
                    .map { array.getObject(it) }
                    .onEach { child ->
                        getChildFile(child.get("name"), child.get("type"))
                            .searchIter(rDepth - 1, child, predicate, result)
                    }
            }
    }

    /**
     * Names that are empty, "." or "..", or that contain '/' or '\\', are rejected, so a child
     * path cannot leave this directory or nest deeper.
     */
    private fun getChildFile(name: String, type: String): FMPFileV1 {
        context.log.info("$this : getChildFile(name = $name, type = $type)")
        if (name.isEmpty() || name == "." || name == ".." || name.contains('/') || name.contains('\\'))
            throw StateException("Недопустимое имя файла: $name")
        // The Builder is bypassed here, so the child keeps this depth, encryption and streams
        // without the checks in build().
        return FMPFileV1(
            context = context,
            depth = this.depth,
            encryption = this.encryption,
            input = this.input,
            output = this.output,
            isDirectory = this.isDirectoryByType(type),
            local = "$local/$name",
            mount = mount,
            remote = "$remote/$name",
        )
    }

    /**
     * Any exception from the lookup or the conversion, such as a missing key or non-numeric text,
     * gives -1.
     */
    private fun Json.JsonObject.getLongOrDefault(key: String) = try {
        get(key).toLong()
    } catch (e: Exception) {
        -1L
    }
}
