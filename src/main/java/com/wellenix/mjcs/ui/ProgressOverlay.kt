/*
 * A dialog whose layout is inflated once in init, with both button listeners fixed there. Each
 * updateView overload first sets title, icon and button visibility through bind, then fills in the
 * rest. The message overload shows the message and switches the spinner on or off; the button
 * overload relabels the buttons and hides both message and spinner.
 */
package com.wellenix.mjcs.ui

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.wellenix.mjcs.R

/**
 * Progress or retry dialog. Mode "DEFAULT" shows a message (and optionally a spinner), mode
 * "RETRY" shows the negative and positive buttons.
 */
class ProgressOverlay(
    context: Context,
    positive: View.OnClickListener,
    negative: View.OnClickListener
) : Dialog(context) {

    private val iconView: ImageView
    private val titleView: TextView
    private val messageView: TextView
    private val progressBar: ProgressBar
    private val negativeButton: Button
    private val positiveButton: Button

    /**
     * The listeners are set only here, so later updateView calls change only text and visibility;
     * each !! throws at construction if the layout lacks that id.
     */
    init {
        setContentView(R.layout.mjcs_dialog_progress_overlay)
        iconView = findViewById<ImageView>(R.id.mjcs_progress_icon)!!
        titleView = findViewById<TextView>(R.id.mjcs_progress_title)!!
        messageView = findViewById<TextView>(R.id.mjcs_progress_message)!!
        progressBar = findViewById<ProgressBar>(R.id.mjcs_progress_bar)!!
        negativeButton = findViewById<Button>(R.id.mjcs_progress_negative)!!
        positiveButton = findViewById<Button>(R.id.mjcs_progress_positive)!!
        negativeButton.setOnClickListener(negative)
        positiveButton.setOnClickListener(positive)
    }

    fun updateView(title: String, message: String, @DrawableRes icon: Int, showProgress: Boolean, mode: String) {
        bind(title, icon, mode)
        messageView.text = message
        messageView.visibility = View.VISIBLE
        progressBar.visibility = if (showProgress) View.VISIBLE else View.GONE
    }

    /**
     * The buttons appear only when mode is "RETRY"; with any other mode this overload leaves no
     * buttons, message or spinner visible.
     */
    fun updateView(title: String, negativeText: String, positiveText: String, @DrawableRes icon: Int, mode: String) {
        bind(title, icon, mode)
        negativeButton.text = negativeText
        positiveButton.text = positiveText
        messageView.visibility = View.GONE
        progressBar.visibility = View.GONE
    }

    private fun bind(title: String, @DrawableRes icon: Int, mode: String) {
        titleView.text = title
        iconView.setImageResource(icon)
        // The comparison is exact and case-sensitive, so "DEFAULT" or any other string hides both
        // buttons.
        val buttons = if (mode == "RETRY") View.VISIBLE else View.GONE
        negativeButton.visibility = buttons
        positiveButton.visibility = buttons
    }
}
