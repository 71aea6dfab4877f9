/*
 * Lets an item supply its own row array; RequestBuilder then skips reflection.
 */
package com.syrovia.plugin.api.request_assistant;

public interface ConvertableToArray
{
    Object[] toArray();
}
