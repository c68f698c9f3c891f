/*
 * Stand-in for the uni-app runtime (the host program that loads this component): the base of a
 * native component. The host creates it, calls NVLoad() for its root view, then NVLoaded() and
 * NVLayouted(), and NVBeforeUnload() before it drops it.
 */
package io.dcloud.uts.component

import android.content.Context
import android.view.View

import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer

abstract class UTSComponent<T : View>(
    private val instance: UniSDKInstance,
    parent: AbsVContainer<*>,
    componentData: AbsComponentData<*>
) {
    val `$androidContext`: Context?
        get() = instance.context

    fun `$emit`(type: String, data: Any?) {
        instance.fireEvent(type, data)
    }

    abstract fun NVLoad(): T

    open fun NVLoaded() {}

    open fun NVLayouted() {}

    open fun NVBeforeUnload() {}
}
