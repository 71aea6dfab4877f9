/*
 * Empty marker interface that gives event types a common supertype.
 */
package ru.zallanix.fmp.model.event

interface Event
