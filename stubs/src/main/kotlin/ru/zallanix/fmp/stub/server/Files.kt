/*
 * Part of the stand-in for the SDK's platform server (see Server.kt): the files of the mounts, kept
 * on disk under the storage directory.
 */
package ru.zallanix.fmp.stub.server

import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.FileTime
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** Files of each mount under `<storage>/<mount>/<path>` on disk. */
internal class FileStore(private val root: File, private val mounts: List<String>) {

    init {
        mounts.forEach { File(root, it).mkdirs() }
    }

    /** #12, #13, #14 (file): `/api/v1/file/{mount}/?file={path}`. */
    fun file(c: Call, mount: String): Answer {
        val path = rawParam(c, "file")
        val file = resolve(mount, path)
        return when (c.method) {
            "GET" -> download(c, file, path)
            "PUT" -> upload(c, file, mount, path)
            "DELETE" -> {
                if (!file.isFile) throw ApiError(404, "No file $path in $mount.")
                if (!file.delete()) throw ApiError(500, "Could not delete $path.")
                answer(buildJsonObject { put("deleted", path) })
            }
            else -> throw ApiError(405, "Method ${c.method} is not allowed here.")
        }
    }

    /** #15: the stat of the stored file; fields the JDK can't give are 0. */
    fun meta(c: Call, mount: String): Answer {
        val path = rawParam(c, "file")
        val file = resolve(mount, path)
        if (!file.exists()) throw ApiError(404, "No file $path in $mount.")
        val attributes: Map<String, Any?> = try {
            Files.readAttributes(file.toPath(), "unix:*", LinkOption.NOFOLLOW_LINKS)
        } catch (e: UnsupportedOperationException) {
            Files.readAttributes(file.toPath(), "*", LinkOption.NOFOLLOW_LINKS)
        }
        fun number(key: String) = (attributes[key] as? Number)?.toLong() ?: 0L
        fun nanos(key: String) = (attributes[key] as? FileTime)?.to(TimeUnit.NANOSECONDS) ?: 0L
        return answer(buildJsonObject {
            putJsonObject("stat") {
                put("st_mode", number("mode"))
                put("st_ino", number("ino"))
                put("st_dev", number("dev"))
                put("st_nlink", number("nlink"))
                put("st_uid", number("uid"))
                put("st_gid", number("gid"))
                put("st_size", number("size"))
                put("st_atime_ns", nanos("lastAccessTime"))
                put("st_mtime_ns", nanos("lastModifiedTime"))
                put("st_ctime_ns", nanos("ctime").takeIf { it != 0L } ?: nanos("creationTime"))
                put("st_blocks", 0)
                put("st_blksize", 0)
                put("st_rdev", number("rdev"))
            }
        })
    }

    /** #14 (directory), #16, #17: `/api/v1/directory/{mount}/?directory={path}[&depth=n]`. */
    fun directory(c: Call, mount: String): Answer {
        val raw = rawParam(c, "directory")
        val depth = DEPTH.find(raw)?.groupValues?.get(1)?.toIntOrNull()
        val path = if (depth != null) raw.replace(DEPTH, "") else raw
        val dir = resolve(mount, path)
        return when (c.method) {
            "GET" -> {
                if (!dir.isDirectory) throw ApiError(404, "No directory $path in $mount.")
                answer(buildJsonObject { put("children", tree(dir, depth ?: 1)) })
            }
            "PUT" -> {
                if (dir.isFile || (!dir.isDirectory && !dir.mkdirs())) throw ApiError(409, "$path exists as a file in $mount.")
                answer(buildJsonObject { put("directory", path) })
            }
            "DELETE" -> {
                if (!dir.isDirectory) throw ApiError(404, "No directory $path in $mount.")
                dir.deleteRecursively()
                File(root, mount).mkdirs()
                answer(buildJsonObject { put("deleted", path) })
            }
            else -> throw ApiError(405, "Method ${c.method} is not allowed here.")
        }
    }

    private fun download(c: Call, file: File, path: String): Answer {
        if (!file.isFile) throw ApiError(404, "No file $path.")
        val size = file.length()
        val range = c.header("Range")?.let { RANGE.matchEntire(it.trim()) }
            ?: return Answer(200, file.readBytes(), type = "application/octet-stream")
        val start = range.groupValues[1].toLong()
        val end = range.groupValues[2].toLongOrNull()?.coerceAtMost(size - 1) ?: (size - 1)
        if (start >= size || end < start) throw ApiError(416, "Range $start- is outside the $size bytes of $path.")
        val bytes = ByteArray((end - start + 1).toInt())
        RandomAccessFile(file, "r").use {
            it.seek(start)
            it.readFully(bytes)
        }
        return Answer(206, bytes, mapOf("Content-Range" to "bytes $start-$end/$size"), "application/octet-stream")
    }

    private fun upload(c: Call, file: File, mount: String, path: String): Answer {
        if (file.isDirectory) throw ApiError(409, "$path is a directory in $mount.")
        // Analytics files are uploaded once each; the client deletes its copy on code 9006.
        if (mount == "local_storage" && path.trimStart('.', '/').startsWith("analytics/") && file.exists()) {
            throw ApiError(9006, "The file $path already exists.", 409)
        }
        file.parentFile.mkdirs()
        if (!file.parentFile.isDirectory) throw ApiError(409, "A parent of $path is a file in $mount.")
        file.writeBytes(c.body)
        return answer(buildJsonObject {
            put("file", path)
            put("st_size", file.length())
        }, 201)
    }

    private fun tree(dir: File, depth: Int): JsonArray = buildJsonArray {
        if (depth <= 0) return@buildJsonArray
        dir.listFiles().orEmpty().sortedBy { it.name }.forEach { child ->
            add(buildJsonObject {
                put("name", child.name)
                put("type", if (child.isDirectory) "directory" else "file")
                put("children", if (child.isDirectory) tree(child, depth - 1) else JsonArray(emptyList()))
            })
        }
    }

    private fun resolve(mount: String, path: String): File {
        if (mount !in mounts) throw ApiError(404, "No mount $mount.")
        val parts = path.split('/', '\\').filter { it.isNotEmpty() && it != "." }
        if (".." in parts) throw ApiError(400, "The path $path leaves the mount.")
        return parts.fold(File(root, mount)) { dir, part -> File(dir, part) }
    }

    /**
     * The client puts the path in the query unencoded, so everything after `name=` is the path
     * (a listing adds `&depth=n` after it).
     */
    private fun rawParam(c: Call, name: String): String =
        if (c.rawQuery.startsWith("$name=")) decode(c.rawQuery.removePrefix("$name="))
        else c.params[name] ?: throw ApiError(400, "No $name parameter.")

    private companion object {
        /** A Range not of the form `bytes=N-[M]` is ignored and the whole file sent, as HTTP servers do. */
        val RANGE = Regex("""bytes=(\d+)-(\d*)""")
        val DEPTH = Regex("""&depth=(-?\d+)$""")
    }
}
