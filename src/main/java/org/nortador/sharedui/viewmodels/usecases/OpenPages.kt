package org.nortador.sharedui.viewmodels.usecases

/**
 * Actions the view models start without arguments; the desktop app decides what each one opens or shows.
 */
fun interface OpenLoginPage { operator fun invoke() }
fun interface OpenHelpUseCase { operator fun invoke() }
fun interface OpenChatBotUseCase { operator fun invoke() }
fun interface OpenExploreUseCase { operator fun invoke() }
fun interface OpenTeacherToolkitPage { operator fun invoke() }
fun interface OpenTermsAndConditionsPage { operator fun invoke() }
fun interface OpenPrivacyPolicyPage { operator fun invoke() }
fun interface OpenSupportInformationPage { operator fun invoke() }
fun interface OpenDiagnosticPage { operator fun invoke() }
fun interface OpenGetBrowserExtensionPage { operator fun invoke() }
fun interface OpenAccessibilitySettings { operator fun invoke() }
fun interface OpenScreenCaptureSettings { operator fun invoke() }
fun interface OpenInstallDriver { operator fun invoke() }
fun interface OpenReminderLink { operator fun invoke(link: String) }
fun interface BuzzRemoteUseCase { operator fun invoke() }
interface HideAppNotificationUseCase { val notifyHideApp: kotlinx.coroutines.flow.Flow<Unit>; operator fun invoke() }
interface RequestAttentionNotificationUseCase { val notifyRequestAttention: kotlinx.coroutines.flow.Flow<Unit>; operator fun invoke() }
fun interface GetApplicationName { operator fun invoke(): String }
