/*
 * Gives String the name Resource, with no new type or checks.
 */
package ru.zallanix.fmp.model.alias

typealias Resource = String
