package solteria.configuration.core

import arrow.atomic.value
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration
import solteria.util.stdlib.collection.filterNotNullValues
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import xyz.solteria.eventbus.inprocess.InProcessEventBus
import xyz.solteria.eventbus.inprocess.asyncOn

suspend fun ConfigurationPropertyLookup.pollEnumerableConfigurationProperties(
    pollingDelay: Duration,
    configurationPropertyNamePredicate: (ConfigurationPropertyKey) -> Boolean
): Flow<Map<ConfigurationPropertyKey, String>> =
  pollConfigurationPropertiesImpl(pollingDelay, resolveConfigurationProperties = {
    resolveEnumerableConfigurationProperties(this@pollEnumerableConfigurationProperties, configurationPropertyNamePredicate)
  })

private fun resolveEnumerableConfigurationProperties(
    lookup: ConfigurationPropertyLookup,
    configurationPropertyNamePredicate: (ConfigurationPropertyKey) -> Boolean
): Map<ConfigurationPropertyKey, String> =
    lookup.filterEnumerableConfigurationProperties(configurationPropertyNamePredicate)

suspend fun ConfigurationPropertyLookup.pollConfigurationProperties(
    pollingDelay: Duration,
    propertyNames: Set<ConfigurationPropertyKey>
): Flow<Map<ConfigurationPropertyKey, String>> =
  pollConfigurationPropertiesImpl(pollingDelay, resolveConfigurationProperties = {
    resolveConfigurationPropertiesByName(this@pollConfigurationProperties, propertyNames)
  })

private fun resolveConfigurationPropertiesByName(
    lookup: ConfigurationPropertyLookup,
    propertyNames: Set<ConfigurationPropertyKey>
): Map<ConfigurationPropertyKey, String> =
    propertyNames
        .associateWith { lookup.getConfigurationPropertyValueOrNull(it) }
        .filterNotNullValues()

private suspend fun pollConfigurationPropertiesImpl(
    // TODO Use a more generic refreshInterval type
    pollingDelay: Duration,
    eventListenerCoroutineScope: CoroutineScope? = null,
    eventBus: InProcessEventBus<in ConfigurationEvent>? = null,
    resolveConfigurationProperties: suspend () -> Map<ConfigurationPropertyKey, String>,
): Flow<Map<ConfigurationPropertyKey, String>> =
  channelFlow {
    // Runs on each collection, so every collector resolves and polls on its own.
    val initialValues = resolveConfigurationProperties()
    send(initialValues)
    // The event listener refreshes from its own coroutine, so values go through the channel.
    val flowCollector = FlowCollector<Map<ConfigurationPropertyKey, String>> { send(it) }
    // Shared between the polling loop and the event listener coroutine, which may run on different
    // threads.
    val previousValues = AtomicReference(initialValues)

    // Configuration updates can be triggered by a new configuration event or by polling. We want to prevent concurrent configuration updates.
    val updateLock = Mutex()

    // Event-triggered refresh needs both the scope and the bus; the poll functions pass neither,
    // so they refresh only by polling.
    if (eventListenerCoroutineScope != null && eventBus != null) {
      val eventListener = eventListenerCoroutineScope.launch {
        PollConfigurationPropertiesEventHandler(eventBus, updateLock, resolveConfigurationProperties, previousValues, flowCollector)(this)
      }
      // The listener runs in the caller's scope, so it is stopped when this flow's channel closes.
      invokeOnClose { eventListener.cancel() }
    }

    pollingLoop(pollingDelay, updateLock, resolveConfigurationProperties, previousValues, flowCollector)
  }.distinctUntilChanged() // TODO Can we use emitOnChange?

private suspend fun pollingLoop(
  pollingDelay: Duration,
  updateLock: Mutex,
  resolveConfigurationProperties: suspend () -> Map<ConfigurationPropertyKey, String>,
  previousValues: AtomicReference<Map<ConfigurationPropertyKey, String>>,
  flowCollector: FlowCollector<Map<ConfigurationPropertyKey, String>>
) {
  // Never returns; polling stops only when the collecting coroutine is cancelled.
  while (true) {
    // The delay comes first because the initial values were already emitted before the loop.
    delay(pollingDelay)
    refresh(updateLock, resolveConfigurationProperties, previousValues, flowCollector)
  }
}

