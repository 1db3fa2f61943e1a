package org.nortador.desktopapp.service.rcu

import org.junit.jupiter.api.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class FirmwareUpdateTest {
    private val dongle = DeviceSpecs(HardwareVersion("1.2"), FirmwareVersion("3"))
    private val remote = DeviceSpecs(HardwareVersion("2.1"), FirmwareVersion("1.0.4.2"))

    @Test
    fun `an update needs the same hardware and a higher firmware, compared number by number`() {
        assertTrue(remote.requireUpdate("2.1", "1.0.10.0"))
        assertFalse(remote.requireUpdate("2.1", "1.0.4.2"))
        assertFalse(remote.requireUpdate("2.1", "1.0.4"))
        assertFalse(remote.requireUpdate("2.2", "9.0.0.0"))
        assertTrue(dongle.requireUpdate("1.2.0", "3.1"))
    }
}
