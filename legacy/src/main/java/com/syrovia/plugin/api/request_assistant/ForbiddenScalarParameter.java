/*
 * Scalar parameter type; its only constructor is private.
 */
package com.syrovia.plugin.api.request_assistant;

public class ForbiddenScalarParameter<T> extends ScalarParameter<T>
{
    private ForbiddenScalarParameter(String name, T value)
    {
        super(name, value);
    }

}
