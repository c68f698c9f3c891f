/*
 * The start: plays the host's part under Robolectric, on the stand-ins in stubs/. It registers a
 * back and a front camera, loads the component into an Activity, takes a photo, switches to the
 * other lens, takes another and unloads, printing every cameraevent msg as it arrives.
 */
package example

import android.app.Activity
import android.hardware.camera2.CameraCharacteristics
import android.os.Looper
import android.util.Size
import android.widget.FrameLayout

import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import standin.Cameras
import uts.sdk.modules.kxCameraView.KxCameraViewComponent

@RunWith(RobolectricTestRunner::class)
class CameraExample {

    private val events = ArrayList<String>()

    @Test
    fun run() {
        Cameras.add("0", CameraCharacteristics.LENS_FACING_BACK, 90,
            arrayOf(Size(4000, 3000), Size(1920, 1080)), arrayOf(Size(1920, 1080), Size(1440, 1080)))
        Cameras.add("1", CameraCharacteristics.LENS_FACING_FRONT, 270,
            arrayOf(Size(1600, 1200), Size(1280, 720)), arrayOf(Size(1280, 960), Size(1280, 720)))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val instance = UniSDKInstance(activity) { type, data ->
            if (type == "cameraevent") {
                val msg = (data as Map<*, *>)["msg"].toString()
                println(msg)
                events.add(msg)
            }
        }
        val component = KxCameraViewComponent(instance, AbsVContainer<FrameLayout>(), AbsComponentData<Any>())

        val root = component.NVLoad()
        activity.setContentView(root)
        component.NVLoaded()
        component.NVLayouted()
        next()
        component.capture()
        next()
        component.switchCamera()
        next()
        component.capture()
        next()
        component.NVBeforeUnload()
    }

    /** Idles the main looper, where the engine posts its events, until one more has arrived. */
    private fun next() {
        val seen = events.size
        val deadline = System.currentTimeMillis() + 60_000
        while (events.size == seen && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
