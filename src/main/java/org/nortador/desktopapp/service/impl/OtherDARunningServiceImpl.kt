/*
 * Detects whether another copy of the desktop app is already running, through three independent
 * checks. A Windows named mutex is taken once at construction. A shell probe checks for a listener
 * on TCP port 3513. HTTP calls go to the configured server's endpoints. The mutex result is fixed
 * at construction, while the port and HTTP checks run fresh on each call. The bring-to-front call
 * retries until the other instance answers.
 */
package org.nortador.desktopapp.service.impl

import com.github.michaelbull.retry.ContinueRetrying
import com.github.michaelbull.retry.policy.RetryPolicy
import com.github.michaelbull.retry.policy.constantDelay
import com.github.michaelbull.retry.policy.limitAttempts
import com.github.michaelbull.retry.policy.plus
import com.github.michaelbull.retry.retry
import com.lordcodes.turtle.ShellRunException
import com.lordcodes.turtle.shellRun
import com.sun.jna.platform.win32.Kernel32

import io.ktor.client.HttpClient
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import mu.KLogger
import mu.KotlinLogging

import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.service.OtherDARunningService

class OtherDARunningServiceImpl(
    config: AppConfig,
    private val httpClient: HttpClient
) : OtherDARunningService {
    /**
     * Base URL shared by all three HTTP calls, built once from the configured server host and
     * port.
     */
    private val host = "http://${config.serverHost}:${config.serverPort}"
    val logger: KLogger = KotlinLogging.logger {}

    override val isMutexOwnedByAnotherInstance: Boolean

    init {
        isMutexOwnedByAnotherInstance =
            if (HostOS.hostOs == OS.Windows) {
                // Passing true asks for initial ownership, so the first process to create this
                // name holds it until the shutdown hook releases it.
                val mutexHandle = Kernel32.INSTANCE.CreateMutex(null, true, "NortadorMindOrigin")
                if (mutexHandle != null) {
                    // CreateMutex still returns a handle when the name already exists; only the
                    // last error tells a fresh mutex from an existing one.
                    val lastError = Kernel32.INSTANCE.GetLastError()

                    when (lastError) {
                        Kernel32.ERROR_SUCCESS -> {
                            // The hook is registered only when this process created the mutex, so
                            // only the owner releases and closes it at JVM exit.
                            Runtime.getRuntime().addShutdownHook(
                                Thread {
                                    Kernel32.INSTANCE.ReleaseMutex(mutexHandle)
                                    Kernel32.INSTANCE.CloseHandle(mutexHandle)
                                })
                            logger.info { "Created Origin instance mutex" }
                            false
                        }

                        Kernel32.ERROR_ALREADY_EXISTS -> {
                            logger.error { "Mutex is already owned by another Origin instance" }
                            true
                        }

                        else -> {
                            logger.error { "Unexpected error while creating mutex: $lastError" }
                            // Any other error code is treated as not owned by another instance.
                            false
                        }
                    }
                } else {
                    logger.error { "Could not create mutex" }
                    false
                }
            } else {
                false
            }
    }

    override suspend fun isNortadorPortInUse(): Boolean =
        when (HostOS.hostOs) {
            OS.Windows -> isNortadorPortInUseWindows()
            // Linux has no port probe, so this check always reports false there.
            OS.Linux -> false
            OS.MacOS -> isNortadorPortInUseMacOS()
        }

    private suspend fun isNortadorPortInUseWindows(): Boolean {
        return try {
            val netStatOutput =
                withContext(Dispatchers.IO) {
                    shellRun("netstat", listOf("-ano"))
                }
                ?: return false

            // Skip the netstat header lines
            val allLines = netStatOutput.lines().toTypedArray()
            val lines = allLines.copyOfRange(4, allLines.size)

            lines.any { line ->
                val columns = line.split("\\s+".toRegex())
                if (columns.size >= 5) {
                    val localAddress = columns[2]
                    val state = columns[4]
                    localAddress.contains(":3513") && state.contains("LISTENING")
                } else {
                    false
                }
            }
        } catch (e: IOException) {
            return false
        }
    }

    private fun isNortadorPortInUseMacOS(): Boolean =
        try {
            // With -t, lsof prints only process IDs of TCP listeners on port 3513, so any
            // non-blank output means a listener exists.
            val output = shellRun("lsof", listOf("-nP", "-i", "tcp:3513", "-sTCP:LISTEN", "-t"))
            output.isNotBlank()
        } catch (e: ShellRunException) {
            false
        }

    override suspend fun isAnotherOriginInstance(): Boolean =
        runCatching {
            // Any thrown failure, including a refused connection, makes this false.
            httpClient.get("$host/health")
        }.isSuccess

    override suspend fun isSCInstance(): Boolean =
        runCatching {
            httpClient.get("$host/isUserLoggedIn")
        }
            .fold(
                onSuccess = { true },
                onFailure = { (it is ResponseException && it.response.status == HttpStatusCode.Unauthorized) }
            )

    override suspend fun bringOtherOriginInstanceToFront(): Boolean =
        runCatching {
            val retryPolicy: RetryPolicy<Throwable> = { ContinueRetrying }
            // The base policy always continues, so limitAttempts(100) alone ends the loop. With
            // 100 ms between tries, that is up to about 9.9 s of waiting before giving up.
            retry(retryPolicy + limitAttempts(100) + constantDelay(100)) {
                httpClient.get("$host/bringdatofront")
            }
        }.isSuccess
}
