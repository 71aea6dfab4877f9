/*
 * Response envelope whose result is a list of TokenInfo entries; it adds nothing else.
 */
package com.syrovia.plugin.models.push;

import com.syrovia.plugin.models.StatusRawDataList;

public class StatusResultTokens extends StatusRawDataList<TokenInfo> {
}
