/*
 * Marker interface for objects whose fields map to positional columns.
 */
package com.syrovia.plugin.api.request_assistant;

public interface NumeratedFields
{
}
