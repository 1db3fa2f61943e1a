/*
 * Intent names and user-facing blocked messages shared by the tab handlers. JvmName fixes the
 * generated class name for Java callers.
 */
@file:JvmName("CloseTabsIntentHandlerKt")

package org.nortador.desktopapp.coresdk.agent.impl.messagehandler

const val INTENT_CLOSE_CURRENT_TAB = "CLOSE_CURRENT_TAB"

const val BLOCKED_TABS_CLOSED = "All tabs are closed."

const val BLOCKED_TAB_NOT_FOUND = "I can\u2019t find that tab."

const val INTENT_CLOSE_ALL_TABS = "CLOSE_ALL_TABS"

const val INTENT_CLOSE_NAMED_TAB = "CLOSE_NAMED_TAB"

const val BLOCKED_SELECT_TAB = "Which tab?"
