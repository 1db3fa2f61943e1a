package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.StateFlow

/**
 * Status is pushed in through onWebServerStatusChanged and read back through webServerStatus.
 */
interface ObserveWebServerStartedUseCase {

    /**
     *  Returns `Started` when web server is running.
     *  Returns `FailedOtherSCApp` when web server port is taken by another SC instance.
     *  Returns `FailedUnknown` when the web server failed for another reason.
     */
    val webServerStatus: StateFlow<Status>

    /**
     * Submit web server status.
     */
    fun onWebServerStatusChanged(status: Status)

    /**
     * Only Started means the server is running; the other two values are failures.
     */
    enum class Status {
        /**
         *   Web server is running.
         */
        Started,

        /**
         *  The port is taken by another SC device instance.
         */
        FailedOtherSCApp,

        /**
         *  The web server failed for another reason.
         */
        FailedUnknown,

        /**
         *  The web server has not reported yet.
         */
        NotStarted
    }
}
