package com.solsarex.zhifutong.utils.keyboard;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.XmlRes;

import com.solsarex.zhifutong.ui.view.keyboard_view.KeyBoardView_Base;

/**
 * Drives a KeyBoardView_Base: the keys of the xml set with setXml type into the attached EditText,
 * and the function keys call the listeners. A key whose code is none of the KEY_ constants types
 * the character of that code, e.g. 48 to 57 for the digits and 46 for the point.
 */
public class KeyboardHelper_Base implements KeyboardView.OnKeyboardActionListener {

    /**
     * Deletes the selection, or the character before the cursor.
     */
    public static final int KEY_DELETE = Keyboard.KEYCODE_DELETE;
    /**
     * OnClickListener.onFinish
     */
    public static final int KEY_FINISH = Keyboard.KEYCODE_DONE;
    /**
     * onWithDrawListener.withDraw
     */
    public static final int KEY_WITHDRAW = -10;

    private final Activity activity;
    private final KeyBoardView_Base keyboardView;
    private EditText editText;
    private OnClickListener onClickListener;
    private onWithDrawListener onWithDrawListener;

    public KeyboardHelper_Base(Activity activity, KeyBoardView_Base keyboardView) {
        this.activity = activity;
        this.keyboardView = keyboardView;
        // No key preview pops up, so a password being typed is not shown.
        keyboardView.setPreviewEnabled(false);
        keyboardView.setOnKeyboardActionListener(this);
    }

    public void setXml(@XmlRes int xml) {
        // This replaces the shown keys with a new keyboard built from the xml.
        keyboardView.setKeyboard(new Keyboard(activity, xml));
    }

    /**
     * Makes the keys type into editText from now on, keeping the system keyboard away from it.
     */
    public void attachTo(EditText editText) {
        this.editText = editText;
        // This stops a tap on the field from opening the system keyboard; the hide call closes one
        // already open.
        editText.setShowSoftInputOnFocus(false);
        hideSystemSofeKeyboard(activity, editText);
        keyboardView.setVisibility(View.VISIBLE);
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setOnWithDrawListener(onWithDrawListener onWithDrawListener) {
        this.onWithDrawListener = onWithDrawListener;
    }

    public static void hideSystemSofeKeyboard(Context context, EditText editText) {
        if (context == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        // Function keys are handled before the EditText check, so they work even with no field
        // attached.
        switch (primaryCode) {
            case KEY_FINISH:
                if (onClickListener != null) onClickListener.onFinish();
                return;
            case KEY_WITHDRAW:
                if (onWithDrawListener != null) onWithDrawListener.withDraw();
                return;
            default:
                break;
        }
        if (editText == null) {
            return;
        }
        Editable editable = editText.getText();
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        // A field that never had a cursor types at its end.
        if (start < 0 || end < 0) {
            start = end = editable.length();
        }
        // A selection can run backwards, so from and to put it in order for delete and replace.
        int from = Math.min(start, end);
        int to = Math.max(start, end);
        if (primaryCode == KEY_DELETE) {
            if (from != to) {
                editable.delete(from, to);
            } else if (from > 0) {
                editable.delete(from - 1, from);
            }
        } else if (primaryCode > 0) {
            // The code becomes one character that replaces the selection. Code 53 with the cursor
            // between 1 and 2 turns "12" into "152".
            editable.replace(from, to, String.valueOf((char) primaryCode));
        }
    }

    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void onText(CharSequence text) {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeUp() {
    }

    /**
     * The keyboards here have only the finish key; the other calls are part of the interface its
     * users implement.
     */
    public interface OnClickListener {
        void onFinish();

        void onSub();

        void onAdd();

        void onMul();

        void onNext();
    }

    public interface onWithDrawListener {
        void withDraw();
    }
}
