/*
 * Turns a string into a square ARGB bitmap by encoding it with ZXing and painting each matrix cell
 * in one of two colours.
 */
package de.telvotor.aeroxchat.util

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

object QrCodeGenerator {
    /** A size x size QR code of [text]: modules in [foregroundColor] on [backgroundColor]. */
    fun generateQrCode(text: String, size: Int, backgroundColor: Int, foregroundColor: Int): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1))
        // The pixels are filled row by row: pixel i is column i % size of row i / size, so with
        // size 100, index 205 reads column 5 of row 2.
        val pixels = IntArray(size * size) { i ->
            if (matrix.get(i % size, i / size)) foregroundColor else backgroundColor
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }
}
