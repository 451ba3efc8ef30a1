package com.garrevan.base.core;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrevan.base.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's dialog: a title, a message, an optional second text (content), an optional list and
 * a row of two buttons. DialogFactory picks the kind: confirm, info (one button), list, edit,
 * loading. Buttons can be set before or after show(). The positive button runs its listener and
 * then closes the dialog unless the listener called setDismissOnConfirm(false).
 */
public class DialogWrapper extends Dialog {

    public interface OnConfirmListener {
        void onConfirm();
    }

    public interface OnClickListener {
        void onClick();
    }

    protected final LinearLayout root;
    protected final TextView titleView;
    protected final TextView messageView;
    protected final TextView contentView;
    protected final LinearLayout buttonBar;
    protected final Button negativeButton;
    protected final Button positiveButton;
    protected ListView listView;
    private boolean dismissOnConfirm = true;
    /**
     * On the main looper, the timeout always dismisses on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            // A timeout that fires after the dialog was closed does nothing.
            if (isShowing()) {
                dismiss();
            }
        }
    };

    public DialogWrapper(Context context) {
        super(context);
        // Must come before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = dp(16);
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(pad, pad, pad, dp(8));
        root.setMinimumWidth(dp(280));

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTextColor(Color.BLACK);
        // The title stays hidden until a non-empty title is set.
        titleView.setVisibility(View.GONE);
        root.addView(titleView, matchWrap());

        messageView = new TextView(context);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        messageView.setTextColor(0xFF333333);
        messageView.setPadding(0, dp(8), 0, dp(8));
        messageView.setVisibility(View.GONE);
        root.addView(messageView, matchWrap());

        contentView = new TextView(context);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        contentView.setTextColor(0xFF666666);
        contentView.setVisibility(View.GONE);
        root.addView(contentView, matchWrap());

        buttonBar = new LinearLayout(context);
        buttonBar.setGravity(Gravity.END);
        negativeButton = new Button(context);
        negativeButton.setText(R.string.cancel);
        negativeButton.setTextColor(0xFF666666);
        // Default: cancel only closes the dialog. setNegativeButton replaces this listener.
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        positiveButton = new Button(context);
        positiveButton.setText(R.string.confirm);
        positiveButton.setTextColor(0xFF1E88E5);
        // Default: confirm only closes the dialog. setPositiveButton replaces this listener.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Order in the end-aligned bar: cancel first, confirm last.
        buttonBar.addView(negativeButton);
        buttonBar.addView(positiveButton);
        root.addView(buttonBar, matchWrap());
        setContentView(root);
        if (getWindow() != null) {
            // A transparent window background leaves only the white root visible.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    protected int dp(int dp) {
        // Truncates: dp(16) at density 1.5 gives 24 px, and dp(1) at 0.75 gives 0.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getContext().getResources().getDisplayMetrics());
    }

    protected static LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** This dialog itself, for callers that handle it as a plain Dialog. */
    public Dialog getDialog() {
        return this;
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        // A null or empty title hides the title row instead of showing an empty line.
        titleView.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getContext().getString(titleId));
    }

    public void hideTitle() {
        titleView.setVisibility(View.GONE);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

    /** The message's text view (callers may put styled text in it). */
    public TextView getContentView() {
        // Returns the message view, not contentView, and makes it visible.
        messageView.setVisibility(View.VISIBLE);
        return messageView;
    }

    /** Sets and shows the second, smaller text under the message. */
    public void setContent(CharSequence content) {
        contentView.setText(content);
        showContent();
    }

    public void showContent() {
        // contentView is shown only when it has text. The message and the button bar are made
        // visible again, even in a ListDialog or LoadingDialog that had hidden the bar.
        contentView.setVisibility(contentView.length() > 0 ? View.VISIBLE : View.GONE);
        messageView.setVisibility(View.VISIBLE);
        buttonBar.setVisibility(View.VISIBLE);
    }

    public void setCancelable() {
        setCancelable(true);
    }

    public void hideNegativeButton() {
        negativeButton.setVisibility(View.GONE);
    }

    /** Whether the positive button closes the dialog after its listener ran (default true). */
    public void setDismissOnConfirm(boolean dismiss) {
        this.dismissOnConfirm = dismiss;
    }

    /** A null text keeps the default "confirm". */
    public void setPositiveButton(String text, final OnConfirmListener listener) {
        if (text != null) {
            positiveButton.setText(text);
        }
        positiveButton.setVisibility(View.VISIBLE);
        // Each call replaces the previous positive listener.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs first, so it can call setDismissOnConfirm(false) to keep the
                // dialog open. The flag is read at click time.
                if (listener != null) {
                    listener.onConfirm();
                }
                if (dismissOnConfirm) {
                    dismiss();
                }
            }
        });
    }

    public void setPositiveButton(int textId, OnConfirmListener listener) {
        setPositiveButton(getContext().getString(textId), listener);
    }

    public void setPositiveButton(String text, final OnClickListener listener) {
        setPositiveButton(text, new OnConfirmListener() {
            @Override
            public void onConfirm() {
                if (listener != null) {
                    listener.onClick();
                }
            }
        });
    }

    /** The negative button runs its listener and closes the dialog. */
    public void setNegativeButton(String text, final OnClickListener listener) {
        if (text != null) {
            negativeButton.setText(text);
        }
        negativeButton.setVisibility(View.VISIBLE);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick();
                }
                // The negative button always closes the dialog after its listener, whatever
                // dismissOnConfirm says.
                dismiss();
            }
        });
    }

    /** The list of a list dialog, null for other kinds. */
    public ListView getListView() {
        return listView;
    }

    public void setItems(String[] items) {
        // Does nothing when there is no list. items must not be null.
        if (listView != null) {
            // Copied into an ArrayList so the ArrayAdapter's add and remove work. Arrays.asList
            // alone gives a fixed-size list.
            List<String> list = new ArrayList<>(Arrays.asList(items));
            listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, list));
        }
    }

    /**
     * How long, in seconds, the dialog may stay up: it closes itself after that time once shown
     * (0: no limit). Used for the waiting dialogs.
     */
    public void setStyle(int seconds) {
        // Only the last call counts: an earlier timeout is cancelled.
        handler.removeCallbacks(timeout);
        if (seconds > 0) {
            // The time counts from this call, not from show(). The long arithmetic keeps large
            // values from overflowing: 30 gives 30000 ms.
            handler.postDelayed(timeout, seconds * 1000L);
        }
    }

    @Override
    public void dismiss() {
        // Cancels a pending timeout so it cannot close the dialog after a later show().
        handler.removeCallbacks(timeout);
        super.dismiss();
    }

    /** A dialog with a list of items and no buttons; the caller listens on getListView(). */
    public static class ListDialog extends DialogWrapper {
        public ListDialog(Context context) {
            super(context);
            listView = new ListView(context);
            // The list goes above the button bar.
            root.addView(listView, root.indexOfChild(buttonBar), matchWrap());
            buttonBar.setVisibility(View.GONE);
        }
    }

    /** A dialog with one text field; setMessage puts the text to edit into it. */
    public static class EditDialog extends DialogWrapper {
        private final EditText editText;

        public EditDialog(Context context) {
            super(context);
            editText = new EditText(context);
            editText.setSingleLine(true);
            root.addView(editText, root.indexOfChild(buttonBar), matchWrap());
        }

        @Override
        public void setMessage(CharSequence message) {
            // The text goes into the field. The message view stays hidden.
            editText.setText(message);
        }

        public EditText getEditText() {
            return editText;
        }

        /** Limits the text to max characters, keeping the field's other filters. */
        public void setMaxLength(int max) {
            List<InputFilter> filters = new ArrayList<>();
            for (InputFilter f : editText.getFilters()) {
                // Existing length filters are dropped so that limits do not stack, where the
                // smallest would win.
                if (!(f instanceof InputFilter.LengthFilter)) {
                    filters.add(f);
                }
            }
            filters.add(new InputFilter.LengthFilter(max));
            editText.setFilters(filters.toArray(new InputFilter[0]));
        }
    }

    /** A waiting dialog: a spinner beside the message, no buttons, closed by the code. */
    public static class LoadingDialog extends DialogWrapper {
        public LoadingDialog(Context context) {
            super(context);
            buttonBar.setVisibility(View.GONE);
            // A view can have only one parent, so the message must leave root before the row takes
            // it.
            root.removeView(messageView);
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(new ProgressBar(context));
            row.addView(messageView);
            messageView.setPadding(dp(12), 0, 0, 0);
            // Index 1 puts the row right after the title, where the message was.
            root.addView(row, 1, matchWrap());
        }
    }

    /** Builds an edit dialog step by step. */
    public static class Builder {
        private final DialogWrapper dialog;

        /** withInput: the dialog has a text field (getInputView). */
        public Builder(Context context, boolean withInput) {
            dialog = withInput ? new EditDialog(context) : new DialogWrapper(context);
        }

        public Builder setTitle(int titleId) {
            dialog.setTitle(titleId);
            return this;
        }

        public EditText getInputView() {
            // Null when the builder was made without input.
            return dialog instanceof EditDialog ? ((EditDialog) dialog).getEditText() : null;
        }

        public Builder setMaxLength(int max) {
            // Ignored when the dialog has no text field.
            if (dialog instanceof EditDialog) {
                ((EditDialog) dialog).setMaxLength(max);
            }
            return this;
        }

        public Builder setPositiveButton(int textId, OnConfirmListener listener) {
            dialog.setPositiveButton(textId, listener);
            return this;
        }

        public DialogWrapper show() {
            dialog.show();
            return dialog;
        }
    }
}
