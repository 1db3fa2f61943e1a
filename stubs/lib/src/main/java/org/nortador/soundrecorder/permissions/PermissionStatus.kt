/*
 * Stand-in for the sound recorder library's permission states (see mac/MacPermissions.kt).
 */
package org.nortador.soundrecorder.permissions

enum class PermissionStatus { NotDetermined, Denied, Granted }
