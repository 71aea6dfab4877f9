/*
 * Table item that names which request table it goes into.
 */
package com.syrovia.plugin.api.request_assistant;

import android.support.annotation.NonNull;

public interface CustomParameter extends NumeratedFields
{
    @NonNull String getParameterName();
}
