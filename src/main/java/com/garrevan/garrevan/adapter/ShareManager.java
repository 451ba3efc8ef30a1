/*
 * Builds a share dialog in code and shows it. Callers set the title, description, link and icon
 * through the setters, then call showShareSheet, which lays out a vertical panel with an optional
 * icon, the title, the text and two buttons. The send button passes the title and description to
 * the system share chooser, and the copy button puts the link on the clipboard; both then close
 * the dialog.
 */
package com.garrevan.garrevan.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrevan.baseapp.R;

/**
 * The device panels' share sheet: a small dialog with the share title, text and icon, and two ways
 * on: the system's share chooser and copying the link. No outside share service is used.
 */
public class ShareManager {
    private final Activity activity;
    /**
     * Null until prepareSheet or the first showShareSheet, then the same dialog is reused for
     * later shows.
     */
    private Dialog sheet;
    private String description;
    private String title;
    private String url;
    private int imageRes;

    public ShareManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Prepares the sheet; the content is set next, then showShareSheet shows it.
     */
    public void prepareSheet() {
        sheet = new Dialog(activity);
    }

    public void setShareDescription(String description) {
        this.description = description;
    }

    public void setShareTitle(String title) {
        this.title = title;
    }

    public void setShareUrl(String url) {
        this.url = url;
    }

    public void setShareImageRes(int imageRes) {
        this.imageRes = imageRes;
    }

    public void showShareSheet() {
        if (sheet == null) {
            prepareSheet();
        }
        // Turns 16 dp into pixels, so a density of 2.0 gives 32 px of padding on each side.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        // Zero is the field's default, so the icon is left out until setShareImageRes is called
        // with a resource.
        if (imageRes != 0) {
            ImageView icon = new ImageView(activity);
            icon.setImageResource(imageRes);
            layout.addView(icon);
        }
        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextSize(18);
        layout.addView(titleView);
        TextView textView = new TextView(activity);
        textView.setText(description);
        layout.addView(textView);

        Button send = new Button(activity);
        send.setText(R.string.share_send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, title);
                intent.putExtra(Intent.EXTRA_TEXT, description);
                // Only the title and description are shared here; the link is used only by the
                // copy button.
                activity.startActivity(Intent.createChooser(intent, title));
                closeSheet();
            }
        });
        layout.addView(send);
        Button copy = new Button(activity);
        copy.setText(R.string.share_copy_link);
        copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText(title, url));
                closeSheet();
            }
        });
        layout.addView(copy);

        // Setting a new content view replaces the previous layout, so showing the sheet again does
        // not stack the views.
        sheet.setContentView(layout);
        sheet.show();
    }

    public void closeSheet() {
        // The null check lets closeSheet run before any dialog exists.
        if (sheet != null && sheet.isShowing()) {
            sheet.dismiss();
        }
    }
}
