/*
 * Robolectric tests for the input dialog that the engine opens and closes with kbd commands. Each
 * edit the user makes goes to the engine as a character or key message. The engine's echoes, set
 * through ShadowCityGuide.editText and sent as EditTextChanged, tell the dialog which text it
 * holds. keys() filters the recorded calls down to those messages so that their order can be
 * compared.
 */
package net.galrevik.cityguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.InputDialog;

/** The engine's text field edited in the input dialog. */
@RunWith(RobolectricTestRunner.class)
public class TextInputTest extends AppRun {
    /** Key downs (272) and characters (274) the engine got, as "id code". */
    static List<String> keys() {
        List<String> keys = new ArrayList<>();
        for (String call : engineCalls("OnNativeSystemMessage")) {
            if (call.matches(".*\\(27[24], .*")) {
                // The id and code start at character 22, just after "OnNativeSystemMessage(", and
                // end at the second comma; "OnNativeSystemMessage(274, 104, ..." gives "274, 104".
                keys.add(call.substring(22, call.indexOf(',', 27)));
            }
        }
        return keys;
    }

    /**
     * Sets the text the engine reports and fires EditTextChanged. The four digits lead the text;
     * after a 0000 echo, the test expects the selection to start at 0.
     */
    void echo(String text) {
        ShadowCityGuide.editText = text;
        engine("EditTextChanged");
    }

    @Test
    public void typingGoesToTheEngineKeyByKeyAsItEchoes() {
        start();
        engine("kbd 1 x");
        InputDialog dialog = activity.inputDialog;
        dialog.editText.append("h");
        dialog.editText.append("i");
        // Only h, character code 104, has reached the engine; i is not sent until the engine
        // echoes h.
        assertEquals(Arrays.asList("274, 104"), keys());
        echo("0001 h");
        echo("0002 hi");
        ViewGroup row = (ViewGroup) dialog.editText.getParent();
        // Two clicks on the row's first child give only one 9472 key down before the next echo;
        // the second click's key down appears later.
        row.getChildAt(0).performClick();
        row.getChildAt(0).performClick();
        assertEquals(Arrays.asList("274, 104", "274, 105", "272, 9472"), keys());
        echo("0001 hi");
        echo("0000 hi");
        assertEquals(0, dialog.editText.getSelectionStart());
        dialog.editText.getText().insert(0, "x");
        dialog.editText.getText().insert(1, "y");
        // the engine disowns x: the dialog takes the text it was sent, y is dropped
        echo("0000 hi");
        assertEquals("xhi", dialog.editText.getText().toString());
        dialog.editText.getText().insert(1, "z");
        // After the echo, the second 9472 key down goes out, then x and z as codes 120 and 122; y
        // is never sent.
        assertEquals(Arrays.asList("274, 104", "274, 105", "272, 9472", "272, 9472", "274, 120", "274, 122"), keys());
    }

    @Test
    public void theEngineClosesTheDialogOrTheUserCancelsIt() {
        start();
        engine("kbd 1 x", "kbd 8 a b");
        assertEquals("a b", activity.inputDialog.editText.getText().toString());
        // kbd 8 filled the dialog with a b, and kbd 0 closes it and clears inputDialog.
        engine("kbd 0");
        assertFalse(activity.inputDialog != null);
        engine("kbd 1 x");
        InputDialog dialog = activity.inputDialog;
        // A user cancel hides the dialog, clears inputDialog and sends the engine a single key
        // down with code 27.
        dialog.cancel();
        pump();
        assertFalse(dialog.isShowing());
        assertNull(activity.inputDialog);
        assertEquals(Arrays.asList("272, 27"), keys());
    }
}
