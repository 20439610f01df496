/*
 * A modal bottom sheet with a close icon and three actions: rate, share and contact. Its layout is
 * inflated, and each view is wired to exactly one BottomSheetListener call. The listener is taken
 * from the host context in onAttach rather than from the constructor, so a sheet re-created by the
 * fragment manager still reaches the current activity.
 */
package com.meltetor.mahanmk

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

// The default gives the no-arg constructor that the fragment manager uses to re-create the sheet.
class ModalBottomSheetDialog(activity: MainActivity? = null) : BottomSheetDialogFragment() {
    /**
     * Set in onAttach, which runs before onCreateView, so it is ready before any click handler can
     * fire.
     */
    private lateinit var listener: BottomSheetListener

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast is wrapped so that a host without the interface fails with a message naming
        // that context.
        listener = try {
            context as BottomSheetListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement BottomSheetListener")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v: View = inflater.inflate(R.layout.more_bottom_sheet_layout, container, false)
        v.findViewById<View>(R.id.imageView).setOnClickListener {
            listener.onClosedClicked()
        }
        v.findViewById<View>(R.id.clRateUs).setOnClickListener {
            listener.onRateUsClicked()
        }
        v.findViewById<View>(R.id.clShare).setOnClickListener {
            listener.onSharedClicked()
        }
        v.findViewById<View>(R.id.clContactUs).setOnClickListener {
            listener.onContactUsClicked()
        }
        return v
    }

    companion object {
        /**
         * MainActivity uses this tag both to show the sheet and to find it again after
         * re-creation.
         */
        const val TAG = "ModalBottomSheetDialog"
    }
}
