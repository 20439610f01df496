/*
 * Callbacks through which the bottom sheet reports each button tap to its host activity.
 */
package com.meltetor.mahanmk

interface BottomSheetListener {
    fun onRateUsClicked()
    fun onSharedClicked()
    fun onContactUsClicked()
    fun onClosedClicked()
}
