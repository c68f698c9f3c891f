/*
 * Runs one Camera2 camera with two outputs in a single capture session: a TextureView preview, and
 * an ImageReader that receives full-size JPEG stills. Control flows from start() through the
 * surface listener or an already available texture, then to openCamera, createSession and
 * startPreview, which emits "ready". A later capture() sends one still request. The reader
 * listener receives the JPEG, turns it upright, writes it to app storage and emits a "shot" event.
 * Camera callbacks and image handling run on a private HandlerThread. The released flag, the
 * shooting lock and bakedW/bakedH are shared between that thread and the caller, and release()
 * must come last.
 */
package uts.kxcameraview.android

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Paint
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ExifInterface
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Size
import android.view.Surface
import android.view.TextureView
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout

import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 自研 Camera2 引擎。
 *
 * 两个通道严格分开：
 *   1) 预览通道：TextureView -> SurfaceTexture
 *   2) 拍照通道：ImageReader（JPEG 原始数据），按需转正后落盘发文件路径
 *
 * 两边用 SCALER_STREAM_CONFIGURATION_MAP 挑出同宽高比的分辨率。
 */
class KxNativeCamera(
    private val context: Context,
    // 回调字符串：ready / shot|绝对路径|w|h|0|是否前置(1/0) / error|原因
    private val onEvent: (String) -> Unit
) {
    // 根容器：页面挂载用的整块视图，透明背景。
    val root = FrameLayout(context).apply { setBackgroundColor(Color.TRANSPARENT) }
    /**
     * Every onEvent call and the capture timeout are posted here, so the host only ever receives
     * events on the main thread, whichever thread produced them.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Created once in init and never replaced; every start(), including the one inside
     * switchCamera(), reuses it and only checks whether its SurfaceTexture already exists.
     */
    private val texture: TextureView

    // start() 时才挂到 TextureView 上的预览面监听。
    private val surfaceListener: TextureView.SurfaceTextureListener

    // 用屏幕尺寸给根容器一个强制尺寸，保证预览填满容器。
    fun fill() {
        // Forces the root to the full display pixel size, for example 1080x2340, and keeps the
        // texture at MATCH_PARENT inside it; non-positive metrics leave the layout untouched, and
        // any exception is only logged.
        try {
            val dm = context.resources.displayMetrics
            val mw = dm.widthPixels
            val mh = dm.heightPixels
            if (mw <= 0 || mh <= 0) return
            root.setBackgroundColor(Color.TRANSPARENT)
            root.layoutParams = FrameLayout.LayoutParams(mw, mh)
            texture.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            root.requestLayout()
            texture.requestLayout()
        } catch (e: Throwable) {
            android.util.Log.w(TAG, "fill: " + e.message)
        }
    }

    // Camera2 状态
    private var cameraId = ""
    /**
     * These defaults only matter until start() replaces all of them from the camera's stream
     * configuration map, which always happens before openCamera can run.
     */
    private var jpegSize = Size(4000, 3000) // 拍照 ImageReader 的分辨率，决定照片真实宽高比
    private var previewSize = Size(1080, 1920) // 预览 SurfaceTexture 的分辨率
    /**
     * Computed in start() and used in two places: as JPEG_ORIENTATION in capture(), and as the
     * fallback rotation in bakeOrientation when the JPEG has no EXIF orientation tag.
     */
    private var jpegRotation = 90              // JPEG_ORIENTATION：把像素转正成竖拍照片
    private var front = false

    /**
     * Created by the first start() and kept across camera switches; release() quits it and clears
     * both fields, after which openCamera returns at its handler check.
     */
    private var thread: HandlerThread? = null
    private var handler: Handler? = null

    /**
     * Written on the caller's thread and read inside camera callbacks on the background thread;
     * volatile makes the write visible there, so a late onConfigured closes its session instead of
     * storing it.
     */
    @Volatile
    private var released = false

    // Camera2 实例，拍照和预览共用同一个 session。
    private var device: CameraDevice? = null
    /**
     * Assigned only in onConfigured; capture() treats a null session, reader or device as "not
     * ready yet".
     */
    private var session: CameraCaptureSession? = null
    private var reader: ImageReader? = null

    // TextureView 提供的预览 Surface，缓存下来，关相机时一并释放。
    private var previewSurface: Surface? = null

    /**
     * Allows one still at a time. capture() sets it with compareAndSet. It is cleared by whichever
     * comes first: the image listener's finally block, a failed request, or that shot's 5-second
     * timeout.
     */
    private val shooting = AtomicBoolean(false)

    // Counts capture requests, so a timeout only acts while its own shot is the latest one.
    @Volatile
    private var shotSeq = 0

    init {
        texture = TextureView(context)
        // 关键：MATCH_PARENT 铺满 root；起初 fill() 还没量到真实尺寸（可能是 0），
        // 这里用 MATCH_PARENT 等父容器给到尺寸后自动跟上，不会出现 0 尺寸黑屏。
        root.addView(
            texture,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        // 进来就主动量一次屏幕给个强制尺寸。
        fill()

        // Installed by start(). When the surface appears later, its buffer is sized to the chosen
        // previewSize before opening, so the preview stream uses the selected resolution rather
        // than the view size passed in w and h.
        surfaceListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                try {
                    st.setDefaultBufferSize(previewSize.width, previewSize.height)
                    openCamera(Surface(st))
                } catch (e: Throwable) {
                    emitMain("error|预览面创建失败: " + (e.message ?: ""))
                }
            }

            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
            // Closing the camera first stops the session writing into this surface; returning true
            // tells the TextureView it may release the SurfaceTexture itself.
            override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                closeCamera()
                return true
            }

            override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
        }
    }

    fun getRootView(): FrameLayout = root

    // ================= 启动：TextureView 创建后按真实屏幕比例选 size =================

    fun start(useFront: Boolean) {
        // After release() every call returns here, so a start() issued late never reopens the
        // camera.
        if (released) return
        front = useFront
        try {
            val mgr = cameraManager()
            if (mgr == null) {
                emitMain("error|这台设备没有相机服务")
                return
            }
            // pickCameraId returns the first listed camera when no lens faces the requested way,
            // and an empty string only when the list is empty or cannot be read.
            cameraId = pickCameraId(mgr, front)
            if (cameraId.isEmpty()) {
                emitMain("error|没有找到可用摄像头")
                return
            }
            val chars = mgr.getCameraCharacteristics(cameraId)
            val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            if (map == null) {
                emitMain("error|拿不到相机能力表")
                return
            }

            // 拍照分辨率：用真实屏幕比例挑 JPEG ImageReader 尺寸。
            val displayRatio = screenPortraitRatio()
            // The JPEG size is matched to the screen's short/long ratio. The preview is then
            // matched to the chosen JPEG's ratio, not to the screen, so both streams share the
            // same framing. For example, picking 4000x3000 gives a jpegRatio of 0.75.
            jpegSize = pickJpegSize(map.getOutputSizes(ImageFormat.JPEG), displayRatio)
            // 预览用 SurfaceTexture，同一宽高比，分辨率取屏幕 ≤1080p 避免卡。
            val jpegRatio = minOf(jpegSize.width, jpegSize.height).toDouble() / maxOf(jpegSize.width, jpegSize.height).toDouble()
            previewSize = pickPreviewSize(map.getOutputSizes(SurfaceTexture::class.java), jpegRatio)

            // 竖拍旋转角度：传感器自然朝向和当前屏幕朝向共同决定的旋转角。
            val sensor = chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
            val display = displayDegrees()
            // Worked examples: a back sensor at 90 with display at 0 gives (90-0+360)%360 = 90. A
            // front sensor at 270 with display at 0 gives (270+0)%360 = 270. A back sensor at 90
            // with display at 90 gives 0.
            jpegRotation = if (front) (sensor + display) % 360 else (sensor - display + 360) % 360

            // 子线程给 Camera2 后台回调用。
            if (thread == null) {
                val ht = HandlerThread("kx-camera")
                ht.start()
                thread = ht
                handler = Handler(ht.looper)
            }

            // Setting the listener covers the case where the surface appears later. When the
            // texture is already available, the camera is opened directly below. Both paths wrap
            // the same SurfaceTexture in a new Surface.
            texture.surfaceTextureListener = surfaceListener
            // TextureView 已可用时直接取现成的 SurfaceTexture 打开相机。
            if (texture.isAvailable) {
                val st = texture.surfaceTexture
                if (st != null) {
                    st.setDefaultBufferSize(previewSize.width, previewSize.height)
                    openCamera(Surface(st))
                }
            }
        } catch (e: Throwable) {
            emitMain("error|启动异常: " + (e.message ?: ""))
        }
    }

    /**
     * Turns a missing service or an unexpected type into null, which start() reports as "no camera
     * service" and openCamera treats as a silent return.
     */
    private fun cameraManager(): CameraManager? {
        return try {
            context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
        } catch (_: Throwable) {
            null
        }
    }

    @SuppressLint("MissingPermission")
    private fun openCamera(previewSurf: Surface) {
        if (released) return
        // The manager and background handler are re-fetched here because this can run from the
        // surface listener after release() has already cleared the handler.
        val mgr = cameraManager() ?: return
        val h = handler ?: return
        // Cached before opening, so closeCamera releases this Surface even when the open fails.
        previewSurface = previewSurf
        try {
            // Device callbacks arrive on h. onDisconnected closes the device without emitting any
            // event, while onError also reports the numeric error code.
            mgr.openCamera(cameraId, object : CameraDevice.StateCallback() {
                override fun onOpened(cam: CameraDevice) {
                    device = cam
                    // A release() while the camera was opening found no device to close.
                    if (released) cam.close() else createSession(cam, previewSurf, h)
                }

                override fun onDisconnected(cam: CameraDevice) {
                    cam.close()
                    device = null
                }

                override fun onError(cam: CameraDevice, error: Int) {
                    cam.close()
                    device = null
                    emitMain("error|相机打开失败($error)")
                }
            }, h)
        } catch (e: SecurityException) {
            emitMain("error|没有相机权限")
        } catch (e: Throwable) {
            emitMain("error|相机打开异常: " + (e.message ?: ""))
        }
    }

    // ================= Session：预览 SurfaceTexture + 拍照 ImageReader 一起配一个 =================

    private fun createSession(cam: CameraDevice, previewSurf: Surface, h: Handler) {
        if (released) return
        try {
            // 拍照通道：ImageReader JPEG，照片真实比例（和预览同宽高比）。
            reader = ImageReader.newInstance(jpegSize.width, jpegSize.height, ImageFormat.JPEG, 2).apply {
                setOnImageAvailableListener({ r ->
                    var img: Image? = null
                    try {
                        img = r.acquireLatestImage()
                    } catch (_: Throwable) {
                    }
                    // When acquiring fails or returns null, the listener returns before the
                    // try/finally, so shooting stays set until the 5-second timeout clears it.
                    if (img == null) return@setOnImageAvailableListener
                    try {
                        val plane = img.planes.firstOrNull()
                        if (plane == null) {
                            emitMain("error|图像没有数据平面")
                            return@setOnImageAvailableListener
                        }
                        val buf: ByteBuffer = plane.buffer
                        val size = buf.remaining()
                        if (size <= 0) {
                            emitMain("error|图像数据为空")
                            return@setOnImageAvailableListener
                        }
                        val bytes = ByteArray(size)
                        buf.get(bytes)
                        // The bytes are copied before this check, so a frame under 8 KiB is
                        // rejected after the copy; the finally block still closes the image and
                        // clears shooting.
                        if (size < 8 * 1024) {
                            emitMain("error|图像过小(" + size + "B)")
                            return@setOnImageAvailableListener
                        }
                        // 把原始 JPEG 旋回竖拍正向，再落盘给页面。
                        val out = bakeOrientation(bytes) ?: bytes
                        val file = writeJpeg(out)
                        if (file == null) {
                            emitMain("error|文件没写成功")
                        } else {
                            // bakedW and bakedH were just set by bakeOrientation on this same
                            // thread. A value of 0 means the size could not be read, so the
                            // configured jpegSize is reported instead.
                            val fw = if (bakedW > 0) bakedW else jpegSize.width
                            val fh = if (bakedH > 0) bakedH else jpegSize.height
                            // Event format: shot|absolute path|width|height|0|1 for front camera
                            // or 0 for back, for example "shot|/…/kx_1.jpg|3000|4000|0|0".
                            emitMain("shot|" + file.absolutePath + "|" + fw + "|" + fh + "|0|" + if (front) 1 else 0)
                        }
                    } finally {
                        try {
                            img.close()
                        } catch (_: Throwable) {
                        }
                        // Runs for every image that was acquired, whether it succeeded or failed,
                        // which reopens capture() for the next shot.
                        shooting.set(false)
                    }
                }, h)
            }
            // 预览面和拍照面一起配进同一个 Session。
            cam.createCaptureSession(
                listOf(previewSurf, reader!!.surface),
                object : CameraCaptureSession.StateCallback() {
                    // If release() happened while the session was being configured, the new
                    // session is closed and never stored, so closeCamera has nothing stale to
                    // touch.
                    override fun onConfigured(s: CameraCaptureSession) {
                        if (released) {
                            s.close()
                            return
                        }
                        session = s
                        startPreview(s, cam, previewSurf, h)
                    }

                    // A failed session is closed and not stored, so capture() will keep reporting
                    // "not ready" until the camera is reopened.
                    override fun onConfigureFailed(s: CameraCaptureSession) {
                        s.close()
                        emitMain("error|会话没配起来（这台机型不支持预览+原图双通道）")
                    }
                }, h
            )
        } catch (e: Throwable) {
            emitMain("error|建会话异常: " + (e.message ?: ""))
        }
    }

    /**
     * The repeating request targets only the preview surface. The reader receives frames solely
     * from capture(), so no preview frames fill its 2-image queue.
     */
    private fun startPreview(s: CameraCaptureSession, cam: CameraDevice, previewSurf: Surface, h: Handler) {
        try {
            val b = cam.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                addTarget(previewSurf)
                set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
            }
            s.setRepeatingRequest(b.build(), null, h)
            // "ready" is sent once the repeating request is accepted, which can be before the
            // first preview frame is drawn.
            emitMain("ready")
        } catch (e: Throwable) {
            emitMain("error|预览启动失败: " + (e.message ?: ""))
        }
    }

    // ================= 拍照：照片帧拿到真实比例的原始图，转正给页面 =================

    fun capture() {
        // Returns silently while a shot is in flight, because compareAndSet fails when shooting is
        // already true.
        if (released || !shooting.compareAndSet(false, true)) return
        val s = session
        val r = reader
        val cam = device
        val h = handler
        // Any missing piece means the session is not configured yet; the lock is released before
        // reporting, so a later call can retry.
        if (s == null || r == null || cam == null || h == null) {
            shooting.set(false)
            emitMain("error|相机还没就绪")
            return
        }
        try {
            // The still request targets only the reader surface, carries JPEG quality 95, and
            // carries the rotation computed in start(). The repeating preview keeps running
            // alongside it.
            val b = cam.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply {
                addTarget(r.surface)
                set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
                set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE)
                set(CaptureRequest.JPEG_QUALITY, 95.toByte())
                set(CaptureRequest.JPEG_ORIENTATION, jpegRotation)
            }
            s.capture(b.build(), null, h)
            // 兜底超时：万一没等到图像，5 秒后强制复位，
            // 不让 shooting 一直 true 把拍照永久锁死。
            val seq = ++shotSeq
            mainHandler.postDelayed({
                if (seq == shotSeq && shooting.compareAndSet(true, false)) {
                    emitMain("error|拍照超时（没等到图像）")
                }
            }, 5000)
        } catch (e: Throwable) {
            shooting.set(false)
            emitMain("error|拍照请求失败: " + (e.message ?: ""))
        }
    }

    /**
     * Closes everything, then reruns the full start() with the opposite facing, which repicks the
     * id, the sizes and the rotation, and reopens on the existing texture.
     */
    fun switchCamera() {
        if (released) return
        closeCamera()
        start(!front)
    }

    /**
     * released is set before closing, so camera callbacks still queued on the background thread
     * see it and bail out. Clearing the listener keeps a later surface event from reopening the
     * camera.
     */
    fun release() {
        released = true
        try {
            texture.surfaceTextureListener = null
        } catch (_: Throwable) {
        }
        closeCamera()
        try {
            thread?.quitSafely()
        } catch (_: Throwable) {
        }
        thread = null
        handler = null
    }

    /**
     * Teardown runs in dependency order: stop the repeating request, close the session, then the
     * device, the reader and the preview Surface. Each step's failure is swallowed so the later
     * steps still run, and all fields end up null.
     */
    private fun closeCamera() {
        try {
            session?.stopRepeating()
        } catch (_: Throwable) {
        }
        try {
            session?.close()
        } catch (_: Throwable) {
        }
        try {
            device?.close()
        } catch (_: Throwable) {
        }
        try {
            reader?.close()
        } catch (_: Throwable) {
        }
        try {
            previewSurface?.release()
        } catch (_: Throwable) {
        }
        session = null
        device = null
        reader = null
        previewSurface = null
    }

    // ================= 正像 JPEG：直接转正拍照图给页面 =================

    @Volatile
    private var bakedW = 0

    @Volatile
    private var bakedH = 0

    // 各步骤之间用 finally / 提前返回做清理。
    private fun bakeOrientation(data: ByteArray): ByteArray? {
        // Reset on entry so an early return never leaves the previous shot's size to be reported
        // for this one.
        bakedW = 0
        bakedH = 0
        var src: Bitmap? = null
        var rotated: Bitmap? = null
        try {
            // 先只读尺寸判断原始方向。
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // With inJustDecodeBounds set, only the header is parsed, to get rawW and rawH without
            // allocating pixels.
            BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
            val rawW = bounds.outWidth
            val rawH = bounds.outHeight
            if (rawW <= 0 || rawH <= 0) return null // 完全读不动尺寸，放弃，外面落原始
            // 第一判据：EXIF Orientation（最准）。
            var deg = readExifDegrees(data)
            // 没有 EXIF 方向且是横图时，按 JPEG_ORIENTATION 转正。
            if (deg <= 0) {
                // deg is 0 either from EXIF NORMAL or from no tag on a portrait or square image.
                // With no tag on a landscape image, jpegRotation is used. Example: 4000x3000 raw,
                // no EXIF and jpegRotation 90 give deg 90.
                deg = if (deg == 0 || rawW <= rawH) 0 else (((jpegRotation % 360) + 360) % 360)
            }
            // 算出转正后的真实宽高（给页面对齐容器比例）。
            val swap = (deg == 90 || deg == 270)
            bakedW = if (swap) rawH else rawW
            bakedH = if (swap) rawW else rawH
            // 不用解码就能知道不需要转正时，直接走原始字节。
            if (deg == 0) return null
            // 到这一步才是真要解码重算（OOM 前不分配转正 bitmap）。
            src = BitmapFactory.decodeByteArray(data, 0, data.size)
            if (src == null) return null // 解码失败走原始字节
            val sw = src.width
            val sh = src.height
            val ow = if (deg == 90 || deg == 270) sh else sw // 转正后的宽高
            val oh = if (deg == 90 || deg == 270) sw else sh
            // ARGB_8888 输出，不做灰度，如果 OOM 由外面 catch 住落原始字节。
            rotated = Bitmap.createBitmap(ow, oh, Bitmap.Config.ARGB_8888)
            val c = Canvas(rotated)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            // Rotation happens about the output centre and the source is drawn centred on it. For
            // a 4000x3000 source at 90 degrees, the output is 3000x4000, the translation is
            // (1500,2000), and the source is drawn at (-2000,-1500).
            c.translate(ow / 2f, oh / 2f)
            c.rotate(deg.toFloat())
            c.drawBitmap(src, -sw / 2f, -sh / 2f, paint)
            bakedW = ow
            bakedH = oh
            val bos = java.io.ByteArrayOutputStream()
            val ok = rotated.compress(Bitmap.CompressFormat.JPEG, 95, bos)
            val out = bos.toByteArray()
            try {
                bos.close()
            } catch (_: Throwable) {
            }
            // A failed or empty compress returns null, so the original bytes are written even
            // though bakedW and bakedH already hold the rotated size.
            return if (ok && out.isNotEmpty()) out else null
        } catch (_: OutOfMemoryError) {
            // Clearing the size makes the listener fall back to jpegSize for the original,
            // unrotated bytes.
            bakedW = 0
            bakedH = 0
            android.util.Log.w(TAG, "bakeOrientation OOM，落原始字节")
            return null
        } catch (e: Throwable) {
            bakedW = 0
            bakedH = 0
            android.util.Log.w(TAG, "bakeOrientation: " + e.message)
            return null
        } finally {
            // 只回收中间新建的 rotated bitmap，src 可能与 rotated 同指，统一单次回收，不做双重回收。
            try {
                // rotated is recycled only when it is a distinct object from src; src is then
                // recycled once on its own.
                if (rotated != null && rotated != src) rotated.recycle()
            } catch (_: Throwable) {
            }
            try {
                src?.recycle()
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Mirrored and transposed orientations, unreadable data, and a missing tag all return -1,
     * which sends bakeOrientation to its aspect-based fallback.
     */
    private fun readExifDegrees(data: ByteArray): Int {
        // 返回值：-1 表示没读到方向 tag（缺失），退回到 aspect 兜底判定；
        //          0 表示原始就是正向；90/180/270 是真实旋转角度。
        return try {
            val exif = ExifInterface(java.io.ByteArrayInputStream(data))
            val ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
            when (ori) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                ExifInterface.ORIENTATION_NORMAL -> 0
                else -> -1
            }
        } catch (_: Throwable) {
            -1
        }
    }

    private fun writeJpeg(data: ByteArray): File? {
        return try {
            // getExternalFilesDir can return null, for example when external storage is
            // unavailable; the app's internal files directory is used then.
            val base = context.getExternalFilesDir(JPEG_DIR)?.absolutePath
                ?: context.filesDir.absolutePath
            val dir = File(base)
            if (!dir.exists()) dir.mkdirs()
            // Names are millisecond timestamps, so two writes within the same millisecond would
            // target the same file.
            val file = File(dir, "kx_" + System.currentTimeMillis() + ".jpg")
            val fos = FileOutputStream(file)
            try {
                fos.write(data)
                fos.flush()
            } finally {
                try {
                    fos.close()
                } catch (_: Throwable) {
                }
            }
            // A file that is missing or smaller than 8 KiB after writing counts as a failure,
            // matching the listener's minimum for raw frames.
            if (file.exists() && file.length() >= 8 * 1024) file else null
        } catch (e: Throwable) {
            android.util.Log.w(TAG, "writeJpeg: " + e.message)
            null
        }
    }

    // 切回主线程回调；回调自身抛错只记日志，不让它把进程拍死。
    private fun emitMain(msg: String) {
        // Always posts, even when called on the main thread, so events keep the order in which
        // they were emitted.
        mainHandler.post {
            try {
                onEvent.invoke(msg)
            } catch (e: Throwable) {
                android.util.Log.w(TAG, "onEvent 回调异常: " + e.message)
            }
        }
    }

    // ================= 取相机 & 算比例 =================

    private fun pickCameraId(mgr: CameraManager, wantFront: Boolean): String {
        // The lens facing is read per id; ids whose characteristics throw are skipped, but still
        // count as the first fallback.
        val want = if (wantFront) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
        var first = ""
        val ids = try {
            mgr.cameraIdList
        } catch (e: Throwable) {
            return ""
        } ?: return ""
        for (id in ids) {
            if (first.isEmpty()) first = id
            var facing: Int? = null
            try {
                facing = mgr.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING)
            } catch (_: Throwable) {
            }
            if (facing == want) return id
        }
        return first
    }

    /** 拍照：选和屏幕真实宽高比最接近的 JPEG 尺寸（面积越大越好，但不能离屏幕比例太远）。 */
    private fun pickJpegSize(sizes: Array<Size>?, targetRatio: Double): Size {
        // Ratio dominates the score: each 0.001 of ratio difference costs 1 point, while area
        // subtracts only pixels/100,000,000. With a target of 0.75, 4000x3000 scores -0.12 and
        // 4000x2250 scores 187.41, so area only decides between near-equal ratios.
        if (sizes.isNullOrEmpty()) return Size(4000, 3000)
        var best = sizes[0]
        var bestScore = Double.MAX_VALUE
        for (s in sizes) {
            val w = maxOf(s.width, s.height).toDouble()
            val h = minOf(s.width, s.height).toDouble()
            val ratio = h / w // 短边/长边，预览/拍出的宽高比（不管横竖）
            // 和屏幕比例差越小越好，面积越大越好（归一化让两者可比）。
            val ratioDiff = Math.abs(ratio - targetRatio) * 1000.0 // 比例差放大，优先保真实比例
            val area = w * h // 面积越大分越低，越优先选，拍照要原始整图，不缩小
            val score = ratioDiff - area / 100000000.0 // 越小越好
            if (score < bestScore) {
                bestScore = score
                best = s
            }
        }
        return best
    }

    /** 预览：同一比例下取最大不过 1080p 的，既真实又快、不卡。 */
    private fun pickPreviewSize(sizes: Array<Size>?, targetRatio: Double): Size {
        // This uses the same scoring as pickJpegSize, but sizes above 1920x1080 pixels are
        // skipped. If every size is over that cap, sizes[0] is returned as is.
        if (sizes.isNullOrEmpty()) return Size(1080, 1920)
        var best = sizes[0]
        var bestScore = Double.MAX_VALUE
        for (s in sizes) {
            val w = maxOf(s.width, s.height).toDouble()
            val h = minOf(s.width, s.height).toDouble()
            val area = w * h
            // 上限 1080p(约 207 万像素)，再大预览易卡，不要。
            if (area > 1080.0 * 1920.0) continue
            val ratio = h / w
            val ratioDiff = Math.abs(ratio - targetRatio) * 1000.0
            val score = ratioDiff - area / 100000000.0
            if (score < bestScore) {
                bestScore = score
                best = s
            }
        }
        return best
    }

    /**
     * The ratio does not depend on orientation. A 1080x2340 display gives 1080/2340 ≈ 0.4615
     * whether it is held portrait or landscape.
     */
    private fun screenPortraitRatio(): Double {
        // 屏幕短边/长边比例，和传感器/旋转角都解耦。
        return try {
            val dm = context.resources.displayMetrics
            val w = minOf(dm.widthPixels, dm.heightPixels).toDouble()
            val h = maxOf(dm.widthPixels, dm.heightPixels).toDouble()
            w / h // 纯比值，横竖都对（横竖切换就不用重挑 size）
        } catch (e: Throwable) {
            0.462 // 兜底约 19.5:9 全面屏
        }
    }

    /**
     * Maps the default display's current rotation constant to degrees; ROTATION_0, a missing
     * WindowManager, and any exception all give 0.
     */
    @Suppress("DEPRECATION")
    private fun displayDegrees(): Int {
        return try {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
            val rot = wm?.defaultDisplay?.rotation
            when (rot) {
                Surface.ROTATION_90 -> 90
                Surface.ROTATION_180 -> 180
                Surface.ROTATION_270 -> 270
                else -> 0
            }
        } catch (e: Throwable) {
            0
        }
    }

    /**
     * JPEG_DIR is the subfolder name that writeJpeg passes to getExternalFilesDir.
     */
    companion object {
        private const val TAG = "KxNativeCamera"
        private const val JPEG_DIR = "kxcamera"
    }
}
