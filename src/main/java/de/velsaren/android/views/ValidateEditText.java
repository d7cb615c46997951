package de.velsaren.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import de.velsaren.android.R;

import java.util.regex.Pattern;

/**
 * Edit text that checks its own input against a length range and an optional pattern, set once
 * with initInputValidator and checked with isInputValid. Without initInputValidator every input
 * passes.
 */
public class ValidateEditText extends EditText {

    private Pattern pattern = null;
    private int minLength = 0;
    /**
     * Null means no upper limit.
     */
    private Integer maxLength = null;

    public ValidateEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ValidateEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the rules for isInputValid: the trimmed text must be at least minLength and, when
     * maxLength is not null, at most maxLength characters long; a non-null pattern must match a
     * non-empty text (an empty text is left to minLength).
     */
    public void initInputValidator(Pattern pattern, int minLength, Integer maxLength) {
        this.pattern = pattern;
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    /**
     * Checks the current text. With showError a failing field gets its error message (required
     * when empty, not valid otherwise) and a passing field has its error cleared.
     */
    public boolean isInputValid(boolean showError) {
        // Callers read the values trimmed, so blanks alone do not count as input.
        String text = getText().toString().trim();
        int errorResId = 0;
        // Example with minLength 2 and maxLength 5: "" gives required, "a" and "abcdef" give not
        // valid. With minLength 0 an empty text passes this check.
        if (text.length() < minLength || (maxLength != null && text.length() > maxLength)) {
            errorResId = text.length() == 0 ? R.string.this_field_is_required : R.string.input_is_not_valid;
        } else if (pattern != null && text.length() > 0 && !pattern.matcher(text).matches()) {
            errorResId = R.string.input_is_not_valid;
        }
        if (showError) {
            // Null clears an error shown by an earlier check.
            setError(errorResId != 0 ? getResources().getString(errorResId) : null);
        }
        return errorResId == 0;
    }
}
