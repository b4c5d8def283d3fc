/*
 * Flow that filters upstream values by wrapping each collector in PredicateFilteringCollector.
 */
package solteria.configuration.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PredicateFilteringFlow<T>(
  private val upstream: Flow<T>,
  private val predicate: (T) -> Boolean
) : Flow<T> {

  override suspend fun collect(collector: FlowCollector<T>) {
    // Filtering is lazy: the predicate runs only while the upstream is being collected, once per
    // value.
    upstream.collect(PredicateFilteringCollector(collector, predicate))
  }
}
