package ru.zallanix.fmp.contract.fmp

import ru.zallanix.fmp.model.FMPResult

/**
 * A user login and password with authentication actions. The password is exposed as a plain String
 * property, so it reaches anything the object is passed to.
 */
interface FMPUser : FMPObject {
    /**
     * User login
     */
    val login: String
    /**
     * User password
     */
    val password: String

    /**
     * Authenticate this user
     */
    fun auth() : FMPResult<Boolean>
    /**
     * Authenticate this user with a new password
     */
    fun auth(newPassword: String) : FMPResult<Boolean>
    /**
     * Revoke this user's authentication
     */
    fun revoke() : FMPResult<Boolean>

    /**
     * Create copy of [FMPUser] as builder
     *
     * @return [FMPUser.Builder]
     */
    fun copy() : Builder

    /**
     * Setting login and password here only shapes the object; authentication happens only when
     * auth() is called on the built user.
     */
    interface Builder : FMPObject.Builder {

        /**
         * Set login of [FMPUser].
         *
         * @param login user login
         * @return [Builder]
         */
        fun login(login: String) : Builder
        /**
         * Set password of [FMPUser].
         *
         * @param password user password
         * @return [Builder]
         */
        fun password(password: String) : Builder
        /**
         * Create an instance of [FMPUser].
         * @return [FMPUser]
         */
        override fun build() : FMPUser
        /**
         * Creates an instance of [FMPUser] from [JSON string][json].
         * @param json [FMPUser] in JSON format
         * @return [FMPUser]
         */
        override fun fromJSON(json: String) : FMPUser
    }
}
