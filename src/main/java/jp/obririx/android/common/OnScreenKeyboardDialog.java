/*
 * Shows a dialog at the bottom of the screen with a single-line text field and an OK button,
 * without dimming what lies behind it, and hands back the result through static fields that other
 * code can poll. showOnScreenKeyboard stores the initial text in sString, clears sIsDone and
 * builds the dialog on the UI thread, and the constructor reads sString back as the field's
 * starting text. When the dialog shows, the field gets an input type, text watchers and filters
 * chosen by type and maxlen. OK or the IME Done action copies the edited text into sString, and
 * any dismissal sets sIsDone.
 */
package jp.obririx.android.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class OnScreenKeyboardDialog extends Dialog {
	static final String TAG = "OSKDialog";
	
	private Context mContext;
	private EditText mEditText;
	
	/**
	 * All instances share these fields. They are volatile so that a thread polling getText and
	 * isDone sees the values written on the UI thread.
	 */
	public static volatile String sString;
	public static volatile boolean sIsDone;
	
	/**
	 * View ID given to the text field so that the show listener can find it again with
	 * findViewById.
	 */
	public class id{
		public static final int EDIT_TEXT = 1;
	}
	
	// 入力チェック TYPE
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_ALPHABET = 1;
	public static final int TYPE_ALPHABET_CAPS = 2;
	public static final int TYPE_PASSWORD = 3;
	public static final int TYPE_NUMBER = 4;
	
	/**
	 * Needs sString set beforehand, as showOnScreenKeyboard does, because it becomes the field's
	 * initial text. FEATURE_NO_TITLE must be requested before setContentView.
	 */
	public OnScreenKeyboardDialog(Context context){
		super(context);
		mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		View v = createOnScreenKeyboardView(sString);
		getWindow().setGravity(Gravity.BOTTOM );
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		setContentView(v);
	}
	
	View createOnScreenKeyboardView(String text) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = getWindow().getWindowManager();
		Display disp = wm.getDefaultDisplay();
		disp.getMetrics(metrics);
		
		// The field is 70% of the display width, so a display 1080 px wide gives a field of 756
		// px.
		int w =(int)(metrics.widthPixels * 0.7f);
		
		//背景を透明にする
		android.graphics.drawable.ColorDrawable d = new android.graphics.drawable.ColorDrawable();
		// Alpha 0 makes the window background transparent, so only the field and the button are
		// visible.
		d.setAlpha(0);
		getWindow().setBackgroundDrawable(d);
		
		LinearLayout ll = new LinearLayout(mContext);
		LinearLayout.LayoutParams params 
			= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.setLayoutParams(params);
		
		mEditText = new EditText(mContext);
		mEditText.setId(id.EDIT_TEXT);
		mEditText.setText(text);
		LinearLayout.LayoutParams textParams
			= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		textParams.weight = 1f;
		textParams.width = w;
		mEditText.setLayoutParams(textParams);
		mEditText.setSingleLine(true);
		// 表示時にテキストを選択状態にする
		mEditText.selectAll();
		
		Button btn = new Button(mContext);
		// Uses the platform's own "ok" string resource, looked up by name in the android package.
		int res_id = mContext.getResources().getIdentifier("ok", "string", "android");
		btn.setText(res_id);
		ll.addView(mEditText);
		ll.addView(btn);
		
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	    	@Override
	    	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	    		// Only the Done action closes the dialog. Returning false for any other action
	    		// leaves it to default handling.
	    		if( actionId == EditorInfo.IME_ACTION_DONE ){// 完了ボタン
	    			closeDialog();
	    			return true;
	    		}
	    		return false;
	    	}
	    });
		
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				closeDialog();
			}
		});
		
		return ll;
	}
	
	/**
	 * The text is copied only here. A cancel, such as the back key, leaves sString holding the
	 * initial text, while the dismiss listener still sets sIsDone.
	 */
	void closeDialog() {
		dismiss();
		// EditText内のテキストを取得
		sString = mEditText.getEditableText().toString();			
	}
	
	public static void showOnScreenKeyboard(final Context context, String str, final int type) {
		showOnScreenKeyboard( context, str, type, 0 );
	}

	public static void showOnScreenKeyboard(final Context context, String str, final int type, final int maxlen) {
		// A null str throws NullPointerException here, before any dialog is built. The context
		// must be an Activity because of the cast below.
		sString = new String(str);
		sIsDone = false;
		
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				final Dialog dlg = new OnScreenKeyboardDialog(context);
				dlg.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialogInterface) {
						// The field is configured on show, after the constructor has already set
						// its initial text.
						EditText edittext = dlg.findViewById(id.EDIT_TEXT);
						ArrayList<InputFilter> inputFilter = new ArrayList<InputFilter>();

						// A type outside the five constants matches no case and gets no watcher or
						// input type, so only maxlen applies.
						switch (type) {
						case TYPE_NORMAL:// BMP only
							edittext.addTextChangedListener(new BmpOnlyTextWatcher());
							break;
						case TYPE_ALPHABET:
							edittext.addTextChangedListener(new AlphabetOnlyFormattingTextWatcher());
							break;
						case TYPE_ALPHABET_CAPS:
							edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
							edittext.addTextChangedListener(new AlphabetCapsOnlyFormattingTextWatcher());
							inputFilter.add(new InputFilter.AllCaps());
							break;
						case TYPE_PASSWORD:
							edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
							break;
						case TYPE_NUMBER:
							edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
							break;
						}

						// A maxlen of zero or less means no length limit. For example,
						// TYPE_ALPHABET_CAPS with a maxlen of 8 ends with the filters AllCaps and
						// LengthFilter(8).
						if (maxlen > 0) {
							inputFilter.add(new InputFilter.LengthFilter(maxlen));
						}
						// setFilters replaces the field's whole filter array, so it is skipped
						// when nothing was collected.
						if (inputFilter.size() > 0) {
							edittext.setFilters(inputFilter.toArray(new InputFilter[0]));
						}
						
						InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
						// The soft keyboard is requested only once the dialog window is showing.
						imm.showSoftInput(edittext, InputMethodManager.SHOW_IMPLICIT);
					}
				});
				// Cancel needs no action here, because the dismiss that follows still sets
				// sIsDone.
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
					}
				});
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						sIsDone = true;
					}
				});
				dlg.show();
			}
		});
	}
	
	/**
	 * Holds the finished result only once isDone returns true. Before that it holds the initial
	 * text.
	 */
	public static String getText(){
		return sString;		
	}
	
	public static boolean isDone(){
		return sIsDone;
	}

	// 入力文字チェック（英数字・ピリオド・空白・アポストロフィのみ）
	public static class AlphabetOnlyFormattingTextWatcher implements TextWatcher {
		/**
		 * Guards against reentry. Deleting from s inside afterTextChanged fires afterTextChanged
		 * again, and that nested call returns at once.
		 */
		boolean mFormatting = false;

		public AlphabetOnlyFormattingTextWatcher() {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		public void afterTextChanged(Editable s) {
			if (mFormatting) {
				return;
			}

			mFormatting = true;

			// i advances only when a character is kept, because a delete shifts the next character
			// into position i. For example, with "a#b": 'a' is kept, '#' is deleted, and then 'b'
			// is checked at index 1.
			for (int i = 0; i < s.length();) {
				char uc = s.charAt(i);

				// Keeps digits, ASCII letters, period, space and apostrophe.
				if (String.valueOf(uc).matches("[0-9a-zA-Z\\. \']")) {

				} else {
					s.delete(i, i + 1);
					continue;
				}

				++i;
			}

			mFormatting = false;
		}
	}

	// 入力文字チェック（大文字英字・ピリオド・空白のみ）
	public static class AlphabetCapsOnlyFormattingTextWatcher implements TextWatcher {
		/**
		 * Uses the same reentry guard and scan as AlphabetOnlyFormattingTextWatcher, with a
		 * narrower set of allowed characters.
		 */
		boolean mFormatting = false;

		public AlphabetCapsOnlyFormattingTextWatcher() {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		public void afterTextChanged(Editable s) {
			if (mFormatting) {
				return;
			}

			mFormatting = true;

			for (int i = 0; i < s.length();) {
				char uc = s.charAt(i);

				// Keeps only uppercase ASCII letters, period and space. This watcher deletes
				// lowercase letters rather than converting them; the AllCaps filter set alongside
				// it converts typed input first.
				if (String.valueOf(uc).matches("[A-Z\\. ]")) {

				} else {
					s.delete(i, i + 1);
					continue;
				}

				++i;
			}

			mFormatting = false;
		}
	}

	// サロゲートペア削除
	// 制御文字削除
	public static class BmpOnlyTextWatcher implements TextWatcher {
		boolean mFormatting = false;

		public BmpOnlyTextWatcher() {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		public void afterTextChanged(Editable s) {
			if (mFormatting) {
				return;
			}

			mFormatting = true;

			for (int i = 0; i < s.length();) {
				char uc = s.charAt(i);

				// Each half of a surrogate pair is removed on its own pass, so a character outside
				// the Basic Multilingual Plane disappears entirely. ISO control characters
				// (U+0000–U+001F and U+007F–U+009F) are removed too.
				if (Character.isHighSurrogate(uc) || Character.isLowSurrogate(uc) || Character.isISOControl(uc)) {
					s.delete(i, i + 1);
					continue;
				}

				++i;
			}

			mFormatting = false;
		}
	}
	
}
