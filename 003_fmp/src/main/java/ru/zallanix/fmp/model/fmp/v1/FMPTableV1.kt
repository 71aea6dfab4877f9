package ru.zallanix.fmp.model.fmp.v1

import ru.zallanix.fmp.FMPResource
import ru.zallanix.fmp.FMPTable
import ru.zallanix.fmp.exception.StateException
import ru.zallanix.fmp.model.di.Instance
import ru.zallanix.fmp.model.ext.withLocale

/**
 * @property instance - A platform-specific instance that hosts the dependencies.
 * @property name - Name of the database table.
 * @property resource - The FMPResource that owns this table.
 */
class FMPTableV1 private constructor(
    internal val instance: Instance,
    override val name: String,
    override val resource: FMPResource,
) : FMPTable {

    /**
     * Matches the prefix tableName uses in the download response, so the string names the stored
     * table.
     */
    override fun toString() = "${resource}_$name"
    /**
     * Instance is compared by identity, so equal names and resources from different instances are
     * not equal.
     */
    override fun equals(other: Any?) = other is FMPTableV1
            && other.instance === instance
            && other.name == name
            && other.resource == resource

    /**
     * Uses only resource and name, so objects that are equal always share a hash; the instance
     * does not affect it.
     */
    override fun hashCode() = toString().hashCode()

    /**
     * Returns a builder prefilled with this table's values, so a change to one field keeps the
     * others.
     */
    override fun rebuild(): FMPTable.Builder = Builder(instance).also {
        it.name(name)
        it.resource(resource)
    }

    /**
     * The builder with all the parameters that the owner object needs.
     */
    class Builder(instance: Instance) : FMPTable.Builder(instance) {
        /**
         * The empty string stands for unset; build rejects it.
         */
        internal var name = ""
        internal var resource: FMPResource? = null

        /**
         * @param [name] - database table name
         * @return self
         */
        override fun name(name: String): FMPTable.Builder = also { this.name = name }

        /**
         * @param [resource] - the FMPResource that owns this table
         * @return self
         */
        override fun resource(resource: FMPResource): FMPTable.Builder = also { this.resource = resource }

        /**
         * A concrete implementation of the build() function. It collects all parameters from
         * the builder, passes them into the owner's constructor, and then returns the new instance.
         *
         * @return a newly built FMPTableV1
         */
        override fun build(): FMPTable = FMPTableV1(
            instance = instance,
            name = name.takeIf { it.isNotEmpty() } ?: throw StateException(
                instance = instance,
                message = "E0046: ".plus(instance.withLocale("E0046-table-name-unspecified")),
            ),
            resource = resource ?: throw StateException(
                instance = instance,
                message = "E0047: ".plus(instance.withLocale("E0047-table-resource-unspecified")),
            ),
        )
    }
}
