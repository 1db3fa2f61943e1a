/*
 * Looks up top-level windows through user32: it collects all of them, stops at the first predicate
 * match, or queries by title and class name.
 */
package org.nortador.sharedui.utils.win32

object WindowsWindowManager : Win32Locator {
  /**
   * A linked set keeps the enumeration order before the copy to a read-only set.
   */
  val windows get() = linkedSetOf<WindowHandle>().apply {
    user32.EnumWindows(
      { win, _ ->
        add(WindowHandle(win))
        true
      },
      null
    )
  }.toSet()

  fun find(predicate: (WindowHandle) -> Boolean): WindowHandle? {
    var result: WindowHandle? = null
    user32.EnumWindows(
      { win, _ ->
        WindowHandle(win).run {
          // returning false stops the enumeration at the first match
          when {
            predicate(this) -> false.also { result = this }
            else            -> true
          }
        }
      },
      null
    )
    return result
  }

  fun find(name: String? = null, className: String? = null): WindowHandle? =
    when {
      // With neither criterion given, no lookup is made and null is returned.
      name == null && className == null -> null
      else                              -> user32.FindWindow(className, name)?.let { WindowHandle(it) }
    }
}
