package ru.zallanix.fmp

/**
 * Push-уведомления: токен устройства, подписки на топики и отправка.
 *
 * @property token токен push-сервиса.
 * @property service push-сервис.
 * @property topics см. [FMPResult]<[List]<[Topic]>>.
 * @property tokens см. [FMPResult]<[List]<[Token]>>.
 */
interface FMPPush : FMPObject {

    /**
     * Токен push-сервиса, полученный устройством.
     */
    val token: String

    /**
     * Push-сервис, например "firebase".
     */
    val service: String

    /**
     * Топики; каждое чтение — запрос к серверу.
     */
    val topics: FMPResult<List<Topic>>

    /**
     * Токены пользователя; каждое чтение — запрос к серверу.
     */
    val tokens: FMPResult<List<Token>>

    /**
     * Регистрация [token] на сервере.
     *
     * @return см. [FMPResult]<[Boolean]>.
     */
    fun submitToken(): FMPResult<Boolean>

    /**
     * Отзыв [token] на сервере.
     *
     * @return см. [FMPResult]<[Boolean]>.
     */
    fun revokeToken(): FMPResult<Boolean>

    /**
     * Подписка на топики (добавляется к текущим подпискам).
     *
     * @param topics имена топиков.
     * @return см. [FMPResult]<[Boolean]>.
     */
    fun subscribe(topics: List<String>): FMPResult<Boolean>

    /**
     * Отписка от топиков.
     *
     * @param topics имена топиков.
     * @return см. [FMPResult]<[Boolean]>.
     */
    fun unsubscribe(topics: List<String>): FMPResult<Boolean>

    /**
     * Отправка пользователю.
     *
     * @param template шаблон.
     * @param user имя пользователя.
     * @param data JSON-данные, отправляются как есть.
     * @return см. [FMPResult]<[Boolean]>.
     */
    fun sendToUser(template: String, user: String, data: String): FMPResult<Boolean>

    /**
     * Отправка подписчикам топика.
     *
     * @param template шаблон.
     * @param topic имя топика.
     * @param data JSON-данные, отправляются как есть.
     * @return см. [FMPResult]<[Boolean]>.
     */
    fun sendToTopic(template: String, topic: String, data: String): FMPResult<Boolean>

    /**
     * @return см. [Builder].
     *
     * @see Builder
     */
    override fun rebuild(): Builder

    /**
     * Топик.
     *
     * @property name имя.
     * @property description описание.
     * @property isSubscribed пользователь подписан?
     */
    data class Topic(
        val name: String,
        val description: String,
        val isSubscribed: Boolean,
    )

    /**
     * Токен пользователя.
     *
     * @property value значение токена.
     * @property receivedDate дата получения.
     * @property service push-сервис.
     * @property device см. [Device].
     */
    data class Token(
        val value: String,
        val receivedDate: String,
        val service: String,
        val device: Device,
    ) {

        /**
         * Устройство токена.
         *
         * @property id идентификатор устройства.
         * @property isActive активно?
         * @property osVersion версия ОС.
         */
        data class Device(
            val id: String,
            val isActive: Boolean,
            val osVersion: String,
        )
    }

    /**
     * Построитель push.
     */
    interface Builder : FMPObject.Builder {

        /**
         * Установка токена.
         *
         * @param token токен push-сервиса.
         * @return см. [Builder].
         */
        fun token(token: String): Builder

        /**
         * Установка push-сервиса (по умолчанию "firebase").
         *
         * @param service push-сервис.
         * @return см. [Builder].
         */
        fun service(service: String): Builder

        /**
         * Построение push.
         *
         * @return см. [FMPPush].
         */
        override fun build(): FMPPush
    }
}
