/*
 * Tests ValidateEditText's rules through isInputValid, which checks the current text.
 * initInputValidator sets a pattern, a minimum length and an optional maximum. With showError
 * false the check only answers; with true it also sets or clears the field's error, using one of
 * two string resources.
 */
package de.velsaren.android.views;

import android.util.Patterns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.velsaren.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The input rules of ValidateEditText: length bounds on the trimmed text, the pattern only for a
 * non-empty text, and the error it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ValidateEditTextTest {

	/**
	 * JUnit creates a new instance for each test method, so every test gets a fresh field.
	 * Robolectric's empty attribute set stands in for inflation without attributes.
	 */
	private final ValidateEditText field = new ValidateEditText(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());

	private boolean valid(String text) {
		field.setText(text);
		// false: validity only, with no error shown.
		return field.isInputValid(false);
	}

	@Test
	public void lengthBoundsApplyToTheTrimmedText() {
		// Before initInputValidator is called, even the empty text is valid.
		assertTrue("no rules: all passes", valid(""));

		field.initInputValidator(null, 3, 3);
		assertFalse(valid(""));
		assertFalse(valid("12"));
		// Surrounding spaces are trimmed before counting, so " 12 " counts 2 and " 123 " counts 3.
		assertFalse(valid(" 12 "));
		assertTrue(valid("123"));
		assertTrue(valid(" 123 "));
		assertFalse(valid("1234"));

		// Each call replaces the earlier rules, and null as the maximum means there is no upper
		// bound.
		field.initInputValidator(null, 6, null);
		assertTrue("no upper bound", valid("123456789012345"));
	}

	@Test
	public void patternIsCheckedOnlyForNonEmptyText() {
		// With minimum 0 and a pattern, the empty text skips the pattern and passes.
		field.initInputValidator(Patterns.PHONE, 0, null);
		assertTrue(valid(""));
		assertTrue(valid("089 123456"));
		assertFalse(valid("Berlin"));

		// With minimum 1, the empty text fails on length even though the pattern is skipped.
		field.initInputValidator(Patterns.EMAIL_ADDRESS, 1, null);
		assertFalse("empty stays required", valid(""));
		assertTrue(valid("anna.becker@example.com"));
	}

	@Test
	public void errorIsShownAndCleared() {
		field.initInputValidator(Patterns.EMAIL_ADDRESS, 1, 40);
		String required = field.getResources().getString(R.string.this_field_is_required);
		String notValid = field.getResources().getString(R.string.input_is_not_valid);

		// Spaces only trim to the empty text, so the required message is shown, not the invalid
		// one.
		field.setText("  ");
		assertFalse(field.isInputValid(true));
		assertEquals(required, String.valueOf(field.getError()));
		field.setText("anna.becker");
		assertFalse(field.isInputValid(true));
		assertEquals(notValid, String.valueOf(field.getError()));
		// The text is 45 characters, over the maximum of 40, and a too-long text also shows the
		// invalid message.
		field.setText("anna.becker.with.a.very.long.name@example.com");
		assertFalse(field.isInputValid(true));
		assertEquals("too long", notValid, String.valueOf(field.getError()));

		field.setText("anna.becker@example.com");
		// A valid text checked with showError clears the earlier error back to null.
		assertTrue(field.isInputValid(true));
		assertNull(field.getError());

		field.setText("");
		assertFalse(field.isInputValid(false));
		assertNull("no error without showError", field.getError());
	}
}
