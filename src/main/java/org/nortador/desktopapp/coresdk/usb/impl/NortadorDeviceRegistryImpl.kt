/*
 * Matches USB ids against the Solo, old Solo and Nemo ids from AppConfig. Each id is parsed with
 * Integer.decode on every call, so "0x1F" and "31" both give 31, a leading "0" is read as octal,
 * and a malformed value throws NumberFormatException. Vendor and product ids are checked against
 * separate lists.
 */
package org.nortador.desktopapp.coresdk.usb.impl

import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.coresdk.usb.NortadorDeviceRegistry
import org.nortador.desktopapp.coresdk.usb.UsbConstants

class NortadorDeviceRegistryImpl(private val appConfig: AppConfig) : NortadorDeviceRegistry {

    override fun isNortadorVendorId(vendorId: Int): Boolean = listOf(
        Integer.decode(appConfig.soloUsbDeviceVendorId),
        Integer.decode(appConfig.soloOldUSbDeviceVendorId),
        Integer.decode(appConfig.nemoUsbDeviceVendorId)
    ).contains(vendorId)

    override fun isNortadorProductId(productId: Int): Boolean = listOf(
        Integer.decode(appConfig.soloOldUsbDeviceProductId),
        Integer.decode(appConfig.soloUsbDeviceProductId),
        Integer.decode(appConfig.nemoUsbDeviceProductId)
    ).contains(productId)

    /**
     * The lists are independent, so a Nemo vendor id with a Solo product id still returns true.
     */
    override fun isNortadorDevice(vendorId: Int, productId: Int): Boolean {
        return isNortadorVendorId(vendorId) && isNortadorProductId(productId)
    }

    /**
     * Same check as isNortadorDevice, but the nemo ids are left out.
     */
    override fun isSoloDongle(vendorId: Int, productId: Int): Boolean {
        val isSoloDongleVendorId =
            listOf(Integer.decode(appConfig.soloUsbDeviceVendorId), Integer.decode(appConfig.soloOldUSbDeviceVendorId)).contains(vendorId)

        val isSoloDongleProductId =
            listOf(Integer.decode(appConfig.soloOldUsbDeviceProductId), Integer.decode(appConfig.soloUsbDeviceProductId)).contains(productId)

        // The non-short-circuit and is harmless here, because both booleans are already computed.
        return isSoloDongleVendorId and isSoloDongleProductId
    }

    /**
     * The old Solo and Nemo ids give true. The current Solo pair gives false, since it is the
     * updatable dongle.
     */
    override fun isNortadorStandardKeyCodeDevice(vendorId: Int, productId: Int): Boolean =
        isNortadorDevice(vendorId, productId) && !isSoloUpdatableDongle(vendorId, productId)

    /**
     * A null interfaceNumber accepts any interface of the dongle; otherwise only
     * HID_VENDOR_INTERFACE matches.
     */
    override fun isNortadorVendorKeyCodeDevice(vendorId: Int, productId: Int, interfaceNumber: Int?): Boolean =
        isSoloUpdatableDongle(vendorId, productId) &&
            (interfaceNumber == null || interfaceNumber == UsbConstants.HID_VENDOR_INTERFACE)

    /**
     * Only the exact current Solo vendor and product pair matches; the old Solo ids are not
     * accepted.
     */
    override fun isSoloUpdatableDongle(vendorId: Int, productId: Int): Boolean =
        vendorId == Integer.decode(appConfig.soloUsbDeviceVendorId) &&
            productId == Integer.decode(appConfig.soloUsbDeviceProductId)
}
