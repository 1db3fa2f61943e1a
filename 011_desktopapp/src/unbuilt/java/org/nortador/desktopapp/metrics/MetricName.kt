/*
 * Catalogue of meter names: each constant pairs the dotted name passed to the registry with a
 * MetricType. Metric reads only prop, so the string, not the constant, is what gets emitted;
 * renaming a constant changes no output, while changing a prop creates a different meter.
 */
package org.nortador.desktopapp.metrics

/**
 * type is not checked against the call made: nothing in Metric stops a GAUGE name from being
 * passed to counterIncrement.
 */
enum class MetricName(val prop: String, val type: MetricType) {
    APP_STARTED("app.started", MetricType.COUNTER),

    AGENT_ACTION_HANDLED("agent.action.handled", MetricType.COUNTER),
    AGENT_INTENT_HANDLED("agent.intent.handled", MetricType.COUNTER),

    /**
     * Metric's constructor denies every meter whose name starts with this prop, so timers under it
     * are discarded; no other prop shares that prefix, since the error counters below begin with
     * http.error.
     */
    HTTP_CLIENT_REQUESTS("http.client.requests", MetricType.TIMER),

    /**
     * The props do not follow the constant names: these two are emitted under system.metric, not
     * resource.hook.
     */
    RESOURCE_HOOK_INIT_ERROR("system.metric.init.error", MetricType.COUNTER),
    RESOURCE_HOOK_COLLECT_ERROR("system.metric.collect.error", MetricType.COUNTER),

    /**
     * Gauge names; gaugeValue reads an AtomicReference<Double>, so each is reported as a double
     * when published.
     */
    MEMORY_JVM_USAGE("memory.jvm.usage", MetricType.GAUGE),
    MEMORY_JVM_MAX("memory.jvm.max", MetricType.GAUGE),
    MEMORY_JVM_COMMITTED("memory.jvm.committed", MetricType.GAUGE),
    MEMORY_JVM_FREE("memory.jvm.free", MetricType.GAUGE),
    MEMORY_NATIVE_ALLOCATED("memory.native.allocated", MetricType.GAUGE),
    MEMORY_NATIVE_VIRTUAL("memory.native.virtual", MetricType.GAUGE),

    HW_TOTAL_MEMORY("hw.memory.total", MetricType.GAUGE),
    HW_VIRTUAL_MEMORY_MAX("hw.memory.virtual.max", MetricType.GAUGE),
    HW_VIRTUAL_MEMORY_IN_USE("hw.memory.virtual.in.use", MetricType.GAUGE),
    HW_AVAILABLE_MEMORY("hw.memory.available", MetricType.GAUGE),
    /**
     * These four hw and os entries are typed COUNTER, unlike the memory entries above them.
     */
    HW_PROCESSOR("hw.processor", MetricType.COUNTER),
    HW_SYSTEM("hw.system", MetricType.COUNTER),
    HW_SOUNDCARD("hw.soundcard", MetricType.COUNTER),
    OS_VERSION("os.version", MetricType.COUNTER),

    /**
     * The critical-failure name extends the failure one with .wiped, so a prefix match on
     * xodus.migrated.failure covers both.
     */
    XODUS_DATABASE_MIGRATION_SUCCEEDED("xodus.migrated.success", MetricType.COUNTER),
    XODUS_DATABASE_MIGRATION_FAILED("xodus.migrated.failure", MetricType.COUNTER),
    XODUS_DATABASE_MIGRATION_CRITICALLY_FAILED("xodus.migrated.failure.wiped", MetricType.COUNTER),

