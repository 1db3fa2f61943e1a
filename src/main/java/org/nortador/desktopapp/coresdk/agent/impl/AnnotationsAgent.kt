/*
 * Handles the annotation overlay for the desktop app by turning key releases and named intents
 * into calls on annotation use cases. BACK key releases and OPEN intents act only when the remote
 * config's enableAnnotations flag is true; when the flag is off or the config is null, BACK does
 * nothing and OPEN goes to the DesktopAppAgent default. CLOSE, CHANGE_COLOR, CLEAR_ANNOTATIONS and
 * CHANGE_TOOL_ANNOTATIONS run without checking that flag. Color and tool intents read a JSON
 * parameter, normalize it to an uppercase string and match it to an enum. An unmatched value
 * renders an error, and a missing parameter does nothing.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.serialization.json.jsonPrimitive
import org.nortador.agent.Intent
import org.nortador.agent.IntentContext
import org.nortador.agent.KeyEventAction
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.AnnotationPenColor
import org.nortador.sharedui.viewmodels.usecases.AnnotationTool
import org.nortador.sharedui.viewmodels.usecases.ChangeAnnotationsPenColorUseCase
import org.nortador.sharedui.viewmodels.usecases.ChangeAnnotationsToolUseCase
import org.nortador.sharedui.viewmodels.usecases.ClearAnnotationsUseCase
import org.nortador.sharedui.viewmodels.usecases.HideAnnotationsUseCase
import org.nortador.sharedui.viewmodels.usecases.ShowAnnotationsUseCase
import org.nortador.sharedui.viewmodels.usecases.UndoAnnotationsUseCase

class AnnotationsAgent(
    private val showAnnotationsUseCase: ShowAnnotationsUseCase,
    private val hideAnnotationsUseCase: HideAnnotationsUseCase,
    private val undoAnnotationsUseCase: UndoAnnotationsUseCase,
    private val clearAnnotationsUseCase: ClearAnnotationsUseCase,
    private val changeAnnotationsPenColorUseCase: ChangeAnnotationsPenColorUseCase,
    private val changeAnnotationsToolUseCase: ChangeAnnotationsToolUseCase,
    private val remoteConfig: RemoteConfig,
) : DesktopAppAgent {
    companion object {
        const val AGENT_NAME = "DesktopAnnotationsAgent"
        const val AGENT_VERSION = "1.0.0"
    }

    override val agentName: String = AGENT_NAME

    override var agentVersion: String = AGENT_VERSION

    /**
     * BACK is the only short-press key this agent claims, and the getter builds a new set on each
     * access.
     */
    override val managedShortPressKeyCodes: Set<KeyCode>
        get() =
            setOf(
                KeyCode.BACK,
            )

    override suspend fun handleKeyEvent(event: KeyEvent) {
        when (event.keyCode) {
            KeyCode.BACK -> {
                // Only the key-up action triggers an undo, so one press-and-release undoes one
                // step and the down action is ignored.
                if (event.keyAction == KeyEventAction.Up) {
                    // Comparing to true treats a null config and a null flag both as disabled.
                    if (remoteConfig.get()?.enableAnnotations == true) {
                        undoAnnotations()
                    }
                }
            }
            else -> {
                // ignore
            }
        }
    }

    /**
     * Dispatches on the exact intent string, and any name not listed falls through to the
     * interface's default handling.
     */
    override suspend fun handleIntent(
        intent: Intent,
        intentContext: IntentContext,
    ) = when (intent.intent) {
        "OPEN" -> {
            if (remoteConfig.get()?.enableAnnotations == true) {
                openAnnotations()
            } else {
                super.handleIntent(intent, intentContext)
            }
        }
        "CLOSE" -> closeAnnotations()
        "CHANGE_COLOR" -> changeColor(intent, intentContext)
        "CLEAR_ANNOTATIONS" -> clearAnnotations()
        "CHANGE_TOOL_ANNOTATIONS" -> changeTool(intent, intentContext)
        else -> super.handleIntent(intent, intentContext)
    }

    private suspend fun changeColor(
        intent: Intent,
        intentContext: IntentContext,
    ) {
        // A missing color parameter is silently ignored
        val colorJson = intent.params?.get("color") ?: return
        // The JSON value's content has quotes stripped and is uppercased, so "red" becomes RED,
        // which must match a constant name exactly.
        val colorParam: AnnotationPenColor? =
            try {
                AnnotationPenColor.valueOf(
                    colorJson
                        .jsonPrimitive
                        .content
                        .replace("\"", "")
                        .uppercase(),
                )
            } catch (_: Exception) {
                // valueOf throws for an unknown name, and jsonPrimitive throws for an object or
                // array, so both cases end up as null.
                null
            }

        when (colorParam) {
            // An unparseable color is reported back through the intent context rather than thrown.
            null -> intentContext.renderError(Strings.UNKNOWN_COLOR)
            else -> changeAnnotationsPenColorUseCase(colorParam)
        }
    }

    private suspend fun changeTool(
        intent: Intent,
        intentContext: IntentContext,
    ) {
        // A missing tool parameter is silently ignored
        val toolJson = intent.params?.get("annotation_pen_tool") ?: return
        // Matches the normalized string against each tool's variants list, so several spellings
        // can select one tool, and the first entry in declaration order wins.
        val toolParam: AnnotationTool? =
            try {
                AnnotationTool
                    .entries
                    .first { entry ->
                        entry.variants.contains(toolJson.jsonPrimitive.content.replace("\"", "").uppercase())
                    }
            } catch (_: Exception) {
                // first throws when no entry matches, which lands here and becomes null.
                null
            }

        when (toolParam) {
            null -> intentContext.renderError(Strings.UNKNOWN_TOOL)
            else -> changeAnnotationsToolUseCase(toolParam)
        }
    }

    private fun openAnnotations() {
        showAnnotationsUseCase()
    }

    private fun closeAnnotations() {
        hideAnnotationsUseCase()
    }

    /**
     * Reached only from the BACK key-up path, not from any intent.
     */
    private fun undoAnnotations() {
        undoAnnotationsUseCase()
    }

    private fun clearAnnotations() {
        clearAnnotationsUseCase()
    }
}
