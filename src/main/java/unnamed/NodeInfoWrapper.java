package unnamed;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;

public final class NodeInfoWrapper {
    /** Extras key of the boolean property bits, as androidx core stores them. */
    public static final String BOOLEAN_PROPERTY_KEY = "androidx.view.accessibility.AccessibilityNodeInfoCompat.BOOLEAN_PROPERTY_KEY";

    public final AccessibilityNodeInfo info;

    public NodeInfoWrapper(AccessibilityNodeInfo info) {
        this.info = info;
    }

    public void setText(CharSequence text) {
        info.setText(text);
    }

    public void setHintText(CharSequence hintText) {
        info.setHintText(hintText);
    }

    /** Sets or clears the property bit (e.g. 4: showing hint text) in the node's extras. */
    public void setBooleanProperty(int property, boolean value) {
        Bundle extras = info.getExtras();
        int bits = extras.getInt(BOOLEAN_PROPERTY_KEY, 0) & ~property;
        extras.putInt(BOOLEAN_PROPERTY_KEY, value ? bits | property : bits);
    }
}
