package org.nortador.desktopapp

// Empty lambda handed to the logger factory for naming the logger
internal object NoOpLogMessage : () -> Any? {
  /**
   * Returns Unit, not null, so invoking it yields Unit.
   */
  override fun invoke() {}
}
