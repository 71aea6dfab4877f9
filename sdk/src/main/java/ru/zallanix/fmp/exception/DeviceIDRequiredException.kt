/*
 * Initialization error for a missing device identifier; its help text asks for a value set through
 * FMP.Builder.deviceID() that is unique per device, for example the Android ID read from
 * Settings.Secure.
 */
package ru.zallanix.fmp.exception

class DeviceIDRequiredException : InitializationException(
    message = "Идентификатор устройства обязателен и не указан.",
    help = """
        Укажите идентификатор устройства при инициализации в FMP.Builder.deviceID().
        Должен быть уникальным для каждого устройства.
        Для устройств с Google Apps можно использовать Android ID вот таким образом: Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) .""".trimIndent(),
    cause = null
)
