/*
 * Fetches the log and policy services and the user and policy event sources from the instance's
 * module registry at construction, then sends every event from those sources to all services. Each
 * service starts when the event is in its startedBy set, or otherwise stops when the event is in
 * its stoppedBy set. A missing or wrongly typed registration throws during construction.
 */
package ru.zallanix.fmp.model.service

import ru.zallanix.fmp.FMPLog
import ru.zallanix.fmp.FMPPolicy
import ru.zallanix.fmp.FMPUser
import ru.zallanix.fmp.model.Util
import ru.zallanix.fmp.model.di.Instance
import ru.zallanix.fmp.model.event.Event
import ru.zallanix.fmp.model.event.Eventful

internal class InstanceServiceManager(
    private val instance: Instance
) : ServiceManager {

    companion object {

        private const val TAG = "ContextServiceManager"
    }

    override val all: List<Service> = getServices()
    override val running: List<Service> = all.filter { it.isRunning }

    /**
     * Runs after the property initializers, so all is already filled when the subscription
     * callbacks read it.
     */
    init {
        getEventful().forEach { subscribe(it) }
    }

    /**
     * The cast throws ClassCastException if a fetched object does not implement Service.
     */
    private fun getServices(): List<Service> = listOf(
        findLog(),
        findPolicy()
    ).map { it as Service }

    /**
     * The policy is both a service and an event source, so it is fetched here and again in
     * getServices.
     */
    private fun getEventful(): List<Eventful<*>> = listOf(
        findUser(),
        findPolicy()
    ).map { it as Eventful<*> }

    private fun findLog(): FMPLog {
        val module = instance.module
        Util.log(module, "get() ${FMPLog::class.simpleName}")

        return module.modules[FMPLog::class]?.get() as? FMPLog
            ?: throw IllegalStateException("Class ${FMPLog::class} not provided.")
    }

    private fun findPolicy(): FMPPolicy {
        val module = instance.module
        Util.log(module, "get() ${FMPPolicy::class.simpleName}")

        return module.modules[FMPPolicy::class]?.get() as? FMPPolicy
            ?: throw IllegalStateException("Class ${FMPPolicy::class} not provided.")
    }

    private fun findUser(): FMPUser {
        val module = instance.module
        Util.log(module, "get() ${FMPUser::class.simpleName}")

        return module.modules[FMPUser::class]?.get() as? FMPUser
            ?: throw IllegalStateException("Class ${FMPUser::class} not provided.")
    }

    private fun subscribe(eventful: Eventful<*>) {
        Util.log(eventful, "subscribe()")

        // Every event is offered to all services, which start or stop on it
        eventful.subscribe(TAG) { event ->
            all.forEach { service ->
                checkEvent(service, event)
            }
        }
    }

    private fun checkEvent(service: Service, event: Event) {
        Util.log(service, "checkEvent(event = $event)")

        // An event listed in both sets only starts the service, because the stop branch is never
        // reached.
        if (service.startedBy.contains(event)) {
            service.start()
        } else if (service.stoppedBy.contains(event)) {
            service.stop()
        }
    }
}
