/*
 * Shows a chat web page inside a Swing JFrame using an embedded KCEF (Chromium) browser. launch
 * builds the frame and starts KCEF initialization, which later creates the client and sets the
 * initialized flag. loadChat creates the browser only once a client exists and no browser does;
 * otherwise it sets loadOnInitialized. closeChat disposes the browser and resets that flag. show
 * waits on the frame flow until the frame exists, and executeCommand runs JavaScript only after
 * the chat state reports the page loaded.
 */
package org.nortador.desktopapp.view.chat.impl.kcef

import dev.datlag.kcef.KCEF
import dev.datlag.kcef.KCEFBrowser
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
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import mu.KotlinLogging
import org.cef.browser.CefRendering
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.chat.ChatState
import org.nortador.desktopapp.coresdk.chat.ChatStateUpdater
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.view.chat.ChatWebView
import org.nortador.desktopapp.view.chat.ChatWebViewBridge
import org.nortador.desktopapp.view.chat.ChatWebViewListener
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.CurrentScreenState
import kotlin.Lazy

/**
 * A wrapper class to represent the KCEF browser.
 */
class ChatViewKcefImpl(
    private val hostOs: OS,
    internal val config: StageConfig,
    internal val chatWebViewBridge: ChatWebViewBridge,
    private val chatWebViewListener: ChatWebViewListener,
    private val chatState: ChatState,
    private val chatStateUpdater: ChatStateUpdater,
    private val currentScreenState: Lazy<CurrentScreenState>,
) : ChatWebView {
    internal val logger = KotlinLogging.logger {}
    private val scope by lazy { CoroutineScope(Dispatchers.Main) }
    /**
     * Stays null until buildFrame's EDT task stores the frame; show suspends on this flow, and the
     * other methods skip their work while it is null.
     */
    internal val frame = MutableStateFlow<JFrame?>(null)
    /**
     * Assigned only in the KCEF onInitialized callback; loadChat treats a non-null client as "KCEF
     * ready".
     */
    internal var client: KCEFClient? = null
    private var browser: KCEFBrowser? = null
    private var showJob: Job? = null
    private var loadChatJob: Job? = null

    // Flow that triggers once KCEF is initialized
    internal val initialized = MutableStateFlow(false)

    // Set when a chat load was requested before KCEF was ready
    internal val loadOnInitialized = MutableStateFlow(false)

    init {
        // Registers this view with the bridge during construction, before launch has built
        // anything.
        chatWebViewBridge.setWebViewRef(this)
    }

    /**
     * buildFrame posts its own invokeLater, so the frame is stored in a later EDT event than the
     * one that starts buildWebView.
     */
    override fun launch() = SwingUtilities.invokeLater {
        buildFrame()
        buildWebView()
    }

    override fun loadChat() {
        logger.debug { "Load chat" }
        loadChatJob = scope.launch {
            logger.debug { "Checking whether the chat browser can be created" }
            // A browser is created only when both conditions hold; any other case, including a
            // repeated call while a browser already exists, takes the else branch.
            if (client != null && browser == null) {
                logger.debug { "Creating chat browser" }
                getBrowser(config.environmentConfig.chatUrl)
                loadOnInitialized.update { false } // disable loadOnInitialized flag
            } else {
                logger.debug { "KCEF not ready, loading chat once initialized" }
                loadOnInitialized.update { true }
            }
        }
    }

    override fun closeChat() {
        logger.debug { "Close chat" }
        // Cancelling first keeps a queued loadChat coroutine from creating a browser after this
        // disposal.
        cancelLoadChatJob()
        scope.launch {
            logger.debug { "Disposing chat browser" }
            browser?.dispose()
            client?.doClose(browser)
            // Clearing the reference lets the next loadChat pass its browser == null check and
            // create a fresh browser.
            browser = null
            chatStateUpdater.pageLoaded(false)
            // Restores the frame's size and position from the current screen state.
            frame.value?.setSizeAndLocation(currentScreenState.value)
            loadOnInitialized.update { false }
        }
    }

    override fun show() {
        cancelShowJob()
        showJob = scope.launch {
            // Suspends until buildFrame has stored the frame, so calling show before the frame
            // exists still shows it later; hide cancels this pending job.
            frame.filterNotNull().first().apply {
                isVisible = true
                requestFocus()
            }
        }
    }

    override fun hide() {
        cancelShowJob()
        SwingUtilities.invokeLater {
            frame.value?.isVisible = false
        }
    }

    override fun setIsAlwaysOnTop(isAlwaysOnTop: Boolean) {
        frame.value?.isAlwaysOnTop = isAlwaysOnTop
    }

    override fun executeCommand(command: String) = SwingUtilities.invokeLater {
        // Commands sent before the page has loaded are dropped, not queued.
        if (chatState.pageLoaded.value) {
            browser?.let { it.executeJavaScript(command, it.url, 0) }
        }
    }

    /**
     * Initialization runs on an IO coroutine instead of the EDT that called launch.
     */
    private fun buildWebView() = CoroutineScope(Dispatchers.IO).launch {
        KCEF.init(builder = {
            progress {
                onInitialized {
                    // The client is created inside the initialized callback, so initialized only
                    // becomes true after client is non-null.
                    client = KCEF.newClientBlocking()
                    initialized.update { true }
                }
            }

            getJcefVersion().also {
                // When both JBR properties are set, that release tag is used; otherwise
                // release(true) is passed.
                if (it != null) {
                    release(it)
                } else {
                    release(true)
                }
            }

            installDir(File(getJcefDir().toString()))
        }) {
            // The error callback's throwable is nullable, so it is logged and printed only if
            // present.
            logger.error("Error initializing Kcef", it)
            it?.printStackTrace()
        }
    }

    private fun getBrowser(url: String) {
        browser = client?.createBrowser(url, CefRendering.DEFAULT, false)
        browser?.let { browser ->
            val uiComponent = browser.uiComponent
            // The browser component is wrapped in a white panel, then added at the centre of the
            // frame; revalidate and repaint make Swing lay out and draw the new component.
            val panel = UIPanel(uiComponent)
            panel.add(browser.uiComponent, BorderLayout.CENTER)
            frame.value?.contentPane?.add(panel, BorderLayout.CENTER)
            frame.value?.contentPane?.revalidate()
            frame.value?.contentPane?.repaint()
            // Each shortcut binds its key combo to its name in the browser component's input map,
            // and its action receives the browser's focused frame.
            for (shortcut in shortcuts) {
                (browser.uiComponent as JPanel).inputMap.put(KeyStroke.getKeyStroke(shortcut.keyCombo), shortcut.name)
                (browser.uiComponent as JPanel).actionMap.put(shortcut.name, object : AbstractAction() {
                    override fun actionPerformed(e: ActionEvent?) {
                        logger.debug { "Shortcut ${shortcut.name} performed" }
                        shortcut.action.accept(this@ChatViewKcefImpl.browser!!.focusedFrame)
                    }
                })
            }
        }
    }

    private fun buildFrame() = SwingUtilities.invokeLater {
        frame.value = JFrame(Strings.CHAT_TITLE).apply {
            // Default size
            setSizeAndLocation(currentScreenState.value) // sets the correct initial position

            // The frame starts always on top; setIsAlwaysOnTop can change this later.
            isAlwaysOnTop = true

            // Closing the window only hides it, so the frame and any browser remain for the next
            // show.
            defaultCloseOperation = JFrame.HIDE_ON_CLOSE

            // Component and focus events on the frame are forwarded to chatWebViewListener.
            addComponentListener(FrameComponentListener(chatWebViewListener))
            addFocusListener(FrameFocusListener(chatWebViewListener))
        }
    }

    private fun cancelShowJob() {
        showJob?.cancel()
        showJob = null
    }

    private fun cancelLoadChatJob() {
        logger.debug { "Cancel load chat job" }
        loadChatJob?.cancel()
        loadChatJob = null
    }

    private fun getJcefDir(): Path {
        // Without the app.dir property, the path is relative to the working directory.
        val appDir = System.getProperty("app.dir") ?: return Paths.get("./jcef-bundle")
        val appDirPath = Paths.get(appDir)
        return when (hostOs) {
            // For example, app.dir /A/Contents/app resolves to /A/Contents/Frameworks/jcef-bundle
            // after normalize.
            OS.MacOS -> appDirPath.resolve("../Frameworks/jcef-bundle").normalize()
            OS.Windows -> appDirPath.resolve("jcef")
            else -> {
                val jcefPath = appDirPath.resolve("jcef")
                // On other systems it fails with IllegalStateException if libjcef.so is absent
                // from the jcef folder.
                check(Files.exists(jcefPath.resolve("libjcef.so"))) { "libjcef.so not found" }
                jcefPath
            }
        }
    }

    private fun getJcefVersion(): String? {
        val jcefVersion = System.getProperty("jetbrainsJcefVersion", null)
        val jcefBuild = System.getProperty("jetbrainsJcefBuild", null)
        // Both properties must be set; they are concatenated with no separator, so version 1 and
        // build 2 give "jbr-release-12".
        return if (jcefVersion != null && jcefBuild != null) {
            "jbr-release-" + System.getProperty("jetbrainsJcefVersion") + System.getProperty("jetbrainsJcefBuild")
        } else {
            null
        }
    }

    /**
     * Paints both the panel and the wrapped component white, with a one-pixel white border.
     */
    class UIPanel(uiComp: Component) : JPanel(BorderLayout()) {
        init {
            uiComp.background = Color.WHITE
            background = Color.WHITE
            border = BorderFactory.createLineBorder(Color.WHITE, 1)
        }
    }
}
