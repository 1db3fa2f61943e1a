/*
 * Registers HTTP routes for diagnostics: a JSON diagnostic summary, an HTML page listing checker
 * configurations, a per-checker result lookup by numeric id, and a logs endpoint that zips the log
 * directory and then either uploads it or opens its folder locally. The Koin dependencies are
 * resolved lazily, on first use inside a handler.
 */
package org.nortador.desktopapp.http.routes

import com.lordcodes.turtle.shellRun
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.freemarker.FreeMarkerContent
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.koin.ktor.ext.inject
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.device.GetDeviceId
import org.nortador.desktopapp.log.LogFileUploader
import org.nortador.desktopapp.log.LogsDirectoryPackager
import org.nortador.desktopapp.service.DiagnosticService
import org.nortador.diagnostics.DiagnosticsRunner

fun Route.diagnosticRoutes() {
    val diagnosticService by inject<DiagnosticService>()
    val diagnostics by inject<DiagnosticsRunner>()
    val stageConfig by inject<StageConfig>()
    val logsDirectoryPackager by inject<LogsDirectoryPackager>()
    val logFileUploader by inject<LogFileUploader>()
    val getDeviceId by inject<GetDeviceId>()

    /**
     * API Endpoint for diagnostic information
     */
    get("/diagnostic") {
        call.respond(diagnosticService.getDiagnostic())
    }

    get("/diagnostics") {
        // Each checker's configuration is encoded to one JSON string so the template can embed it,
        // while the count comes from a second call to all().
        val messages = diagnostics.all().map { it.configuration() }
        val content = FreeMarkerContent(
            "diagnostics/index.html", mapOf(
                "baseUrl" to stageConfig.environmentConfig.nortadorRestServicesUrl,
                "checkers" to diagnostics.all().count(),
                "checkerMessages" to Json.encodeToString(messages)
            )
        )
        call.respond(content)
    }
    get("/diagnostics/{checkerId}") {
        // Answered here, as the server's error handler turns every thrown exception into a 500
        val checkerId = call.parameters["checkerId"]?.toIntOrNull()
            ?: return@get call.respond(HttpStatusCode.NotFound)
        // Reached only with a numeric id; a path such as /diagnostics/abc was already answered
        // with 404.
        call.respond(diagnostics.check(checkerId))
    }

    get("/diagnostics/logs") {
        // The zip goes to the system temp directory, and that directory is what gets opened on
        // debug or on a failed upload.
        val zipFile = File.createTempFile("logs-", ".zip")
        logsDirectoryPackager.zipLogs(zipFile)
        // Any debug parameter, even an empty one, skips the upload and replies with just the file
        // name.
        if (call.request.queryParameters["debug"] != null) {
            shellRun { files.openFile(zipFile.parentFile) }
            call.respondText(zipFile.name)
        } else {
            // upload to S3
            val deviceId = getDeviceId()
            // The name joins the device id and local time to the second, so two uploads from one
            // device in the same second share a name.
            val fileNameInS3 =
                "logs-${deviceId}-${LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))}.zip"
            val key =
                logFileUploader.uploadDiagnostics(zipFile, fileNameInS3)
            // A null key means no upload happened, so the temp folder is opened for manual
            // retrieval before answering 500.
            if (key != null) {
                call.respondText(key)
            } else {
                shellRun { files.openFile(zipFile.parentFile) }
                call.respond(HttpStatusCode.InternalServerError)
            }
        }
    }
}
