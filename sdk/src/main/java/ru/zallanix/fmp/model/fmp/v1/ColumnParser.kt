/*
 * Turns one JSON string into a Column with an id, a name, a type and a source object, then appends
 * it to the caller-owned list.
 */
package ru.zallanix.fmp.model.fmp.v1

import ru.zallanix.fmp.FMPResource

// Parses one serialized column object and appends it to the result list.
internal class ColumnParser(
    private val result: MutableList<FMPResource.Meta.Column>,
    private val resource: FMPResourceV1
) : (String) -> Unit {

    override fun invoke(json: String) {
        with(resource) {
            val root = parser.from(json).toObject()
            // A missing or non-numeric id falls back to -1; the nested source object goes through
            // the resource's toSource.
            val column = FMPResource.Meta.Column(
                root["id"].toIntOrNull() ?: -1,
                root["name"],
                root["type"],
                root.getObject("source").toSource()
            )
            // Each call appends, so repeated calls build up the caller's list.
            result.add(column)
        }
    }
}
