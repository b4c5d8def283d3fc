package solteria.configuration.core

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.sync.Mutex
import xyz.solteria.eventbus.inprocess.InProcessEventBus

internal class PollConfigurationPropertiesEventHandler(
    private val eventBus: InProcessEventBus<in ConfigurationEvent>,
    private val updateLock: Mutex,
    private val resolveConfigurationProperties: suspend () -> Map<ConfigurationPropertyKey, String>,
    private val previousValues: AtomicReference<Map<ConfigurationPropertyKey, String>>,
    private val flowCollector: FlowCollector<Map<ConfigurationPropertyKey, String>>
) {

    /**
     * Suspends for as long as the event subscription lasts and never returns normally; it ends
     * only through cancellation or an exception.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        // Every property source change event triggers a refresh. Refreshes run one at a time
        // because collect finishes handling one event before taking the next.
        eventBus.events()
            .filterIsInstance<ConfigurationPropertySourceChangeEvent>()
            .collect { refresh(updateLock, resolveConfigurationProperties, previousValues, flowCollector) }
        // The event subscription is not expected to complete
        throw IllegalStateException()
    }
}
