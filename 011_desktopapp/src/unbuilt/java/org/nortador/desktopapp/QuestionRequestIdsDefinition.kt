/*
 * Koin definition that builds a QuestionRequestIds with no constructor arguments.
 */
package org.nortador.desktopapp

import org.koin.core.definition.Definition
import org.nortador.desktopapp.coresdk.chat.QuestionRequestIds

internal val QuestionRequestIdsDefinition: Definition<QuestionRequestIds> = {
    QuestionRequestIds()
}
