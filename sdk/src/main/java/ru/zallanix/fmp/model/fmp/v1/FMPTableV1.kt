package ru.zallanix.fmp.model.fmp.v1

import ru.zallanix.fmp.FMPResource
import ru.zallanix.fmp.FMPTable
import ru.zallanix.fmp.exception.StateException
import ru.zallanix.fmp.model.fmp.FMPContext

/**
 * @property context - The SDK context that hosts the dependencies.
 * @property name - Name of the database table.
 * @property resource - The FMPResource that owns this table.
 */
class FMPTableV1 private constructor(
    internal val context: FMPContext,
    override val name: String,
    override val resource: FMPResource,
) : FMPTable {

    /**
     * Matches the prefix tableName uses in the download response, so the string names the stored
     * table.
     */
    override fun toString() = "${resource}_$name"
    /**
     * Context is compared by identity, so equal names and resources from different contexts are
     * not equal.
     */
    override fun equals(other: Any?) = other is FMPTableV1
            && other.context === context
            && other.name == name
            && other.resource == resource

    /**
     * Uses only resource and name, so objects that are equal always share a hash; the context
     * does not affect it.
     */
    override fun hashCode() = toString().hashCode()

    /**
     * Returns a builder prefilled with this table's values, so a change to one field keeps the
     * others.
     */
    override fun rebuild(): FMPTable.Builder = Builder(context).also {
        it.name(name)
        it.resource(resource)
    }

    /**
     * The builder with all the parameters that the owner object needs.
     */
    class Builder(val context: FMPContext) : FMPTable.Builder {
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
            context = context,
            name = name.takeIf { it.isNotEmpty() } ?: throw StateException(
                message = "E0046: Название таблицы не указано.",
            ),
            resource = resource ?: throw StateException(
                message = "E0047: Ресурс таблицы не указан.",
            ),
        )
    }
}
