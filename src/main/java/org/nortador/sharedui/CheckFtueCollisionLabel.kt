/*
 * A zero-argument function that returns the same fixed label on every call and never returns null.
 */
package org.nortador.sharedui

private object CheckFtueCollisionLabel : () -> String? {
    override fun invoke(): String? = "checkFtueCollision"
}
