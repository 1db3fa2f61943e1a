package org.nortador.sharedui.viewmodels

sealed interface StickyNotificationOption

data class RegularOption(val text: String, val action: () -> Unit) : StickyNotificationOption

/** A notification card; a [hidden] one stays known so that it is not shown again. */
data class StickyNotification(
    val id: String,
    val title: String,
    val options: List<StickyNotificationOption>,
    val hidden: Boolean = false,
)

data class StickyNotificationViewState(val notifications: List<StickyNotification> = emptyList()) {
    val visibleNotifications: List<StickyNotification> get() = notifications.filterNot { it.hidden }

    /** Shows [notification] as the newest card, replacing any card with the same id. */
    fun addNewNotification(notification: StickyNotification) =
        copy(notifications = notifications.filterNot { it.id == notification.id } + notification)

    fun hideNotification(id: String) =
        copy(notifications = notifications.map { if (it.id == id) it.copy(hidden = true) else it })
}
