package ru.zallanix.fmp

/**
 * Пользователь.
 *
 * @property username имя.
 * @property token токен.
 * @property cache директория кэша.
 * @property storage файл хранилища.
 */
interface FMPUser {

    /**
     * Login name used with either auth overload: auth() relies on the stored token, auth(password)
     * on the given password.
     */
    val username: String
    /**
     * Token checked by auth() and destroyed by revoke or wipe; getResources reads from the device,
     * so downloadResources must run first to fetch from the server.
     */
    val token: String
    /**
     * Cache directory path; wipeCache deletes it, and wipe removes it along with the token and the
     * storage file.
     */
    val cache: String
    /**
     * Storage file path; wipeStorage deletes it, and wipe deletes it after revoking the token.
     */
    val storage: String

    /**
     * Аутентификация на сервере с помощью токена (см. [token]).
     *
     * @return см. [FMPResult]<[Boolean]>.
     *
     * @see FMPResult
     */
    fun auth(): FMPResult<Boolean>

    /**
     * Аутентификация на сервере с помощью пароля (см. [password]).
     *
     * @return см. [FMPResult]<[Boolean]>.
     *
     * @see FMPResult
     */
    fun auth(password: String): FMPResult<Boolean>

    /**
     * Загрузка ресурсов пользователя на устройство.
     *
     * @return см. [FMPResult]<[Boolean]>.
     *
     * @see FMPResult
     */
    fun downloadResources(): FMPResult<Boolean>

    /**
     * Получение ресурсов пользователя с локального устройства.
     *
     * @return см. [FMPResult]<[List]<[FMPResource]>>.
     *
     * @see FMPResult
     * @see FMPResource
     */
    fun getResources(): FMPResult<List<FMPResource>>

    /**
     * Смена пароля пользователя.
     *
     * @param old текущий пароль.
     * @param newPassword новый пароль.
     * @return см. [FMPResult]<[Boolean]>.
     *
     * @see FMPResult
     */
    fun changePassword(old: String, newPassword: String): FMPResult<Boolean>

    /**
     * Уничтожение токена пользователя.
     *
     * @return см. [FMPResult]<[Boolean]>.
     *
     * @see FMPResult
     */
    fun revoke(): FMPResult<Boolean>

    /**
     * Уничтожение токена пользователя, удаление директории кэша и файла хранилища.
     *
     * @return см. [FMPResult]<[Boolean]>.
     *
     * @see FMPResult
     */
    fun wipe(): FMPResult<Boolean>

    /**
     * Удаление директории кэша.
     *
     * @return см. [FMPResult]<[Boolean]>.
     *
     * @see FMPResult
     */
    fun wipeCache(): FMPResult<Boolean>

    /**
     * Удаление хранилища пользователя.
     *
     * @return см. [FMPResult]<[Boolean]>.
     *
     * @see FMPResult
     */
    fun wipeStorage(): FMPResult<Boolean>

    /**
     * Срок действия токена обновления.
     *
     * @return см. [FMPResult]<[Long]>.
     *
     * @see FMPResult
     */
    fun getTokenExpiration(): FMPResult<Long>

}
