package ru.zallanix.fmp.model.contract

/**
 * Жизненный цикл чего-либо.
 */
interface Service {

    /**
     * Запустить.
     */
    fun start()

    /**
     * Остановить.
     */
    fun stop()
}
