/*
 * Opens a help page in response to help and teacher-guide intents. When the intent carries both an
 * utterance and a content string, both are URL-encoded into a help query on the teacher portal.
 * That URL goes through the REST client's pairing call, and the returned URI opens through the
 * desktop wrapper. Otherwise, the configured general help URL goes to the internal browser.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.nortador.agent.Intent
import org.nortador.agent.IntentContext
import org.nortador.agent.util.getString
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.coresdk.agent.buildOpenUrlAction
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.view.wrapper.DesktopWrapper

class HelpAgent(
    private val stageConfig: StageConfig,
    private val internalBrowserAgent: InternalBrowserAgent,
    private val nortadorRestServicesClient: NortadorRestServicesClient,
    private val desktopAppAgent: DesktopWrapper
) : DesktopAppAgent {

    companion object {
        const val HELP_INTENT = "HELP"
        const val TEACHER_GUIDE_INTENT = "TEACHER_GUIDE"
    }

    override val agentName: String = "Help"
    override var agentVersion: String = "1.1.0"

    /**
     * The set is empty, so no short presses are routed here; handleKeyEvent throws if it is called
     * anyway.
     */
    override val managedShortPressKeyCodes: Set<KeyCode> = emptySet()

    override suspend fun handleKeyEvent(event: KeyEvent) {
        throw UnsupportedOperationException()
    }

    override suspend fun handleIntent(intent: Intent, intentContext: IntentContext) {
        when (intent.intent) {
            // Both intent names share one path, with no difference in the page chosen.
            HELP_INTENT, TEACHER_GUIDE_INTENT -> {
                val content = intent.getString( "content")
                val utterance = intent.getString("utterance")
                if (utterance.isNullOrBlank() || content.isNullOrBlank()) {
                    // Without both utterance and content, open the general help page
                    val action = buildOpenUrlAction(stageConfig.environmentConfig.helpUrl)
                    internalBrowserAgent.handleInternalAction(action)
                } else {
                    // Encoding keeps spaces, ampersands and equals signs in user text from
                    // breaking the query string; for example, "how do I" becomes "how+do+I".
                    val encodedUtterance = URLEncoder.encode(utterance, StandardCharsets.UTF_8)
                    val encodedContent = URLEncoder.encode(content, StandardCharsets.UTF_8)
                    val url = "${stageConfig.environmentConfig.teacherPortalBaseUrl}/help?utterance=${encodedUtterance}&query=${encodedContent}"

                    // The returned string is opened rather than the built URL, and URI() throws if
                    // that string is malformed.
                    val routineTeacherPortalUri = nortadorRestServicesClient.getPairingUri(url)

                    desktopAppAgent.browse(URI(routineTeacherPortalUri))
                }
            }
            else -> super.handleIntent(intent, intentContext)
        }
    }
}
