/*
 * Mutes and later restores the macOS alert sound volume by running AppleScript through osascript
 * on the IO dispatcher. The constructor and muteAlertSound both save the current level in
 * latestAlertSoundLevel, and resetAlertSound writes that saved level back. All work is launched in
 * the supplied scope, and every failure is silently ignored. On other systems the level reads as
 * null and nothing is changed.
 */
package org.nortador.sharedui.fxviews.utils

import com.lordcodes.turtle.shellRun
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.nortador.sharedui.utils.SystemOs
import org.nortador.sharedui.utils.targetOs

class SystemSoundManager(private val coroutineScope: CoroutineScope){

    /**
     * Stays null until a read succeeds, and a read whose output is not a number overwrites any
     * earlier value with null.
     */
    private var latestAlertSoundLevel: Int? = null

    init{
        coroutineScope.launch {
            try {
                latestAlertSoundLevel = getAlertSoundLevel()
            } catch (e: Throwable) {}
        }
    }

    fun muteAlertSound(){
        if (targetOs == SystemOs.MACOS) {
            try {
                coroutineScope.launch {
                    // Remember the current level so resetAlertSound can restore it
                    try {
                        latestAlertSoundLevel = getAlertSoundLevel()
                    } catch (e: Throwable) {}
                    try {
                        setAlertSoundLevel(0)
                    } catch (e: Throwable) {}
                }
            } catch (e: Throwable) {}
        }
    }
    fun resetAlertSound(){
        if (targetOs == SystemOs.MACOS) {
            // Reads the saved level when called, not when the launched job runs, so a level of
            // null means nothing is restored.
            latestAlertSoundLevel?.let { volume ->
                coroutineScope.launch {
                    try {
                        setAlertSoundLevel(volume)
                    } catch (e: Throwable) {}
                }

            }
        }
    }

    private suspend fun getAlertSoundLevel(): Int?{
      return when (targetOs) {
            SystemOs.MACOS -> withContext(Dispatchers.IO) {
                shellRun(
                    command = COMMAND,
                    arguments = listOf(COMMAND_ARGUMENT, GET_ALERT_SOUND_COMMAND),
                ).toIntOrNull()
            }

            else -> null
        }
    }

    private suspend fun setAlertSoundLevel(soundLevel: Int){
        if (targetOs == SystemOs.MACOS) {
            withContext(Dispatchers.IO) {
                shellRun(
                    command = COMMAND,
                    arguments = listOf(COMMAND_ARGUMENT, SET_ALERT_SOUND_COMMAND + soundLevel),
                ).toIntOrNull()
            }
        }
    }

    companion object {
        private const val COMMAND = "osascript"
        private const val COMMAND_ARGUMENT = "-e"
        private const val SET_ALERT_SOUND_COMMAND = "set volume alert volume "
        private const val GET_ALERT_SOUND_COMMAND = "alert volume of(get volume settings)"
    }
}
