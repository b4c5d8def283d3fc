package solteria.configuration.core

interface ConfigurationEvent

/**
 * A property source changed, so every watch reads the lookup again at once.
 */
data object ConfigurationPropertySourceChangeEvent : ConfigurationEvent

data class ConfigurationPropertyChangeEvent(
  val name: ConfigurationPropertyKey,
  val newValue: String
) : ConfigurationEvent

data class ConfigurationPropertiesChangedEvent(
  val changedProperties: Map<ConfigurationPropertyKey, String>
) : ConfigurationEvent
