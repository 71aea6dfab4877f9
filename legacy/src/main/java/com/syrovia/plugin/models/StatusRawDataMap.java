/*
 * Response envelope whose result maps string keys to payloads; toString appends the BaseStatus raw
 * text after the result.
 */
package com.syrovia.plugin.models;

public class StatusRawDataMap<T> extends BaseStatus
{
    public ResultRawMap<T> result = new ResultRawMap<>();

    @Override
    public String toString()
    {
        return "StatusRawData{" +
                "result=" + result +
                '}'
                + super.toString();
    }
}
