/*
 * Shows a back-camera QR scanner over a background image sized to the screen, with two image
 * buttons, one of which opens a web page. CameraX is driven by its own ScannerLifecycleOwner, not
 * the fragment's lifecycle: onCreate marks it created, and onResume checks the camera permission,
 * fetches the camera provider asynchronously, binds preview and analysis, then marks it resumed.
 * Decoded codes go to onBarcodesScanned, which uses scanHandled to act on one scan, pauses the
 * camera, and then returns the raw value to the web screen, shows a duplicate dialog, or opens the
 * stamp screen with the parsed id.
 */
package jp.gartador.washfoldchiyoda.fragment.orico

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.common.Barcode
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import jp.gartador.washfoldchiyoda.R
import jp.gartador.washfoldchiyoda.RootActivityImpl
import jp.gartador.washfoldchiyoda.common.fragment.AbstractCommonFragment
import jp.gartador.washfoldchiyoda.common.method.DialogUtils
import jp.gartador.washfoldchiyoda.fragment.codescanner.BarcodeAnalyzer
import util.Dimens
import util.ImageLoader
import util.PreferenceStore

class OricoQrCodeScannerFragment :
  AbstractCommonFragment() {

  /**
   * Cached in onCreate; later code reads it with non-null assertions, so it must be set before
   * views or the camera are used.
   */
  private var activity: RootActivityImpl? = null

  private lateinit var cameraPreviewView: PreviewView
  private var camera: Camera? = null
  private var cameraInfo: CameraInfo? = null
  private var cameraProvider: ProcessCameraProvider? = null

  /**
   * Single thread on which the analyzer receives camera frames; it is shut down only in onDestroy.
   */
  private val cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor()

  /**
   * Cleared in each onStart, so the permission prompt is shown at most once per start unless the
   * system says a rationale applies.
   */
  private var permissionRequested = false
  /**
   * Separate lifecycle for the camera binding, so scanning can pause and resume on its own without
   * stopping the fragment.
   */
  private val lifecycleOwner = ScannerLifecycleOwner()
  /**
   * A non-empty value sends scan results back to the web screen instead of to the stamp screen.
   */
  private var omiseMessage: String? = null

  /**
   * Set by the first barcode acted on; while true, later scans are ignored, and only closing the
   * duplicate dialog resets it.
   */
  private var scanHandled = false

  /**
   * Setting currentState to RESUMED also passes through STARTED, and ON_STOP drops the state back
   * to CREATED, which CameraX treats as inactive.
   */
  inner class ScannerLifecycleOwner : LifecycleOwner {
    private val registry = LifecycleRegistry(this)
    fun markCreated() { registry.currentState = Lifecycle.State.CREATED }
    fun markResumed() { registry.currentState = Lifecycle.State.RESUMED }
    fun markStarted() { registry.handleLifecycleEvent(Lifecycle.Event.ON_START) }
    fun markStopped() { registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP) }
    override val lifecycle: Lifecycle get() = registry
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    screenName = "OricoQRCodeScannerFragment"
    activity = getActivity() as RootActivityImpl
    val args = arguments
    if (args != null && args.containsKey("OMISE_MESSAGE")) {
      omiseMessage = args.getString("OMISE_MESSAGE")
    }
    lifecycleOwner.markCreated()
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    val fragmentActivity: RootActivityImpl = activity!!
    // setupViews runs synchronously, so the loading indicator shows only while the layout and
    // images are being built.
    fragmentActivity.setLoadingVisible(true)

    val view = inflater.inflate(R.layout.fragment_orico_qrcode, container, false)
    setupViews(view)

    fragmentActivity.setLoadingVisible(false)
    return view
  }

  override fun onDestroy() {
    super.onDestroy()
    // The executor belongs to this fragment instance, and shutting it down here ends the analyzer
    // thread. lifecycleOwner never reaches DESTROYED, so the camera is released here.
    cameraExecutor.shutdown()
    cameraProvider?.unbindAll()
  }

  private fun setupViews(view: View) {
    val fragmentActivity = activity!!

    val backgroundImageView = view.findViewById<ImageView>(R.id.qrcode_background)
    val bgPath = PreferenceStore.getInstance(fragmentActivity.applicationContext).imageDirPath() +
      "orico/orc_qrscan_bg.png"
    val bgFile = File(bgPath)

    cameraPreviewView = view.findViewById(R.id.preview_view)

    val bgBitmap: Bitmap = ImageLoader.getImage(bgFile.absolutePath)
    val screenWidth = Dimens.getDisplaySize(fragmentActivity).first
    // The image is scaled to the screen's width: a 1080 px screen and a 400 px image give 2.7.
    val bgScale = (screenWidth / bgBitmap.width).toDouble()
    val bgWidth = (bgBitmap.width * bgScale).toInt()
    val bgHeight = (bgBitmap.height * bgScale).toInt()
    backgroundImageView.layoutParams = FrameLayout.LayoutParams(bgWidth, bgHeight)
    backgroundImageView.scaleType = ImageView.ScaleType.FIT_XY
    backgroundImageView.setImageBitmap(bgBitmap)

    // Both buttons are rescaled by this factor: with 1.5, a 100 x 40 image becomes 150.0 x 60.0
    // before it is passed to img_resize.
    val uiScale = fragmentActivity.imageScale()

    val barcodePath = PreferenceStore.getInstance(fragmentActivity.applicationContext).imageDirPath() +
      "orico/orc_qrscan_btn_barcode.png"
    val barcodeFile = File(barcodePath)
    var barcodeBitmap = ImageLoader.getImage(barcodeFile.absolutePath)
    // A factor of exactly 1.0 keeps the bitmap as loaded.
    if (uiScale != 1.0f) {
      val bw = (barcodeBitmap.width.toFloat() * uiScale).toDouble()
      val bh = (barcodeBitmap.height.toFloat() * uiScale).toDouble()
      barcodeBitmap = DialogUtils.img_resize(barcodeBitmap, bw, bh)
    }
    val barcodePayButton = view.findViewById<ImageButton>(R.id.barcodePayButton)
    barcodePayButton.setImageBitmap(barcodeBitmap)
    barcodePayButton.setOnClickListener { onWebQrCodeClicked(it) }

    val qrPath = PreferenceStore.getInstance(fragmentActivity.applicationContext).imageDirPath() +
      "orico/orc_qrscan_btn_qr.png"
    val qrFile = File(qrPath)
    var qrBitmap = ImageLoader.getImage(qrFile.absolutePath)
    if (uiScale != 1.0f) {
      val qw = (qrBitmap.width.toFloat() * uiScale).toDouble()
      val qh = (qrBitmap.height.toFloat() * uiScale).toDouble()
      qrBitmap = DialogUtils.img_resize(qrBitmap, qw, qh)
    }
    val scanQrButton = view.findViewById<ImageButton>(R.id.scanQrButton)
    scanQrButton.setImageBitmap(qrBitmap)
    scanQrButton.setOnClickListener { onScanQrClicked(it) }
  }

  private fun onWebQrCodeClicked(view: View) {
    // The web screen gets the target URL and a SETTING flag of "1".
    val bundle = Bundle()
    val url = RootActivityImpl.urls.webUrl()
    bundle.putString("MOVE_URL", url)
    bundle.putString("SETTING", "1")
    navigator.navigate(screenName, "move_web", bundle)
  }

  private fun onScanQrClicked(view: View) {
    // No-op
  }

  override fun onResume() {
    super.onResume()

    val fragmentActivity = activity ?: return
    fragmentActivity.refreshHeader()

    fragmentActivity.headerBar.setLeftButtonType(3)
    fragmentActivity.headerBar.setLeftSubButtonType(3)
    fragmentActivity.headerBar.setRightButtonType(2)
    fragmentActivity.headerBar.setRightSubButtonType(2)
    fragmentActivity.setFooterVisible(false)

    val permissions = arrayOf(Manifest.permission.CAMERA)
    // If permission is missing, nothing is bound now; when onResume runs again with permission
    // granted, the else branch starts the camera.
    if (!hasCameraPermission()) {
      val fa = getActivity()!!
      // The request is repeated when a rationale applies, and otherwise made only once per start,
      // so a lasting denial does not prompt again on every resume.
      if (ActivityCompat.shouldShowRequestPermissionRationale(fa, Manifest.permission.CAMERA) || !permissionRequested) {
        permissionRequested = true
        ActivityCompat.requestPermissions(getActivity()!!, permissions, fragmentActivity.permissionRequestCode)
      }
    } else {
      startCameraIfPermitted()
    }
    // Binding completes later on the main executor, so the owner is already resumed by the time
    // the camera attaches and starts.
    lifecycleOwner.markResumed()
  }

  override fun onStart() {
    super.onStart()
    permissionRequested = false
  }

  override fun onStop() {
    super.onStop()
    lifecycleOwner.markStopped()
  }

  private fun hasCameraPermission(): Boolean =
    ContextCompat.checkSelfPermission(activity!!, Manifest.permission.CAMERA) ==
      PackageManager.PERMISSION_GRANTED


  private fun startCameraIfPermitted() {
    if (hasCameraPermission())
      startCameraProvider()
  }

  private fun startCameraProvider() {
    // The provider arrives as a future; the listener runs once it completes, on the main thread.
    val cameraProviderFuture = ProcessCameraProvider.getInstance(activity!!)

    // コールバック登録
    cameraProviderFuture.addListener(
      { onCameraProviderReady(cameraProviderFuture) },
      ContextCompat.getMainExecutor(activity!!)
    )
  }

  private fun onCameraProviderReady(cameraProviderFuture: ListenableFuture<ProcessCameraProvider>) {
    // Provider 取得と保持
    cameraProvider = cameraProviderFuture.get()

    // バインド処理を呼び出し
    bindCamera()
  }

  private fun bindCamera() {
    val provider = cameraProvider
      ?: throw IllegalStateException("Camera initialization failed.")
    // CameraSelector の定義
    val cameraSelector: CameraSelector =
      CameraSelector.Builder()
        .requireLensFacing(CameraSelector.LENS_FACING_BACK)
        .build()

    // PreviewUseCase のセットアップ
    val previewUseCase: Preview =
      Preview.Builder().build()
    previewUseCase.setSurfaceProvider(
      cameraPreviewView.surfaceProvider
    )

    // 画面サイズの取得
    val displayMetrics = DisplayMetrics()
    cameraPreviewView.display?.getRealMetrics(displayMetrics)


    // BarcodeAnalyzer のセットアップ
    val barcodeFormats = listOf(Barcode.FORMAT_QR_CODE)
    // With KEEP_ONLY_LATEST, frames that arrive while the analyzer is busy are dropped and only
    // the newest is delivered.
    val analyzerUseCase: ImageAnalysis =
      ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
    // Empty results are filtered out, so onBarcodesScanned runs only when at least one QR code was
    // decoded.
    analyzerUseCase.setAnalyzer(cameraExecutor, BarcodeAnalyzer(barcodeFormats) { result ->
      // Barcodes updated listener
      if (result.barcodes().isNotEmpty()) onBarcodesScanned(result.barcodes())
    })

    // カメラバインド
    provider.unbindAll() // ユースケース全解除
    // Earlier use cases are cleared first, so each call from onResume replaces the previous
    // binding rather than adding to it.
    try {
      // The camera is bound to lifecycleOwner, so marking it stopped stops preview and analysis.
      camera = provider.bindToLifecycle(
        lifecycleOwner,
        cameraSelector,
        previewUseCase,
        analyzerUseCase
      )
      camera?.let {
        cameraInfo = it.cameraInfo
      }
    } catch (e: Exception) {
      // On a bind failure the user sees a short toast, and camera and cameraInfo keep their
      // previous values.
      Toast.makeText(
        activity,
        activity!!.getString(R.string.error_camera_launch_failed),
        Toast.LENGTH_SHORT
      ).show()
    }
  }


  /**
   * Only the first barcode is acted on: each branch returns, or the next loop step breaks on
   * scanHandled, and later calls stop there until the dialog resets the flag.
   */
  fun onBarcodesScanned(scanResults: List<Barcode>) {
    for (barcode in scanResults) {
      if (scanHandled) break
      scanHandled = true

      // Omise message path
      if (!TextUtils.isEmpty(omiseMessage)) {
        // The camera is stopped before leaving, so no further frames arrive while navigating away.
        lifecycleOwner.markStopped()
        val result = barcode.rawValue
        val bundle = Bundle().apply {
          putString("OMISE_MESSAGE", omiseMessage)
          putString("QRCODE_RESULT", result)
        }
        activity!!.navigate(screenName, "move_returns_result_qrcode_to_fragment_web", bundle)
        // After handing the result to the web fragment, this screen is removed with a page_back.
        navigator.navigate("QRCodeCameraFragment", "page_back", null)
        return
      }

      val qrId = DialogUtils.parseQrCodeId(activity!!, barcode.rawValue)
      // A parsed id of "-1" is treated as an already-stamped code, and scanning pauses until the
      // user closes the dialog.
      if (qrId == "-1") {
        // Duplicate stamp dialog
        lifecycleOwner.markStopped()
        val title = getString(R.string.dialog_error_title)
        val msg = getString(R.string.dialog_qrcode_exist_error)
        val closeText = getString(R.string.dialog_button_close)
        val dlg = AlertDialog.Builder(getActivity())
          .setTitle(title)
          .setMessage(msg)
          .setPositiveButton(closeText) { _, _ ->
            scanHandled = false
            // Closing the dialog clears scanHandled and moves the camera lifecycle back to
            // STARTED, so scanning resumes on this screen.
            lifecycleOwner.markStarted()
          }
        // The dialog cannot be cancelled, so only the close button, which also restarts scanning,
        // can dismiss it.
        dlg.show().setCancelable(false)
        return
      }

      // Normal path: stop lifecycle and proceed
      lifecycleOwner.markStopped()
      // The parsed id goes to the stamp screen under QRCODE_ID.
      val bundle = Bundle().apply {
        putString("QRCODE_ID", qrId)
      }
      navigator.navigate(screenName, "qrcode_stamp", bundle)
    }
  }
}
