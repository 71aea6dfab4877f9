/*
 * Callback receiving a failed result's raw JSON and its parsed BaseStatus.
 */
package com.syrovia.plugin.api;

import com.syrovia.plugin.models.BaseStatus;

public interface RequestErrorListener {
    void onError(String result, BaseStatus status);
}
