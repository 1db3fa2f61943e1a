/*
 * Koin definition that builds a QuestionRequestIdRecorder around the QuestionRequestIds resolved
 * from the container, which must be registered.
 */
package org.nortador.desktopapp

import org.koin.core.definition.Definition
import org.nortador.desktopapp.coresdk.chat.QuestionRequestIdRecorder
import org.nortador.desktopapp.coresdk.chat.QuestionRequestIds

internal val QuestionRequestIdRecorderDefinition: Definition<QuestionRequestIdRecorder> = {
    QuestionRequestIdRecorder(get<QuestionRequestIds>())
}
