/*
 * Turns one JSON string into an Argument with an id, a name and a nested column list, then appends
 * it to the caller-owned list given at construction.
 */
package ru.zallanix.fmp.model.fmp.v1

import ru.zallanix.fmp.FMPResource

// Parses one serialized argument object and appends it to the result list.
internal class ArgumentParser(
    private val result: MutableList<FMPResource.Meta.Argument>,
    private val resource: FMPResourceV1
) : (String) -> Unit {

    override fun invoke(json: String) {
        // with(resource) puts the resource's parser and conversion helpers in scope.
        with(resource) {
            val root = parser.from(json).toObject()
            // A missing or non-numeric id becomes -1.
            val argument = FMPResource.Meta.Argument(
                root["id"].toIntOrNull() ?: -1,
                root["name"],
                root.getArray("columns").toColumnList()
            )
            result.add(argument)
        }
    }
}
