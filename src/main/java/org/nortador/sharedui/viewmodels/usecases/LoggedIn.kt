/*
 * Login state holding the user's email and whether their license is valid.
 */
package org.nortador.sharedui.viewmodels.usecases

data class LoggedIn(
    val hasValidLicense: Boolean,
    val email: String
) : LoginState
