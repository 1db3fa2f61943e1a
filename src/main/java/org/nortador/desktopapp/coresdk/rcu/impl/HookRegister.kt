package org.nortador.desktopapp.coresdk.rcu.impl

import com.github.kwhat.jnativehook.GlobalScreen
import com.github.kwhat.jnativehook.keyboard.NativeKeyListener

/**
 * The jnativehook calls NativeHookButtonProvider makes, kept apart so another register can stand
 * in for the global hook.
 */
interface HookRegister {
    fun registerNativeHook()
    fun addNativeKeyListener(listener: NativeKeyListener)
}

object DefaultHookRegister : HookRegister {
    override fun registerNativeHook() = GlobalScreen.registerNativeHook()

    override fun addNativeKeyListener(listener: NativeKeyListener) = GlobalScreen.addNativeKeyListener(listener)
}
