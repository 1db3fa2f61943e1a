/*
 * Predicate that is true only for IllegalStateException and its subclasses.
 */
package org.nortador.sharedui

private object IllegalStateCheck : (Throwable) -> Boolean {
    override fun invoke(throwable: Throwable): Boolean {
        return throwable is IllegalStateException
    }
}
