/*
 * Receives each incoming push's data as a string and returns a boolean.
 */
package com.syrovia.plugin.api;

public interface PushListener {
    /**
     * Поймали PUSH
     */
    boolean onNewPush(String data);
}
