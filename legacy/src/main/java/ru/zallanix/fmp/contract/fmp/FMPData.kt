package ru.zallanix.fmp.contract.fmp

import ru.zallanix.fmp.model.FMPResult

/**
 * Бинарные данные
 */
interface FMPData : FMPObject {

    /**
     * Данные
     */
    val data: ByteArray

    /**
     * Зашифровать данные в файл
     * @param path путь к файлу
     */
    fun encryptToFile(path: String): FMPResult<Boolean>

    /**
     * Зашифровать данные
     */
    fun encryptToByte(): FMPResult<FMPData>

    /**
     * Расшифровать в файл
     * @param path путь к файлу
     */
    fun decryptToFile(path: String): FMPResult<Boolean>

    /**
     * Расшифровать
     */
    fun decryptToByte(): FMPResult<FMPData>

    /**
     * Сборщик данных
     */
    interface Builder : FMPObject.Builder {

        /**
         * Задать данные
         */
        fun data(data: ByteArray): Builder

        /**
         * Собрать из JSON
         */
        override fun fromJSON(json: String): FMPData

        /**
         * Создать данные
         */
        override fun build(): FMPData

    }

    /**
     * Клонировать объект
     */
    fun copy(): Builder

}
