/*
 * Shows a full-window diagnostics panel for a DebugInfoModel. It holds a QR code of the model's
 * toString text, a list of its formattedList label/value pairs, and a switch that edits the stored
 * HDCP preference. The preference is read once when the dialog is built and written again on every
 * toggle. On dismiss the stored value is compared with that first reading, and the change listener
 * is called only if they differ.
 */
package com.dravilor.bplayer.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.recyclical.datasource.dataSourceTypedOf
import com.afollestad.recyclical.setup
import com.afollestad.recyclical.withItem
import com.dravilor.bplayer.R
import com.dravilor.bplayer.getHdcpSecurePref
import com.dravilor.bplayer.model.DebugInfoModel
import com.dravilor.bplayer.setHdcpSecurePref
import net.glxn.qrgen.android.QRCode

class TechDialog(
    private val mContext: Context,
    private val debugInfoModel: DebugInfoModel
) :
    Dialog(mContext) {

    private var onHdcpPrefsChangedListener: (() -> Unit)? = null
    /**
     * This value is read in the constructor, not in onCreate, so it stays the baseline for the
     * whole life of this instance.
     */
    private val initialHdcpSelection = context.getHdcpSecurePref()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.dialog_tech)
        window?.run {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(mContext, R.color.black_80)))
        }

        findViewById<ImageView>(R.id.close_btn).setOnClickListener {
            dismiss()
        }

        // Inside run, findViewById and context belong to the hdcp_btn view, so the switch is
        // looked up within that view's subtree.
        findViewById<View>(R.id.hdcp_btn).run {
            findViewById<SwitchCompat>(R.id.hdcp_switch).isChecked = initialHdcpSelection
            setOnClickListener {
                findViewById<SwitchCompat>(R.id.hdcp_switch).toggle()
                // The preference is saved on each tap; toggling twice restores the first value, so
                // dismiss then fires no callback.
                context.setHdcpSecurePref(findViewById<SwitchCompat>(R.id.hdcp_switch).isChecked)
            }
        }

        // The bitmap is generated at 1000 by 1000 pixels.
        findViewById<ImageView>(R.id.imgQrCode).setImageBitmap(
            QRCode.from(debugInfoModel.toString())
                .withSize(1000, 1000)
                .bitmap()
        )

        findViewById<RecyclerView>(R.id.tech_list_items).setup {
            withDataSource(dataSourceTypedOf(debugInfoModel.formattedList))
            withItem<Pair<String, String>, ViewHolder>(R.layout.layout_list_item) {
                // Each Pair's first value fills the title and its second fills the description.
                onBind(::ViewHolder) { _, item ->
                    this.title.text = item.first
                    this.description.text = item.second
                }
            }
        }
    }

    override fun dismiss() {
        // The listener runs before super.dismiss, so it is called while the dialog is still
        // showing.
        if (initialHdcpSelection != context.getHdcpSecurePref()) {
            onHdcpPrefsChangedListener?.invoke()
        }
        super.dismiss()
    }

    fun setOnHdcpPrefsChangedListener(listener: () -> Unit) {
        onHdcpPrefsChangedListener = listener
    }

    internal class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.item_title)
        val description: TextView = v.findViewById(R.id.item_description)
    }
}
