package uts.sdk.modules.kxCameraView

import android.app.Activity
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK
import android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT
import android.os.Looper
import android.util.Size
import android.widget.FrameLayout
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import standin.Cameras

@RunWith(RobolectricTestRunner::class)
class KxCameraViewComponentTest {

    /**
     * Holds only the msg of each cameraevent, in arrival order; next() reads it by index.
     */
    private val events = ArrayList<String>()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * JUnit builds a new test-class instance per test, so every test starts with its own Activity,
     * component and event list.
     */
    private val component = newComponent()

    private fun newComponent() = KxCameraViewComponent(
        UniSDKInstance(activity) { type, data -> if (type == "cameraevent") events.add((data as Map<*, *>)["msg"].toString()) },
        AbsVContainer<FrameLayout>(), AbsComponentData<Any>())

    @Before
    fun clearModuleState() {
        // Without this reset, a test that switched lenses would leave the next one opening the
        // front camera.
        gFront = false
        gCamera = null
    }

    /**
     * Front lenses get sensor orientation 270 and the others 90. Every camera gets a single
     * 640x480 preview size plus the JPEG sizes passed in.
     */
    private fun camera(id: String, facing: Int, vararg jpegSizes: Size) =
        Cameras.add(id, facing, if (facing == LENS_FACING_FRONT) 270 else 90, arrayOf(*jpegSizes), arrayOf(Size(640, 480)))

    /** NVLoad(), attach the root to the Activity's window, NVLoaded() and NVLayouted(), as the host does. */
    private fun load(): FrameLayout {
        val root = component.NVLoad()
        // Attaching the root is what gives its TextureView a SurfaceTexture under
        // ShadowDrawnTextureView, so the camera can only open from here on.
        activity.setContentView(root)
        component.NVLoaded()
        component.NVLayouted()
        return root
    }

