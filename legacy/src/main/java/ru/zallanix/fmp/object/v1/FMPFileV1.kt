/*
 * Represents one file or directory in a remote storage, addressed by a mount and a remote path and
 * paired with a local path, and runs its operations through an injected FileKernel. Remote calls
 * go through the kernel, their replies pass through parseResponse and are mapped by Gson onto the
 * nested GSON classes, and directory trees are walked recursively to download, search or list
 * entries. The shared FMPContext supplies the encryption key and the index, which is updated after
 * successful downloads, local deletions and encryption to a file. Each public operation catches
 * exceptions and returns a failed FMPResult carrying the exception text.
 */
package ru.zallanix.fmp.`object`.v1

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.File
import ru.zallanix.fmp.Util.log
import ru.zallanix.fmp.contract.fmp.FMPData
import ru.zallanix.fmp.contract.fmp.FMPFile
import ru.zallanix.fmp.contract.kernel.FileKernel
import ru.zallanix.fmp.model.FMPCommonObject
import ru.zallanix.fmp.model.FMPContext
import ru.zallanix.fmp.model.FMPIndex
import ru.zallanix.fmp.model.FMPInject
import ru.zallanix.fmp.model.FMPResult
import ru.zallanix.fmp.model.json.Response

/**
 * Instances come only from Builder, since the constructor is private; the builder's fields are
 * copied once into mutable properties, which appendFileToContent later overwrites directly.
 */
class FMPFileV1 private constructor(builder: Builder) : FMPFile, FMPCommonObject() {

    /**
     * Shape of a directory-tree reply: result.raw is the root entry, and each Raw nests its own
     * children.
     */
    private class GSONDirectory : Response() {
        @Expose
        @SerializedName("result")
        var result: Result = Result()

        inner class Result {
            @Expose
            @SerializedName("raw")
            var raw: Raw = Raw()
        }

        /**
         * One tree node; children stays null when the reply carries no list, and each recursive
         * walk here treats null as having no children.
         */
        class Raw {
            @Expose
            @SerializedName("type")
            var type: String = ""

            @Expose
            @SerializedName("name")
            var name: String = ""

            @Expose
            @SerializedName("children")
            var children: List<Raw>? = null
        }
    }

    /**
     * Shape of a metadata reply, reading the stat record at result.raw.stat.
     */
    private class GSONMeta : Response() {
        @Expose
        @SerializedName("result")
        var result: Result = Result()

        inner class Result {
            @Expose
            @SerializedName("raw")
            var raw: Raw = Raw()
        }

        inner class Raw {
            @Expose
            @SerializedName("stat")
            var stat: Stat = Stat()
        }

        /**
         * Fields keep 0 when the reply omits them; the three time fields are read from keys ending
         * in _ns, so they hold nanoseconds.
         */
        class Stat {
            @Expose
            @SerializedName("st_mode")
            var mode: Long = 0

            @Expose
            @SerializedName("st_ino")
            var inode: Long = 0

            @Expose
            @SerializedName("st_dev")
            var dev: Long = 0

            @Expose
            @SerializedName("st_nlink")
            var nlink: Long = 0

            @Expose
            @SerializedName("st_uid")
            var uid: Long = 0

            @Expose
            @SerializedName("st_gid")
            var gid: Long = 0

            @Expose
            @SerializedName("st_size")
            var size: Long = 0

            @Expose
            @SerializedName("st_atime_ns")
            var atime: Long = 0

            @Expose
            @SerializedName("st_mtime_ns")
            var mtime: Long = 0

            @Expose
            @SerializedName("st_ctime_ns")
            var ctime: Long = 0

            @Expose
            @SerializedName("st_blocks")
            var blocks: Long = 0

            @Expose
            @SerializedName("st_blksize")
            var blksize: Long = 0

            @Expose
            @SerializedName("st_rdev")
            var rdev: Long = 0
        }
    }

    /**
     * Абсолютный путь файла в удалённом хранилище.
     */
    override var remotePath = builder.remote

    /**
     * Корневая директория
     */
    override var mount = builder.mount

