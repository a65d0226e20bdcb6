/*
 * Stand-in for the single-input form library: a screen that asks for one value at a time. Each
 * step shows its title, details and one input; the next button (or the step's editor action)
 * checks the input with the step's validator, shows the step's error when it is refused, and
 * otherwise keeps the text in the form's Bundle under the step's key. After the last step the
 * finished view replaces the form and onFormFinished gets the Bundle.
 */
package com.heinrichreimersoftware.singleinputform;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.heinrichreimersoftware.singleinputform.steps.Step;

import java.util.List;

public abstract class SingleInputFormActivity extends AppCompatActivity {
    /** Index of the step on screen. */
    protected int stepIndex;

    private List<Step> steps;
    private final Bundle data = new Bundle();
    private boolean finished;
    private View form;
    private TextView title, details, error;
    private EditText input;
    private ViewGroup finishedContainer;

    /** The steps of the form, in order. Called from onCreate, after the layout is set. */
    protected abstract List<Step> onCreateSteps();

    /** The view shown after the last step. */
    protected abstract View onCreateFinishedView(LayoutInflater inflater, ViewGroup container);

    /** Called with every step's text, under the steps' keys, after the last step. */
    protected abstract void onFormFinished(Bundle data);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_input_form);
        form = findViewById(R.id.sifForm);
        title = findViewById(R.id.sifTitle);
        details = findViewById(R.id.sifDetails);
        error = findViewById(R.id.sifError);
        input = findViewById(R.id.sifInput);
        finishedContainer = findViewById(R.id.sifFinished);
        findViewById(R.id.sifNext).setOnClickListener(v -> nextStep());

        steps = onCreateSteps();
        if (steps.isEmpty()) {
            form.setVisibility(View.GONE);
        } else {
            showStep();
        }
    }

    /** Checks the current step and moves on to the next one, or finishes the form. */
    protected void nextStep() {
        if (finished || steps.isEmpty()) {
            return;
        }
        Step step = steps.get(stepIndex);
        String text = input.getText().toString();
        if (!step.validate(text)) {
            error.setText(step.getErrorResId());
            error.setVisibility(View.VISIBLE);
            return;
        }
        data.putString(step.getKey(), text);
        if (stepIndex < steps.size() - 1) {
            stepIndex++;
            showStep();
        } else {
            finished = true;
            form.setVisibility(View.GONE);
            finishedContainer.removeAllViews();
            finishedContainer.addView(onCreateFinishedView(getLayoutInflater(), finishedContainer));
            finishedContainer.setVisibility(View.VISIBLE);
            onFormFinished(data);
        }
    }

    /** Goes back one step; from the finished view, back to the last step. */
    protected void previousStep() {
        if (finished) {
            finished = false;
            finishedContainer.setVisibility(View.GONE);
            form.setVisibility(View.VISIBLE);
        } else if (stepIndex > 0) {
            stepIndex--;
        } else {
            return;
        }
        showStep();
    }

    private void showStep() {
        Step step = steps.get(stepIndex);
        title.setText(step.getTitleResId());
        details.setText(step.getDetailsResId());
        error.setVisibility(View.GONE);
        step.onShow(input);
        input.setImeOptions(stepIndex < steps.size() - 1 ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
        input.setText(data.getString(step.getKey(), ""));
        input.requestFocus();
    }
}
