package ru.zallanix.fmp.exception

import ru.zallanix.fmp.model.di.Instance
import ru.zallanix.fmp.model.ext.withLocale

/**
 * # E0052 UserDisabledException
 *
 * Simple wrapper for auth login disabled.
 */
class UserDisabledException(instance: Instance): AuthException(
    message = "E0052: ${instance.withLocale("E0052-user-disabled-message")}",
    help = instance.withLocale("E0052-user-disabled-help"),
    cause = null
)
