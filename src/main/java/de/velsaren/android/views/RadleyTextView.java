package de.velsaren.android.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view in the Radley font (assets/fonts/Radley.ttf), used for the critics' ratings.
 */
public class RadleyTextView extends TextView {

    private static final String FONT_PATH = "fonts/Radley.ttf";

    /** Loaded once from the assets and shared by all instances. */
    private static Typeface radleyTypeface = null;

    public RadleyTextView(Context context) {
        super(context);
        init();
    }

    public RadleyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The layout editor cannot read the app's assets.
        if (isInEditMode()) {
            // The preview then keeps the default font.
            return;
        }
        setTypeface(getRadleyTypeface(getContext()));
    }

    /**
     * Synchronized so concurrent first calls create only one Typeface. The application context's
     * assets keep the shared field from holding an activity.
     */
    private static synchronized Typeface getRadleyTypeface(Context context) {
        if (radleyTypeface == null) {
            radleyTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), FONT_PATH);
        }
        return radleyTypeface;
    }
}
