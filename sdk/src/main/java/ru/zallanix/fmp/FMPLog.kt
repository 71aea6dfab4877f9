package ru.zallanix.fmp

/**
 * Журнал SDK; настройки приходят с сервера (политика логирования).
 *
 * @property level см. [Level].
 * @property isLogSensitive писать чувствительные данные?
 * @property output см. [Output].
 * @property isEnabled журнал включён?
 */
interface FMPLog {

    /**
     * Минимальный уровень записи; [Level.NONE] отключает журнал.
     */
    val level: Level

    /**
     * Писать сообщения с isSensitive = true?
     */
    val isLogSensitive: Boolean

    /**
     * Куда пишется журнал; пусто — никуда.
     */
    val output: List<Output>

    /**
     * Журнал включён ([level] не [Level.NONE])?
     */
    val isEnabled: Boolean

    /**
     * Запись уровня DEBUG.
     *
     * @param message сообщение.
     * @param isSensitive содержит чувствительные данные?
     */
    fun debug(message: String, isSensitive: Boolean = false)

    /**
     * Запись уровня INFO.
     *
     * @param message сообщение.
     * @param isSensitive содержит чувствительные данные?
     */
    fun info(message: String, isSensitive: Boolean = false)

    /**
     * Запись уровня WARNING.
     *
     * @param message сообщение.
     * @param isSensitive содержит чувствительные данные?
     */
    fun warning(message: String, isSensitive: Boolean = false)

    /**
     * Запись уровня ERROR.
     *
     * @param message сообщение.
     * @param isSensitive содержит чувствительные данные?
     */
    fun error(message: String, isSensitive: Boolean = false)

    /**
     * Уровень журнала; [value] — число log_level с сервера. Пишутся сообщения с value не ниже
     * заданного.
     */
    enum class Level(val value: Int) {
        NONE(0),
        DEBUG(1),
        INFO(2),
        WARNING(3),
        ERROR(4),
    }

    /**
     * Куда пишется журнал.
     */
    enum class Output {
        /** Локальная БД, затем отправка на сервер */
        DATABASE,

        /** Системный журнал */
        JOURNAL,
    }
}
