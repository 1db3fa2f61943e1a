package org.nortador.sharedui

import javafx.stage.Stage
import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.regionselection.Region
import org.nortador.sharedui.viewmodels.AnnotationsState
import org.nortador.sharedui.viewmodels.DiceState
import org.nortador.sharedui.viewmodels.SpotlightState

/** Keeps the overlay stage laid out on the current screen for as long as the app runs. */
internal suspend fun startRoutine5(base: SoloDesktopApplicationBase) =
    ScreenStateCollector(base).collectScreenStates()

internal suspend fun changeRegionCoroutine(base: SoloDesktopApplicationBase, region: Region) =
    base.changeRegionUseCase.setRegion(region)

/** Places the tutorial stage once it is shown and its scene has a size. */
internal fun ftueCoroutine(stage: Stage, base: SoloDesktopApplicationBase) = base.setFtuePosition(stage)

internal class AnnotationsStateCollector(private val base: SoloDesktopApplicationBase) : FlowCollector<AnnotationsState> {
    override suspend fun emit(value: AnnotationsState) =
        if (value.visible) base.showAnnotations() else base.hideAnnotations()
}

internal class SpotlightStateCollector(private val base: SoloDesktopApplicationBase) : FlowCollector<SpotlightState> {
    override suspend fun emit(value: SpotlightState) =
        if (value.visible) base.showSpotlight() else base.hideSpotlight()
}

/** No results hides the dice; new results replace the ones shown. */
internal class DiceStateCollector(private val base: SoloDesktopApplicationBase) : FlowCollector<DiceState> {
    override suspend fun emit(value: DiceState) {
        base.hideDice()
        if (value.results.isNotEmpty()) base.showDice(value.results)
    }
}

internal class InTranscriptionModeCollector(private val base: SoloDesktopApplicationBase) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        base.classNotesEnabledChanged(value)
    }
}
