package ru.zallanix.fmp.doc.sample

import android.content.Context
import android.provider.Settings
import java.io.File
import ru.zallanix.fmp.FMP
import ru.zallanix.fmp.FMPFile

/** [FMP.Builder.build] */
private fun fmpInitMinimal(context: Context) {
    val storage: String = context.filesDir.absolutePath
    // ANDROID_ID is stable per app signing key and user, so the device ID survives restarts.
    val device_id: String = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    FMP.Builder()
        .api(FMP.API.V2)
        .address("https://HOST")
        .environment("ENVIRONMENT")
        .project("PROJECT")
        .username("USERNAME")
        .deviceID(device_id)
        .storage(storage)
        .build()
}

/** [FMP.Builder.build] */
private fun fmpInitFull(context: Context) {
    // Files are stored in app-private internal storage, which the app can always write to.
    val storage: String = context.filesDir.absolutePath
    val device_id: String = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    FMP.Builder()
        .api(FMP.API.V2)
        .address("https://HOST")
        .environment("ENVIRONMENT")
        .project("PROJECT")
        .username("USERNAME")
        .deviceID(device_id)
        .storage(storage)
        .retryCount(10)
        .retryInterval(6)
        .certCheck(false)
        .cert(File("/path/to/cert.pem").readBytes())
        .headers(mapOf("Header" to "Value"))
        .debug(false)
        .debugNoEncryption(false)
        .build()
}

/** [FMP.file] */
private fun fmpUseObject(fmp: FMP) {
    // сохраняем объект-построитель
    val builder1 = fmp.file
    // повторно используем объект fmp.file
    val builder2 = fmp.file
    // строим два разных объекта
    builder1.remote("file1").local("file1").build()
    // Each read of fmp.file gives a fresh builder, so builder1 and builder2 build independent
    // objects.
    builder2.remote("file2").local("file2").build()
}
