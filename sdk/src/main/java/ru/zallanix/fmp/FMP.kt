package ru.zallanix.fmp

import java.io.File
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import ru.zallanix.fmp.exception.APIVersionRequiredException
import ru.zallanix.fmp.exception.AddressRequiredException
import ru.zallanix.fmp.exception.DeviceIDRequiredException
import ru.zallanix.fmp.exception.EnvironmentRequiredException
import ru.zallanix.fmp.exception.FMPException
import ru.zallanix.fmp.exception.ProjectRequiredException
import ru.zallanix.fmp.exception.StoragePathRequiredException
import ru.zallanix.fmp.exception.StorageWriteException
import ru.zallanix.fmp.exception.UnknownException
import ru.zallanix.fmp.exception.UsernameRequiredException
import ru.zallanix.fmp.model.Const
import ru.zallanix.fmp.model.Util.log
import ru.zallanix.fmp.model.database.Database
import ru.zallanix.fmp.model.encryption.Hash
import ru.zallanix.fmp.model.ext.safeOpen
import ru.zallanix.fmp.model.fmp.FMPContext
import ru.zallanix.fmp.model.fmp.FMPFactory
import ru.zallanix.fmp.model.fmp.FMPMigration
import ru.zallanix.fmp.model.fmp.v1.FMPLogV1
import ru.zallanix.fmp.model.fmp.v1.FMPPolicyV1
import ru.zallanix.fmp.model.fmp.v1.FMPUserV1
import ru.zallanix.fmp.model.fmp.v1.FMPUtilV1
import ru.zallanix.fmp.model.platform.Platform
import ru.zallanix.fmp.model.platform.PlatformInfo
import ru.zallanix.fmp.model.service.ContextServiceManager

interface FMP {
    /**
     * Создание файла, хранение файлов и их доставка на сервер
     */
    val file: FMPFile.Builder

    /**
     * Получение информации по журналу FlexNet
     */
    val log: FMPLog

    /**
     * Создание, хранение и доставка PushTracking событий, хранение и доставка PushMessage событий
     */
    val push: FMPPush.Builder

    /**
     * Получение информации по query запросам и отчетам
     */
    val query: FMPQuery.Builder

    /**
     * Получение ресурсов с сервера
     */
    val resource: FMPResource.Builder

    /**
     * Создание встроенных таблиц
     */
    val table: FMPTable.Builder

    /**
     * Стандартный транзакционный механизм
     */
    val transaction: FMPTransaction.Builder

    /**
     * Предоставляет информацию по авторизованному пользователю и триггерит отправку пользовательских событий
     */
    val user: FMPUser

    /**
     * Дополнительная информация по SDK и устройству
     */
    val util: FMPUtil

    /**
     * Стандартные веб запросы
     */
    val web: FMPWeb.Builder

    /**
     * Предоставляет инструменты для работы с базой данных
     */
    val database: FMPDatabase.Builder

    /**
     * Класс для создания и конфигурации SDK
     */
    class Builder {
        private var debugNoEncryption = false
        private var username = ""
        private var address = ""
        private var environment = ""
        private var project = ""
        private var api: API? = null
        private var deviceID = ""
        private var storageRoot = ""
        private var retryInterval = 0
        private var retryCount = 0
        private var certCheck = true
        private var cert: ByteArray? = null
        private var headers: Map<String, String> = mapOf()
        private var requestTimeout = 0
        private var strictSecurityRequirements = false

        /**
         * Адрес сервера FlexNet Server
         */
        fun address(address: String): Builder {
            log("address(address = $address)")
            this.address = address.trim().trimEnd('/')
            return this
        }

        /**
         * Окружение
         * Например, TEST
         */
        fun environment(environment: String): Builder {
            log("environment(environment = $environment)")
            this.environment = environment.trim()
            return this
        }

        /**
         * Проект
         * Например, prj_uuid
         */
        fun project(project: String): Builder {
            log("project(project = $project)")
            this.project = project.trim()
            return this
        }

        /**
         * Версия API, используемая для обмена с сервером FlexNet
         */
        fun api(api: API): Builder {
            log("api(api = $api)")
            this.api = api
            return this
        }

        /**
         * Уникальный идентификатор устройства, например Android ID, IMEI или MAC адрес.
         * В случае, если идентификатор устройства недоступен, рекомендуется использовать
         * Firebase Installation ID или UUID.
         *
         * Важно: deviceID не должен изменяться на одном устройстве, после первого вызова
         */
        fun deviceID(id: String): Builder {
            log("deviceID(id = $id)")
            deviceID = id
            return this
        }

        /**
         * Определяет место для хранения данных на устройстве
         */
        fun storage(path: String): Builder {
            log("storage(path = $path)")
            storageRoot = path
            return this
        }

        /**
         * Интервал между попытками переотправки данных в случае ошибки отправки
         */
        fun retryInterval(interval: Int): Builder {
            log("retryInterval(interval = $interval)")
            // Values below 1 become 1. For example, retryInterval(0) stores 1.
            retryInterval = max(interval, 1)
            return this
        }