    /** Idles the main looper, where the engine posts its events, until one more event has arrived. */
    private fun next(): String {
        val seen = events.size
        // This is real time, not looper time. When it runs out, the assertion below fails and
        // lists the events seen so far.
        val deadline = System.currentTimeMillis() + 20_000
        while (events.size == seen && System.currentTimeMillis() < deadline) {
            // idle() runs what the engine posted to the main looper, and the sleep gives the
            // camera threads time to run.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue("no event after $events", events.size > seen)
        // Returns the first new event rather than the latest, so two events that arrive together
        // are read on two calls.
        return events[seen]
    }

    /** Waits for ready, then captures and returns the event that answers. */
    private fun shootWhenReady(): String {
        assertEquals("ready", next())
        component.capture()
        return next()
    }

    /** Runs [block] while the engines' camera threads stand still, as a slow camera would, then lets them go. */
    private fun holdingCameraThreads(block: () -> Unit) {
        // Only the loopers that exist now are paused. Any of them that has quit by the end of the
        // block is skipped when unpausing.
        val loopers = ShadowLooper.getAllLoopers().filter { it.thread.name == "kx-camera" }
        loopers.forEach { shadowOf(it).pause() }
        block()
        loopers.filter { it in ShadowLooper.getAllLoopers() }.forEach { shadowOf(it).unPause() }
    }

    /** Checks a shot's file against its reported upright size and returns that size. */
    private fun shotSize(shot: String): Size {
        // For "shot|/a.jpg|480|640|0|0", parts[2] and parts[3] give 480 and 640, and the decoded
        // file must match both.
        val parts = shot.split("|")
        assertEquals("shot", parts[0])
        val image = ImageIO.read(File(parts[1]))
        assertEquals(parts[2].toInt(), image.width)
        assertEquals(parts[3].toInt(), image.height)
        return Size(image.width, image.height)
    }

    @Test
    fun loadSendsReadyAndFillsTheDisplay() {
        camera("0", LENS_FACING_BACK, Size(640, 480))
        val root = load()
        assertEquals("ready", next())
        val dm = activity.resources.displayMetrics
        assertEquals(dm.widthPixels, root.layoutParams.width)
        assertEquals(dm.heightPixels, root.layoutParams.height)
    }

    @Test
    fun captureWritesAnUprightPhoto() {
        camera("0", LENS_FACING_BACK, Size(640, 480))
        load()
        val shot = shootWhenReady()
        assertTrue(shot, shot.endsWith("|0|0"))
        // The back sensor at 90 turns the 640x480 landscape frame into a 480x640 portrait photo.
        assertEquals(Size(480, 640), shotSize(shot))
    }

    @Test
    fun aSecondShotWithinFiveSecondsIsNotTimedOutByTheFirst() {
        camera("0", LENS_FACING_BACK, Size(640, 480))
        load()
        shotSize(shootWhenReady())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        holdingCameraThreads {
            component.capture()
            // By now 6 s have passed since the first capture but only 3 s since the second, so any
            // error here would come from the first shot's timer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        }
        shotSize(next())
        // ready and two shots, with no timeout error among them.
        assertEquals(3, events.size)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun switchCameraReopensOnTheFrontLens() {
        camera("0", LENS_FACING_BACK, Size(640, 480))
        camera("1", LENS_FACING_FRONT, Size(800, 600))
        load()
        assertEquals("ready", next())
        component.switchCamera()
        assertTrue(gFront)
        val shot = shootWhenReady()
        assertTrue(shot, shot.endsWith("|0|1"))
        // The 800x600 front frame is stored upright as 600x800.
        assertEquals(Size(600, 800), shotSize(shot))
        // A front sensor at 270 is turned 270° clockwise: the frame's right edge, its reddest, ends on top.
        val image = ImageIO.read(File(shot.split("|")[1]))
        assertTrue(image.getRGB(300, 5) shr 16 and 0xff > image.getRGB(300, 795) shr 16 and 0xff)
    }

    @Test
    fun unloadReleasesTheCamera() {
        camera("0", LENS_FACING_BACK, Size(640, 480))
        load()
        assertEquals("ready", next())
        // The engine is kept so it can still be driven after the component lets go of it.
        val engine = gCamera!!
        component.NVBeforeUnload()
        assertNull(gCamera)
        engine.capture()
        component.capture()
        component.switchCamera()
        // A still that is still on its way would end in its shot or, past 5 s, its timeout error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        // Neither the engine nor the unloaded component answers after unload.
        assertEquals(listOf("ready"), events)
        assertTrue(gFront)
    }

    @Test
    fun unloadWhileTheCameraOpensClosesIt() {
        camera("0", LENS_FACING_BACK, Size(640, 480))
        val loopers = ShadowLooper.getAllLoopers().toSet()
        val root = component.NVLoad()
        // Diffing the looper sets isolates the single camera thread that NVLoad started.
        val thread = (ShadowLooper.getAllLoopers() - loopers).single().thread
        holdingCameraThreads {
            activity.setContentView(root)
            component.NVBeforeUnload()
        }
        // Waits for that thread to end, so that it has handled the open and the unload.
        thread.join(5_000)
        val device = ReflectionHelpers.getStaticField<CameraDevice>(ShadowCameraManager::class.java, "lastDevice")
        // The last device opened refuses new requests, so it was closed even though unload came
        // while it was still opening.
        assertThrows(IllegalStateException::class.java) { device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW) }
    }

    @Test
    fun aSecondViewTakesOverTheCameraAndKeepsItWhenTheFirstUnloads() {
        camera("0", LENS_FACING_BACK, Size(640, 480))
        load()
        assertEquals("ready", next())
        val first = gCamera!!
        val second = newComponent()
        activity.setContentView(second.NVLoad())
        // The second component emits its own ready.
        assertEquals("ready", next())
        first.capture()
        component.NVBeforeUnload()
        second.capture()
        shotSize(next())
        shadowOf(Looper.getMainLooper()).idle()
        // Only the second view's shot arrives; the capture on the first engine and the first
        // view's unload add nothing.
        assertEquals(3, events.size)
    }

    @Test
    fun noCameraIsAnError() {
        // No camera is registered.
        load()
        assertEquals("error|没有找到可用摄像头", next())
    }

    @Test
    fun captureBeforeReadyIsAnErrorAndALaterCaptureWorks() {
        camera("0", LENS_FACING_BACK, Size(640, 480))
        val root = component.NVLoad()
        component.capture()
        // The root is not yet attached, so no camera is open.
        assertEquals("error|相机还没就绪", next())
        activity.setContentView(root)
        shotSize(shootWhenReady())
    }

    @Test
    fun aFrameUnder8KiBIsRejected() {
        // A 64x48 frame encodes to fewer bytes than the 8 KiB the test expects as the minimum. The
        // error text carries the byte count.
        camera("0", LENS_FACING_BACK, Size(64, 48))
        load()
        val error = shootWhenReady()
        assertTrue(error, Regex("error\\|图像过小\\(\\d+B\\)").matches(error))
    }

    @Test
    fun jpegSizeFollowsTheScreenRatioBeforeArea() {
        // The default screen is 320x470 (0.68): 640x480 (0.75) is nearer than the larger 1280x720 (0.56).
        camera("0", LENS_FACING_BACK, Size(1280, 720), Size(640, 480))
        load()
        assertEquals(Size(480, 640), shotSize(shootWhenReady()))
    }

    @Test
    fun theFirstCameraOpensWhenNoLensFacesTheAskedSide() {
        camera("0", LENS_FACING_BACK, Size(640, 480))
        camera("2", LENS_FACING_BACK, Size(800, 600))
        // gFront asks for a front lens, but both registered lenses face back.
        gFront = true
        load()
        val shot = shootWhenReady()
        assertTrue(shot, shot.endsWith("|0|1"))
        // Camera "0" opened: its 640x480 frame comes out as 480x640.
        assertEquals(Size(480, 640), shotSize(shot))
    }
}
