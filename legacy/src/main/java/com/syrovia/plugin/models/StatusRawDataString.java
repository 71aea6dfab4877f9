/*
 * Envelope whose result carries one raw string; unlike the list and map variants, its result
 * starts null.
 */
package com.syrovia.plugin.models;

public class StatusRawDataString extends BaseStatus
{
    public ResultRawString result;

    @Override
    public String toString()
    {
        return "StatusRawData{" +
                "result=" + result +
                '}'
                + super.toString();
    }
}
