package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.galrevik.cityguide.CityGuide;

/**
 * Edits the engine's text field (speechBuffer). Every key goes to the engine through
 * enqueueSystemMessage with the text and cursor it should leave; the engine's echo
 * (updateSpeechText) confirms it or puts its text back here through setText.
 */
public final class InputDialog extends Dialog implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener {
    public final CityGuide activity;
    public final EditText editText;
    private final Button leftButton;
    // Set when the user closes the dialog (back key, tap outside), for DismissListener.
    public boolean canceled;
    // The engine's cursor once every queued key has gone through.
    private int cursor;
    // Set while setText puts the engine's text in, which is not sent back.
    private boolean updating;

    public InputDialog(Context context, CityGuide activity, String text) {
        super(context);
        this.activity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        leftButton = new Button(context);
        leftButton.setText("\u25c0");
        leftButton.setOnClickListener(this);
        layout.addView(leftButton);
        editText = new EditText(context);
        editText.setSingleLine();
        editText.addTextChangedListener(this);
        editText.setOnEditorActionListener(this);
        layout.addView(editText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button rightButton = new Button(context);
        rightButton.setText("\u25b6");
        rightButton.setOnClickListener(this);
        layout.addView(rightButton);
        setContentView(layout);
        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        editText.requestFocus();
        setText(text);
    }

    // The engine's text replaces the dialog's: keys still queued (from an earlier dialog, or typed
    // after the key the engine's echo disowned) belong to another edit and would never be sent.
    public final void setText(String text) {
        CityGuide.clearQueues();
        updating = true;
        editText.setText(text);
        cursor = Math.min(CityGuide.speechCursor, text.length());
        editText.setSelection(cursor);
        updating = false;
    }

    @Override
    public final void cancel() {
        canceled = true;
        super.cancel();
    }

    // The cursor buttons: left = 1, right = 2.
    @Override
    public final void onClick(View v) {
        String text = CityGuide.speechBuffer;
        if (v == leftButton) {
            if (cursor > 0) {
                CityGuide.enqueueSystemMessage(activity, text, --cursor, 1);
            }
        } else if (cursor < text.length()) {
            CityGuide.enqueueSystemMessage(activity, text, ++cursor, 2);
        }
    }

    // Enter (the input method's action, or the key going down) is character 13.
    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
            CityGuide.enqueueSystemMessage(activity, CityGuide.speechBuffer, cursor, 13);
        }
        return true;
    }

    // An edit replaces count characters at start: the engine's cursor is first moved behind them
    // (on the old text, which the cursor keys move the selection in).
    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (updating) {
            return;
        }
        int end = start + count;
        while (cursor > end) {
            CityGuide.enqueueSystemMessage(activity, CityGuide.speechBuffer, --cursor, 1);
        }
        while (cursor < end) {
            CityGuide.enqueueSystemMessage(activity, CityGuide.speechBuffer, ++cursor, 2);
        }
    }

    // ... then they are erased with backspaces (character 8) and the new ones typed. Leading
    // characters the edit keeps (an input method's composing word growing) are not sent again.
    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        if (updating) {
            return;
        }
        String text = CityGuide.speechBuffer;
        int same = 0;
        while (same < before && same < count && text.charAt(start + same) == s.charAt(start + same)) {
            same++;
        }
        for (int i = same; i < before; i++) {
            cursor--;
            text = text.substring(0, cursor) + text.substring(cursor + 1);
            CityGuide.enqueueSystemMessage(activity, text, cursor, 8);
        }
        for (int i = same; i < count; i++) {
            char ch = s.charAt(start + i);
            text = text.substring(0, cursor) + ch + text.substring(cursor);
            cursor++;
            CityGuide.enqueueSystemMessage(activity, text, cursor, ch);
        }
        CityGuide.speechBuffer = text;
        CityGuide.speechCursor = cursor;
    }

    @Override
    public final void afterTextChanged(Editable s) {
    }
}
