/*
 * Empty () -> Unit callback for callers that need an action.
 */
package org.nortador.desktopapp

internal val noOpAction = {}
