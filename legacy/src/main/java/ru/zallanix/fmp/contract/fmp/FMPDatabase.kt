package ru.zallanix.fmp.contract.fmp

import ru.zallanix.fmp.model.FMPResult

/**
 * Доступ к базе данных
 */
interface FMPDatabase : FMPObject {

    /**
     * Полный путь к БД
     */
    val path: String

    /**
     * Список ресурсов
     */
    val resources: FMPResult<List<FMPResource>>

    /**
     * Открыть базу данных
     * @return true, если удалось создать файл БД и открыть к нему доступ
     */
    fun open(): FMPResult<Boolean>

    /**
     * Закрыть БД
     * @return true, если файл БД существует и доступ к нему закрыт
     */
    fun close(): FMPResult<Boolean>

    /**
     * Скачать все настроенные в БД ресурсы
     */
    fun downloadResources(): FMPResult<Boolean>

    /**
     * SQL-запрос к базе данных
     * @param query SQL-запрос
     * @return JSON-представление результата запроса
     */
    fun query(query: String): FMPResult<String>

    /**
     * Получить название таблицы
     * @param table таблица
     */
    fun getTableName(table: FMPTable): FMPResult<String>

    /**
     * Удалить носитель данных для ресурса
     * @param resource ресурс
     */
    fun dropCache(resource: FMPResource): FMPResult<Boolean>

    /**
     * Удалить все носители и ресурсы
     */
    fun drop(): FMPResult<Boolean>

    /**
     * Сборщик баз данных
     */
    interface Builder : FMPObject.Builder {

        /**
         * Задать путь к БД
         * @param path путь к sqlite3 (например, "/var/mobile/xxx/FMP.sqlite")
         */
        fun path(path: String): Builder

        /**
         * Собрать базу данных
         */
        override fun build(): FMPDatabase

        /**
         * Собрать из JSON
         */
        override fun fromJSON(json: String): FMPDatabase

    }

    /**
     * Клонировать объект
     */
    fun copy(): Builder

}
