/*
 * Wraps a login and password and drives sign-in, password change and sign-out through a UserKernel
 * that is looked up lazily from FMPInject. Each operation parses the kernel's reply, or catches
 * its exception, and returns an FMPResult instead of throwing. On success, auth() records the
 * login as the shared context's user, a password change updates the stored password, and revoke()
 * clears the user.
 */
package ru.zallanix.fmp.`object`.v1

import ru.zallanix.fmp.Util.log
import ru.zallanix.fmp.contract.fmp.FMPUser
import ru.zallanix.fmp.contract.kernel.UserKernel
import ru.zallanix.fmp.model.FMPCommonObject
import ru.zallanix.fmp.model.FMPContext
import ru.zallanix.fmp.model.FMPInject
import ru.zallanix.fmp.model.FMPResult

internal class FMPUserV1 private constructor(builder: Builder) : FMPCommonObject(), FMPUser {

    // Fields
    override var login = builder.login
    override var password = builder.password

    // Fields service
    private val context = builder.context

    // Kernel
    private val kernel: UserKernel by lazy {
        val type = UserKernel::class
        log(FMPInject, "get(type = $type)")
        FMPInject.modules.find {
            it.type == type
        }?.let {
            it.get() as? UserKernel
        } ?: throw IllegalStateException("Class $type not specified")
    }

    // Helpers
    override fun toString() = "$login@${context.host}"
    /**
     * Identity is the login alone, so two users with the same login but different passwords or
     * contexts are equal.
     */
    override fun equals(other: Any?) = other is FMPUser && other.login == login
    /**
     * The hash covers only the login, as equals does, so equal users never hash
     * differently.
     */
    override fun hashCode() = login.hashCode()

    // Methods
    override fun auth(): FMPResult<Boolean> {
        return try {
            log(this, "auth()")
            val result = parseResponse(kernel.auth(
                version = context.api,
                host = context.host,
                login = login,
                password = password,
                deviceID = context.deviceID,
                environment = context.environment,
                environmentVersion = context.project,
                extension = context.api,
                serviceData = "",
                idLocal = -1
            ))
            // Only a parsed success marks this login as the context's signed-in user; a failed
            // reply leaves any earlier value in place.
            if (result.isOK) context.user = login
            // The parsed success flag fills both boolean slots of the result.
            FMPResult(result.raw, result.error, result.isOK, result.isOK)
        } catch (e: Exception) {
            log(this, "auth()", e)
            FMPResult("", e.toString(), false, false)
        }
    }
    override fun auth(newPassword: String): FMPResult<Boolean> {
        return try {
            log(this, "auth(newPassword = ***)")
            // The new password is sent as its own confirmation, while the current password still
            // authenticates the request.
            val result = parseResponse(kernel.authWithChangePassword(
                version = context.api,
                host = context.host,
                login = login,
                password = password,
                deviceID = context.deviceID,
                environment = context.environment,
                environmentVersion = context.project,
                extension = context.api,
                newPassword = newPassword,
                newPasswordConfirm = newPassword,
                serviceData = "",
                idLocal = -1
            ))
            // Keeping the new password here means a later auth() or copy() uses it rather than the
            // old one.
            if (result.isOK) password = newPassword
            FMPResult(result.raw, result.error, result.isOK, result.isOK)
        } catch (e: Exception) {
            log(this, "auth(newPassword = ***)", e)
            FMPResult("", e.toString(), false, false)
        }
    }
    override fun revoke(): FMPResult<Boolean> {
        return try {
            log(this, "revoke()")
            // The kernel's reply is not inspected, so the result reports success whenever unAuth
            // returns without throwing.
            kernel.unAuth()
            context.user = ""
            FMPResult("", "", true, true)
        } catch (e: Exception) {
            log(this, "revoke()", e)
            FMPResult("", e.toString(), false, false)
        }
    }
    override fun copy() = Builder(context)
        .login(login)
        .password(password)

    // Builder
    internal class Builder(val context: FMPContext) : FMPUser.Builder {

        // Fields
        var login = ""
        var password = ""

        // Methods
        override fun login(login: String): FMPUser.Builder = apply { this.login = login }
        override fun password(password: String): FMPUser.Builder = apply { this.password = password }
        // Checks run in order, so a builder with both fields empty reports the missing login
        // first.
        override fun build(): FMPUser = when {
            login.isEmpty() -> throw IllegalStateException("Login not specified")
            password.isEmpty() -> throw IllegalStateException("Password not specified")
            else -> FMPUserV1(this)
        }
        override fun fromJSON(json: String): FMPUser = fromJSON(json, FMPUserV1::class.java)

    }

}
