/*
 * Holds the context's log and policy services and starts or stops them as user or policy events
 * arrive, checking each event against every service's start and stop sets.
 */
package ru.zallanix.fmp.model.service

import ru.zallanix.fmp.model.Util
import ru.zallanix.fmp.model.event.Event
import ru.zallanix.fmp.model.event.Eventful
import ru.zallanix.fmp.model.fmp.FMPContext

class ContextServiceManager(context: FMPContext) : ServiceManager {

  override val all: List<Service>
  // Read anew each time, so services started or stopped later by events are reflected.
  override val running: List<Service> get() = all.filter { it.isRunning }

  init {
    all = listOf(
        context.log as Service,
        context.policy
    )
    // Subscribing after all is assigned matters, since the handler reads all.
    subscribe(context.user as Eventful<*>)
    subscribe(context.policy as Eventful<*>)
  }

  private fun subscribe(eventful: Eventful<*>) {
    Util.log(eventful, "subscribe()")
    // Any event from either source is checked against every service, not only the emitter.
    eventful.subscribe(TAG) { event -> all.forEach { checkEvent(it, event) } }
  }

  private fun checkEvent(service: Service, event: Event) {
    Util.log(service, "checkEvent(event = $event)")
    // An event listed in both startedBy and stoppedBy only starts the service.
    when {
      event in service.startedBy -> service.start()
      event in service.stoppedBy -> service.stop()
    }
  }

  companion object {
    private const val TAG = "ContextServiceManager"
  }
}
