/*
 * Builds Action values, each a command name constant paired with a JSON parameter object whose
 * keys the matching helper fills in. Login, logout and mode-change actions share one parameter
 * shape: the serialized product type under "mode". Two extensions split an Action back into the
 * name and params that ActionDispatcher.Agent and RecommendationsBuilder take. The remaining
 * functions pick the tab the user is looking at from a browser context and wrap an Operation in a
 * Message.
 */
package org.nortador.desktopapp.coresdk.agent

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put
import org.nortador.agent.ActionDispatcher
import org.nortador.agent.RecommendationsBuilder
import java.util.UUID
import org.nortador.agent.model.Action
import org.nortador.agent.model.AgentOperation
import org.nortador.agent.model.Identity
import org.nortador.agent.model.Message
import org.nortador.agent.model.Operation
import org.nortador.agent.model.RequestContext
import org.nortador.desktopapp.storage.ProductType

const val CLOSE_TABS_BY_ID = "CLOSE_TABS_BY_ID"
const val ACTIVATE_TAB_BY_ID = "ACTIVATE_TAB_BY_ID"
const val OPEN_URL = "OPEN_URL"
/**
 * Parameter key shared by the OPEN_URL and OPEN_CHAT params.
 */
const val URL_PARAM = "url"
const val SCROLL_TAB = "SCROLL_TAB"
const val LOGIN = "login"
const val LOGOUT = "logout"
const val MODE_CHANGE = "modeChange"
const val OPEN_CHAT = "OPEN_CHAT"
const val CLOSE_CHAT = "CLOSE_CHAT"

fun buildAction(action: String, params: JsonObject): Action {
    return Action(action, params)
}

fun buildCloseTabsByIdAction(tabIds: List<Int>): Action {
    return buildAction(CLOSE_TABS_BY_ID, buildJsonObject {
        // Each id becomes one array element, in list order. An empty list gives an empty tabIds
        // array, not a missing key.
        put("tabIds", buildJsonArray { tabIds.forEach { add(it) } })
    })
}

fun buildActivateTabByIdAction(tabId: Int): Action {
    return buildAction(ACTIVATE_TAB_BY_ID, buildJsonObject {
        put("tabId", tabId)
    })
}

fun buildOpenUrlAction(url: String, reuse: Boolean? = false): Action {
    return buildAction(OPEN_URL, buildOpenUrlParams(url, reuse))
}

fun buildOpenUrlParams(url: String, reuse: Boolean? = false): JsonObject {
    return buildJsonObject {
        put(URL_PARAM, url)
        // The reuse key is always written. Passing null stores JSON null, while the default stores
        // false.
        put("reuse", reuse)
    }
}

suspend fun ActionDispatcher.Agent.dispatchAction(action: Action) {
    this.dispatchAction(action.action, action.params)
}

fun RecommendationsBuilder.addAction(title: String, action: Action) {
    addAction(title, action.action, action.params)
}

fun buildScrollTabAction(tabId: Int, scrollDirection: String): Action {
    return buildAction(SCROLL_TAB, buildJsonObject {
        // Unlike ACTIVATE_TAB_BY_ID, which uses the key tabId, this command names the tab key id.
        put("id", tabId)
        put("direction", scrollDirection)
    })
}

fun buildLoginAction(productType: ProductType): Action {
    return buildAction(LOGIN, productTypeJsonObject(productType))
}

fun buildLogoutAction(productType: ProductType): Action {
    return buildAction(LOGOUT, productTypeJsonObject(productType))
}

fun buildProductTypeChangeAction(productType: ProductType): Action {
    return buildAction(MODE_CHANGE, productTypeJsonObject(productType))
}

private fun productTypeJsonObject(productType: ProductType): JsonObject {
    return buildJsonObject {
        // This one-argument call resolves to the private ProductType extension below, not to a
        // library put.
        put(productType)
    }
}

// Stores the serialized product type under the "mode" key.
private fun JsonObjectBuilder.put(productType: ProductType): JsonElement? {
    return put("mode", Json.encodeToJsonElement(productType))
}

fun buildOpenChatAction(url: String): Action {
    return buildAction(OPEN_CHAT, buildJsonObject { put(URL_PARAM, url) })
}

fun buildCloseChatAction(): Action {
    // Sends an empty params object, so the receiver gets an object rather than nothing.
    return buildAction(CLOSE_CHAT, buildJsonObject { })
}

/**
 * The tab the user looks at: the active tab of the last focused window, else the first active tab.
 */
fun BrowserInternalContext.getActiveTab(): BrowserTab? =
    tabs.firstOrNull { it.active && it.lastFocused } ?: tabs.firstOrNull { it.active }

/**
 * Wraps an operation that this program sends to the browser extension in a message of a new request.
 */
fun Operation.toOutputMessage(): Message =
    Message("", AgentOperation(RequestContext(Identity(), emptyMap(), UUID.randomUUID().toString()), this))