    /**
     * Флаг, указывающий что файл является директорией.
     */
    override var isDirectory = builder.isDirectory

    /**
     * Глубина (рекурсия) получения файла.
     */
    override var depth = builder.depth

    /**
     * Абсолютный путь до файла локально без корневой директории.
     */
    override var localPath = builder.local

    /**
     * Shared context; its encryptionKey goes into every transfer and crypto call, and its index
     * records local files.
     */
    private val context = builder.context

    /**
     * The kernel doing all remote and crypto work comes from the FMPInject delegate, not from the
     * builder.
     */
    private val kernel: FileKernel by FMPInject.inject()

    /**
     * The last path component, or the whole path when it has no slash: "docs/a.txt" gives "a.txt",
     * "docs" gives "docs".
     */
    override val name: String
        get() = remotePath.substringAfterLast('/')

    override fun toString(): String = "$mount://$remotePath : $localPath"

    /**
     * Accepts any FMPFile and compares only mount, remotePath and localPath; isDirectory and depth
     * are ignored.
     */
    override fun equals(other: Any?): Boolean {
        return other is FMPFile &&
                other.mount == this.mount &&
                other.remotePath == this.remotePath &&
                other.localPath == this.localPath
    }

    /**
     * Hashes the string built from the same three fields equals compares, so two equal FMPFileV1
     * objects hash alike.
     */
    override fun hashCode(): Int = toString().hashCode()

    /**
     * Скачивание файла или директории с удалённого хранилища.
     *
     * @return Результат выполнения запроса.
     */
    override fun download(): FMPResult<Boolean> = try {
        log("download()")
        // A directory is fetched as a tree limited by depth and written out by downloadDirectory
        // from its root node, which also creates folders; a file is fetched straight to localPath.
        val result = if (isDirectory) {
            val response = parseResponse(kernel.v10fileConnectorDirectoryGet(remotePath, mount, depth, -1L))
            val raw = gson.fromJson(response.toString(), GSONDirectory::class.java).result.raw
            downloadDirectory(raw, localPath, remotePath)
        } else {
            parseResponse(
                kernel.v10fileConnectorFileGet(localPath, remotePath, mount, context.encryptionKey, -1L)
            ).also {
                // Only a successful file download is indexed here; files inside a directory are
                // indexed in downloadDirectory.
                if (it.isOK) context.index.add(FMPIndex.Type.FILE, localPath)
            }.run {
                // The success flag doubles as the Boolean result.
                FMPResult(raw, error, isOK, isOK)
            }
        }
        result
    } catch (e: Exception) {
        log("download()", e)
        FMPResult("", e.toString(), false, false)
    }

    /**
     * Поиск файлов в удалённой директории по строке.
     *
     * @param search Параметр поиска.
     * @param ignoreCase Флаг поиска, игнорировать ли регистр.
     *
     * @return Результат выполнения запроса.
     */
    override fun search(
        search: String,
        ignoreCase: Boolean
    ): FMPResult<List<FMPFile>> = try {
        log("search(search = $search, ignoreCase = $ignoreCase)")
        // The subtree up to depth is fetched once and matched in memory; the returned status is
        // true whenever fetching and mapping finish without an exception.
        parseResponse(kernel.v10fileConnectorDirectoryGet(remotePath, mount, depth, -1L)).let {
            gson.fromJson(it.toString(), GSONDirectory::class.java).let { structure ->
                ArrayList<FMPFileV1>().apply {
                    // The root is tested first under remotePath, so a root whose name contains the
                    // string is listed along with matching descendants.
                    search(structure.result.raw, remotePath, search, ignoreCase, this)
                }
            }
        }.let { FMPResult<List<FMPFile>>("", "", true, it) }
    } catch (e: Exception) {
        log("search(search = $search, ignoreCase = $ignoreCase)", e)
        FMPResult("", e.toString(), false, emptyList())
    }

