/*
 * Stand-in for the uni-app runtime (the host program that loads this component): the annotation
 * that marks the component methods script may call.
 */
package com.taobao.weex.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class JSMethod(val uiThread: Boolean = true)
