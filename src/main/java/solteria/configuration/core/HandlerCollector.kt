/*
 * Adapts a suspending function into a FlowCollector by calling it once for each emitted value.
 */
package solteria.configuration.core

import kotlinx.coroutines.flow.FlowCollector

internal class HandlerCollector<T>(private val handler: suspend (T) -> Unit) : FlowCollector<T> {

  override suspend fun emit(value: T) {
    handler(value)
  }
}
