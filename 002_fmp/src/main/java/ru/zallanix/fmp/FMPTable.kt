package ru.zallanix.fmp

/**
 * Таблица.
 *
 * @property name имя.
 * @property resource см. [FMPResource].
 */
interface FMPTable : FMPObject {

    /**
     * The name set through Builder.name; rebuild returns a builder for making an altered copy.
     */
    val name: String
    val resource: FMPResource

    /**
     * toString is redeclared abstract, so every implementation must supply its own text rather
     * than rely on the default from Any.
     */
    override fun toString(): String

    /**
     * @return см. [Builder].
     *
     * @see Builder
     */
    fun rebuild(): Builder

    /**
     * Построитель таблицы.
     */
    interface Builder : FMPObject.Builder {

        /**
         * Установка имени.
         *
         * @param name имя.
         * @return см. [Builder].
         *
         * @see Builder
         */
        fun name(name: String): Builder

        /**
         * Установка ресурса.
         *
         * @param resource см. [FMPResource].
         * @return см. [Builder].
         *
         * @see Builder
         */
        fun resource(resource: FMPResource): Builder

        /**
         * Построение таблицы.
         *
         * @return см. [FMPTable].
         *
         * @see FMPTable
         */
        fun build(): FMPTable

    }

}
