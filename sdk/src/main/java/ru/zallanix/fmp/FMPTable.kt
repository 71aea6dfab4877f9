/*
 * A table is named and tied to the FMPResource it comes from. Implementations must supply their
 * own toString, and the Builder sets the name and resource before build.
 */
package ru.zallanix.fmp

interface FMPTable: FMPObject {

    val name: String
    val resource: FMPResource

    override fun toString(): String
    override fun rebuild(): Builder

    /** Table builder */
    interface Builder : FMPObject.Builder {
        override fun api(api: FMP.API): Builder = this
        fun name(name: String): Builder
        fun resource(resource: FMPResource): Builder
        override fun build(): FMPTable
    }

}
