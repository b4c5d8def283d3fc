/*
 * Collector that forwards only ConfigurationPropertyChangeEvent instances downstream and silently
 * drops every other event.
 */
package solteria.configuration.core

import kotlinx.coroutines.flow.FlowCollector

internal class InstanceFilteringCollector(private val downstream: FlowCollector<Any>) : FlowCollector<Any> {

  override suspend fun emit(value: Any) {
    if (value is ConfigurationPropertyChangeEvent) {
      downstream.emit(value)
    }
  }
}
