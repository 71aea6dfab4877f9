package ru.zallanix.fmp.doc.sample

import java.io.File
import ru.zallanix.fmp.FMP
import ru.zallanix.fmp.FMPFile
import ru.zallanix.fmp.FMPUser

/** [FMPFile.Builder.build] */
private fun fileCreate(fmp: FMP, user: FMPUser) {
    // The local copy goes into the user's cache directory, while remote is a path inside the
    // mount.
    fmp.file
        .mount("mount")
        .remote("app/img/file.jpg")
        .local("${user.cache}/example.jpg")
        .directory(true)
        .build()
}

/**
 * [FMPFile.download]
 * [FMPFile.deleteLocal]
 * [FMPFile.deleteRemote]
 */
private fun fileDownloadDelete(file: FMPFile) {
    // скачиваем файл
    val download = file.download() // FMPResult<File?>
    // Every operation reports an integer status together with its result, so each step can be
    // checked separately.
    val downloadStatus: Int = download.status
    // удаляем локальную копию
    val deleteLocal = file.deleteLocal()
    val deleteLocalStatus: Int = deleteLocal.status
    // удаляем удаленную версию
    val deleteRemote = file.deleteRemote()
    // deleteLocal only removes the local copy; the remote file stays until deleteRemote succeeds.
    val deleteRemoteStatus: Int = deleteRemote.status
}

/** [FMPFile.getMeta] */
private fun fileGetMeta(file: FMPFile) {
    // получаем мета-информацию
    val meta = file.getMeta().result // FMPFile.Meta
    // size is a Long, so files over 2 GiB are counted without overflow.
    val size_bytes: Long = meta.size // размер файла
    // рассчитываем объем файла в мегабайтах и мебибайтах
    val size_mb = size_bytes / 1000 / 1000
    // Integer division truncates, so 1 500 000 bytes gives 1 MB but 1 MiB (1 430 511 is rounded
    // down).
    val size_mib = size_bytes / 1024 / 1024
}

/** [FMPFile.ls] */
private fun fileListDirectory(file: FMPFile) {
    // проверяем флаг
    if (file.isDirectory()) {
        // получаем список всех файлов и директорий и берем их имена
        val list = file.ls().result // List<FMPFile>
            .map { it.name } // List<String>
    }
}

/** [FMPFile.Builder.depth] */
private fun fileSearch(fmp: FMP) {
    // обходим все дерево файлов до глубины 2
    val dir_root = fmp.file.directory(true).depth(2).build()
    // ищем файлы с расширением .jpg на удаленном сервере
    val jpgs = dir_root.search(".jpg", local = false).result
    // ищем все изображения (OR) на удаленном сервере
    val images = dir_root.search(".jpg|.png$".toRegex()).result
    // скачиваем все найденные файлы
    jpgs.forEach { it.download() }
}

/** [FMPFile.upload] */
private fun fileUpload(file: FMPFile) {
    // загружаем файл
    val upload: Boolean = file.upload().result
}

/** [FMPFile.Builder.encryption] */
private fun fileNoEncrypt(fmp: FMP) {
    // создаем незашифрованный файл
    val file = fmp.file.encryption(false).build()
    // скачиваем его
    file.download()
    // читаем в виде массива байт
    val bytes = File(file.local).readBytes()
}

/** [FMPFile.mkdir] */
private fun fileMkdir(dir: FMPFile) {
    // создаем новую директорию на сервере
    val result = dir.mkdir().result
}

/**
 * [FMPFile.existsLocal]
 * [FMPFile.existsRemote]
 */
private fun fileExists(file: FMPFile) {
    // проверка наличия файла на удаленном сервере
    val existsRemote: Boolean = file.existsRemote().result
    // проверка наличия локальной копии
    val existsLocal: Boolean = file.existsLocal().result
}
