/*
 * Provides an ActionContext whose dispatcher members all forward to the given dispatcher.
 */
package org.nortador.core.context

import org.nortador.agent.ActionContext
import org.nortador.agent.ActionDispatcher

class ActionContextImpl(actionDispatcher: ActionDispatcher) :
  ActionDispatcher by actionDispatcher, ActionContext
