package org.nortador.desktopapp.startup.early

/**
 * Runs the hooks in list order.
 */
class StartUpHookComposite(private val hooks: List<StartUpHook>) {
    fun runT0() = hooks.filter { it.shouldRun }.forEach { it.runStartupHookAtT0() }

    fun runT1() = hooks.filter { it.shouldRun }.forEach { it.runStartupHookAtT1() }
}
