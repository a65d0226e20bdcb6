/*
 * Stand-in for the single-input form library's text step: a typed value, checked by its
 * validator.
 */
package com.heinrichreimersoftware.singleinputform.steps;

import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

public class TextStep extends Step {
    private int inputType;
    private Validator validator;
    private TextView.OnEditorActionListener editorActionListener;

    /** Decides whether a typed text is accepted. */
    public interface Validator {
        boolean validate(String text);
    }

    private TextStep(String key) {
        super(key);
    }

    /** The text that the step with this key kept in the form's data. */
    public static String text(Bundle data, String key) {
        return data.getString(key);
    }

    @Override
    public void onShow(EditText input) {
        input.setInputType(inputType);
        input.setOnEditorActionListener(editorActionListener);
    }

    @Override
    public boolean validate(String text) {
        return validator == null || validator.validate(text);
    }

    public static class Builder {
        private final TextStep step;

        public Builder(Context context, String key) {
            step = new TextStep(key);
        }

        public Builder titleResId(int resId) {
            step.titleResId = resId;
            return this;
        }

        public Builder detailsResId(int resId) {
            step.detailsResId = resId;
            return this;
        }

        public Builder errorResId(int resId) {
            step.errorResId = resId;
            return this;
        }

        public Builder inputType(int inputType) {
            step.inputType = inputType;
            return this;
        }

        public Builder validator(Validator validator) {
            step.validator = validator;
            return this;
        }

        /** Listener for the keyboard's action key while this step is shown. */
        public Builder textWatcher(TextView.OnEditorActionListener listener) {
            step.editorActionListener = listener;
            return this;
        }

        public TextStep build() {
            return step;
        }
    }
}
