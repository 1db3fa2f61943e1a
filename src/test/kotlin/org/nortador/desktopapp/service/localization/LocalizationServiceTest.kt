package org.nortador.desktopapp.service.localization

import java.nio.file.Files
import java.util.Locale
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.nortador.desktopapp.RestStandIn
import org.nortador.desktopapp.service.localization.impl.LocalizationServiceImpl
import org.nortador.desktopapp.storage.modernimpl.LocaleDaoImpl
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.desktopapp.storage.modernimpl.RegionDaoImpl
import org.nortador.sharedui.regionselection.Region
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.FeedbackEvent
import org.nortador.sharedui.viewmodels.usecases.ObserveFeedbackUseCase
import kotlin.test.assertEquals

class LocalizationServiceTest {
    private val settings = """{"teacher-1": {"locale": "es-ES"}}"""
    private val feedback = object : ObserveFeedbackUseCase {
        val rendered = mutableListOf<String>()
        override val feedbackEvents = emptyFlow<FeedbackEvent>()
        override fun render(feedbackEvent: FeedbackEvent) { rendered += feedbackEvent.message }
    }

    @Test
    fun `the user's language comes from the settings and is stored with the region's country`() = runBlocking {
        val dir = Files.createTempDirectory("prefs").toString()
        RestStandIn(mapOf("settings.json" to settings)).use { rest ->
            val storage = PreferencesFileStorage(dir)
            RegionDaoImpl(storage).update(Region.USA)
            LocaleDaoImpl(storage).update(Locale.US)
            val service = LocalizationServiceImpl(LocaleDaoImpl(storage), RegionDaoImpl(storage), rest.client("teacher-1"), lazy { feedback }, {}, {})

            service.setLocale()
            storage.waitForSync()

            val expected = LocaleFinder.find("es", Region.USA)
            assertEquals(expected.toLanguageTag(), service.localizationContextFlow.value.locale)
            assertEquals(expected, LocaleDaoImpl(PreferencesFileStorage(dir)).get())
            assertEquals(Region.USA, RegionDaoImpl(PreferencesFileStorage(dir)).get())
            assertEquals(listOf(Strings.CHANGE_LANGUAGE_MESSAGE), feedback.rendered)
        }
    }

    @Test
    fun `a language that is already set is kept and only an asked-for change says so`() = runBlocking {
        RestStandIn(mapOf("settings.json" to """{"teacher-1": {"locale": "en-GB"}}""")).use { rest ->
            val storage = PreferencesFileStorage(Files.createTempDirectory("prefs").toString())
            RegionDaoImpl(storage).update(Region.USA)
            LocaleDaoImpl(storage).update(Locale.US)
            val service = LocalizationServiceImpl(LocaleDaoImpl(storage), RegionDaoImpl(storage), rest.client("teacher-1"), lazy { feedback }, {}, {})

            service.setLocale()
            service.setLocale(Locale.UK, "request-1")

            assertEquals(Locale.US, LocaleDaoImpl(storage).get())
            assertEquals(listOf(Strings.ALREADY_SET_LANGUAGE_MESSAGE), feedback.rendered)
        }
    }
}
