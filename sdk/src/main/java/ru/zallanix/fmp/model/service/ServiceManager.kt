/*
 * Lists all services and those running; starting and stopping are done through each Service
 * itself.
 */
package ru.zallanix.fmp.model.service

interface ServiceManager {
    val all: List<Service>
    val running: List<Service>
}