    /**
     * Поиск файлов в удалённой директории по регулярному выражению.
     *
     * @param regex Регулярное выражение, по которому осуществляется поиск.
     *
     * @return Результат выполнения запроса.
     */
    override fun search(regex: Regex): FMPResult<List<FMPFile>> = try {
        log("search(regex = $regex)")
        parseResponse(kernel.v10fileConnectorDirectoryGet(remotePath, mount, depth, -1L)).let {
            gson.fromJson(it.toString(), GSONDirectory::class.java).let { structure ->
                ArrayList<FMPFileV1>().apply {
                    // Same walk as the string search, but using containsMatchIn, so an unanchored
                    // pattern may match anywhere in a name.
                    search(structure.result.raw, remotePath, regex, this)
                }
            }
        }.let { FMPResult<List<FMPFile>>("", "", true, it) }
    } catch (e: Exception) {
        log("search(regex = $regex)", e)
        FMPResult("", e.toString(), false, emptyList())
    }

    /**
     * Удаление файла из удалённого хранилища.
     */
    override fun deleteRemote(): FMPResult<Boolean> = try {
        log("deleteRemote()")
        // Only plain files are removed remotely; a directory gets status false without a kernel
        // call.
        val result = if (!isDirectory) parseResponse(
            kernel.v10fileConnectorFileDel(remotePath, mount, -1L)
        ).let {
            FMPResult(it.raw, it.error, it.isOK, it.isOK)
        } else {
            FMPResult("", "$name is a directory. Deleting remote directory is not supported yet.", false, false)
        }
        result
    } catch (e: Exception) {
        log("deleteRemote()", e)
        FMPResult("", e.toString(), false, false)
    }

    /**
     * Удаление файла с локального хранилища.
     */
    override fun deleteLocal(): FMPResult<Boolean> = try {
        log("deleteLocal()")
        // A directory is removed with all its contents and dropped from the index via
        // removeDirectory; a file uses delete and remove. The index changes only when deletion
        // reports true, and that Boolean becomes both status and result.
        if (isDirectory) File(localPath).deleteRecursively().run {
            if (this) context.index.removeDirectory(localPath)
            FMPResult("", "", this, this)
        } else File(localPath).delete().run {
            if (this) context.index.remove(localPath)
            FMPResult("", "", this, this)
        }
    } catch (e: Exception) {
        log("deleteLocal()", e)
        FMPResult("", e.toString(), false, false)
    }

    /**
     * Получение содержимого удалённой директории.
     */
    override fun ls(): FMPResult<List<FMPFileV1>> = try {
        log("ls()")
        if (isDirectory) {
            // Depth 1 is passed whatever the depth property holds, so only direct children are
            // listed.
            val response = parseResponse(kernel.v10fileConnectorDirectoryGet(remotePath, mount, 1, -1L))
            val structure = gson.fromJson(response.toString(), GSONDirectory::class.java)
            // Status comes from the reply, while the list is built from its children, with
            // capacity sized to the child count or 0 when children is null.
            FMPResult<List<FMPFileV1>>(response.raw, response.error, response.isOK, ArrayList<FMPFileV1>(
                structure.result.raw.children?.size ?: 0
            ).apply {
                // Entries with invalid names are silently dropped here, whereas downloadDirectory
                // marks them as failures.
                structure.result.raw.children?.forEach { entry ->
                    if (isValidEntryName(entry.name)) {
                        // Each child's remote path joins remotePath and the entry name; its local
                        // path is derived in appendFileToContent.
                        appendFileToContent(this, "$remotePath/${entry.name}", entry.type)
                    }
                }
            })
        } else {
            val statusMessage = "$name is not a directory. Cannot show content of a file."
            FMPResult("", statusMessage, false, emptyList())
        }
    } catch (e: Exception) {
        log("ls()", e)
        FMPResult("", e.toString(), false, emptyList())
    }

    /**
     * Загрузка файла в удалённое хранилище.
     */
    override fun upload(): FMPResult<Boolean> = try {
        log("upload()")
        val file = File(localPath)
        // The return leaves the function at once with status false, before any kernel call.
        if (!file.exists()) {
            return FMPResult("", "$name does not exist locally.", false, false)
        }
        // Only a regular file is sent; an existing directory gets status false without touching
        // the kernel.
        val result = if (file.isFile) {
            parseResponse(
                kernel.v10fileConnectorFilePut(localPath, remotePath, mount, context.encryptionKey, -1L)
            ).let { response ->
                FMPResult(response.raw, response.error, response.isOK, response.isOK)
            }
        } else {
            FMPResult("", "$name is a directory. Directory upload is not supported yet.", false, false)
        }
        result
    } catch (e: Exception) {
        log("upload()", e)
        FMPResult("", e.toString(), false, false)
    }

