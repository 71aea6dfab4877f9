package com.syrovia.plugin.api;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.UUID;

/**
 * Класс для унификации работы с {@link HyperHiveView} и {@link CallbackID}.
 */
public class HyperHiveViewHelper {

    private TaskManager taskManager = TaskManager.INSTANCE;
    private HyperHiveView hyperHiveView;
    private String idScope;

    public HyperHiveViewHelper(@NonNull HyperHiveView hyperHiveView) {
        this.hyperHiveView = hyperHiveView;

    }

    /**
     * Обычно вызывается в onCreate() view.
     * <p>
     * Если вы переопределяете у вашей view код onCreate, обязательно вызовите super.onCreate()
     */
    public void onCreate(@Nullable Bundle savedInstanceState) {

        idScope = savedInstanceState == null ? null
                : savedInstanceState.getString("idScope");
        if (idScope == null) {
            idScope = UUID.randomUUID().toString();
        }


    }


    /**
     * Must be called, or the recreated view gets a new scope and cannot reach its earlier tasks.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("idScope", idScope);
    }

    /**
     * Обычно вызывается в onPause() view.
     * <p>
     * Если вы переопределяете у вашей view код onPause, обязательно вызовите super.onPause()
     */
    public void onPause() {
        taskManager.unsubscribeScope(idScope);
    }

    /**
     * Обычно вызывается в onResume() view.
     * <p>
     * Если вы переопределяете у вашей view код onResume, обязательно вызовите super.onResume()
     */
    public void onResume() {
        // Subscribes every id the view declares, each with its callback and progress listener,
        // under this view's scope.
        CallbackID[] ids = hyperHiveView.getIDs();
        for (CallbackID id : ids) {
            taskManager.subscribe(
                    idScope,
                    id,
                    hyperHiveView.getCallback(id),
                    hyperHiveView.getProgressCallListener(id)
            );
        }
    }

    /**
     * Обычно вызывается в onDestroy() view.
     * <p>
     * Если вы переопределяете у вашей view код onDestroy, обязательно вызовите super.onDestroy()
     */
    public void onFinishing() {
        taskManager.onScopeFinished(idScope);
    }

    /**
     * Получить id HyperHive
     */
    public String getIdScope() {
        return idScope;
    }

    /**
     * Проверка наличия текущей активной задачи
     */
    public boolean isHaveActiveTask(CallbackID callbackID) {
        return taskManager.isHaveActiveTask(idScope, callbackID);
    }

    /**
     * Наличие активных задач на данном экране
     */
    public boolean isHaveActiveTasks() {
        CallbackID[] ids = hyperHiveView.getIDs();
        for (CallbackID id : ids) {
            if (isHaveActiveTask(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Отменить все HyperHiveCall на данном экране
     */
    public boolean cancelAllTask() {
        return taskManager.cancelAllCalls(idScope);
    }

    /**
     * Отменить текущий HyperHiveCall
     */
    public boolean cancelTask(CallbackID callbackID) {
        return taskManager.cancelCall(idScope, callbackID);
    }

}
