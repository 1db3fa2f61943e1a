package org.nortador.desktopapp.view.javafx.adapters

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.nortador.desktopapp.coresdk.usb.RemoteStatus
import org.nortador.desktopapp.service.RCUConnectionCheckService
import org.nortador.sharedui.viewmodels.usecases.LocalServerError

/** The rules the main screens' adapters keep. */
class AdapterRulesTest {

    @Test
    fun `the remote driver stays required once the remote was found not working`() = runBlocking {
        val status = MutableStateFlow<RemoteStatus?>(null)
        val check = ObserveRCUConnectionCheckUseCaseImpl(object : RCUConnectionCheckService {
            override val findMyRemoteAvailableStatus = status
        })
        val seen = launch { assertEquals(listOf(false, true, true), check.findMyRemoteDriverRequiredStatus.take(3).toList()) }
        for (next in listOf(RemoteStatus.Working, RemoteStatus.NotWorking, RemoteStatus.Working)) {
            yield(); status.value = next; yield()
        }
        seen.join()
    }

    @Test
    fun `only a wrong region error from the local server reaches the screens`() = runBlocking {
        val errors = ObserveLocalServerErrorsImpl()
        val first = launch { assertEquals(LocalServerError.WRONG_REGION, errors.errors.first()) }
        yield()
        errors.onError("NO_SUCH_ERROR")
        errors.onError("WRONG_REGION")
        first.join()
    }

    @Test
    fun `opening the accessibility settings keeps the restart reminder up`() = runBlocking {
        val reminder = AccessibilityPermissionsRestartReminderUseCaseImpl()
        var opened = 0
        OpenAccessibilitySettingsReminderDecorator({ opened++ }, reminder).invoke()
        assertEquals(1, opened)
        assertEquals(true, reminder.notifyUserAccessibilityPermissionsRestartReminder.first())
    }
}
