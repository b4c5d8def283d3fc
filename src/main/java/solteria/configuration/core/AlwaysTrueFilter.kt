/*
 * Predicate that accepts every value, for filters meant to pass all events.
 */
package solteria.configuration.core

internal object AlwaysTrueFilter : (Any) -> Boolean {

  override fun invoke(value: Any) = true
}
