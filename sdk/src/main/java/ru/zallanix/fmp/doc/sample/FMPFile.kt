/*
 * Shows the file calls of the SDK. A file or directory is configured on the builder from fmp.file
 * and built. It is then downloaded, uploaded, deleted, listed, searched or checked for existence.
 * Each call returns an object whose status or result is read, with result cast to what that call
 * yields: Boolean, Meta or a list of FMPFile.
 */
package ru.zallanix.fmp.doc.sample

import java.io.File
import ru.zallanix.fmp.FMP
import ru.zallanix.fmp.FMPFile
import ru.zallanix.fmp.FMPUser

private fun fileCreate(fmp: FMP, user: FMPUser) {
    fmp.file
        .mount("mount")
        .remote("app/img/file.jpg")
        .local("${user.cache}/example.jpg")
        .directory(true)
        .build()
}

private fun fileDownloadDelete(file: FMPFile) {
    file.download()
        .status

    file.deleteLocal() // удалить локальную версию файла remote
        .status

    file.deleteRemote() // удалить remote
        .status
}

private fun fileGetMeta(file: FMPFile) {
    val meta = file.meta
        .result as FMPFile.Meta

    val sizeBytes = meta.size

    // The divisors differ, 1_000 against 1024, so 5_000_000 bytes is 5 MB but only about 4.77 MiB.
    val sizeMb = sizeBytes / 1_000 / 1_000 // размер в мегабайтах
    val sizeMib = sizeBytes / 1024 / 1024 // размер в мебибайтах
}

private fun fileListDirectory(file: FMPFile) {
    // ls is only called when the file is a directory.
    if (file.isDirectory) {
        val list = file.ls()
            .result as List<FMPFile>

        val names = list.map { it.name }
    }
}

private fun fileSearch(fmp: FMP) {
    val dirRoot = fmp.file
        .directory(true)
        .depth(2) // искать вглубь на 2 уровня
        .build()

    // string search
    val jpgs = dirRoot.search(".jpg", false) // строковый фильтр
        .result as List<FMPFile>

    // regex search
    val images = dirRoot.search(Regex("\\.(jpg|png)$")) // регулярное выражение
        .result as List<FMPFile>

    // Only the string-search matches are downloaded; the regex results are left unused.
    jpgs.forEach { file -> file.download() }
}

private fun fileUpload(file: FMPFile) {
    file.upload()
        .result as Boolean
}

private fun fileNoEncrypt(fmp: FMP) {
    val file = fmp.file
        .encryption(false) // отключить шифрование файла на местном носителе
        .build()
    file.download()
    val data = File(file.local).readBytes() // файл можно прочитать как есть
}

private fun fileMkdir(dir: FMPFile) {
    dir.mkdir()
        .result as Boolean
}

private fun fileExists(file: FMPFile) {
    file.existsRemote()
        .result as Boolean

    file.existsLocal()
        .result as Boolean
}
