// Stand-in for the maker's in-process event bus library, which can't be had: only the members
// that this project calls.
package xyz.solteria.eventbus.inprocess

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch

class InProcessEventBus<E : Any> {

  private val events = MutableSharedFlow<E>()

  /** Hands every published event to every current subscriber. */
  fun events(): Flow<E> = events

  suspend fun publish(event: E) = events.emit(event)
}

/** Handles the events of type [T] in a coroutine launched in [scope]. */
inline fun <reified T : Any> InProcessEventBus<*>.asyncOn(
  scope: CoroutineScope,
  noinline handler: suspend (T) -> Unit
): Job = scope.launch { events().filterIsInstance<T>().collect(handler) }
