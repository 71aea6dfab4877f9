package ru.zallanix.fmp

import java.io.InputStream
import java.io.OutputStream

/**
 * Файл или директория на сервере и его локальная копия.
 *
 * @property depth глубина обхода директории.
 * @property encryption шифровать локальную копию?
 * @property local путь к локальной копии.
 * @property mount точка монтирования на сервере.
 * @property remote путь внутри точки монтирования.
 * @property name имя файла.
 * @property isDirectory директория?
 * @property meta см. [FMPResult]<[Meta]>.
 */
interface FMPFile : FMPObject {

    /**
     * Глубина обхода директории; 0 — только сама директория.
     */
    val depth: Int

    /**
     * Шифровать локальную копию? Зашифрованный файл начинается с IV.
     */
    val encryption: Boolean

    /**
     * Путь к локальной копии; пусто, если файл задан потоком.
     */
    val local: String

    /**
     * Точка монтирования на сервере.
     */
    val mount: String

    /**
     * Путь внутри точки монтирования.
     */
    val remote: String

    /**
     * Имя файла: последний сегмент remote, а если он пуст — local.
     */
    val name: String

    /**
     * Директория?
     */
    val isDirectory: Boolean

    /**
     * Метаданные файла на сервере; каждое чтение — запрос к серверу. Для директорий не поддерживается.
     */
    val meta: FMPResult<Meta>

    /**
     * Скачивание файла или директории с сервера.
     *
     * @return см. [FMPResult]<[Boolean]>.
     */
    fun download(): FMPResult<Boolean>

    /**
     * Загрузка файла или директории на сервер.
     *
     * @return см. [FMPResult]<[Boolean]>.
     */
    fun upload(): FMPResult<Boolean>

    /**
     * Удаление файла или директории на сервере.
     *
     * @return см. [FMPResult]<[Boolean]>.
     */
    fun deleteRemote(): FMPResult<Boolean>

    /**
     * Удаление локальной копии.
     *
     * @return см. [FMPResult]<[Boolean]>.
     */
    fun deleteLocal(): FMPResult<Boolean>

    /**
     * Создание директории на сервере.
     *
     * @return см. [FMPResult]<[Boolean]>.
     */
    fun mkdir(): FMPResult<Boolean>

    /**
     * Есть ли файл на сервере?
     *
     * @return см. [FMPResult]<[Boolean]>.
     */
    fun existsRemote(): FMPResult<Boolean>

    /**
     * Есть ли локальная копия?
     *
     * @return см. [FMPResult]<[Boolean]>.
     */
    fun existsLocal(): FMPResult<Boolean>

    /**
     * Содержимое директории на сервере (один уровень).
     *
     * @return см. [FMPResult]<[List]<[FMPFile]>>.
     */
    fun ls(): FMPResult<List<FMPFile>>

    /**
     * Поиск по именам на сервере до глубины [depth].
     *
     * @param search подстрока имени.
     * @param ignoreCase без учёта регистра?
     * @return см. [FMPResult]<[List]<[FMPFile]>>.
     */
    fun search(search: String, ignoreCase: Boolean = false): FMPResult<List<FMPFile>>

    /**
     * Поиск по именам на сервере до глубины [depth].
     *
     * @param regex регулярное выражение для имени.
     * @return см. [FMPResult]<[List]<[FMPFile]>>.
     */
    fun search(regex: Regex): FMPResult<List<FMPFile>>

    /**
     * Чтение локальной копии (с расшифровкой).
     *
     * @return см. [FMPResult]<[ByteArray]>.
     */
    fun read(): FMPResult<ByteArray>

    /**
     * @return см. [Builder].
     *
     * @see Builder
     */
    override fun rebuild(): Builder

    /**
     * Метаданные файла на сервере (stat); -1 — значение не получено.
     *
     * @property mode st_mode.
     * @property inode st_ino.
     * @property dev st_dev.
     * @property nlink st_nlink.
     * @property uid st_uid.
     * @property gid st_gid.
     * @property size st_size, размер в байтах.
     * @property atime st_atime_ns, наносекунды.
     * @property mtime st_mtime_ns, наносекунды.
     * @property ctime st_ctime_ns, наносекунды.
     * @property blocks st_blocks.
     * @property blksize st_blksize.
     * @property rdev st_rdev.
     */
    data class Meta(
        val mode: Long = -1,
        val inode: Long = -1,
        val dev: Long = -1,
        val nlink: Long = -1,
        val uid: Long = -1,
        val gid: Long = -1,
        val size: Long = -1,
        val atime: Long = -1,
        val mtime: Long = -1,
        val ctime: Long = -1,
        val blocks: Long = -1,
        val blksize: Long = -1,
        val rdev: Long = -1,
    )

    /**
     * Построитель файла.
     */
    interface Builder : FMPObject.Builder {

        /**
         * Установка пути на сервере.
         *
         * @param path путь внутри точки монтирования.
         * @return см. [Builder].
         */
        fun remote(path: String): Builder

        /**
         * Установка точки монтирования.
         *
         * @param mount точка монтирования.
         * @return см. [Builder].
         */
        fun mount(mount: String): Builder

        /**
         * Установка пути к локальной копии; несовместимо с [input]/[output].
         *
         * @param path локальный путь.
         * @return см. [Builder].
         */
        fun local(path: String): Builder

        /**
         * Указать, что это директория.
         *
         * @param directory директория?
         * @return см. [Builder].
         */
        fun directory(directory: Boolean): Builder

        /**
         * Установка глубины обхода директории.
         *
         * @param depth глубина.
         * @return см. [Builder].
         */
        fun depth(depth: Int): Builder

        /**
         * Шифрование локальной копии (по умолчанию включено).
         *
         * @param encryption шифровать?
         * @return см. [Builder].
         */
        fun encryption(encryption: Boolean): Builder

        /**
         * Источник данных для [FMPFile.upload] вместо локального файла.
         *
         * @param stream поток; закрывается после загрузки.
         * @return см. [Builder].
         */
        fun input(stream: InputStream): Builder

        /**
         * Приёмник данных для [FMPFile.download] вместо локального файла.
         *
         * @param stream поток.
         * @return см. [Builder].
         */
        fun output(stream: OutputStream): Builder

        /**
         * Построение файла.
         *
         * @return см. [FMPFile].
         */
        override fun build(): FMPFile
    }
}
