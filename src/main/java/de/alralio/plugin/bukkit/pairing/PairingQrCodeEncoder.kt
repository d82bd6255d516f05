/*
 * Turns pairing content into a QR module matrix requested at 128 by 128, with the lowest
 * error-correction level and a four-module margin, matching the 128-pixel map canvas that the
 * renderer fills cell by cell.
 */
package de.alralio.plugin.bukkit.pairing

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

internal class PairingQrCodeEncoder {
    fun encode(content: String): BitMatrix =
        QRCodeWriter().encode(
            content,
            BarcodeFormat.QR_CODE,
            QR_SIZE,
            QR_SIZE,
            mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.L,
                EncodeHintType.MARGIN to QR_MARGIN_MODULES,
            ),
        )

    private companion object {
        const val QR_SIZE = 128

        // Quiet zone of four modules around the code.
        const val QR_MARGIN_MODULES = 4
    }
}