    /**
     * Проверка, есть ли файл в хранилище.
     *
     * @return Результат выполнения запроса.
     */
    override fun isExists(): FMPResult<Boolean> = try {
        log("isExists()")
        getMeta().run {
            // Status is copied from getMeta, and the existence flag is true only when the reported
            // ctime is above 0.
            FMPResult(this.raw, this.error, this.status, this.result.ctime > 0)
        }
    } catch (e: Exception) {
        log("isExists()", e)
        FMPResult("", e.toString(), false, false)
    }

    /**
     * Загрузка данных о файле с удалённого хранилища.
     */
    override fun getMeta(): FMPResult<FMPFile.Meta> = try {
        log("getMeta()")
        parseResponse(kernel.v10fileConnectorFileGetMeta(remotePath, mount, -1L)).let {
            // Stat values are passed positionally in the order mode, inode, dev, nlink, uid, gid,
            // size, atime, mtime, ctime, blocks, blksize, rdev; changing that order would silently
            // swap values in Meta.
            gson.fromJson(it.toString(), GSONMeta::class.java).result.raw.stat.run {
                val meta = FMPFile.Meta(
                    mode, inode, dev, nlink, uid, gid,
                    size, atime, mtime, ctime, blocks,
                    blksize, rdev
                )
                FMPResult(it.raw, it.error, it.isOK, meta)
            }
        }
    } catch (e: Exception) {
        log("loadMeta()", e)
        FMPResult("", e.toString(), false, FMPFile.Meta())
    }

    /**
     * Зашифровать файл и сохранить его в указанную локальную директорию.
     */
    override fun encryptToFile(path: String): FMPResult<Boolean> = try {
        log("encryptToFile()")
        // Reads localPath and writes the encrypted copy to path; the output path is indexed only
        // when the kernel reports success.
        kernel.v10fileConnectorCryptToFile(
            inputFile = localPath,
            outputFile = path,
            key = context.encryptionKey
        ).let {
            if (it) context.index.add(FMPIndex.Type.FILE, path)
            FMPResult("", "", it, it)
        }
    } catch (e: Exception) {
        log("encryptToFile()", e)
        FMPResult("", e.toString(), false, false)
    }

    /**
     * Зашифровать файл и получить его в качестве байтового массива.
     */
    override fun encryptToByte(): FMPResult<FMPData> = try {
        log("encryptToByte()")
        kernel.v10fileConnectorCryptToByteArray(
            inputFile = localPath,
            key = context.encryptionKey
        ).let {
            // Status is true only for a non-empty array, so an empty array counts as failure while
            // still being wrapped in FMPData.
            FMPResult("", "", it.isNotEmpty(), FMPDataV1.Builder(context).data(it).build())
        }
    } catch (e: Exception) {
        log("encryptToByte()", e)
        FMPResult("", e.toString(), false, FMPDataV1.Builder(context).data(ByteArray(0)).build())
    }

    /**
     * Дешифровать файл и сохранить его по указанному пути.
     *
     * @param path Путь, в который будет сохранён расшифрованный файл.
     */
    override fun decryptToFile(path: String): FMPResult<Boolean> = try {
        log("decryptToFile()")
        // Unlike encryptToFile, the decrypted output is not added to the index.
        kernel.v10fileConnectorDecryptToFile(
            inputFile = localPath,
            outputFile = path,
            key = context.encryptionKey
        ).let {
            FMPResult("", "", it, it)
        }
    } catch (e: Exception) {
        log("decryptToFile()", e)
        FMPResult("", e.toString(), false, false)
    }

