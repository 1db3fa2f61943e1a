package org.nortador.desktopapp.coresdk.rcu

import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent
import org.junit.jupiter.api.Test
import org.nortador.agent.KeyEventAction.Down
import org.nortador.agent.KeyEventAction.Up
import org.nortador.desktopapp.coresdk.rcu.impl.LongPressService
import org.nortador.desktopapp.coresdk.rcu.impl.NemoNativeHookKeyMapper
import org.nortador.desktopapp.coresdk.rcu.impl.SoloNativeHookKeyMapper
import org.nortador.desktopapp.ptt.cleanBuffer
import org.nortador.desktopapp.ptt.toLittleEndianByteArray
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class RemoteRulesTest {
    @Test
    fun `a long press fires once, a second after the first Down, and swallows its release`() {
        var now = 0L
        val service = LongPressService(clock = { now })

        assertFalse(service.shouldProcessLongPress(Down))
        now = 999
        assertFalse(service.shouldProcessLongPress(Down))
        now = 1000
        assertTrue(service.shouldProcessLongPress(Down))
        now = 1200
        assertFalse(service.shouldProcessLongPress(Down))
        assertFalse(service.shouldProcessLongPress(Up))
        assertTrue(service.shouldIgnoreButtonRelease())

        now = 5000
        assertFalse(service.shouldProcessLongPress(Down))
        assertFalse(service.shouldIgnoreButtonRelease())
    }

    @Test
    fun `each dongle's keyboard keys map to their remote keys`() {
        assertEquals(KeyEvent(Down, KeyCode.SELECT), SoloNativeHookKeyMapper().map(NativeKeyEvent.VC_ENTER, Down))
        assertEquals(KeyEvent(Up, KeyCode.ENTER), NemoNativeHookKeyMapper().map(NativeKeyEvent.VC_ENTER, Up))
        assertEquals(KeyCode.MIC, NemoNativeHookKeyMapper().map(NativeKeyEvent.VC_F5, Down).keyCode)
        assertEquals(KeyCode.UNDEFINED, SoloNativeHookKeyMapper().map(NativeKeyEvent.VC_F5, Down).keyCode)
    }

    @Test
    fun `audio frames are 16-bit little-endian, and filtering drops the remote's zero fill`() {
        assertEquals(3200, ShortArray(1600).toLittleEndianByteArray().size)
        assertContentEquals(byteArrayOf(0x34, 0x12, -1, -1), shortArrayOf(0x1234, -1).toLittleEndianByteArray())

        val frame = shortArrayOf(0, 5, 0, -7)
        assertContentEquals(frame, frame.cleanBuffer(false))
        assertContentEquals(shortArrayOf(5, -7), frame.cleanBuffer(true))
        assertContentEquals(shortArrayOf(0), ShortArray(1600).cleanBuffer(true))
    }
}
