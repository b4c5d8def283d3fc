/*
 * Shared singleton callback of type () -> Unit whose invocation does nothing.
 */
package solteria.configuration.core

@PublishedApi
internal object NoOpAction : () -> Unit {

    override fun invoke() {
    }
}