    /**
     * Дешифровать зашифрованные данные,
     * и получить их в качестве файла в байтовом массиве.
     */
    override fun decryptToByte(): FMPResult<FMPData> = try {
        log("decryptToByte()")
        kernel.v10fileConnectorDecryptToByteArray(
            inputFile = localPath,
            key = context.encryptionKey
        ).let {
            // As in encryptToByte, status reflects only whether the returned array is non-empty.
            FMPResult("", "", it.isNotEmpty(), FMPDataV1.Builder(context).data(it).build())
        }
    } catch (e: Exception) {
        log("decryptToByte()", e)
        FMPResult("", e.toString(), false, FMPDataV1.Builder(context).data(ByteArray(0)).build())
    }

    /**
     * Returns a builder prefilled with this object's fields and the same context, so a changed
     * copy can be built without altering this object; the setters apply their trimming again.
     */
    override fun copy(): FMPFile.Builder {
        return Builder(context)
            .remotePath(this.remotePath)
            .depth(this.depth)
            .isDirectory(this.isDirectory)
            .localPath(this.localPath)
            .mount(this.mount)
    }

    /**
     * Only the exact type string "directory" marks a directory; any other value is treated as a
     * file.
     */
    private fun isDirectory(type: String) = type == "directory"

    /**
     * Accepts a name only if it is a single path component: empty, ".", ".." and names holding /
     * or \ are rejected, so joining it to a parent path stays one level below that parent.
     */
    private fun isValidEntryName(name: String): Boolean =
        name.isNotEmpty() && name != "." && name != ".." && !name.contains('/') && !name.contains('\\')

    /**
     * Рекурсивное получения дочерней директории с удалённого хранилища.
     *
     * @param file Содержимое удалённой директории.
     * @param local Локальный путь директории.
     * @param remote Путь директории на удалённом хранилище.
     *
     * @return Результат выполнения запроса.
     */
    private fun downloadDirectory(
        file: GSONDirectory.Raw,
        local: String,
        remote: String
    ): FMPResult<Boolean> {
        // The node type decides the action: a directory is created and each child handled
        // recursively, while anything else is downloaded as a file to local.
        log("fetch(local = $local)")

        val statusMessage = StringBuilder()
        val statusError = StringBuilder()
        // Starts true and is ANDed with every child and file result, so one failure anywhere makes
        // the whole download fail while the rest still proceeds.
        var isOK = true

        if (isDirectory(file.type)) {
            File(local).mkdirs()
            file.children?.forEach {
                // An invalid child name marks the result failed and skips that child with its
                // subtree, but the loop goes on with siblings.
                if (!isValidEntryName(it.name)) {
                    isOK = false
                    statusError.append("Invalid entry name: ${it.name}")
                    return@forEach
                }
                // Local and remote paths are extended with the same child name, keeping both trees
                // in step.
                val result = downloadDirectory(it, "$local/${it.name}", "$remote/${it.name}")
                isOK = isOK && result.status
                statusMessage.append(result.raw)
                statusError.append(result.error)
            }
        } else {
            parseResponse(
                kernel.v10fileConnectorFileGet(local, remote, mount, context.encryptionKey, -1L)
            ).let {
                // The index entry records the local path as is; likewise the
                // request itself is given the local path unchanged.
                if (it.isOK) context.index.add(FMPIndex.Type.FILE, local)
                // Raw text and errors of all files are concatenated in walk order without
                // separators.
                isOK = isOK && it.isOK
                statusMessage.append(it.raw)
                statusError.append(it.error)
            }
        }

        // The aggregated flag serves as both status and result.
        return FMPResult(statusMessage.toString(), statusError.toString(), isOK, isOK)
    }

    /**
     * Получение дочерних элементов директории с поиском по регулярному выражению.
     *
     * @param file Содержимое директории.
     * @param path Путь до директории на удалённом хранилище.
     * @param search Регулярное выражение, по которому происходит поиск.
     * @param result Список, в который будут добавлены полученные файлы.
     */
    private fun search(
        file: GSONDirectory.Raw,
        path: String,
        search: Regex,
        result: MutableList<FMPFileV1>
    ) {
        // Every node is tested, not only leaves, so matching directories are returned too, and the
        // walk descends into a directory whether or not it matched.
        log("search(path = $path, search = $search, result.size = ${result.size})")
        if (search.containsMatchIn(file.name)) appendFileToContent(result, path, file.type)
        // Children with invalid names are skipped together with everything beneath them.
        file.children?.forEach { if (isValidEntryName(it.name)) search(it, "$path/${it.name}", search, result) }
    }

