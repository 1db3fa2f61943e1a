package org.nortador.desktopapp.coresdk.usb

/**
 * Checks USB vendor and product ids against the configured Nortador device ids.
 */
interface NortadorDeviceRegistry {
    fun isNortadorVendorId(vendorId: Int): Boolean
    fun isNortadorProductId(productId: Int): Boolean
    fun isNortadorDevice(vendorId: Int, productId: Int): Boolean
    fun isSoloDongle(vendorId: Int, productId: Int): Boolean

    /**
     * Dongles whose remote keys arrive as standard keyboard codes (Nemo and the old Solo).
     */
    fun isNortadorStandardKeyCodeDevice(vendorId: Int, productId: Int): Boolean

    /**
     * The Solo dongle, whose remote keys arrive as vendor HID reports; with an interface number,
     * only its vendor HID interface.
     */
    fun isNortadorVendorKeyCodeDevice(vendorId: Int, productId: Int, interfaceNumber: Int? = null): Boolean

    /**
     * Dongles that take firmware over USB.
     */
    fun isSoloUpdatableDongle(vendorId: Int, productId: Int): Boolean
}
