/*
 * Shows a one-line text entry dialog at the bottom of the screen and hands the result back through
 * static fields to callers that poll instead of waiting. show records the default text and clears
 * the done flag, then builds the dialog on the UI thread. The constructor fills the field from
 * that text, and per-type input types, filters and character-stripping watchers are attached once
 * the dialog is shown. The OK button or the Done action copies the text into sString and
 * dismisses, and any dismiss sets sIsDone. All state is static, so overlapping calls share it.
 */
package jp.obririx;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class SoftwareKeyboard extends Dialog {
	static final String TAG = "OSKDialog";

	private Context mContext;
	private EditText mEditText;		///< 入力テキスト
	public static volatile String sString;	///< 入力された文字列
	public static volatile boolean sIsDone;	///< 完了ステート

	public static final int TYPE_NORMAL = 0;		///< BMP文字のみ(制御文字除外)
	public static final int TYPE_ALPHABET = 1;	///<英数字と記号のみ
	public static final int TYPE_ALPHABET_CAPS = 2;	///<大文字アルファベットと記号のみ
	public static final int TYPE_PASSWORD = 3;	///<パスワード
	public static final int TYPE_NUMBER = 4; 	///<数字(10キー)

	/**
	 * Fixed view id given to the EditText so the show listener can find it with findViewById.
	 */
	public class id
	{
		public static final int EDIT_TEXT = 1;
	}

	public SoftwareKeyboard(Context context) {
		super(context);
		mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Reads the static sString, so show must set it before the dialog is built.
		View view = createOnScreenKeyboardView(sString);
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		setContentView(view);
	}

    /**
     * Used for TYPE_NORMAL: removes both halves of any surrogate pair, and so every character
     * outside the Basic Multilingual Plane, as well as control characters such as tab or newline.
     */
    public static class BmpOnlyTextWatcher implements TextWatcher {

		boolean mFormatting;

		public BmpOnlyTextWatcher() {
			mFormatting = false;
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Deleting from s fires afterTextChanged again; this flag makes that nested call
			// return at once.
			if (mFormatting) {
				return;
			}
			mFormatting = true;

			// Scans the whole text, not only the change, so disallowed characters left in the
			// default text are removed at the first edit. The index advances only past kept
			// characters, because a deletion shifts the next one into place: for a, high
			// surrogate, low surrogate, b, both halves are deleted at index 1 and "ab" remains.
			int i = 0;
			while (i < s.length()) {
				char w = s.charAt(i);
				if (Character.isHighSurrogate(w) || Character.isLowSurrogate(w) || Character.isISOControl(w)) {
					s.delete(i, i + 1);
				} else {
					i++;
				}
			}
			mFormatting = false;
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

    /**
     * Used for TYPE_ALPHABET_CAPS: keeps only A to Z, period and space; show also adds an AllCaps
     * filter, so lowercase input is uppercased before this watcher sees it.
     */
    public static class AlphabetCapsOnlyFormattingTextWatcher implements TextWatcher {

		boolean mFormatting;

		public AlphabetCapsOnlyFormattingTextWatcher() {
			mFormatting = false;
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Same reentry guard as in BmpOnlyTextWatcher.
			if (mFormatting) {
				return;
			}
			mFormatting = true;

			int i = 0;
			while (i < s.length()) {
				char w = s.charAt(i);
				// Each char is matched as a one-character string, so "AB1." becomes "AB.".
				if (! String.valueOf(w).matches("[A-Z\\. ]")) {
					s.delete(i, i + 1);
				} else {
					i++;
				}
			}
			mFormatting = false;
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

    /**
     * Used for TYPE_ALPHABET: keeps digits, ASCII letters, period, space and apostrophe.
     */
    public static class AlphabetOnlyFormattingTextWatcher implements TextWatcher {

		boolean mFormatting;

		public AlphabetOnlyFormattingTextWatcher() {
			mFormatting = false;
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (mFormatting) {
				return;
			}
			mFormatting = true;

			int i = 0;
			while (i < s.length()) {
				char w = s.charAt(i);
				// For example, "it's ok!" becomes "it's ok".
				if (! String.valueOf(w).matches("[0-9a-zA-Z\\. ']")) {
					s.delete(i, i + 1);
				} else {
					i++;
				}
			}
			mFormatting = false;
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}


	/**
	 * Puts an EditText and an OK button side by side; the field takes 70 percent of the screen
	 * width, 756 px on a 1080 px wide screen, and starts with init selected.
	 */
	View createOnScreenKeyboardView(String init) {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int edit_width = (int)( (float)metrics.widthPixels * 0.7f );

		ColorDrawable background = new ColorDrawable();
		background.setColor(Color.WHITE);
		getWindow().setBackgroundDrawable(background);

		LinearLayout linearLayout = new LinearLayout(mContext);
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		mEditText = new EditText(mContext);
		mEditText.setId(id.EDIT_TEXT);
		mEditText.setText(init);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.weight = 1.0f;
			params.width = edit_width;
		mEditText.setLayoutParams(params);
		mEditText.setSingleLine(true);
		mEditText.selectAll();

		Button button = new Button(mContext);
		// getIdentifier returns the framework's ok string resource id, which setText(int) resolves
		// to its label.
		button.setText(mContext.getResources().getIdentifier("ok", "string", "android"));

		linearLayout.addView(mEditText);
		linearLayout.addView(button);

		// Done on the keyboard and the button both end in closeDialog.
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					closeDialog();
					return true;
				}
				return false;
			}
		});

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDialog();
			}
		});

		return linearLayout;
	}

	/**
	 * Only this path stores the edited text; a back-key cancel dismisses without it, so sString
	 * keeps the default text.
	 */
	void closeDialog() {
		dismiss();
		sString = mEditText.getEditableText().toString();
	}

	/**
	 * Returns at once; the caller polls isDone and then reads getText. defaultText must not be
	 * null, and a maxlen of 0 or less means no length limit.
	 */
	public static void show(final Context context, String defaultText, final int type, final int maxlen)
	{
		sString = new String(defaultText);
		sIsDone = false;
		((Activity)context).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				final Dialog dlg = new SoftwareKeyboard(context);
				dlg.setOnShowListener( new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						// Runs after the dialog is shown; the EditText is found by its fixed id.
						EditText editText = (EditText) dlg.findViewById(SoftwareKeyboard.id.EDIT_TEXT);
						ArrayList<InputFilter> filters = new ArrayList<InputFilter>();
						switch(type)
						{
							case TYPE_ALPHABET:
								editText.addTextChangedListener(new AlphabetOnlyFormattingTextWatcher());
								break;
							case TYPE_ALPHABET_CAPS:
								editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
								editText.addTextChangedListener(new AlphabetCapsOnlyFormattingTextWatcher());
								filters.add( new InputFilter.AllCaps());
								break;
							case TYPE_PASSWORD:
								editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
								break;
							case TYPE_NORMAL:
								editText.addTextChangedListener(new BmpOnlyTextWatcher());
								break;
							case TYPE_NUMBER:
								editText.setInputType(InputType.TYPE_CLASS_NUMBER);
								break;
						}
						if (0 < maxlen)
						{
							filters.add( new InputFilter.LengthFilter(maxlen) );
						}
						InputFilter[] array = filters.toArray(new InputFilter[filters.size()]);
						// The field's filters are replaced only when at least one was collected;
						// with maxlen 0 or less, only TYPE_ALPHABET_CAPS collects one.
						if (0 < array.length)
						{
							editText.setFilters(array);
						}

						InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
						// Asks for the soft keyboard once the field is on screen.
						imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
					}
				});
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				});
				// Fires on every dismiss, whether from OK, Done or a back-key cancel, so sIsDone
				// alone does not show whether the user confirmed.
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						sIsDone = true;
					}
				});

				//HUAWEI端末かつAPI 21の場合のみ全画面表示にする
				if (Build.MANUFACTURER.equals("HUAWEI") && Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
					int immersive = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
					View rootview = dlg.getWindow().getDecorView();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						try {
							rootview.setSystemUiVisibility(immersive);
						} catch (Exception e) {
						}
					}
				}

				dlg.show();
			}
		});
	}

	/**
	 * Meaningful once isDone returns true; before that it holds the default text.
	 */
	public static String getText()
	{
		return(sString);
	}

	public static boolean isDone()
	{
		return(sIsDone);
	}

}
