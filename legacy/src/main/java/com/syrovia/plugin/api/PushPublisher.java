/*
 * Lets a PushListener be set to receive incoming push messages.
 */
package com.syrovia.plugin.api;

public interface PushPublisher {
        void setPushListener(PushListener pushListener);
}
