/*
 * Module-level camera instance and facing flag shared by every component.
 */
package uts.sdk.modules.kxCameraView

import uts.kxcameraview.android.KxNativeCamera

/***
 * 开发者注意：
 * 这里用一个gCamera变量来保持camera
 * 同理gFront变量 也用来保持前后置摄像头的状态
 */
var gCamera : KxNativeCamera? = null;
var gFront : Boolean = false
