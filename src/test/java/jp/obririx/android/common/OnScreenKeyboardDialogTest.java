package jp.obririx.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import jp.obririx.UEFAFLICK.NativeLibLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OnScreenKeyboardDialogTest {
	private final NativeLibLoader game = Robolectric.buildActivity(NativeLibLoader.class).setup().get();

	/** Shows the keyboard, types text into it and returns its field. */
	private EditText type(String first, int type, int maxlen, String typed) {
		OnScreenKeyboardDialog.showOnScreenKeyboard(game, first, type, maxlen);
		shadowOf(Looper.getMainLooper()).idle();
		EditText edit = ShadowDialog.getLatestDialog().findViewById(OnScreenKeyboardDialog.id.EDIT_TEXT);
		assertEquals(first, edit.getText().toString());
		edit.setText(typed);
		return edit;
	}

	@Test
	public void okReturnsTheEditedText() {
		OnScreenKeyboardDialog.showOnScreenKeyboard(game, "abc", OnScreenKeyboardDialog.TYPE_NORMAL);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		EditText edit = dialog.findViewById(OnScreenKeyboardDialog.id.EDIT_TEXT);
		assertEquals("abc", edit.getText().toString());
		edit.setText("abcd");
		assertFalse(OnScreenKeyboardDialog.isDone());
		((ViewGroup) edit.getParent()).getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertTrue(OnScreenKeyboardDialog.isDone());
		assertEquals("abcd", OnScreenKeyboardDialog.getText());
	}

	@Test
	public void inputTypesFilterAndLimitTheText() {
		assertEquals("ab.c 1'", type("", OnScreenKeyboardDialog.TYPE_ALPHABET, 0, "a-b.c 1'é!").getText().toString());
		assertEquals("AB.C", type("", OnScreenKeyboardDialog.TYPE_ALPHABET_CAPS, 0, "ab.c1'").getText().toString());
		assertEquals("a\u00e9b", type("", OnScreenKeyboardDialog.TYPE_NORMAL, 0, "a\u00e9\u0007b\ud83d\ude00").getText().toString());
		assertEquals("abc", type("", OnScreenKeyboardDialog.TYPE_NORMAL, 3, "abcdef").getText().toString());
	}

	@Test
	public void backKeyCancelKeepsTheFirstText() {
		type("first", OnScreenKeyboardDialog.TYPE_NORMAL, 0, "second");
		ShadowDialog.getLatestDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(OnScreenKeyboardDialog.isDone());
		assertEquals("first", OnScreenKeyboardDialog.getText());
	}
}
