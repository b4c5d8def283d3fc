package solteria.configuration.core

/**
 * Reads configuration properties; the library's caller hands in its own implementation.
 */
interface ConfigurationPropertyLookup {

  fun getConfigurationPropertyValueOrNull(key: ConfigurationPropertyKey): String?

  fun filterEnumerableConfigurationProperties(
    predicate: (ConfigurationPropertyKey) -> Boolean
  ): Map<ConfigurationPropertyKey, String>
}
