/*
 * Response envelope whose result lists Topic entries; it declares nothing of its own.
 */
package com.syrovia.plugin.models.push;

import com.syrovia.plugin.models.StatusRawDataList;

public class StatusResultTopics extends StatusRawDataList<Topic> {
}
