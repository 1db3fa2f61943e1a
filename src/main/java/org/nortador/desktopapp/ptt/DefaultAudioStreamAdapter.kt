/*
 * Singleton that keeps every AudioStreamAdapter default, each calling PortAudio directly.
 */
package org.nortador.desktopapp.ptt

object DefaultAudioStreamAdapter : AudioStreamAdapter
