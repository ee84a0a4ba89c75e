/*
 * Builds an untitled dialog with an indeterminate spinner above a centred message, on a white card
 * with rounded corners. Builder collects the message, the text colour and the cancel flag. build()
 * lays out the views in code, scaled from dp to pixels by the screen density, then applies the
 * cancel flag. Each build() call returns a new dialog without showing it, so one builder can make
 * several.
 */
package com.jalravia.security.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

/**
 * A small progress dialog: a spinner over one line of text, on a rounded white card. Built only
 * through Builder; the views are made in code.
 */
public class IOSDialog extends Dialog {

    private IOSDialog(Context context) {
        super(context);
    }

    public static class Builder {

        private Context mContext;
        /**
         * Stays 0 unless setTitleColorRes is called. build() passes it to ContextCompat.getColor
         * as a colour resource id, so set it before build().
         */
        private int mTitleColorRes;
        private String mMessage;
        private boolean mCancelable = true;

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * Colour of the message text.
         */
        public Builder setTitleColorRes(@ColorRes int colorRes) {
            mTitleColorRes = colorRes;
            return this;
        }

        public Builder setMessageContent(String message) {
            mMessage = message;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public IOSDialog build() {
            IOSDialog dialog = new IOSDialog(mContext);
            // Requested before setContentView below, because a window feature cannot be requested
            // once content has been added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            int padding = dp(20);
            LinearLayout content = new LinearLayout(mContext);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setGravity(Gravity.CENTER);
            content.setPadding(padding, padding, padding, padding);
            content.setMinimumWidth(dp(120));
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.WHITE);
            background.setCornerRadius(dp(12));
            content.setBackground(background);

            ProgressBar progressBar = new ProgressBar(mContext);
            progressBar.setIndeterminate(true);
            content.addView(progressBar, new LinearLayout.LayoutParams(dp(40), dp(40)));

            TextView message = new TextView(mContext);
            message.setText(mMessage);
            message.setGravity(Gravity.CENTER);
            message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            message.setTextColor(ContextCompat.getColor(mContext, mTitleColorRes));
            LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            messageParams.topMargin = dp(12);
            content.addView(message, messageParams);

            dialog.setContentView(content);
            // Clears the window's own background so only the rounded card shows, with nothing
            // boxing in its corners.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // One flag controls both cancelling with the back key and cancelling by a touch
            // outside the card.
            dialog.setCancelable(mCancelable);
            dialog.setCanceledOnTouchOutside(mCancelable);
            return dialog;
        }

        private int dp(int value) {
            // Converts dp to pixels and truncates the result: at density 2.0, dp(20) is 40 px, and
            // at density 1.5, dp(12) is 18 px.
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                    mContext.getResources().getDisplayMetrics());
        }
    }
}
