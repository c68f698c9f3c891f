/*
 * Wraps the shared camera as a native view. Loading creates the camera, starts it with the
 * remembered facing and returns its root view. The loaded and layout callbacks call fill, and
 * unload releases and clears the camera. Camera messages reach script as cameraevent events with a
 * msg field.
 */
package uts.sdk.modules.kxCameraView

import android.widget.FrameLayout

import com.taobao.weex.annotation.JSMethod

import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.Map
import io.dcloud.uts.component.UTSComponent

import uts.kxcameraview.android.KxNativeCamera

open class KxCameraViewComponent : UTSComponent<FrameLayout> {
    
    constructor(instance: UniSDKInstance, parent: AbsVContainer<*>, componentData: AbsComponentData<*>) : super(instance, parent, componentData) {}

    // The engine this view loaded; a later view's load replaces it in gCamera.
    private var camera: KxNativeCamera? = null
    
    override fun NVLoad(): FrameLayout {
        gCamera?.release()
        gCamera  = KxNativeCamera(this.`$androidContext`!!,{ msg: String ->
            val map = Map<String, Any>()
            map.set("msg", msg)
            this.`$emit`("cameraevent", map)
        })
        gCamera!!.start(useFront = gFront)
        camera = gCamera
        return gCamera!!.getRootView()
    }
  
    override fun NVLoaded() {
        gCamera?.fill()
    }
    override fun NVLayouted() {
        gCamera?.fill()
    }
    override fun NVBeforeUnload() {
        // A later view's engine is left loaded; this view's own was released when it was replaced.
        if (gCamera !== camera) return
        gCamera?.release()
        // Clearing the global turns later capture or switch calls into no-ops through the safe
        // calls, until the next load.
        gCamera = null
    }

    @JSMethod(uiThread = false)
    open fun capture() {
        gCamera?.capture()
    }

    @JSMethod(uiThread = false)
    open fun switchCamera() {
        // The flag flips even when no camera exists, so the next load starts on the toggled side.
        gFront = !gFront
        gCamera?.switchCamera()
    }

}