    /**
     * Получение дочерних элементов директории с поиском по строке.
     *
     * @param file Содержимое директории.
     * @param path Путь до директории на удалённом хранилище.
     * @param search Строка, по которой происходит поиск.
     * @param ignoreCase Флаг поиска, игнорировать ли регистр.
     * @param result Список, в который будут добавлены полученные файлы.
     */
    private fun search(
        file: GSONDirectory.Raw,
        path: String,
        search: String,
        ignoreCase: Boolean,
        result: MutableList<FMPFileV1>
    ) {
        log("search(path = $path, search = $search, ignoreCase = $ignoreCase, result.size = ${result.size})")
        // With ignoreCase false the match is case-sensitive, so "Doc" does not find "docs".
        if (file.name.contains(search, ignoreCase)) appendFileToContent(result, path, file.type)
        file.children?.forEach {
            if (isValidEntryName(it.name)) search(it, "$path/${it.name}", search, ignoreCase, result)
        }
    }

    /**
     * Добавление файла в список хранилища в ArrayList.
     *
     * @param result Список, в который будет добавлен полученный файл.
     * @param path Путь файла.
     * @param type Тип элемента на удалённом хранилище.
     */
    private fun appendFileToContent(result: MutableList<FMPFileV1>, path: String, type: String) {
        log("appendFileToContent(result.size = ${result.size}, path = $path, type = $type)")
        // The child is built from a blank builder and filled in place, so the Builder's slash
        // trimming is not applied to these values.
        val file = (Builder(context).build() as FMPFileV1).apply {
            remotePath = path
            // The child's local path is this object's local path plus the path below remotePath, not
            // just the entry name; for local "/data" and path "docs/a.txt" it becomes
            // "/data/a.txt" when remotePath is "docs".
            localPath = this@FMPFileV1.localPath + path.removePrefix(this@FMPFileV1.remotePath)
            // isDirectory follows the entry's type string, while mount and depth are inherited, so
            // later operations on the child use the same mount and tree depth.
            isDirectory = isDirectory(type)
            mount = this@FMPFileV1.mount
            depth = this@FMPFileV1.depth
        }

        result.add(file)
    }

    /**
     * Collects fields through chained setters, each returning the same builder; unset fields keep
     * the defaults below.
     */
    class Builder(
        val context: FMPContext
    ) : FMPFile.Builder {
        var remote = ""
        var mount = ""
        var isDirectory = false
        var depth = -1
        var local = ""

        override fun remotePath(path: String): FMPFile.Builder {
            // Slashes are stripped from both ends, so "/docs/a.txt/" becomes "docs/a.txt"; name
            // and the child paths rely on this form.
            this.remote = path.trim('/')
            return this
        }

        override fun mount(mount: String): FMPFile.Builder {
            this.mount = mount
            return this
        }

        override fun isDirectory(isDirectory: Boolean): FMPFile.Builder {
            this.isDirectory = isDirectory
            return this
        }

        override fun depth(depth: Int): FMPFile.Builder {
            this.depth = depth
            return this
        }

        override fun localPath(path: String): FMPFile.Builder {
            // Only trailing slashes are removed, so "/data/" becomes "/data" and appending
            // "/child" gives "/data/child" without a double slash.
            this.local = path.trimEnd('/')
            return this
        }

        /**
         * Each call creates a new instance from the builder's current fields, so one builder can
         * produce several objects.
         */
        override fun build(): FMPFile {
            return FMPFileV1(this)
        }

        /**
         * Restores an object from JSON through FMPCommonObject, independent of any values set on
         * this builder.
         */
        override fun fromJSON(json: String): FMPFile {
            return FMPCommonObject.fromJSON(json, FMPFileV1::class.java)
        }
    }

}
