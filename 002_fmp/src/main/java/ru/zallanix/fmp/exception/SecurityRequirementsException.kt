package ru.zallanix.fmp.exception

import ru.zallanix.fmp.model.di.Instance
import ru.zallanix.fmp.model.ext.withLocale

/**
 * # E0042 Security Requirements
 *
 * Security requirements failed.
 */
class SecurityRequirementsException(instance: Instance, cause: Throwable?): InitializationException(
    message = "E0042: ${instance.withLocale("E0042-security-requirements-message")}",
    help = instance.withLocale("E0042-security-requirements-help"),
    cause = cause
)
