package ru.zallanix.fmp.model.service

import ru.zallanix.fmp.model.Util
import ru.zallanix.fmp.model.event.Event
import ru.zallanix.fmp.model.event.Eventful
import ru.zallanix.fmp.model.fmp.FMPContext

class ContextServiceManager(private val context: FMPContext) : ServiceManager {

    /**
     * Always exactly the log and policy services, in that order.
     */
    override val all: List<Service> = listOf(context.log, context.policy)

    // Snapshot of the services that were running when the manager was created
    override val running: List<Service> = all.filter(Service::isRunning)

    /**
     * Every event from the user reaches each service in all; checkEvent decides per service, so an
     * event neither starts nor stops a service unless listed.
     */
    init {
        (context.user as Eventful).subscribe(TAG) { event ->
            all.forEach { service -> checkEvent(service, event) }
        }
    }

    private fun checkEvent(service: Service, event: Event) {
        with(Util) { service.log("checkEvent(event = $event)") }
        // An event found in both lists only starts the service, since startedBy is tested first.
        when (event) {
            in service.startedBy -> service.start()
            in service.stoppedBy -> service.stop()
        }
    }

    companion object {
        private const val TAG = "ContextServiceManager"
    }
}
