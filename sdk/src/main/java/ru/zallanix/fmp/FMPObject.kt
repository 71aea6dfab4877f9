package ru.zallanix.fmp

/**
 * Общий тип объектов SDK: объект неизменяем, копия с изменениями строится через [rebuild].
 * [toString] даёт имя, пригодное для SQL-запросов.
 */
interface FMPObject {

    /**
     * The returned builder starts from this object's values. build() then gives a changed copy,
     * and this instance stays as it is.
     */
    fun rebuild(): Builder

    override fun equals(other: Any?): Boolean

    override fun hashCode(): Int

    override fun toString(): String

    /** Построитель объекта */
    interface Builder {

        /**
         * Версия API сервера; построитель, не зависящий от версии, возвращает себя.
         */
        fun api(api: FMP.API): Builder = this

        fun build(): FMPObject
    }
}
