/*
 * Envelope whose result holds a record database, created empty up front so result is non-null
 * before decoding.
 */
package com.syrovia.plugin.models;

public class StatusSelectTable<T> extends BaseStatus {
    public ResultSQLite<T> result = new ResultSQLite<>();

    @Override
    public String toString() {
        return "StatusDataGeneric{" +
                "result=" + result +
                '}'
                + super.toString();
    }
}
