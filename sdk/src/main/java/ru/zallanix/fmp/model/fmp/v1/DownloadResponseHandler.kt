package ru.zallanix.fmp.model.fmp.v1

import kotlin.jvm.internal.Ref
import ru.zallanix.fmp.exception.DataIntegrityException
import ru.zallanix.fmp.exception.OutdatedSchemaException
import ru.zallanix.fmp.exception.ServerException
import ru.zallanix.fmp.model.api.V1
import ru.zallanix.fmp.model.http.HTTP
import ru.zallanix.fmp.model.serialization.Json

/**
 * Обработчик ответа сервера загрузки FMP v1
 *
 * В обработчике происходит:
 * - проверки ошибок
 * - обработка данных
 * - запись в БД
 * - обновление состояния ресурса - хеш суммы, etag
 * - учитывается время обработки и объем данных
 */

internal class DownloadResponseHandler(
  private val onProgress: ((Double) -> Unit)?,
  private val resource: FMPResourceV1,
  private val restart: Ref.BooleanRef,
  private val processingTime: Ref.LongRef,
  private val downloadSize: Ref.IntRef,
  private val isDataReceived: Ref.BooleanRef
): (HTTP.Connection) -> ByteArray {
  // Класс обработки данных
  // В данном классе происходит все основаная работа по получению данных от сервера,
  // обработке, записи в БД
  override fun invoke(connection: HTTP.Connection): ByteArray {
    onProgress?.invoke(resource.interpolation.value(0.2))// прогресс

    // 304 means the cached data is still current, so nothing is dropped, read or written.
    if (connection.code == 304) return byteArrayOf() // данные не изменились
    var start = System.currentTimeMillis()
    if (connection.code / 100 == 2) {
      // A full (non-delta) load replaces the cache, so the database is dropped and reopened before
      // any rows arrive.
      if (!resource.isDelta) {
        resource.database.drop()
        resource.database.open()
      }
      processingTime.element += System.currentTimeMillis() - start

      // Объявляем параметры:
      val meta = resource.meta
      val buffer = CharArray(size = 8192)
      val data = StringBuilder()
      val reader = connection.input.bufferedReader()
      val parser = resource.context.di.get<Json.Builder>()
      val tables = mutableListOf<FMPResourceV1.Table>()
      var isDataDirty = false
      var loop = 0.0

      if (meta.result.lifetime != null && !resource.isDelta) {
        resource.context.log.info("${resource.name}: Кэшируемый ресурс без параметра delta. Работа с ресурсом может быть значительно ускорена при передаче параметра delta(true).")
      }

      // Читаем ответ частями.
      // Если поток закончился, а в накопленных данных что-то осталось,
      // помечаем данные как "грязные", чтобы обработать остаток.
      while (true) {

        // Обработка ответа
        var size = reader.read(buffer, 0, buffer.size)
        // At end of stream, a leftover chunk without a trailing separator is still parsed once via
        // isDataDirty; an empty buffer ends the loop.
        if (size < 0) {
          if (data.isNotEmpty()) isDataDirty = true
          else break
        } else downloadSize.element += size
        isDataReceived.element = true

        // Парсинг результата построчно
        start = System.currentTimeMillis()
        // With size -1 this appends nothing, so only the leftover is processed.
        if (size > 0) data.appendRange(buffer, 0, size)

        // Обработка данных
        // В данном блоке производится обработка данных полученных с сервера.
        // Обработка происходит в цикле поскольку за одно чтение может прийти несколько строк.
        // Каждая строка разделяется символом SEPARATOR_DATA.
        // The accumulated text is searched, so a separator split between two reads is found too.
        if (data.contains(FMPResourceV1.SEPARATOR_DATA) || isDataDirty) do {

          // Обработка строки таблицы
          // A leftover without a separator at the end of the stream is a whole last record.
          val end = data.indexOf(FMPResourceV1.SEPARATOR_DATA).let { if (it < 0) data.length else it }
          val jsonRaw = data.substring(0, end)
          val json = parser.from(jsonRaw).toObject()
          val name = json.get("name")
          val row = resource.toList(json, "row", "insert_row", "delete_ids")

          // Создание таблицы
          if (tables.none { it.name == name }) {

            // Выбираем коллонки для создания:
            val columns = mutableListOf<FMPResourceV1.Column>()
            // Column order follows the schema in meta; names are quoted so backticks in them
            // cannot break the SQL.
            meta.result.output?.firstOrNull { it.name == name }?.columns?.forEach {
              columns.add(FMPResourceV1.Column(identifier(it.name), it.type))
            }

            // В строке на одно значение больше, чем колонок в описании -
            // первой добавляется колонка идентификатора fmp_id
            if (row.size == columns.size + 1) columns.add(0, FMPResourceV1.Column("`fmp_id`", "BIGINT UNIQUE"))
            else if (row.size != columns.size) throw OutdatedSchemaException()

            // Each table is created once per response, named "<resource>_<name>"; later rows for
            // the same name reuse the entry in tables.
            resource.database.query("CREATE TABLE IF NOT EXISTS ${identifier("${resource}_${name}")} (${columns.joinToString(",") { it.schema }});")
            tables.add(FMPResourceV1.Table(
              cols = columns.joinToString(",") { it.name },
              name = name,
              values = StringBuilder()
            ))
          }

          // Строки накапливаются для пакетной вставки, при наличии delete_ids записи удаляются
          if (!json.has("delete_ids")) tables.firstOrNull { it.name == name }?.let {
            // Each row becomes "(v1,v2)," and is batched into a single INSERT per table per read
            // chunk.
            it.values
              .append("(")
              .append(row.joinToString(",") { it.replace("\n", "").sqlValue() })
              .append("),")
          } else row.forEach {
            // Ids are parsed as Long; a non-numeric id throws NumberFormatException.
            val id = it.trim().toLong()
            resource.database.query("DELETE FROM ${identifier("${resource}_${name}")} WHERE `fmp_id` = $id;")
          }

          // Удаляем строке с данными после обработки
          data.delete(0, end + FMPResourceV1.SEPARATOR_DATA.length)
        } while (data.contains(FMPResourceV1.SEPARATOR_DATA))

        // Вставка данных в таблицы
        tables.forEach {
          if (it.values.isNotEmpty()) {
            // The trailing comma of the last tuple is removed, e.g. "(1,'a'),(2,'b')," becomes
            // "(1,'a'),(2,'b')".
            resource.database.query("INSERT INTO ${identifier("${resource}_${it.name}")}(${it.cols}) VALUES${it.values.deleteCharAt(it.values.length - 1)};")
            it.values.clear()
          }
        }
        processingTime.element += System.currentTimeMillis() - start
        loop += 0.1
        // Progress starts at 0.3 and grows by 0.1 per chunk through the normalize mapping.
        onProgress?.invoke(resource.interpolation.value(0.3 + 0.7 * resource.interpolation.normalize(loop)))
      }

      // Проверка на целостность данных - контрольные суммы
      start = System.currentTimeMillis()
      // ETag, hashes and integrity are only checked when at least one read happened.
      if (isDataReceived.element) {
        // The weak-validator prefix "W/" is stripped so the stored ETag can be sent back as-is.
        connection.headers["etag"]?.get(0)?.replace("W/", "")?.let { resource.writeETag(it) }
        resource.writeHashes(connection)
        reader.close()

        // A failed integrity check throws, leaving the partly written data in the database.
        if (!resource.checkIntegrity(resource.database, resource)) {
          throw DataIntegrityException("Ошибка проверки целостности кэша ресурса $resource")
        }
      }
      processingTime.element += System.currentTimeMillis() - start
      return byteArrayOf()
    } else {

      // Обработка ошибок
      // Получаем код ошибки и по коду ошибки решаем, что делать дальше
      val error = connection.error
      val json = resource.parser.from(error).toObject()
      // A missing or non-numeric code becomes -1 and ends up as a ServerException.
      val code = json.get("code").toIntOrNull() ?: -1
      val description = json.get("description")
      return when (code) {
        // For codes 1015 and 1013, the ETag is cleared so the retry makes a full request, and the
        // caller is told to restart instead of getting an exception.
        V1.Error.RESOURCE_ETAG_BAD, V1.Error.RESOURCE_ETAG_OLD -> {

          // Сбрасываем etag и помечаем ресурс для повторной загрузки
          resource.writeETag("")
          restart.element = true
          byteArrayOf()
        }
        else -> throw ServerException(description, code, error)
      }
    }
  }

  /**
   * SQL literal of a received value: a JSON null becomes NULL, anything else a quoted string.
   */
  private fun String.sqlValue(): String = if (this == "null") "NULL" else "'" + replace("'", "''") + "'"

  /**
   * Wraps the value in backticks and doubles any inner backtick, e.g. a`b becomes `a``b`.
   */
  private fun identifier(value: String): String = "`" + value.replace("`", "``") + "`"
}
