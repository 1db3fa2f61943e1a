/*
 * A stateless supplier that returns one fixed status string on every call.
 */
package org.nortador.sharedui

object StartingStageMessage : () -> String {
  override fun invoke() = "Starting stage ..."
}
