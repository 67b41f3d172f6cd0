/*
 * Static shortcuts for showing toasts and AlertDialogs and for building ProgressDialogs. Each
 * overload that takes resource ids resolves them with context.getString and delegates to the
 * matching String overload, so the String versions carry all the behavior. Alert dialogs come from
 * a new AlertDialog.Builder per call through getDialogBuilder and are shown at once, while
 * progress dialogs are only configured and returned to the caller.
 */
package com.zalvira.wearei3.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.zalvira.wearei3.R;

public class DialogHelper {

    /**
     * context.getString throws if resId is not a string resource.
     */
    public static void showToast(Context context, int resId) {
        showToast(context, context.getString(resId));
    }

    public static void showToast(Context context, String message) {
        // Shows at once for Toast.LENGTH_LONG; the caller gets no handle to cancel it.
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showShortToast(Context context, int resId) {
        showShortToast(context, context.getString(resId));
    }

    public static void showShortToast(Context context, String message) {
        // Same as showToast but with Toast.LENGTH_SHORT.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showDialog(final Context context, int titleResId, int messageResId) {
        showDialog(context, context.getString(titleResId), context.getString(messageResId));
    }

    /**
     * An information dialog with a single OK button and no negative or neutral choice.
     */
    public static void showDialog(final Context context, String title, String message) {
        AlertDialog.Builder builder = getDialogBuilder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // The button label comes from R.string.ok, and the listener only closes the dialog.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * All four ids are resolved before the dialog is built, so a bad id throws before anything
     * shows.
     */
    public static void showDialogWithOptions(final Context context, int titleResId, int messageResId,
                                             int positiveResId, int negativeResId,
                                             DialogInterface.OnClickListener onPositiveButtonClickListener,
                                             DialogInterface.OnClickListener onNegativeButtonClickListener) {
        showDialogWithOptions(context,
                context.getString(titleResId),
                context.getString(messageResId),
                context.getString(positiveResId),
                context.getString(negativeResId),
                onPositiveButtonClickListener, onNegativeButtonClickListener);
    }

    /**
     * positiveText and negativeText are the button labels. Each listener runs when its button is
     * pressed.
     */
    public static void showDialogWithOptions(final Context context, String title, String message,
                                             String positiveText, String negativeText,
                                             DialogInterface.OnClickListener onPositiveButtonClickListener,
                                             DialogInterface.OnClickListener onNegativeButtonClickListener) {
        // Either listener may be null; the click then does nothing beyond the dialog's own
        // handling.
        AlertDialog.Builder builder = getDialogBuilder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, onPositiveButtonClickListener);
        builder.setNegativeButton(negativeText, onNegativeButtonClickListener);
        builder.create().show();
    }

    /**
     * Despite the name, this delegates to a list built with setItems, not a checkbox list.
     */
    public static void showMultiChoiceDialog(final Context context, int titleResId, String[] items, DialogInterface.OnClickListener onItemsClickListener) {
        showMultiChoiceDialog(context, context.getString(titleResId), items, onItemsClickListener);
    }

    /**
     * setItems shows a tappable list with no buttons; the listener's which argument is the index
     * of the tapped item in items.
     */
    public static void showMultiChoiceDialog(final Context context, String title, String[] items, DialogInterface.OnClickListener onItemsClickListener) {
        AlertDialog.Builder builder = getDialogBuilder(context);
        builder.setTitle(title);
        builder.setItems(items, onItemsClickListener);
        builder.create().show();
    }

    /**
     * Defaults to a cancelable dialog.
     */
    public static ProgressDialog getProgressDialog(final Context context, int titleResId, int messageResId) {
        return getProgressDialog(context, titleResId, messageResId, true);
    }

    public static ProgressDialog getProgressDialog(final Context context, int titleResId, int messageResId, boolean isCancelable) {
        return getProgressDialog(context, context.getString(titleResId), context.getString(messageResId), isCancelable);
    }

    /**
     * Same default of cancelable true as the resource-id form.
     */
    public static ProgressDialog getProgressDialog(final Context context, String title, String message) {
        return getProgressDialog(context, title, message, true);
    }

    /**
     * The dialog is returned unshown; the caller must call show() and later dismiss it.
     */
    public static ProgressDialog getProgressDialog(final Context context, String title, String message, boolean isCancelable) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(isCancelable);
        dialog.setTitle(title);
        dialog.setMessage(message);
        return dialog;
    }

    /**
     * A new builder on each call, so no settings carry over between dialogs.
     */
    private static AlertDialog.Builder getDialogBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }
}
