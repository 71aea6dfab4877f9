/*
 * Response envelope whose result is a list payload; toString prints the result, then the raw text
 * from BaseStatus.
 */
package com.syrovia.plugin.models;

public class StatusRawDataList<T> extends BaseStatus
{
    public ResultRawList<T> result = new ResultRawList<>();

    @Override
    public String toString()
    {
        return "StatusRawData{" +
                "result=" + result +
                '}'
                + super.toString();
    }
}
