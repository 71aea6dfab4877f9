/*
 * Marks a public field with its zero-based column index in a positional row.
 */
package com.syrovia.plugin.api.request_assistant;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface ParameterField
{
    int position();
}
