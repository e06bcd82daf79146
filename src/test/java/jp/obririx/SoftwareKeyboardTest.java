/*
 * Drives SoftwareKeyboard's input dialog on a launched activity. show posts the dialog to the main
 * looper; the test idles, finds the EditText by SoftwareKeyboard.id.EDIT_TEXT, types into it, then
 * confirms or cancels and reads isDone and getText. The checks pin the order of the field's
 * filters: the length cut comes before character filtering, and caps conversion also comes first.
 * getText keeps the default text until the dialog closes through OK, the Done action or cancel.
 */
package jp.obririx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.text.InputType;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SoftwareKeyboardTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = GameStart.launch();
    }

    /**
     * isDone must be false right after show, before the looper runs; idling then creates the
     * dialog. The field comes from the latest dialog, so each call replaces the one checked
     * before.
     */
    private EditText open(String text, int type, int maxlen) {
        SoftwareKeyboard.show(activity, text, type, maxlen);
        assertFalse(SoftwareKeyboard.isDone());
        shadowOf(Looper.getMainLooper()).idle();
        return (EditText) ShadowDialog.getLatestDialog().findViewById(SoftwareKeyboard.id.EDIT_TEXT);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void typedTextIsFilteredAndCopiedOnOk() {
        EditText edit = open("xyz", SoftwareKeyboard.TYPE_NORMAL, 6);
        assertEquals("xyz", edit.getText().toString());

        // The six chars kept are 'a', the emoji's two surrogate halves, 'b', the newline and 'c'.
        edit.setText("a\uD83D\uDE00b\ncdefg");
        assertEquals("abc", edit.getText().toString()); // cut to 6 chars, then emoji and newline dropped
        // Typing alone does not change the result; it still holds the default.
        assertEquals("xyz", SoftwareKeyboard.getText());
        ((ViewGroup) edit.getParent()).getChildAt(1).performClick();
        // Child 1 of the field's parent is clicked as OK; the text is copied only after the main
        // looper runs.
        idle();

        assertTrue(SoftwareKeyboard.isDone());
        assertEquals("abc", SoftwareKeyboard.getText());
    }

    @Test
    public void eachTypeFiltersItsCharacters() {
        EditText edit = open("", SoftwareKeyboard.TYPE_ALPHABET, 0);
        // maxlen 0 means no cut. This type keeps letters, digits, spaces, the apostrophe and the
        // dot, and drops 'é', '-' and ','.
        edit.setText("It's 9.5 é-ok, longer than five");
        assertEquals("It's 9.5 ok longer than five", edit.getText().toString());

        edit = open("", SoftwareKeyboard.TYPE_ALPHABET_CAPS, 4);
        assertTrue((edit.getInputType() & InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS) != 0);
        // Unlike TYPE_ALPHABET, this type also drops the digit, so only "AB" is left.
        edit.setText("a-b9cd");
        assertEquals("AB", edit.getText().toString()); // "A-B9" after caps and length, then filtered

        edit = open("", SoftwareKeyboard.TYPE_PASSWORD, 0);
        // Password and number types are checked only by input type, not by filtering.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, edit.getInputType());

        edit = open("", SoftwareKeyboard.TYPE_NUMBER, 0);
        assertEquals(InputType.TYPE_CLASS_NUMBER, edit.getInputType());
    }

    @Test
    public void doneActionCopiesTextAndCancelKeepsDefault() {
        EditText edit = open("first", SoftwareKeyboard.TYPE_ALPHABET, 0);
        edit.setText("typed");
        // The Done editor action alone closes the dialog and copies the typed text.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertTrue(SoftwareKeyboard.isDone());
        assertEquals("typed", SoftwareKeyboard.getText());

        edit = open("second", SoftwareKeyboard.TYPE_ALPHABET, 0);
        edit.setText("discarded");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cancel leaves the default "second" as the result, even though the field held other text.
        dialog.cancel();
        idle();
        assertTrue(SoftwareKeyboard.isDone());
        assertEquals("second", SoftwareKeyboard.getText());
    }
}