    /**
     * All share the app.error.start prefix, which APP_ERROR_START uses bare; the architecture and
     * producttype props are shortened from their constant names.
     */
    APP_ERROR_START("app.error.start", MetricType.COUNTER),
    APP_ERROR_START_USB("app.error.start.usb", MetricType.COUNTER),
    APP_ERROR_START_ACCESSIBILITY("app.error.start.accessibility", MetricType.COUNTER),
    APP_ERROR_START_SERVER("app.error.start.server", MetricType.COUNTER),
    APP_ERROR_START_HOOK_STARTUP("app.error.start.hook.startup", MetricType.COUNTER),
    APP_ERROR_START_STORAGE("app.error.start.storage", MetricType.COUNTER),
    APP_ERROR_START_SC_RUNNING("app.error.start.sc.running", MetricType.COUNTER),
    APP_ERROR_START_ORIGIN_RUNNING("app.error.start.origin.running", MetricType.COUNTER),
    APP_ERROR_START_WRONG_ARCHITECTURE("app.error.start.architecture", MetricType.COUNTER),
    APP_ERROR_START_UNKNOWN_PRODUCT_TYPE("app.error.start.producttype", MetricType.COUNTER),

    /**
     * All platform errors are counters under platform.error, with the subsystem as the third
     * segment.
     */
    PLATFORM_ERROR_NATIVE_REGISTRATION("platform.error.native.registration", MetricType.COUNTER),
    PLATFORM_ERROR_NATIVE_KEY("platform.error.native.key", MetricType.COUNTER),
    PLATFORM_ERROR_NATIVE_VOLUME("platform.error.native.volume", MetricType.COUNTER),
    PLATFORM_ERROR_HID_REGISTRATION("platform.error.hid.registration", MetricType.COUNTER),
    PLATFORM_ERROR_WIN_USB_DRIVER("platform.error.win.usb.driver", MetricType.COUNTER),
    PLATFORM_ERROR_RCU_FROZEN("platform.error.rcu.frozen", MetricType.COUNTER),
    PLATFORM_ERROR_USB_MONITORING("platform.error.usb.monitoring", MetricType.COUNTER),
    PLATFORM_ERROR_USB_OPERATION("platform.error.usb.operation", MetricType.COUNTER),
    PLATFORM_ERROR_USB_CHECK("platform.error.usb.check", MetricType.COUNTER),
    PLATFORM_ERROR_USB_REGISTRATION("platform.error.usb.registration", MetricType.COUNTER),
    PLATFORM_ERROR_WINDOWS_USER32_LOCK_SCREEN("platform.error.windows.user32.lock.screen", MetricType.COUNTER),


    /**
     * The internal variant puts internal after socket in the prop, not before it as in the
     * constant name.
     */
    HTTP_ERROR_SOCKET_UNEXPECTED_MESSAGE("http.error.socket.unexpected.message", MetricType.COUNTER),
    HTTP_ERROR_INTERNAL_SOCKET_UNEXPECTED_MESSAGE("http.error.socket.internal.unexpected.message", MetricType.COUNTER),
    HTTP_ERROR_CLOUD_CLIENT_CONNECTION("http.error.cloud.client.connection", MetricType.COUNTER),
    HTTP_ERROR_CLIENT_REQUEST("http.error.client.request", MetricType.COUNTER),
    /**
     * From here on each prop has error as its second segment, except rcu.ignored.
     */
    RCU_ERROR("rcu.error", MetricType.COUNTER),
    RCU_IGNORED("rcu.ignored", MetricType.COUNTER),
    AGENT_ERROR_ACTION("agent.error.action", MetricType.COUNTER),
    AGENT_ERROR_INTENT("agent.error.intent", MetricType.COUNTER),
    BROWSER_ERROR_OPEN("browser.error.open", MetricType.COUNTER),
    BROWSER_ERROR_UPDATE("browser.error.update", MetricType.COUNTER),
    CHAT_ERROR_FAILED_START("chat.error.failed.start", MetricType.COUNTER),
    SOUND_ERROR_EFFECT("sound.error.effect", MetricType.COUNTER),
    /**
     * Last constant, with no trailing comma or semicolon, so a new entry after it needs a comma
     * added here.
     */
    TTS_ERROR("tts.error", MetricType.COUNTER)
}
