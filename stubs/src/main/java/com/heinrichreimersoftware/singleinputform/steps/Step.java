/*
 * Stand-in for the single-input form library's step: one value of the form, with its key and
 * the texts shown with it.
 */
package com.heinrichreimersoftware.singleinputform.steps;

import android.widget.EditText;

public abstract class Step {
    private final String key;
    int titleResId;
    int detailsResId;
    int errorResId;

    Step(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public int getDetailsResId() {
        return detailsResId;
    }

    public int getErrorResId() {
        return errorResId;
    }

    /** Sets up the form's input for this step. */
    public abstract void onShow(EditText input);

    /** True when the text may be kept. */
    public abstract boolean validate(String text);
}
