package ru.zallanix.fmp.model.fmp

import ru.zallanix.fmp.FMP
import ru.zallanix.fmp.FMPLog
import ru.zallanix.fmp.FMPUser
import ru.zallanix.fmp.FMPUtil
import ru.zallanix.fmp.model.database.Database
import ru.zallanix.fmp.model.di.Inject
import ru.zallanix.fmp.model.di.Module
import ru.zallanix.fmp.model.service.ServiceManager

/**
 * Родительский контекст FMP.
 */
class FMPContext {

    /**
     * Устаревший пароль базы данных.
     */
    @Deprecated("не забудь удалить в 24.05")
    var legacyPassword = ""

    /**
     * Адрес сервера.
     */
    var address = ""

    /**
     * Окружение.
     */
    var environment = ""

    /**
     * Название проекта
     */
    var project = ""

    /**
     * Идентификатор устройства.
     */
    var deviceID = ""

    /**
     * Используемый API, а следовательно путь до него.
     */
    var api = FMP.API.V1

    /**
     * Корень хранилища по умолчанию.
     */
    var storageRoot = ""

    /**
     * Путь к хранилищу родительской библиотеки.
     */
    lateinit var storage: String

    /**
     * Путь к кешу родительской библиотеки.
     */
    lateinit var cache: String

    /**
     * Внутренний интервал ожидания перед повторной синхронизацией.
     */
    var retryInterval = 0

    /**
     * Количество попыток повторной синхронизации.
     */
    var retryCount = 0

    /**
     * Интервал ожидания по умолчанию.
     */
    var requestTimeout = 0

    /**
     * Включена ли верификация сертификата.
     */
    var certCheck: Boolean = true

    /**
     * Сертификат, используемый сервером.
     */
    var cert: ByteArray? = null

    /**
     * Постоянные HTTP-заголовки.
     */
    var headers: Map<String, String> = emptyMap()

    /**
     * Контейнер внедрения зависимостей.
     */
    val di = Inject()

    /**
     * Модуль по умолчанию.
     */
    var module = Module(this, di)

    /**
     * Бандл с основными данными сущностей.
     */
    val sync = FMPSync()

    /**
     * Справочник пользователя.
     */
    lateinit var user: FMPUser

    /**
     * Подключение к базе.
     */
    lateinit var database: Database

    /**
     * Доступ к утилитам FMP.
     */
    lateinit var util: FMPUtil

    /**
     * Проверка доступа к моделям.
     */
    lateinit var policy: FMPPolicy

    /**
     * Логи.
     */
    lateinit var log: FMPLog

    /** [ServiceManager] */
    lateinit var services: ServiceManager
}
