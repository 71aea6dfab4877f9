package com.syrovia.plugin.api;

/**
 * A listener for progress that the kernel reports while a call is running.
 */
public interface ProgressCallListener {

    /**
     * Сallback прогресса
     *
     * @param data  -- прогресс выполнения в формате {"progress": "100"} или любой другой.
     * @param tagId -- id процесса отправки или обновление, который вы получили при вызове Sync
     * @return -- позволяет прервать текущий процесс возвратом false, если true process продолжается.
     */
    boolean onChangeProgress(String data, long tagId);

}
