package ru.zallanix.fmp.model.analytics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import ru.zallanix.fmp.FMPBuildConfig
import ru.zallanix.fmp.FMPLog
import ru.zallanix.fmp.FMPResource
import ru.zallanix.fmp.model.fmp.FMPContext
import ru.zallanix.fmp.model.http.HTTP
import ru.zallanix.fmp.model.platform.PlatformInfo
import ru.zallanix.fmp.model.serialization.Json

/**
 * Атрибуты операции:
 *  - контекст;
 *  - системная информация;
 *  - информация со стороны пользователя;
 * Параметры:
 *  - базовые;
 *  - специфические;
 * Итоги операции:
 *  - событие;
 *  - метрика: общее время исполнения.
 *  - ошибка;
 * Бизнес событие.
 * @property caller Источник вызова.
 * @property context Контекст перед обработкой.
 * @property method Операция.
 * @property args Аргументы вызова.
 */
class Analytics(
    private val caller: Any,
    private val context: FMPContext,
    private val method: String,
    private val args: Map<String, String>
) {
    companion object {
        /**
         * @return Требуется ли аналитика?
         */
        fun isEnabled(context: FMPContext): Boolean {
            // A missing log policy or level counts as NONE, so analytics stays off by default.
            val level = context.policy.log?.level?.value ?: FMPLog.Level.NONE.value
            // Требуется при уровне логирования не выше INFO, кроме NONE.
            return level <= FMPLog.Level.INFO.value
                    && level != FMPLog.Level.NONE.value
        }

        /**
         * [CoroutineScope] для выполнения Analytics операций.
         */
        private val scope = CoroutineScope(Dispatchers.IO)
    }

    /**
     * Текущее время.
     */
    private val timestamp = System.currentTimeMillis()

    /**
     * Статистика HTTP операции.
     */
    private var httpStats: HTTP.Stats? = null

    /**
     * Время обработки события.
     */
    private var processingTime: Long? = null

    /**
     * Ресурс обработки при работе с кэшем.
     */
    private var resource: FMPResource? = null

    /**
     * @return Парсер JSON.
     */
    private fun getParser(): Json.Builder {
        return context.di.get<Json.Builder>()
    }

    /**
     * @param stats Статистика HTTP операции
     */
    fun hadHttp(stats: HTTP.Stats): Analytics {
        // Returns this so calls can be chained before finale().
        this.httpStats = stats
        return this
    }

    /**
     * @param time Время обработки события.
     */
    fun hadProcessing(time: Long): Analytics {
        this.processingTime = time
        return this
    }

    /**
     * @param resource Ресурс обработки при работе с кэшем.
     */
    fun hadResource(resource: FMPResource): Analytics {
        this.resource = resource
        return this
    }

    /**
     * Финишные дейсвтия отчета.
     */
    fun finale() {
        // All work runs later on the IO scope; setters called after finale() may or may not be
        // seen, since the block reads the fields only when it runs.
        scope.launch {
            // The check runs inside the coroutine, so the policy is read at send time, not when
            // the object was built.
            if (!isEnabled(context)) {
                return@launch
            }
            // Runtime spans from object creation to the moment the coroutine runs, so it includes
            // any wait in the IO queue.
            val runtime = System.currentTimeMillis() - timestamp
            // Each getParser() call takes a fresh builder object from DI, so params and data are
            // separate objects.
            val params = getParser().toObject()
            // Аргументы ->
            args.forEach { (key, value) ->
                params[key] = value
            }
            // HTTP, processing and resource fields are added only when the matching had* call set
            // them; otherwise the keys are absent rather than zero.
            val data = getParser().toObject().apply {
                // Базовые данные устройства.
                set("device", PlatformInfo.device)
                // Идентификатор устройства.
                set("device_id", context.deviceID)
                // Версия FMP.
                set("fmp_ver", FMPBuildConfig.VERSION)
                // Уровень логирования.
                set("level", "info")
                // Логин.
                set("login", context.user.username)
                // Операция.
                set("method", "${caller::class.java.simpleName}.$method")
                // Версия ОС.
                set("os_ver", PlatformInfo.version)
                // Параметры операции.
                set("params", params)
                // Общее время отработки операции.
                set("runtime", runtime.toString())
                // Время начала выполнения.
                set("timestamp", timestamp.toString())

                // Метрики HTTP
                httpStats?.apply {
                    // Время ожидания HTTP ответа после выполнения запроса, 0 если нет запроса.
                    set("await_time", responseTime.toString())
                    // Время загрузки HTTP ответа, 0 если нет запроса.
                    set("download_time", downloadTime.toString())
                    // Размер загруженного HTTP ответа в байтах, 0 если нет запроса.
                    set("download_vol", downloadSize.toString())
                    // Время установки соединения, 0 если нет запроса.
                    set("measured_time", connectionTime.toString())
                    // Время выгрузки HTTP запроса, 0 если нет запроса.
                    set("upload_time", uploadTime.toString())
                    // Размер выгруженного HTTP запроса в байтах, 0 если нет запроса.
                    set("upload_vol", uploadSize.toString())
                }

                // Время полной обработки.
                processingTime?.apply {
                    // Время обработки запроса от входа в метод до выхода.
                    set("handle_time", toString())
                }

                // Данные ресурса при операции с кэшем (если есть).
                resource?.apply {
                    // Ресурс при работе с кэшем.
                    set("resource_name", name)
                }
            }
            // Вызов события аналитики.
            context.analyticsStorage.store("$data\n")
        }
    }
}
