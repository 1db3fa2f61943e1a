package org.nortador.desktopapp.coresdk.usb

/**
 * Checks USB vendor and product ids against the configured Nortador device ids.
 */
interface NortadorDeviceRegistry {
    fun isNortadorVendorId(vendorId: Int): Boolean
    fun isNortadorProductId(productId: Int): Boolean
    fun isNortadorDevice(vendorId: Int, productId: Int): Boolean
    fun isSoloDongle(vendorId: Int, productId: Int): Boolean
}
