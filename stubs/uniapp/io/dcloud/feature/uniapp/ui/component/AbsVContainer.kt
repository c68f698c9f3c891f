/*
 * Stand-in for the uni-app runtime (the host program that loads this component): the parent
 * container of a component. The component only hands it on.
 */
package io.dcloud.feature.uniapp.ui.component

import android.view.ViewGroup

open class AbsVContainer<T : ViewGroup>
