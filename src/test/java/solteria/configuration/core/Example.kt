/*
 * Runs the three flow kinds side by side against a map lookup and prints each emission. It then
 * changes a value and publishes each event type, with delays so that each step's output appears
 * before the next. Cancelling the shared scope ends all collectors.
 */
package solteria.configuration.core

import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import xyz.solteria.eventbus.inprocess.InProcessEventBus

/** A lookup over a map, as a caller of the library would write one. */
class MapConfigurationPropertyLookup(val values: MutableMap<ConfigurationPropertyKey, String>) : ConfigurationPropertyLookup {

  /**
   * A key missing from the map yields null.
   */
  override fun getConfigurationPropertyValueOrNull(key: ConfigurationPropertyKey) = values[key]

  override fun filterEnumerableConfigurationProperties(predicate: (ConfigurationPropertyKey) -> Boolean) =
    values.filterKeys(predicate)
}

fun main() = runBlocking {
  val host = ConfigurationPropertyKey("server.host")
  val port = ConfigurationPropertyKey("server.port")
  val user = ConfigurationPropertyKey("user.name")
  val lookup = MapConfigurationPropertyLookup(mutableMapOf(host to "localhost", port to "8080", user to "ann"))
  val eventBus = InProcessEventBus<ConfigurationEvent>()
  // The scope has its own Job, so scope.cancel() stops the flows; otherwise runBlocking would wait
  // for its endless children.
  val scope = CoroutineScope(coroutineContext + Job())

  lookup.pollConfigurationProperties(100.milliseconds, setOf(host, port))
    .onEach { println("poll:            $it") }.launchIn(scope)
  lookup.pollEnumerableConfigurationProperties(100.milliseconds) { it.name.startsWith("server.") }
    .onEach { println("poll enumerable: $it") }.launchIn(scope)
  // The watch polls only every minute, so what it shows below comes from events.
  lookup.watchConfigurationProperties(scope, eventBus, 1.minutes, setOf(host, port))
    .onEach { println("watch:           $it") }.launchIn(scope)
  // Gives the first emissions time to print.
  delay(50)

  lookup.values[port] = "9090"
  // The polls see 9090 at 100ms, but the watch shows it only after the source-change event at
  // 150ms.
  delay(100)
  eventBus.publish(ConfigurationPropertySourceChangeEvent)
  delay(50)
  // The key user is not among the watched keys, so it is dropped.
  eventBus.publish(ConfigurationPropertiesChangedEvent(mapOf(host to "example.org", user to "bob")))
  delay(50)
  // The pushed value 7070 never reaches the lookup, so the polls keep printing 9090.
  eventBus.publish(ConfigurationPropertyChangeEvent(port, "7070"))
  delay(50)
  scope.cancel()
}
