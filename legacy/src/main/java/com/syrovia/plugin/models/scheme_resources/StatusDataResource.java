/*
 * Envelope whose result maps string keys to ResourceHyperHive entries.
 */
package com.syrovia.plugin.models.scheme_resources;

import com.syrovia.plugin.models.StatusRawDataMap;

public class StatusDataResource extends StatusRawDataMap<ResourceHyperHive> {

}
