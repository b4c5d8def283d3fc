/*
 * Log-message function that ignores its builder argument and returns a fixed reloading notice.
 */
package solteria.configuration.core

import solteria.logging.spi.LogMessageBuilder

internal object ReloadingConfigurationMessage : (LogMessageBuilder) -> String {

    override fun invoke(builder: LogMessageBuilder): String = "Reloading configuration..."
}
