// Stand-in for material's TextInputLayout, which no served version exposes with these members
// (hintEnabled, startLayout, indicators, endLayout, a public getCounterOverflowDescription()); it
// holds only what unnamed.TextInputLayoutAccessibilityDelegate reads.
package com.google.android.material.textfield;

import android.content.Context;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.LinearLayout;

import unnamed.LabelGroup;
import unnamed.LabelView;
import unnamed.NodeInfoWrapper;

public class TextInputLayout extends LinearLayout {
    public EditText editText;
    public CharSequence hint;
    public CharSequence error;
    public CharSequence placeholderText;
    public int counterMaxLength;
    public CharSequence counterOverflowDescription;
    /** Whether the hint is enabled. */
    public boolean hintEnabled;
    /** The start labels (prefix text and start icon). */
    public LabelGroup startLayout;
    /** The indicators below the field. */
    public Indicators indicators;
    /** The end icons. */
    public EndLayout endLayout;

    public TextInputLayout(Context context) {
        super(context);
    }

    public EditText getEditText() {
        return editText;
    }

    public CharSequence getHint() {
        return hint;
    }

    public CharSequence getError() {
        return error;
    }

    public CharSequence getPlaceholderText() {
        return placeholderText;
    }

    public int getCounterMaxLength() {
        return counterMaxLength;
    }

    public CharSequence getCounterOverflowDescription() {
        return counterOverflowDescription;
    }

    public static final class Indicators {
        /** The helper text label, null when not shown. */
        public LabelView helperTextView;
    }

    public static final class EndLayout {
        public EndIconDelegate activeDelegate;

        public EndIconDelegate getActiveDelegate() {
            return activeDelegate;
        }
    }

    /** Accessibility hooks of the active end icon; the plain icon adds nothing. */
    public static class EndIconDelegate {
        public void onInitializeAccessibilityNodeInfo(NodeInfoWrapper info) {
        }

        public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
        }
    }
}
