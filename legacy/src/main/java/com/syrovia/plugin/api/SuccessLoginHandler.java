package com.syrovia.plugin.api;

/**
 * Listener notified after a successful login
 */
interface SuccessLoginHandler {
    /**
     * Called once login has succeeded. It takes no arguments, so any login data must come from
     * elsewhere.
     */
    void onLoginSuccess();
}
