/*
 * Shows the chat web page inside a Swing JFrame using KCEF's embedded Chromium. launch builds the
 * frame and starts KCEF setup on an IO thread. Once KCEF is initialized, the client is created on
 * the Swing thread with load, message-router, context-menu and keyboard handlers, and any load
 * that was deferred is run again. loadChat creates the browser and places it in the frame, and
 * closeChat disposes it and clears the page-loaded state. show waits for the frame to exist before
 * making it visible, and executeCommand runs JavaScript only once chatState reports the page as
 * loaded.
 */
package org.nortador.desktopapp.view.chat.impl.kcef

import dev.datlag.kcef.KCEF
import dev.datlag.kcef.KCEFBrowser
import dev.datlag.kcef.KCEFBuilder
import dev.datlag.kcef.KCEFClient
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.event.ActionEvent
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.swing.Swing
import mu.KotlinLogging
import org.cef.browser.CefMessageRouter
import org.cef.browser.CefRendering
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.chat.ChatState
import org.nortador.desktopapp.coresdk.chat.ChatStateUpdater
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.view.chat.ChatWebView
import org.nortador.desktopapp.view.chat.ChatWebViewBridge
import org.nortador.desktopapp.view.chat.ChatWebViewListener
import org.nortador.sharedui.viewmodels.usecases.CurrentScreenState

