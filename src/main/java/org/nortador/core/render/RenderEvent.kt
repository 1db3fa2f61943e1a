/*
 * Subtype of Render that declares no members of its own.
 */
package org.nortador.core.render

interface RenderEvent : Render
