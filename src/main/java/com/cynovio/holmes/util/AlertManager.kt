/*
 * Builds and shows Android AlertDialogs for plain messages, OK/Cancel options and Yes/No
 * confirmations. It also builds a layout-based dialog that lists typed messages, and plays a
 * success sound. The dialog paths go through newDialog or showCustomDialog, which share one button
 * rule. A positive and a negative listener together give two buttons, while a positive listener
 * alone gives a single neutral button. Every dialog is made non-cancelable, and every dialog
 * method except newDialog shows the dialog it builds.
 */
package com.cynovio.holmes.util

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.media.RingtoneManager
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.logs.Logger

object AlertManager {

    enum class Type {
        Confirmation,
        Success,
        Error
    }

    /**
     * One line of a custom dialog. A null type is rendered like Success.
     */
    class Content {
        var message: String? = null
        var type: Type? = null
    }

    fun newDialog(context: Context, title: String, message: String, positiveButtonTitle: String,
                  positiveButtonListener: DialogInterface.OnClickListener?, negativeButtonTitle: String? = null,
                  negativeButtonListener: DialogInterface.OnClickListener? = null): AlertDialog {

        val alertDialogBuilder = AlertDialog.Builder(context)

        // Both listeners give Positive and Negative buttons. A positive listener alone gives one
        // Neutral button labelled positiveButtonTitle. Without a positive listener no button is
        // set at all.
        if (positiveButtonListener != null && negativeButtonListener != null) {
            alertDialogBuilder.setPositiveButton(positiveButtonTitle, positiveButtonListener)
            alertDialogBuilder.setNegativeButton(negativeButtonTitle, negativeButtonListener)
        }
        if (positiveButtonListener != null && negativeButtonListener == null) {
            alertDialogBuilder.setNeutralButton(positiveButtonTitle, positiveButtonListener)
        }

        val alertDialog = alertDialogBuilder.create()

        alertDialog.setTitle(title)
        alertDialog.setMessage(message)

        // Neither an outside touch nor back closes the dialog, so its buttons or a dismiss call in
        // code are the only way to close it.
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.setCancelable(false)
        return alertDialog
    }

    fun playSuccessNotificationSound(context: Context) {

        try {
            // The URI points at the bundled raw sound through the android.resource scheme, built
            // from this app's package name and resource id.
            val notification = Uri.parse("android.resource://" + context.packageName + "/" + R.raw.success_notif)
            val r = RingtoneManager.getRingtone(context, notification)
            r.play()
        } catch (e: Exception) {
            // Any failure, including a null ringtone, is logged and swallowed, so playing the
            // sound never throws to the caller.
            Logger.e(AlertManager::class.java.simpleName, e.message ?: "Error encountered when trying to play notification sound", e)
        }

    }