        /**
         * Количество попыток переотправки при ошибке отправки
         */
        fun retryCount(count: Int): Builder {
            log("retryCount(count = $count)")
            // A negative count becomes 0, which means no retries.
            retryCount = max(count, 0)
            return this
        }

        /**
         * Клиентский сертификат
         */
        fun cert(data: ByteArray): Builder {
            log("cert(data.size = ${data.size})")
            cert = data
            return this
        }

        /**
         * Позволяет отключить проверку сертификата сервера по сертификату из cert();
         * доверенные сертификаты системы проверяются и без неё.
         * Включено по умолчанию.
         */
        fun certCheck(state: Boolean): Builder {
            log("certCheck(state = $state)")
            certCheck = state
            return this
        }

        /**
         * Дополнительные HTTP заголовки, отправляемые с каждым сетевым запросом
         */
        fun headers(headers: Map<String, String>): Builder {
            log("headers(headers.sile = ${headers.size})")
            this.headers = headers
            return this
        }

        /**
         * ВНИМАНИЕ!
         *
         * ТОЛЬКО ДЛЯ ТЕСТИРОВАНИЯ!
         *
         * Позволяет отключить все механизмы шифрования в SDK.
         * Выключено по умолчанию.
         */
        @Deprecated(message = "ВНИМАНИЕ! ТОЛЬКО ДЛЯ ТЕСТИРОВАНИЯ!")
        fun debugNoEncryption(state: Boolean): Builder {
            log("debugNoEncryption(state = $state)")
            debugNoEncryption = state
            return this
        }

        /**
         * ВНИМЕНИЕ!
         *
         * ТОЛЬКО ДЛЯ ТЕСТИРОВАНИЯ!
         *
         * Позволяет включить режим отладки FlexNetMobile SDK.
         */
        @Deprecated(message = "ВНИМЕНИЕ! ТОЛЬКО ДЛЯ ТЕСТИРОВАНИЯ!")
        fun debug(state: Boolean): Builder {
            log("debug(state = $state)")
            // This sets a global flag, not a per-instance one, so it affects every SDK instance in
            // the process.
            Const.DEBUG = state
            return this
        }

        /**
         * Имя пользователя в приложении. Тип имени пользователя может быть любой,
         * но имя пользователя должно быть уникальным. Если для двух пользователей
         * указать одно и то же имя, будет использована учетная запись, используемая
         * для ранее работавшего пользователя.
         */
        fun username(username: String): Builder {
            log("username(username = $username)")
            this.username = username
            return this
        }

        /**
         * Измените время ожидания запросов SDK к веб-серверу
         */
        fun requestTimeout(timeout: Int): Builder {
            log("requestTimeout(timeout = $timeout)")
            this.requestTimeout = timeout
            return this
        }

        /**
         * Позволим включить (по умолчанию выключено) высоко защищенный
         * режим.
         */
        fun strictSecurityRequirements(enable: Boolean): Builder {
            this.strictSecurityRequirements = enable
            return this
        }

        /**
         * Строит объект SDK на основе переданных параметров
         */
        fun build(): FMP =
            build(context = FMPContext())

        /**
         * Строит объект SDK на основе переданных параметров и переданного контекста.
         * Контекс - это объект, который используется всеми классами SDK для получения
         * необходимых данных, для выполнения деятельности.
         *
         * @param context Контекс - это объект, который используется всеми классами SDK для получения
         * необходимых данных, для выполнения деятельности.
         */
        internal fun build(context: FMPContext): FMP {
            // Steps run in a fixed order: params fill the context, the module must be provided
            // before storage can inject Hash, storage paths must exist before the database opens,
            // and policy/logging/user/util are set before the service manager reads the context.
            try {
                log("build()")
                checkAndSetParams(context)
                initModule(context)
                initStorage(context)
                initInternalDatabase(context)
                initPolicy(context)
                initLogging(context)
                initUser(context)
                initUtil(context)
                initServiceManager(context)
                securityCheck(context)
                initCompleteMessage(context)
                return FMPFactory(context)
            } catch (e: FMPException) {
                throw e
            } catch (unknownException: Exception) {
                throw UnknownException(unknownException)
            }
        }

        private fun initServiceManager(context: FMPContext) {
            log("initServiceManager()")
            context.services = ContextServiceManager(context)
        }

        private fun initCompleteMessage(context: FMPContext) {
            log("FMP version ${context.util.version} initialized.")
        }

        /**
         * This only warns; it does not stop the build. The warning goes through context.log, so it
         * has to run after initLogging.
         */
        private fun securityCheck(context: FMPContext) {
            log("securityCheck()")
            if (this.debugNoEncryption) {
                context.log.warning("Шифрование отключено! Проверьте FMP.Builder.debugNoEncryption()")
            }
        }

