/*
 * State error for a stale resource schema, whose help points to FMPUser.downloadSchema().
 */
package ru.zallanix.fmp.exception

class OutdatedSchemaException : StateException(
    message = "Схема данных ресурсов устарела."
) {
    override val help: String = "Загрузите схему заново через FMPUser.downloadSchema()"
}
