/*
 * Holds the intent names and the blocked text used by OpenIntentHandler.
 */
@file:JvmName("OpenIntentHandlerKt")

package org.nortador.desktopapp.coresdk.agent.impl.messagehandler

const val INTENT_OPEN_URL = "OPEN_URL"

const val INTENT_OPEN = "OPEN"

const val BLOCKED_SITE_NOT_FOUND = "I don’t know that website."
