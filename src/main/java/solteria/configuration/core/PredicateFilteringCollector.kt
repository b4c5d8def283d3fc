/*
 * Collector that forwards a value downstream only when the predicate returns true for it; rejected
 * values are dropped.
 */
package solteria.configuration.core

import kotlinx.coroutines.flow.FlowCollector

internal class PredicateFilteringCollector<T>(
  private val downstream: FlowCollector<T>,
  private val predicate: (T) -> Boolean
) : FlowCollector<T> {

  override suspend fun emit(value: T) {
    if (predicate(value)) {
      downstream.emit(value)
    }
  }
}
