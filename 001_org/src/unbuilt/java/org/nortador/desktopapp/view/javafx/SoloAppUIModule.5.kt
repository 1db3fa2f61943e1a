package org.nortador.desktopapp.view.javafx

import kotlinx.coroutines.CoroutineScope
import org.koin.core.qualifier.named
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.sharedui.fxviews.widget.ExtendedTimerContainerPaneFactory
import org.nortador.sharedui.timers.ExtendedTimersUI
import org.nortador.sharedui.viewmodels.ExtendedTimersViewModel
import org.nortador.sharedui.viewmodels.usecases.CurrentScreenState
import org.nortador.sharedui.viewmodels.usecases.ExtendedTimersUseCase
import org.nortador.sharedui.viewmodels.usecases.GetApplicationScreen

// Koin definitions for the extended timers view model, the current screen state and the
// extended timer container pane factory, built from objects resolved in the Koin scope.
val soloAppUiModule = org.koin.dsl.module {

    // Being a single, the view model resolves the pane factory once and gets one instance.
    single<ExtendedTimersViewModel> {
        
            val etuc = get<ExtendedTimersUseCase>()
            
        val factory = get<ExtendedTimerContainerPaneFactory>()
            
        val state = get<CurrentScreenState>()
            
        // Resolution fails unless a CoroutineScope is registered under this exact qualifier.
        val scope = get<CoroutineScope>(named("viewModelScope"))
        
        val ui = get<ExtendedTimersUI>()
        
        // The fourth constructor parameter keeps its default value.
        ExtendedTimersViewModel(etuc, factory, state, ui = ui, scope = scope)
    
            
    }
    
        
    single<CurrentScreenState> {
        val scope = get<CoroutineScope>(named("viewModelScope"))
        // The stored value is what startListening() returns, so it must be a CurrentScreenState;
        // being a single, listening starts once, on first resolution.
        CurrentScreenState(
                scope,
                get<GetApplicationScreen>()
            )
                .startListening()
    
            
    }
    
        
    // A factory, not a single: each get builds a new pane factory, all sharing the
    // "viewModelScope" coroutine scope.
    factory<ExtendedTimerContainerPaneFactory> {
        val scope = get<CoroutineScope>(named("viewModelScope"))
        ExtendedTimerContainerPaneFactory(
                scope,
                get<LocalizationService>()
                    .localizationContextFlow
            )
    
            
    }
    

}
