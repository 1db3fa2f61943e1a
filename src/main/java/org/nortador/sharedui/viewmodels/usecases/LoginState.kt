package org.nortador.sharedui.viewmodels.usecases

sealed interface LoginState

data object LoggedOut : LoginState
