package com.syrovia.plugin.api;

/**
 * A screen that owns asynchronous calls; tasks are grouped by the scope id from getIdScope and
 * keyed by CallbackID.
 */
public interface HyperHiveView {

    /**
     * Метод используется в пользовательском коде для определения идентификаторов всех currentCallback функций.
     */
    CallbackID[] getIDs();

    /**
     * Метод должен возвращать callback по уникальному идентификатору
     */
    Callback getCallback(CallbackID callbackID);

    /**
     * Получить слушатель изменения прогресса для текущего callback.
     */
    ProgressCallListener getProgressCallListener(CallbackID callbackID);

    /**
     * Получить id HyperHive
     */
    String getIdScope();

    /**
     * Наличие текущей активной задачи
     */
    boolean isHaveActiveTask(CallbackID callbackID);

    /**
     * Наличие активных задач на данном экране
     */
    boolean isHaveActiveTasks();

    /**
     * Отменить все HyperHiveCall на данном экране
     */
    boolean cancelAllTask();

    /**
     * Отменить текущий HyperHiveCall
     */
    boolean cancelTask(CallbackID callbackID);
}
