/*
 * Builds the dialog's whole view tree in code: a rounded white card holding title, message and
 * description stacked vertically, above one button aligned to the trailing edge. The constructor
 * lays everything out, addText and dp size each piece in scaled units, and setOnClickListener only
 * stores the callback that the button reads when pressed.
 */
package com.jalravia.security.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Explains a permission the app needs and offers one button that leads to it. The button
 * dismisses the dialog and then calls the listener set at that time, so the listener may be set
 * after show(). The dialog cannot be cancelled: the button is the only way on. Empty texts are not
 * shown.
 */
public class DialogPermission extends Dialog {

    private onClickListener mListener;

    public DialogPermission(Context context, String message, String title, String description) {
        super(context);
        // Must run before setContentView at the end of the constructor, since Android rejects
        // window features requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        int padding = dp(20);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        // The rounded background sits on the content view, not the window, so its corners show
        // once the window background is made transparent.
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(12));
        content.setBackground(background);

        // The order of the addText calls is the vertical order on screen: title, then message,
        // then description.
        TextView txtTitle = addText(content, title, 18);
        txtTitle.setTypeface(Typeface.DEFAULT_BOLD);
        addText(content, message, 15);
        addText(content, description, 14);

        Button btnPermitir = new Button(context);
        btnPermitir.setText("Permitir");
        btnPermitir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means the dialog is already closing when the listener runs, for
                // example when it opens a settings screen.
                dismiss();
                mListener.onClick();
            }
        });
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.END;
        buttonParams.topMargin = dp(16);
        content.addView(btnPermitir, buttonParams);

        setContentView(content);
        // Without this, the default dialog window background would show behind the card's rounded
        // corners.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setOnClickListener(onClickListener listener) {
        mListener = listener;
    }

    private TextView addText(LinearLayout parent, String text, int sizeSp) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        textView.setTextColor(Color.DKGRAY);
        // GONE, unlike INVISIBLE, makes LinearLayout skip the view, so an empty text also leaves
        // no 8 dp gap.
        if (text.isEmpty()) {
            textView.setVisibility(View.GONE);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(8);
        parent.addView(textView, params);
        return textView;
    }

    /**
     * Converts dp to pixels with the screen density and truncates. For example, 20 dp at density
     * 1.5 gives 30 px.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getContext().getResources().getDisplayMetrics());
    }

    public interface onClickListener {
        void onClick();
    }
}
