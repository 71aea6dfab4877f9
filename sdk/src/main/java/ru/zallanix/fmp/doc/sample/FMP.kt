package ru.zallanix.fmp.doc.sample

import java.io.File
import ru.zallanix.fmp.FMP
import ru.zallanix.fmp.FMPFile

/**
 * The fewest settings needed to build an FMP instance.
 */
private fun fmpInitMinimal() {
    FMP.Builder()
        .api(FMP.API.V2)
        .address("https://HOST") // адрес сервера FMP
        .environment("ENVIRONMENT") // имя среды
        .project("PROJECT") // имя проекта
        .username("USERNAME") // имя пользователя
        .deviceID("device_id") // имя устройства
        .storage("/path/to/storage") // путь для сохранения метаданных и реплик
        .build()
}

/**
 * Every optional setting as well; retryCount and retryInterval govern how HTTP requests are
 * retried.
 */
private fun fmpInitFull() {
    FMP.Builder()
        .api(FMP.API.V2)
        .address("https://HOST") // адрес сервера FMP
        .environment("ENVIRONMENT") // имя среды
        .project("PROJECT") // имя проекта
        .username("USERNAME") // имя пользователя
        .deviceID("device_id") // имя устройства
        .storage("/path/to/storage") // путь для сохранения метаданных и реплик
        .retryCount(10) // количество попыток повтора http запросов
        .retryInterval(6) // интервал между попытками повтора http запросов
        .certCheck(true) // проверка сертификата сервера
        .cert(File("/path/to/cert.pem").readBytes()) // файл сертификата сервера
        .headers(mapOf("Header" to "Value")) // дополнительные заголовки
        .debug(true) // режим отладки
        .debugNoEncryption(true) // отключить шифрование файлов
        .build()
}

/**
 * Each access to fmp.file yields a builder, which is kept in its own variable.
 */
private fun fmpUseObject(fmp: FMP) {
    val builder1: FMPFile.Builder = fmp.file
    val builder2: FMPFile.Builder = fmp.file
    // Each builder is configured and built once, for a single file.
    builder1.remote("file1").local("file1").build()
    builder2.remote("file2").local("file2").build()
}
