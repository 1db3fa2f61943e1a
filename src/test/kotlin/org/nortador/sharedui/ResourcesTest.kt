package org.nortador.sharedui

import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.nortador.sharedui.res.DefaultImageBundle
import org.nortador.sharedui.res.Strings

class ResourcesTest {
    private fun stringGetters(type: Class<*>) =
        type.methods.filter { it.name.startsWith("get") && it.parameterCount == 0 && it.returnType == String::class.java }

    private fun load(path: String) = assertNotNull(javaClass.getResource(path), "missing $path")

    @Test
    fun `every image, the style sheet and every string the code names are there`() {
        val bundle = DefaultImageBundle()
        val images = stringGetters(DefaultImageBundle::class.java).map { it.invoke(bundle) as String } +
            (1..6).map { "/dice/die$it.png" } + listOf("/images/ic_tray_normal_48.png", "/images/ic_tray_error_48.png")
        images.forEach { assertNotNull(ImageIO.read(load(it)), "not an image: $it") }
        assertTrue(load("/styles/solo.css").readText().contains("#transcript-text"))
        stringGetters(Strings::class.java).forEach { assertTrue((it.invoke(Strings) as String).isNotBlank(), it.name) }
    }
}
