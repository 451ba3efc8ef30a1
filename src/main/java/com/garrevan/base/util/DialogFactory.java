package com.garrevan.base.util;

import android.content.Context;

import com.garrevan.base.core.DialogWrapper;

/**
 * Makes the app's dialogs by kind.
 */
public class DialogFactory {
    /** Title, message, cancel and confirm. */
    public static final int TYPE_CONFIRM = 1;
    /** Title, message and a single confirm button. */
    public static final int TYPE_INFO = 2;
    /** Title and a list of items. */
    public static final int TYPE_LIST = 3;
    /** Title, a text field, cancel and confirm. */
    public static final int TYPE_EDIT = 6;

    public static DialogWrapper createDialog(Context context, int type) {
        // Types without a case of their own, TYPE_CONFIRM included, fall to default and get the
        // two-button dialog.
        switch (type) {
            case TYPE_LIST:
                return new DialogWrapper.ListDialog(context);
            case TYPE_EDIT:
                return new DialogWrapper.EditDialog(context);
            case TYPE_INFO: {
                DialogWrapper dialog = new DialogWrapper(context);
                // TYPE_INFO is the confirm dialog with its cancel button hidden.
                dialog.hideNegativeButton();
                return dialog;
            }
            default:
                return new DialogWrapper(context);
        }
    }

    /** A waiting dialog with a spinner and a text. */
    public static DialogWrapper createLoadingDialog(Context context) {
        // The caller shows and dismisses the dialog; it is only created here.
        return new DialogWrapper.LoadingDialog(context);
    }
}
