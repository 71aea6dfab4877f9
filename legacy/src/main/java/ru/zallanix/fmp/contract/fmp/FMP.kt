package ru.zallanix.fmp.contract.fmp

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import ru.zallanix.fmp.Util.log
import ru.zallanix.fmp.contract.kernel.FMPKernel
import ru.zallanix.fmp.model.FMPContext
import ru.zallanix.fmp.model.FMPFactory
import ru.zallanix.fmp.model.FMPIndex
import ru.zallanix.fmp.model.FMPInject

/**
 * Точка доступа к возможностям FMP
 */
interface FMP {

    /**
     * Фабрика баз данных
     */
    val database: FMPDatabase.Builder

    /**
     * Фабрика данных
     */
    val data: FMPData.Builder

    /**
     * Фабрика файлов
     */
    val file: FMPFile.Builder

    /**
     * Фабрика запросов
     */
    val request: FMPRequest.Builder

    /**
     * Фабрика ресурсов
     */
    val resource: FMPResource.Builder

    /**
     * Фабрика таблиц
     */
    val table: FMPTable.Builder

    /**
     * Фабрика транзакций
     */
    val transaction: FMPTransaction.Builder

    /**
     * Фабрика пользователей
     */
    val user: FMPUser.Builder

    /**
     * Фабрика вспомогательных запросов
     */
    val util: FMPUtil.Builder

    /**
     * Фабрика push-сообщений
     */
    val push: FMPPush.Builder

    /**
     * Фабрика запросов
     */
    val query: FMPQuery.Builder

    /**
     * Сборщик конфигурации системы
     */
    class Builder(private val appContext: Context? = null) {

        /**
         * Конфигурация
         */
        private val context = FMPContext()

        /**
         * Путь к базе данных
         */
        private var pathDatabase = ""

        /**
         * Путь к сертификату
         */
        private var certPath = ""

        /**
         * Включение проверок сертификата SSL
         */
        private var certCheck = true

        /**
         * Задать хост сервера платформы
         * @param host адрес вида "http(s)://address(:port)/prefix/"
         */
        fun host(host: String): Builder {
            log("setHost(host = $host)")
            context.host = host.trimEnd('/') + "/"
            return this
        }

        /**
         * Задать текущее окружение платформы
         * @param environment идентификатор окружения
         */
        fun environment(environment: String): Builder {
            log("setEnvironment(environment = $environment)")
            context.environment = environment
            return this
        }

        /**
         * Задать текущий проект на платформе
         * @param project идентификатор проекта
         */
        fun project(project: String): Builder {
            log("setProject(project = $project)")
            context.project = project
            return this
        }

        /**
         * Задать версию API
         * @param api версия API, например, [FMP.API_V1]
         */
        fun api(api: String): Builder {
            log("api(api = $api)")
            context.api = api
            return this
        }

        /**
         * Задать идентификатор устройства
         */
        fun deviceID(id: String): Builder {
            log("deviceID(id = $id)")
            context.deviceID = id
            return this
        }

        /**
         * Путь к базе данных
         * @param path путь к sqlite3 (например, "/var/mobile/xxx/FMP.sqlite")
         */
        fun database(path: String): Builder {
            log("databasesPath(path = $path)")
            pathDatabase = path
            return this
        }

        /**
         * Задать ключ шифрования БД
         * @param key ключ шифрования
         */
        fun encryption(key: String): Builder {
            // The key itself is never logged; only a mask is written.
            log("encryption(key = ***)")
            context.encryptionKey = key
            return this
        }

        /**
         * Период попытки повторного подключения к серверу платформы, миллисекунды
         */
        fun retryInterval(interval: Int): Builder {
            log("setRequestRetryInterval(interval = $interval)")
            context.retryInterval = interval
            return this
        }

        /**
         * Количество попыток повторного подключения к серверу платформы
         */
        fun retryCount(count: Int): Builder {
            log("setRequestRetryCount(count = $count)")
            context.retryCount = count
            return this
        }

        /**
         * Путь к самоподписанному сертификату сервера, опционально
         * @param path путь к сертификату в формате .pem
         */
        fun certPath(path: String): Builder {
            log("setCertPath(path = $path)")
            certPath = path
            return this
        }

        /**
         * Включить проверку сертификата SSL. Опционально
         * @param state если true (по умолчанию) - включается проверка
         */
        fun certCheck(state: Boolean): Builder {
            log("setStrictCert(state = $state)")
            certCheck = state
            return this
        }

        /**
         * Создать систему FMP
         * @throws IllegalStateException если конфигурация задана не полностью
         */
        @SuppressLint("HardwareIds")
        fun build(): FMP {
            log("build()")

            // ID агента
            if (context.deviceID.isEmpty()) {
                // Without an explicit ID, a Context is required to read ANDROID_ID; with neither,
                // build fails here before any other check runs.
                deviceID(
                    Settings.Secure.getString(
                        appContext?.contentResolver ?: throw IllegalStateException("Device ID not specified"),
                        Settings.Secure.ANDROID_ID
                    )
                )
            }

            // Расположение базы данных
            if (pathDatabase.isEmpty()) {
                // Defaults to the app's database directory with the file name FMP.sqlite; without
                // a Context the path must be set explicitly.
                pathDatabase =
                    appContext?.getDatabasePath("FMP.sqlite")?.absolutePath
                        ?: throw IllegalStateException("Database dir not specified")
            }

            // Адрес FMS
            if (context.host.isEmpty()) {
                throw IllegalStateException("Host not specified")
            }

            // Окружение
            if (context.environment.isEmpty()) {
                throw IllegalStateException("Environment not specified")
            }

            // Проект
            if (context.project.isEmpty()) {
                throw IllegalStateException("Project not specified")
            }

            // Версия API
            if (!listOf(API_V1).contains(context.api)) {
                // Only API_V1 is accepted; an empty or any other value fails.
                throw IllegalStateException("API not specified or incorrect. Use FMPFactory.API_V? constants.")
            }

            // The kernel is resolved only on first use, after the database opens successfully, so
            // a failed build never touches it.
            val kernel by lazy {
                FMPInject.get<FMPKernel>()
            }

            // The factory shares this context, so the index and database assigned below are
            // visible through the returned FMP.
            val factory = FMPFactory(context)

            // индекс
            context.index = FMPIndex(context)

            // доступ к базе данных
            context.database = factory.database.path(pathDatabase).build()

            // The database must open before indexing, because init reads through context.database.
            if (!context.database.open().result) {
                throw IllegalStateException("Could not create database in specified path")
            }

            // проиндексировать данные
            context.index.init()

            // путь к файлу самоподписанного сертификата
            if (certPath.isNotEmpty()) {
                // An empty path means no custom certificate is registered with the kernel.
                kernel.caPemFilePath(certPath)
            }

            // проверка сертификатов
            kernel.sslChecks = certCheck

            // The factory itself is the FMP instance handed to callers.
            return factory
        }

    }

    /**
     * Constants for the api builder call; build accepts only the values listed here.
     */
    companion object {
        /**
         * Текущая версия протокола
         */
        const val API_V1 = "v1"
    }

}
