package solteria.configuration.core

/**
 * The name of a configuration property; the key of every property map.
 */
@JvmInline
value class ConfigurationPropertyKey(val name: String)
