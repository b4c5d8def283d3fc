/*
 * Wraps an upstream flow so that each collection sees only ConfigurationPropertyChangeEvent
 * values.
 */
package solteria.configuration.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class InstanceFilteringFlow(private val upstream: Flow<Any>) : Flow<Any> {

  override suspend fun collect(collector: FlowCollector<Any>) {
    // A new filtering collector is built for every collect call, so each collection collects the
    // upstream again.
    upstream.collect(InstanceFilteringCollector(collector))
  }
}
