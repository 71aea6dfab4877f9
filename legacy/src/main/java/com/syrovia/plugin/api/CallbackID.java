package com.syrovia.plugin.api;

/**
 * Уникальный ключ {@link Callback}.
 */

public interface CallbackID {
}
