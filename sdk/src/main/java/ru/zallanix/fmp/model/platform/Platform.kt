package ru.zallanix.fmp.model.platform

/** Платформа, на которой запущен SDK. */
enum class Platform { ANDROID, JVM }
