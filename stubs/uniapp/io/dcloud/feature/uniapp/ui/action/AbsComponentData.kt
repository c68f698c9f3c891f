/*
 * Stand-in for the uni-app runtime (the host program that loads this component): the data a
 * component is created with. The component only hands it on.
 */
package io.dcloud.feature.uniapp.ui.action

open class AbsComponentData<T>
