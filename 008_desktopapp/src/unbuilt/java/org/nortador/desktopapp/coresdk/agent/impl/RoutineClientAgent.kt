/*
 * Routes remote-control shortcut key presses to the shortcut service, and lets remote actions
 * create or remove routines. A key event is handled only if it is a key-up that the dampener
 * allows. The service then runs the routine bound to that key. The set and delete actions decode
 * their JSON params into ShortcutData or a list of key codes, then update or delete stored
 * shortcuts. Any other action, and a set or delete action with null params, falls through to the
 * default agent handling.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import mu.KotlinLogging
import org.nortador.agent.Action
import org.nortador.agent.ActionContext
import org.nortador.agent.KeyEventAction
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.coresdk.rcu.KeyEventDampener
import org.nortador.desktopapp.coresdk.rcu.impl.KeyEventDampenerImpl
import org.nortador.desktopapp.service.ShortcutService
import org.nortador.desktopapp.storage.ShortcutData

class RoutineClientAgent(
  private val shortcutService: ShortcutService,
  config: StageConfig
) : DesktopAppAgent {
  companion object {
    const val SET_ROUTINE_ACTION = "SET_RCU_ROUTINE"
    const val DELETE_ROUTINE_ACTION = "DELETE_RCU_ROUTINE"
  }

  override val agentName: String = RoutineClientAgent::class.simpleName!!
  override var agentVersion = "1.0.0"

  private val logger = KotlinLogging.logger { }

  private val serializer = Json {}

  @Serializable
  private data class DeleteShortcut(val keyCodes: List<KeyCode>)

  override val managedKeyCodes: Set<KeyCode> = setOf(
    KeyCode.SHORTCUT_1,
    KeyCode.SHORTCUT_2,
    KeyCode.SHORTCUT_3,
    KeyCode.SHORTCUT_4
  )
  /**
   * Every key-up goes through allow before any other check, so a key it rejects is neither
   * executed nor logged.
   */
  private val keyEventDampener: KeyEventDampener =
    KeyEventDampenerImpl(managedKeyCodes, config)

  override suspend fun handleKeyEvent(event: KeyEvent) {
    /**
     * Because only key-up counts, one press runs its routine once rather than once on down and
     * again on up.
     */
    if (event.keyAction != KeyEventAction.Up) return
    if (!keyEventDampener.allow(event.keyCode)) return

    when {
      // The warning fires only when the key is outside the four managed keys and the service also
      // reports it unavailable. Otherwise the key is passed to execute.
      !isShortcutEvent(event) && !managedKeyCodes.contains(event.keyCode) ->
        logger.warn { "Unhandled key event: $event" }
      else -> shortcutService.execute(event.keyCode)
    }
  }

  override suspend fun handleAction(action: Action, actionContext: ActionContext) {
    when (action.action) {
      // With null params, let yields null and the elvis passes the action to the default handler.
      // Malformed params are not caught here, so decode errors propagate.
      SET_ROUTINE_ACTION -> action.params?.let {
        val shortcutData = serializer.decodeFromJsonElement<ShortcutData>(it)
        shortcutService.update(shortcutData)
      } ?: super.handleAction(action, actionContext)

      DELETE_ROUTINE_ACTION -> {
        action.params?.let {
          val deleteShortcut = serializer.decodeFromJsonElement<DeleteShortcut>(it)
          shortcutService.delete(deleteShortcut.keyCodes)
        } ?: super.handleAction(action, actionContext)
      }

      else -> {
        // fallback to original DesktopAppAgent behavior
        super.handleAction(action, actionContext)
      }
    }
  }

  /**
   * Because availability comes from the service, a key outside the managed set can still run a
   * routine the service knows.
   */
  fun isShortcutEvent(event: KeyEvent): Boolean {
    return shortcutService.isAvailable(event.keyCode)
  }
}
