/*
 * Models a named table that may belong to a resource, built with a nested fluent Builder and
 * turned back into a Builder by copy. Identity rests on the name and the resource: toString joins
 * them and hashCode hashes that string.
 */
package ru.zallanix.fmp.`object`.v1

import ru.zallanix.fmp.contract.fmp.FMPResource
import ru.zallanix.fmp.contract.fmp.FMPTable
import ru.zallanix.fmp.model.FMPCommonObject
import ru.zallanix.fmp.model.FMPContext

class FMPTableV1 private constructor(builder: Builder) : FMPCommonObject(), FMPTable {

    override val name: String = builder.name
    /**
     * A resource that is not an FMPResourceV1 becomes null here, so the table then acts as if it
     * had no resource.
     */
    override val resource: FMPResourceV1? = builder.resource as? FMPResourceV1
    private val context: FMPContext = builder.context

    override fun toString(): String {
        val result = StringBuilder()
        // For resource "shop" and name "orders" this gives "shop_orders"; with no resource it
        // gives just "orders".
        resource?.apply { result.append("${resource.name}_") }
        result.append(name)
        return result.toString()
    }

    override fun equals(other: Any?): Boolean {
        // Accepts any FMPTable, not only FMPTableV1, so tables from other implementations can
        // compare equal.
        return (other is FMPTable && other.name == name && other.resource == resource)
    }

    override fun hashCode(): Int {
        return toString().hashCode()
    }

    override fun copy(): FMPTable.Builder {
        return Builder(context).also { builder ->
            resource?.apply { builder.resource(resource) }
            builder.name(name)
        }
    }

    class Builder(val context: FMPContext) : FMPTable.Builder {

        var name: String = ""
        var resource: FMPResource? = null

        override fun name(name: String): FMPTable.Builder {
            this.name = name
            return this
        }

        override fun resource(resource: FMPResource?): FMPTable.Builder {
            this.resource = resource
            return this
        }

        override fun build(): FMPTable {
            // An empty name, including the default, makes build throw.
            if (name.isEmpty()) throw IllegalStateException("Name not specified")
            return FMPTableV1(this)
        }

        override fun fromJSON(json: String): FMPTable {
            return fromJSON(json, FMPTableV1::class.java)
        }

    }

}
