/*
 * Runs the bus's event flow through the change-event type filter, then the given predicate, and
 * hands each surviving event to the handler; it ends only by throwing.
 */
package solteria.configuration.core

import xyz.solteria.eventbus.inprocess.InProcessEventBus

internal suspend fun collectEvents(
  eventBus: InProcessEventBus<*>,
  filter: (Any) -> Boolean,
  handler: suspend (Any) -> Unit
) {
  eventBus
    .events()
    .let(::InstanceFilteringFlow)
    .let { PredicateFilteringFlow(it, filter) }
    .collect(HandlerCollector(handler))
  // The event stream is not expected to complete
  throw IllegalStateException()
}
