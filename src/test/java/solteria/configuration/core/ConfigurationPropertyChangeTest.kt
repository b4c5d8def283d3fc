/*
 * Tests the flows built on a ConfigurationPropertyLookup using the virtual clock of
 * kotlinx-coroutines-test: the polling flows, and the watch flows that also react to events
 * published on an InProcessEventBus. Each test starts its flow through collected, which gathers
 * every emitted map into a list. It then changes the shared map-backed lookup or publishes an
 * event and asserts on that list. advanceTimeBy drives the polling delays, while runCurrent lets
 * the collector and the bus listener run without moving time.
 */
package solteria.configuration.core

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import xyz.solteria.eventbus.inprocess.InProcessEventBus

@OptIn(ExperimentalCoroutinesApi::class)
class ConfigurationPropertyChangeTest {

  private val a = ConfigurationPropertyKey("server.a")
  private val b = ConfigurationPropertyKey("server.b")
  /**
   * The key lies outside the "server." prefix, so the enumerable tests can show that it is left
   * out.
   */
  private val other = ConfigurationPropertyKey("other")
  private val lookup = MapConfigurationPropertyLookup(mutableMapOf(a to "1", b to "2", other to "0"))
  private val eventBus = InProcessEventBus<ConfigurationEvent>()

  /**
   * runTest cancels backgroundScope when the test body ends, so the endless flow does not stop the
   * test from finishing.
   */
  private fun TestScope.collected(flow: Flow<Map<ConfigurationPropertyKey, String>>) =
    mutableListOf<Map<ConfigurationPropertyKey, String>>().also { values ->
      backgroundScope.launch { flow.toList(values) }
      // Runs the collector up to its first suspension, so the first emission is already in the
      // list when this returns.
      runCurrent()
    }

  @Test
  fun `poll emits the named values at once and a changed map after the polling delay`() = runTest {
    val missing = ConfigurationPropertyKey("missing")
    // No value exists for missing, and the first map shows that an absent key is left out, not
    // mapped to null.
    val values = collected(lookup.pollConfigurationProperties(1.seconds, setOf(a, missing)))
    assertEquals(listOf(mapOf(a to "1")), values)

    // Advancing 1.5 seconds passes the first poll at 1s but not the second at 2s. After the
    // change, one more second reaches 2.5s and passes the poll at 2s.
    advanceTimeBy(1.seconds + 1.seconds / 2)
    assertEquals(1, values.size, "an unchanged refresh emits nothing")

    lookup.values[a] = "3"
    advanceTimeBy(1.seconds)
    assertEquals(listOf(mapOf(a to "1"), mapOf(a to "3")), values)
  }

  @Test
  fun `poll enumerable covers every property whose name passes the predicate`() = runTest {
    val values = collected(lookup.pollEnumerableConfigurationProperties(1.seconds) { it.name.startsWith("server.") })
    assertEquals(listOf(mapOf(a to "1", b to "2")), values)

    val c = ConfigurationPropertyKey("server.c")
    lookup.values[c] = "5"
    // The key c is added after the first emission and is picked up by the poll at 1s.
    advanceTimeBy(1.seconds + 1.seconds / 2)
    assertEquals(mapOf(a to "1", b to "2", c to "5"), values.last())
  }

  @Test
  fun `watch reads the lookup again at once on a property source change event`() = runTest {
    val values = collected(lookup.watchConfigurationProperties(backgroundScope, eventBus, 1.minutes, setOf(a, b)))
    assertEquals(listOf(mapOf(a to "1", b to "2")), values)

    lookup.values[a] = "3"
    eventBus.publish(ConfigurationPropertySourceChangeEvent)
    runCurrent()
    assertEquals(listOf(mapOf(a to "1", b to "2"), mapOf(a to "3", b to "2")), values)
    // A virtual time of zero shows that the second map came from the event, not from the
    // one-minute poll.
    assertEquals(0L, currentTime, "no polling delay has passed")
    assertTrue(backgroundScope.isActive)
  }

  @Test
  fun `watch leaves no listener running in the given scope once its collection ends`() = runTest {
    // first() cancels the collection after one value, and runCurrent lets that cancellation finish
    // before the check for remaining child jobs.
    assertEquals(mapOf(a to "1"), lookup.watchConfigurationProperties(backgroundScope, eventBus, 1.minutes, setOf(a)).first())
    runCurrent()
    assertEquals(emptyList(), backgroundScope.coroutineContext.job.children.toList())
  }

  @Test
  fun `watch lets pushed changes override the polled values for the keys it covers`() = runTest {
    val values = collected(lookup.watchEnumerableConfigurationProperties(backgroundScope, eventBus, 1.minutes) { it.name.startsWith("server.") })

    // The value pushed for b replaces the polled "2". The key other fails the predicate and is
    // dropped.
    eventBus.publish(ConfigurationPropertiesChangedEvent(mapOf(b to "3", other to "9")))
    runCurrent()
    assertEquals(mapOf(a to "1", b to "3"), values.last())

    eventBus.publish(ConfigurationPropertyChangeEvent(other, "9"))
    runCurrent()
    assertEquals(mapOf(a to "1", b to "3"), values.last(), "a key that the watch does not cover is dropped")

    eventBus.publish(ConfigurationPropertyChangeEvent(b, "4"))
    runCurrent()
    assertEquals(mapOf(a to "1", b to "4"), values.last())
  }
}
