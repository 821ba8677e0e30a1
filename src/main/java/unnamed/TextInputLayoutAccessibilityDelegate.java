/*
 * Fills the accessibility node of a TextInputLayout after the platform delegate has run, so values
 * set here replace any it set for the same fields. The spoken text falls back from typed text to
 * hint to placeholder. From API 26 the hint goes into the node's hint field, and before that into
 * the text. The error comes from the error text or else the counter-overflow description. Max
 * length is reported only when the text sits exactly at the counter limit. The end layout's active
 * delegate adds its info last and also receives each populated event.
 */
package unnamed;

import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

/**
 * TextInputLayout의 입력 텍스트, 힌트, 오류 메시지 등을 접근성 서비스에 제공하는 델리게이트.
 */
public final class TextInputLayoutAccessibilityDelegate extends AccessibilityDelegateBase {

    public final TextInputLayout textInputLayout;

    public TextInputLayoutAccessibilityDelegate(TextInputLayout textInputLayout) {
        this.textInputLayout = textInputLayout;
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View view, NodeInfoWrapper info) {
        AccessibilityNodeInfo accessibilityNodeInfo = info.info;
        this.platformDelegate.onInitializeAccessibilityNodeInfo(view, accessibilityNodeInfo);

        // TextInputLayout에 접근성 정보 설정
        CharSequence inputText = null;
        EditText editText = textInputLayout.getEditText();
        if (editText != null) {
            inputText = editText.getText();
        }

        CharSequence hintText = textInputLayout.getHint();
        CharSequence errorText = textInputLayout.getError();
        CharSequence placeholderText = textInputLayout.getPlaceholderText();
        int maxLength = textInputLayout.getCounterMaxLength();
        CharSequence counterOverflowMessage = textInputLayout.getCounterOverflowDescription();

        boolean isInputTextEmpty = TextUtils.isEmpty(inputText);
        boolean isHintTextEmpty = TextUtils.isEmpty(hintText);
        boolean hintTextEnabled = textInputLayout.hintEnabled;
        boolean isErrorTextEmpty = TextUtils.isEmpty(errorText);
        
        boolean showError = !(isErrorTextEmpty && TextUtils.isEmpty(counterOverflowMessage));
        String hintDescription = !isHintTextEmpty ? hintText.toString() : "";
        
        LabelGroup startLayout = textInputLayout.startLayout;
        View prefixTextView = startLayout.primaryView;

        // A visible prefix view both labels this node and is read before it; otherwise the start
        // icon view is read before it.
        if (prefixTextView.getVisibility() == View.VISIBLE) {
            accessibilityNodeInfo.setLabelFor(prefixTextView);
            accessibilityNodeInfo.setTraversalAfter(prefixTextView);
        } else {
            View startIconView = startLayout.secondaryView;
            accessibilityNodeInfo.setTraversalAfter(startIconView);
        }

        if (!isInputTextEmpty) {
            info.setText(inputText);
        } else if (!TextUtils.isEmpty(hintDescription)) {
            info.setText(hintDescription);
            // With the floating hint off, the placeholder is appended: hint "Amount" and
            // placeholder "0.00" give "Amount, 0.00".
            if (!hintTextEnabled && placeholderText != null) {
                info.setText(hintDescription + ", " + placeholderText);
            }
        } else if (placeholderText != null) {
            info.setText(placeholderText);
        }

        if (!TextUtils.isEmpty(hintDescription)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                info.setHintText(hintDescription);
            } else {
                // Below API 26 there is no hint field, so a typed "12" and hint "Amount" become
                // the text "12, Amount", replacing the text set above.
                if (!isInputTextEmpty) {
                    hintDescription = inputText + ", " + hintDescription;
                }
                info.setText(hintDescription);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                accessibilityNodeInfo.setShowingHintText(isInputTextEmpty);
            } else {
                info.setBooleanProperty(4, isInputTextEmpty);
            }
        }
        
        // Example with counter max 10: a 10-character text reports 10, while 9 characters or no
        // EditText report -1.
        if (inputText == null || inputText.length() != maxLength) {
            maxLength = -1;
        }
        accessibilityNodeInfo.setMaxTextLength(maxLength);
        
        if (showError) {
            // The error text wins over the overflow description when both are present.
            CharSequence errorDescription = isErrorTextEmpty ? counterOverflowMessage : errorText;
            accessibilityNodeInfo.setError(errorDescription);
        }
        
        LabelView helperTextView = textInputLayout.indicators.helperTextView;
        if (helperTextView != null) {
            accessibilityNodeInfo.setLabelFor(helperTextView);
        }
        
        // Runs after everything above, on the same filled wrapper.
        textInputLayout.endLayout.getActiveDelegate().onInitializeAccessibilityNodeInfo(info);
    }

    @Override
    public final void onPopulateAccessibilityEvent(View view, AccessibilityEvent event) {
        super.onPopulateAccessibilityEvent(view, event);
        textInputLayout.endLayout.getActiveDelegate().onPopulateAccessibilityEvent(event);
    }
}
