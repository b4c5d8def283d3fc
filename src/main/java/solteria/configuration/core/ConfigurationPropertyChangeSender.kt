/*
 * Forwards property change events whose key passes the predicate into the producer channel, each
 * as a one-entry map from key to new value.
 */
package solteria.configuration.core

import kotlinx.coroutines.channels.ProducerScope

internal class ConfigurationPropertyChangeSender(
  private val configurationPropertyNamePredicate: (ConfigurationPropertyKey) -> Boolean,
  private val scope: ProducerScope<Map<ConfigurationPropertyKey, String>>
) {

  suspend fun handleEvent(event: ConfigurationPropertyChangeEvent) {

    if (configurationPropertyNamePredicate(event.name)) {
      // send suspends while the channel cannot accept the map, which holds back event handling.
      scope.send(mapOf(event.name to event.newValue))
    }
  }
}