    /**
     * When isOptions is true, a Cancel button that cancels the dialog is added. When it is false,
     * null is passed, which newDialog turns into a lone neutral OK button.
     */
    private fun showDialog(context: Context, title: String, message: String,
                           onOkButtonClickListener: DialogInterface.OnClickListener,
                           isOptions: Boolean): AlertDialog {

        return showDialog(context, title, message, onOkButtonClickListener,
            if (isOptions) {
                DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() }
            } else
                null
        )
    }

    /**
     * Labels the buttons with the OK and Cancel strings. The Cancel label is ignored when its
     * listener is null.
     */
    private fun showDialog(context: Context, title: String, message: String,
                           onOkButtonClickListener: DialogInterface.OnClickListener,
                           onCancelButtonClickListener: DialogInterface.OnClickListener?): AlertDialog {
        val dialog = newDialog(
            context,
            title,
            message,
            context.getString(R.string.dialog_ok),
            onOkButtonClickListener,
            context.getString(R.string.dialog_cancel),
            onCancelButtonClickListener
        )

        dialog.show()

        return dialog
    }

    /**
     * Passes isOptions = true, so OK and Cancel buttons appear.
     */
    fun showOptionsDialog(context: Context, title: String, message: String, onOkButtonClickListener: DialogInterface.OnClickListener): AlertDialog {

        return showDialog(context, title, message, onOkButtonClickListener, true)
    }

    fun showConfirmationDialog(context: Context, title: String, message: String,
                               buttonPositiveCallback: () -> Unit): AlertDialog {

        // One listener serves both buttons and tells them apart by which. AlertDialog's standard
        // buttons also dismiss the dialog after the listener runs.
        val onScreenModelClickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> buttonPositiveCallback.invoke()
                DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
                else -> {
                }
            }
        }

        val alertDialog = newDialog(
            context,
            title,
            message,
            context.getString(R.string.dialog_yes),
            onScreenModelClickListener,
            context.getString(R.string.dialog_no),
            onScreenModelClickListener
        )

        alertDialog.show()

        return alertDialog
    }

    /**
     * The !! operators throw NullPointerException if context or message is null. The single OK
     * button cancels the dialog.
     */
    fun showMessageDialog(context: Context?, title: String, message: String?): AlertDialog = showDialog(context!!, title, message!!,
        DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() }, false)


    /**
     * Applies the same button rule as newDialog, but fills an inflated layout instead of a plain
     * message.
     */
    private fun showCustomDialog(context: Context, title: String, contents: List<Content>,
                                 positiveButtonTitle: String,
                                 positiveButtonListener: DialogInterface.OnClickListener?,
                                 negativeButtonTitle: String?,
                                 negativeButtonListener: DialogInterface.OnClickListener?): AlertDialog {

        val builder = AlertDialog.Builder(context)

        if (positiveButtonListener != null && negativeButtonListener != null) {
            builder.setPositiveButton(positiveButtonTitle, positiveButtonListener)
            builder.setNegativeButton(negativeButtonTitle, negativeButtonListener)
        }
        if (positiveButtonListener != null && negativeButtonListener == null) {
            builder.setNeutralButton(positiveButtonTitle, positiveButtonListener)
        }

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflating with a null parent means the layout's root layout parameters are not applied.
        val view = inflater.inflate(R.layout.widget_dialog, null)

        // Each type writes into one fixed container, so several contents of the same type
        // overwrite each other and the last one wins. For example, two Error contents show only
        // the second message.
        for (content in contents) {
            val type = content.type

            val container: View
            val message: TextView
            val icon: TextView
            // Confirmation uses the warning container, Error the error container, and everything
            // else, including null, the success container.
            when (type) {
                Type.Confirmation -> {
                    container = view.findViewById(R.id.warning_container)
                    message = container.findViewById<View>(R.id.message_warning) as TextView
                    icon = container.findViewById<View>(R.id.icon_warning) as TextView
                }
                Type.Error -> {
                    container = view.findViewById(R.id.error_container)
                    message = container.findViewById<View>(R.id.message_error) as TextView
                    icon = container.findViewById<View>(R.id.icon_error) as TextView
                }
                else -> {
                    container = view.findViewById(R.id.success_container)
                    message = container.findViewById<View>(R.id.message_success) as TextView
                    icon = container.findViewById<View>(R.id.icon_success) as TextView
                }
            }

            // Only containers for types present in contents are made visible here.
            container.visibility = View.VISIBLE
            icon.typeface = TypeFaces.getFontAwesome(context)
            message.text = content.message
        }

        builder.setView(view)
        val alertDialog = builder.create()
        alertDialog.setTitle(title)
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.setCancelable(false)
        alertDialog.show()

        return alertDialog
    }

    /**
     * Only a positive listener is passed, so OK becomes a neutral button and the listener receives
     * BUTTON_NEUTRAL.
     */
    fun showCustomMessageDialog(context: Context, title: String, contents: List<Content>,
                                onClickListener: DialogInterface.OnClickListener) {

        showCustomDialog(context, title, contents, context.getString(R.string.dialog_ok), onClickListener, null, null)
    }

    /**
     * The same listener handles both Yes and No, so it must check which to tell them apart.
     */
    fun showCustomConfirmationDialog(context: Context, title: String, contents: List<Content>,
                                     onClickListener: DialogInterface.OnClickListener) {

        showCustomDialog(context, title, contents, context.getString(R.string.dialog_yes), onClickListener,
            context.getString(R.string.dialog_no), onClickListener)
    }
}
