/*
 * Stand-in for the SearchableSpinner library's com.toptoche.searchablespinnerlibrary.SearchableSpinner
 * (the library is not served by any package registry), written for this project: a Spinner with
 * the members this app calls. The title is the spinner's prompt; the button text is not shown.
 */
package com.toptoche.searchablespinnerlibrary;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

public class SearchableSpinner extends AppCompatSpinner {

    public SearchableSpinner(Context context) {
        super(context);
    }

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitle(String title) {
        setPrompt(title);
    }

    public void setPositiveButton(String text) {
    }
}
