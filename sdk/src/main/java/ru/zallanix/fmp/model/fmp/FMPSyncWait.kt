package ru.zallanix.fmp.model.fmp

import kotlinx.coroutines.delay

/**
 * @suppress
 */
internal suspend fun waitBriefly() = delay(100)
