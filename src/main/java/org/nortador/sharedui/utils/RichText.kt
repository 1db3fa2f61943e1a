package org.nortador.sharedui.utils

/**
 * Rich text travels as a String: bold runs stand between `**` marks, underlined runs between `__` marks.
 */
class RichTextBuilder {
    private val text = StringBuilder()

    fun t(plain: String) { text.append(plain) }
    fun b(bold: String) { text.append(BOLD).append(bold).append(BOLD) }
    fun u(underlined: String) { text.append(UNDERLINE).append(underlined).append(UNDERLINE) }

    override fun toString() = text.toString()
}

private const val BOLD = "**"
private const val UNDERLINE = "__"

fun richText(block: RichTextBuilder.() -> Unit): String = RichTextBuilder().apply(block).toString()

data class RichTextItem(val text: String, val isBold: Boolean, val isUnderlined: Boolean)

/**
 * Splits the marked text into runs; an unclosed mark styles the rest of the text.
 */
fun String.toRichTextItems(): List<RichTextItem> {
    val items = mutableListOf<RichTextItem>()
    var bold = false
    var underlined = false
    val run = StringBuilder()
    var i = 0
    fun flush() {
        if (run.isNotEmpty()) items += RichTextItem(run.toString(), bold, underlined)
        run.clear()
    }
    while (i < length) {
        when {
            startsWith(BOLD, i) -> { flush(); bold = !bold; i += BOLD.length }
            startsWith(UNDERLINE, i) -> { flush(); underlined = !underlined; i += UNDERLINE.length }
            else -> run.append(this[i++])
        }
    }
    flush()
    return items
}
