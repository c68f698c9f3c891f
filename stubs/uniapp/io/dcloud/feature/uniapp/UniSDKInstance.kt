/*
 * Stand-in for the uni-app runtime (the host program that loads this component): one page instance.
 * It holds the Android context the page runs in and hands every component event to whoever made
 * the instance.
 */
package io.dcloud.feature.uniapp

import android.content.Context

open class UniSDKInstance(val context: Context, private val onEvent: (type: String, data: Any?) -> Unit) {

    fun fireEvent(type: String, data: Any?) {
        onEvent(type, data)
    }
}
