package ru.zallanix.fmp.exception

import ru.zallanix.fmp.model.di.Instance
import ru.zallanix.fmp.model.ext.withLocale

/**
 * # E0034 Outdated Schema Exception
 */
class OutdatedSchemaException(instance: Instance): StateException(
    instance = instance,
    message = "E0034: ${instance.withLocale("E0034-outdated-schema-message")}"
) {
    /**
     * Replaces the generic state help text inherited from StateException with a schema-specific
     * one.
     */
    override val help: String = instance.withLocale("E0034-outdated-schema-help")
}