class ChatViewKcefImpl(
    private val hostOs: OS,
    private val config: StageConfig,
    private val chatWebViewBridge: ChatWebViewBridge,
    private val chatWebViewListener: ChatWebViewListener,
    private val chatState: ChatState,
    private val chatStateUpdater: ChatStateUpdater,
    private val currentScreenState: Lazy<CurrentScreenState>,
) : ChatWebView {
    private val logger = KotlinLogging.logger { }

    /**
     * Uses a SupervisorJob so a failure in one launched job (load, close or show) does not cancel
     * the others; all of them run on the Swing event thread.
     */
    private val scope: CoroutineScope by lazy { CoroutineScope(Dispatchers.Swing + SupervisorJob()) }
    /**
     * Held in a flow because buildFrame sets it in a later invokeLater task; show suspends on this
     * flow until it is non-null.
     */
    private var frame: MutableStateFlow<JFrame?> = MutableStateFlow(null)
    /**
     * Stays null until KCEF reports it is initialized; browser is non-null only between getBrowser
     * and closeChat.
     */
    private var client: KCEFClient? = null
    private var browser: KCEFBrowser? = null

    private var showJob: Job? = null
    private var loadChatJob: Job? = null

    private val initialized = MutableStateFlow(false)

    // Set when a chat load is requested before the client is ready; the load is retried once KCEF is initialized.
    private val loadOnInitialized = MutableStateFlow(false)

    init {
        // Registers this view with the bridge so the bridge can act on it.
        chatWebViewBridge.setWebViewRef(this)
    }

    override fun launch() {
        // buildFrame queues its own invokeLater here, so the frame task is queued before KCEF can
        // queue its onInitialized task; the frame.value!! in that task relies on this order.
        SwingUtilities.invokeLater {
            buildFrame()
            buildWebView()
        }
    }

    override fun loadChat() {
        logger.debug { "loadChat: called" }
        loadChatJob = scope.launch {
            logger.debug { "loadChat: running" }
            // If loadChat is called before KCEF is ready, client is null, so the flag is set. The
            // onInitialized callback then sees true and calls loadChat again, which creates the
            // browser and clears the flag.
            if (client != null && browser == null) {
                logger.debug { "loadChat: getBrowser" }
                getBrowser(config.environmentConfig.chatUrl)
                loadOnInitialized.update { false }
            } else {
                logger.debug { "loadChat: deferred" }
                loadOnInitialized.update { true }
            }
        }
    }

    override fun closeChat() {
        logger.debug { "closeChat: called" }
        // Cancels a pending load so a queued loadChat cannot create a browser after teardown.
        cancelLoadChatJob()
        scope.launch {
            logger.debug { "closeChat: running" }
            // Removes the UIPanel wrapper, which is the parent of the browser component, rather
            // than the component itself.
            browser?.uiComponent?.parent?.let { frame.value?.contentPane?.remove(it) }
            browser?.dispose()
            client?.doClose(browser)
            browser = null
            chatStateUpdater.pageLoaded(false)
            // Restores the frame size and position from the current screen state after the browser
            // is gone.
            frame.value?.setSizeAndLocation(currentScreenState.value)
            loadOnInitialized.update { false }
        }
    }

    override fun show() {
        // Only the latest show request keeps waiting for the frame.
        cancelShowJob()
        showJob = scope.launch {
            frame.filterNotNull().first().apply {
                isVisible = true
                requestFocus()
            }
        }
    }

    override fun hide() {
        cancelShowJob()
        // Cancelling the show job first stops a show that is still waiting for the frame from
        // making it visible after this hide.
        SwingUtilities.invokeLater {
            frame.value?.isVisible = false
        }
    }

    override fun setIsAlwaysOnTop(isAlwaysOnTop: Boolean) {
        frame.value?.isAlwaysOnTop = isAlwaysOnTop
    }

    override fun executeCommand(command: String) {
        SwingUtilities.invokeLater {
            if (chatState.pageLoaded.value) {
                // Commands sent while the page is not loaded, or while there is no browser, are
                // silently dropped.
                browser?.let { it.executeJavaScript(command, it.url, 0) }
            }
        }
    }

    private fun buildWebView() {
        // Runs in its own IO scope, separate from the Swing scope, so downloading and initializing
        // KCEF does not block the event thread.
        CoroutineScope(Dispatchers.IO).launch {
            val builder = KCEFBuilder().apply {
                progress {
                    onDownloading {
                        logger.trace { "Download JCEF progress: $it%" }
                    }
                    onInitialized {
                        SwingUtilities.invokeLater {
                            client = KCEF.newClientBlocking()
                            client?.apply {
                                addLoadHandler(JcefLoadHandler())
                                val router = CefMessageRouter.create(JcefMessageRouter(chatWebViewBridge))
                                addMessageRouter(router)
                                addContextMenuHandler(JcefContextMenuHandler(frame.value!!, config.applicationConfig.chatDebugToolsEnabled))
                                addKeyboardHandler(JcefKeyboardHandler())
                            }
                            initialized.update { true }
                            // Replays a loadChat that came in before the client existed.
                            if (loadOnInitialized.value) {
                                loadChat()
                            }
                        }
                    }
                }
                // Use the bundled JetBrains JCEF release when its version is known, otherwise the latest one.
                val releaseTag = jcefVersion
                if (releaseTag != null) {
                    release(releaseTag)
                } else {
                    release(true)
                }
                installDir(File(jcefDir.toString()))
            }
            // Initialization errors are logged and printed but not rethrown, so client stays null
            // and later loads keep being deferred.
            KCEF.init(
                builder,
                { throwable ->
                    logger.error("Error initializing Kcef", throwable)
                    throwable?.printStackTrace()
                },
            )
        }
    }

    private fun getBrowser(url: String) {
        browser = client?.createBrowser(
            url = url,
            rendering = CefRendering.DEFAULT,
            isTransparent = false,
        )

        browser?.let { cefBrowser ->
            val ui = UIPanel(cefBrowser.uiComponent)
            ui.add(cefBrowser.uiComponent, BorderLayout.CENTER)
            frame.value?.contentPane?.add(ui, BorderLayout.CENTER)

            val browserUI = browser!!.uiComponent as JPanel
            // Each shortcut is bound through its name: the key combo maps to the name in the
            // inputMap, and the name maps to an action in the actionMap. The action passes the
            // browser's focused frame to the shortcut.
            shortcuts.forEach { shortcut ->
                browserUI.inputMap.put(KeyStroke.getKeyStroke(shortcut.keyCombo), shortcut.name)
                browserUI.actionMap.put(
                    shortcut.name,
                    object : AbstractAction() {
                        override fun actionPerformed(e: ActionEvent?) {
                            logger.debug { "${shortcut.name} shortcut called" }
                            shortcut.action.accept(browser!!.focusedFrame)
                        }
                    },
                )
            }
        }
    }

    /**
     * Gives the browser area a white background and a 1px white border.
     */
    class UIPanel(
        uiComp: Component,
    ) : JPanel(BorderLayout()) {
        init {
            uiComp.background = Color.WHITE
            background = Color.WHITE
            border = BorderFactory.createLineBorder(Color.WHITE, 1)
        }
    }

    private fun buildFrame() {
        SwingUtilities.invokeLater {
            frame.value = JFrame("Nortador Chat Session").apply {
                this.setSizeAndLocation(currentScreenState.value)
                this.isAlwaysOnTop = true
                // HIDE_ON_CLOSE keeps the window alive when it is closed, so hide and show can
                // reuse the same frame.
                this.defaultCloseOperation = JFrame.HIDE_ON_CLOSE
                this.addComponentListener(FrameComponentListener(chatWebViewListener))
                this.addFocusListener(FrameFocusListener(chatWebViewListener))
            }
        }
    }

    private fun cancelShowJob() {
        showJob?.cancel()
        showJob = null
    }

    private fun cancelLoadChatJob() {
        logger.debug { "cancelLoadChatJob: running" }
        loadChatJob?.cancel()
        loadChatJob = null
    }

    /**
     * Without the app.dir property, this resolves to ./jcef-bundle relative to the working
     * directory. On macOS, an app.dir of /A/Contents/app normalizes to
     * /A/Contents/Frameworks/jcef-bundle. On other non-Windows systems, it throws
     * IllegalStateException when libjcef.so is missing, and that exception is raised inside the IO
     * coroutine that builds KCEF.
     */
    private val jcefDir: Path
        get() {
            val appDir = System.getProperty("app.dir") ?: return Paths.get("./jcef-bundle")
            val appDirPath = Paths.get(appDir)
            return when (hostOs) {
                OS.MacOS -> appDirPath.resolve("../Frameworks/jcef-bundle").normalize()
                OS.Windows -> appDirPath.resolve("jcef")
                else -> appDirPath.resolve("jcef")
                    .also {
                        if (!Files.exists(it.resolve("libjcef.so"))) {
                            error("libjcef.so not found")
                        }
                    }
            }
        }

    /**
     * Returns a tag only when both properties are set, joining the version and the build directly
     * after "jbr-release-" with no separator; otherwise it returns null and the latest release is
     * used.
     */
    private val jcefVersion: String?
        get() {
            val jcefVersion = System.getProperty("jetbrainsJcefVersion", null)
            val jcefBuild = System.getProperty("jetbrainsJcefBuild", null)
            return if (jcefVersion != null && jcefBuild != null) {
                "jbr-release-${System.getProperty("jetbrainsJcefVersion")}${System.getProperty("jetbrainsJcefBuild")}"
            } else {
                null
            }
        }
}