internal suspend fun refresh(
  updateLock: Mutex,
  resolveConfigurationProperties: suspend () -> Map<ConfigurationPropertyKey, String>,
  previousValues: AtomicReference<Map<ConfigurationPropertyKey, String>>,
  flowCollector: FlowCollector<Map<ConfigurationPropertyKey, String>>
) {
  updateLock.withLock {
    val currentValues = resolveConfigurationProperties()
    // Map equality compares entries, so a refresh that resolves the same keys and values emits
    // nothing.
    if (currentValues != previousValues.value) {
      flowCollector.emit(currentValues)
      // Stored only after emit returns, so if emit throws, the next refresh compares against the
      // last value actually emitted.
      previousValues.value = currentValues
    }
  }
}

suspend fun ConfigurationPropertyLookup.watchEnumerableConfigurationProperties(
  eventListenerCoroutineScope: CoroutineScope,
  eventBus: InProcessEventBus<ConfigurationEvent>,
  // TODO Use a more generic refreshInterval type
  pollingDelay: Duration,
  configurationPropertyNamePredicate: (ConfigurationPropertyKey) -> Boolean
): Flow<Map<ConfigurationPropertyKey, String>> =
  watchConfigurationPropertiesImpl(eventListenerCoroutineScope, eventBus, pollingDelay, configurationPropertyNamePredicate, resolveConfigurationProperties = {
    resolveEnumerableConfigurationProperties(this@watchEnumerableConfigurationProperties, configurationPropertyNamePredicate)
  })

suspend fun ConfigurationPropertyLookup.watchConfigurationProperties(
  eventListenerCoroutineScope: CoroutineScope,
  eventBus: InProcessEventBus<ConfigurationEvent>,
  // TODO Use a more generic refreshInterval type
  pollingDelay: Duration,
  propertyNames: Set<ConfigurationPropertyKey>
): Flow<Map<ConfigurationPropertyKey, String>> =
  watchConfigurationPropertiesImpl(eventListenerCoroutineScope, eventBus, pollingDelay, configurationPropertyNamePredicate = { it in propertyNames }) {
    resolveConfigurationPropertiesByName(this@watchConfigurationProperties, propertyNames)
  }

private suspend fun watchConfigurationPropertiesImpl(
  eventListenerCoroutineScope: CoroutineScope,
  eventBus: InProcessEventBus<ConfigurationEvent>,
  // TODO Use a more generic refreshInterval type
  pollingDelay: Duration,
  configurationPropertyNamePredicate: (ConfigurationPropertyKey) -> Boolean,
  resolveConfigurationProperties: suspend () -> Map<ConfigurationPropertyKey, String>
): Flow<Map<ConfigurationPropertyKey, String>> {
  val pollingFlow = pollConfigurationPropertiesImpl(pollingDelay, eventListenerCoroutineScope, eventBus, resolveConfigurationProperties)

  val watcherFlow = channelFlow<Map<ConfigurationPropertyKey, String>> {
    send(emptyMap()) // the event handler sends changes only, so an initial value is sent here to trigger the combine operation

    // Only changed properties accepted by the predicate are forwarded, so unrelated keys never
    // reach the combined map.
    val job = eventBus.asyncOn<ConfigurationPropertiesChangedEvent>(eventListenerCoroutineScope) { event ->
      send(event.changedProperties.filterKeys(configurationPropertyNamePredicate))
    }
    // Single property changes come through their own handler, into this same producer scope.
    val sender = ConfigurationPropertyChangeSender(configurationPropertyNamePredicate, this)
    launch { collectEvents(eventBus, AlwaysTrueFilter) { sender.handleEvent(it as ConfigurationPropertyChangeEvent) } }
    // Joining keeps the channelFlow open while the event handler is registered, so its send calls
    // have a channel to go to. The handler runs in the caller's scope, so it is stopped when this
    // flow's channel closes.
    invokeOnClose { job.cancel() }
    job.join()
  }.distinctUntilChanged() // TODO Can we use emitOnChange?

  // combine emits only after both flows have emitted once. Watcher values override poller values
  // for the same key, e.g. poller {a=1, b=2} and watcher {b=3} give {a=1, b=3}.
  return pollingFlow.combine(watcherFlow) { pollerMap, watcherMap ->
    pollerMap.toMutableMap().apply { putAll(watcherMap) }
  }
}
