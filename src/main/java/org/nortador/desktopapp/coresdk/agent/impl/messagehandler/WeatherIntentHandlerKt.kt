/*
 * Holds the intent name and blocked text used by WeatherIntentHandler.
 */
@file:JvmName("WeatherIntentHandlerKt")

package org.nortador.desktopapp.coresdk.agent.impl.messagehandler

const val INTENT_GIVE_WEATHER = "GIVE_WEATHER"

const val BLOCKED_WEATHER_URL_NOT_FOUND = "I can't provide the weather."
