/*
 * Fixes the list element type to TableRawData and puts its own empty label before the parent's
 * text.
 */
package com.syrovia.plugin.models;

 public class StatusRawDataListTable extends StatusRawDataList<TableRawData> {
    @Override
    public String toString() {
        return "StatusRawDataTable{" +
                "}" + super.toString();
    }
}