        private fun checkAndSetParams(context: FMPContext) {
            log("checkAndSetParams()")

            // Checks run in this order, so only the first missing value is reported. Values set
            // through address, environment and project are trimmed, so whitespace-only input
            // counts as empty. username, deviceID and storage are not trimmed.
            if (this.username.isEmpty()) throw UsernameRequiredException()
            if (this.address.isEmpty()) throw AddressRequiredException()
            if (this.environment.isEmpty()) throw EnvironmentRequiredException()
            if (this.project.isEmpty()) throw ProjectRequiredException()
            if (this.deviceID.isEmpty()) throw DeviceIDRequiredException()
            if (this.storageRoot.isEmpty()) throw StoragePathRequiredException()
            if (this.api == null) throw APIVersionRequiredException()

            context.address = this.address
            context.api = this.api!!
            context.cert = this.cert
            context.certCheck = this.certCheck
            context.deviceID = this.deviceID
            context.environment = this.environment
            context.headers = this.headers
            context.project = this.project
            context.requestTimeout = this.requestTimeout
            context.retryCount = max(0, this.retryCount)
            context.retryInterval = max(0, this.retryInterval)
            context.storageRoot = this.storageRoot
            context.strictSecurityRequirements = this.strictSecurityRequirements
        }

        private fun initModule(context: FMPContext) {
            log("initModule()")
            context.module.provideModels()
            when (context.api) {
                API.V1 -> context.module.provideObjectsV1()
                API.V2 -> context.module.provideObjectsV2()
            }
            // On the JVM platform encryption is always disabled, whatever debugNoEncryption is set
            // to.
            if (this.debugNoEncryption || PlatformInfo.type == Platform.JVM) {
                context.module.provideDebugNoEncryption()
            }
        }

        /**
         * Data is split per server and per user:
         * storageRoot/sha1(address+environment+project)/sha1(username). Changing address,
         * environment, project or username therefore points to a different directory and the
         * earlier data is not found.
         */
        private fun initStorage(context: FMPContext) {
            log("initStorage()")
            val inject = context.di
            val hash by inject.inject<Hash>()
            val login = hash.sha1sum(username.toByteArray())
            // The three values are joined with no separator, so different splits that produce the
            // same joined string share one directory.
            val remote = hash.sha1sum((context.address + context.environment + context.project).toByteArray())

            context.storage = "${context.storageRoot}/$remote/$login"
            context.cache = "${context.storage}/cache"
            try {
                // The "" prefix creates storageRoot itself, and "/fmp" creates storageRoot/fmp
                // next to the per-user folders.
                listOf("", "/fmp").forEach { prefix ->
                    File(context.storageRoot + prefix).mkdirs()
                }

                listOf("cache", "fmp", "storage").forEach { prefix ->
                    File(context.storage + "/$prefix").mkdirs()
                }
            } catch (t: SecurityException) {
                throw StorageWriteException(t, context.storageRoot)
            }
        }

        /**
         * V2 currently uses the V1 implementation too; the same holds for util, policy and
         * logging.
         */
        private fun initUser(context: FMPContext) {
            log("initUser()")
            context.user = when (context.api) {
                API.V1 -> FMPUserV1(context, username)
                API.V2 -> FMPUserV1(context, username)
            }
        }

        private fun initUtil(context: FMPContext) {
            log("initUtil()")
            context.util = when (context.api) {
                API.V1 -> FMPUtilV1(context)
                API.V2 -> FMPUtilV1(context)
            }
        }

        private fun initPolicy(context: FMPContext) {
            log("initPolicy()")
            context.policy = when (context.api) {
                API.V1 -> FMPPolicyV1(context)
                API.V2 -> FMPPolicyV1(context)
            }
        }

        private fun initLogging(context: FMPContext) {
            log("initLogging()")
            val logger = when (context.api) {
                API.V1 -> FMPLogV1(context, context.di.get<CoroutineScope>())
                API.V2 -> FMPLogV1(context, context.di.get<CoroutineScope>())
            }
            // The same logger object also serves as analyticsStorage.
            context.log = logger
            context.analyticsStorage = logger
        }

        private fun initInternalDatabase(context: FMPContext) {
            val inject = context.di
            val databaseBuilder by inject.inject<Database.Builder>()

            // The database file sits under the per-user storage path, so it depends on initStorage
            // having run first.
            val database = databaseBuilder.path("${context.storage}/fmp/fmp.db").build()
            database.safeOpen()

            // Migration runs right after opening and before the database is put on the context, so
            // later steps always see the migrated schema.
            FMPMigration.Builder()
                .database(database)
                .build()
                .migrate()

            context.database = database
        }
    }

    enum class API(internal val value: String) {
        @Deprecated(message = "Рекомендуем использовать API.V2 начиная с версии сервера v23.05.01.", replaceWith = ReplaceWith("V2"))
        V1("v1"),

        V2("v2");

        companion object {
            /**
             * Returns null for an unknown string. For example, "v3" gives null and "v2" gives V2.
             */
            internal fun fromValue(value: String): API? =
                values().find { it.value == value }

            /**
             * Matching is exact and case-sensitive, so "V2" does not match.
             */
            internal fun check(value: String): Boolean =
                values().any { it.value == value }
        }
    }
}
