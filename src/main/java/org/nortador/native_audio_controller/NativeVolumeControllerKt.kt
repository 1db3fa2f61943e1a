/*
 * Helpers that query getSystemVolume: a non-negative result means the controller is available,
 * while -1 or -2 count as output through an external display.
 */
@file:JvmName("NativeVolumeControllerKt")

package org.nortador.native_audio_controller

fun NativeVolumeController.isVolumeControllerAvailable(): Boolean =
    getSystemVolume() >= 0f

fun NativeVolumeController.isSoundOutputThroughExternalDisplay(): Boolean =
    getSystemVolume().let { it == -1f || it == -2f }
