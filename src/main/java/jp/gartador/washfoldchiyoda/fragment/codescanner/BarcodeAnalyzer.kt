/*
 * Feeds camera frames from CameraX image analysis into an ML Kit barcode scanner and passes each
 * successful scan's barcodes, wrapped in a Result, to the callback. A scan that finds nothing
 * still reports an empty list. Each frame is closed when its scan ends, whether it succeeds or
 * fails, so the camera can hand over the next one.
 */
package jp.gartador.washfoldchiyoda.fragment.codescanner

import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

/**
 * Runs ML Kit's barcode scanning on each camera frame and hands the barcodes it finds, in the
 * given formats, to the callback.
 */
class BarcodeAnalyzer(
    formats: List<Int>,
    private val onResult: (Result) -> Unit,
) : ImageAnalysis.Analyzer {
    /**
     * setBarcodeFormats takes the first format apart from the rest, so [formats] must hold at
     * least one; first() throws on an empty list.
     */
    private val scanner = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder().setBarcodeFormats(formats.first(), *formats.drop(1).toIntArray()).build()
    )

    @ExperimentalGetImage
    override fun analyze(imageProxy: ImageProxy) {
        val image = imageProxy.image
        if (image == null) {
            imageProxy.close()
            return
        }
        scanner.process(InputImage.fromMediaImage(image, imageProxy.imageInfo.rotationDegrees))
            .addOnSuccessListener { onResult(Result(it)) }
            .addOnCompleteListener { imageProxy.close() }
    }

    class Result(private val barcodes: List<Barcode>) {
        fun barcodes(): List<Barcode> = barcodes
    }
}
