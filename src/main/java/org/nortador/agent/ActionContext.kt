package org.nortador.agent

interface ActionContext : ActionDispatcher
