/*
 * Marks a public field as a key column of the row that CRUDRequestBuilder deletes.
 */
package com.syrovia.plugin.api.request_assistant;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface PrimaryKey
{}
