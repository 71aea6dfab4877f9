package ru.zallanix.fmp

/**
 * Конфигурация фреймворка
 */
object Const {

    /**
     * Для отладки: включает журналирование
     */
    internal var DEBUG = false
        /**
         * Only this file can change the flag, so logging stays off unless this declaration is
         * edited.
         */
        private set

}
