/*
 * Gives a class's column count; FieldGetHelper pre-fills positions below it and rejects higher
 * positions.
 */
package com.syrovia.plugin.api.request_assistant;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface CountFields
{
    int count();
}
