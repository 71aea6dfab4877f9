package ru.zallanix.fmp

/**
 * Локальная база данных.
 *
 * @property path путь к файлу БД.
 * @property name имя БД.
 */
interface FMPDatabase : FMPObject {

    /**
     * Путь к файлу БД.
     */
    val path: String

    /**
     * Имя БД: имя файла из [path].
     */
    val name: String

    /**
     * Открытие БД.
     *
     * @return см. [FMPResult]<[Boolean]>.
     */
    fun open(): FMPResult<Boolean>

    /**
     * Закрытие БД.
     *
     * @return см. [FMPResult]<[Boolean]>.
     */
    fun close(): FMPResult<Boolean>

    /**
     * Удаление файла БД.
     *
     * @return см. [FMPResult]<[Boolean]>.
     */
    fun drop(): FMPResult<Boolean>

    /**
     * Выполнение SQL-запроса без результата; закрытая БД открывается.
     *
     * @param query SQL-запрос.
     * @return см. [FMPResult]<[Boolean]>.
     */
    fun query(query: String): FMPResult<Boolean>

    /**
     * Выполнение SELECT; строка — имя столбца и значение.
     *
     * @param query SQL-запрос.
     * @return см. [FMPResult]<[List]<[Map]<[String], [String]>>>.
     */
    fun select(query: String): FMPResult<List<Map<String, String>>>

    /**
     * Присоединение других БД (ATTACH).
     *
     * @param databases присоединяемые БД.
     * @return см. [FMPResult]<[Boolean]>.
     */
    fun attach(databases: List<FMPDatabase>): FMPResult<Boolean>

    /**
     * Присоединение других БД (ATTACH).
     *
     * @param databases присоединяемые БД.
     * @return см. [FMPResult]<[Boolean]>.
     */
    @Deprecated(
        "Передавайте список вместо vararg.",
        ReplaceWith("attach(databases.toList())")
    )
    fun attach(vararg databases: FMPDatabase): FMPResult<Boolean>

    /**
     * @return см. [Builder].
     *
     * @see Builder
     */
    override fun rebuild(): Builder

    /**
     * Построитель БД.
     */
    interface Builder : FMPObject.Builder {

        /**
         * Установка пути к файлу БД.
         *
         * @param path путь.
         * @return см. [Builder].
         */
        fun path(path: String): Builder

        /**
         * Построение БД.
         *
         * @return см. [FMPDatabase].
         */
        override fun build(): FMPDatabase
    }
}
