/*
 * Builds a bottom-sheet payment password dialog whose label, amount and optional fee line depend
 * on the constructor values and on setWithdrawType. All views are looked up and filled inside
 * show(), so setWithdrawType only takes effect if it is called before show(). Each show() builds a
 * fresh dialog. A keyboard helper attached to the password field feeds it digits. A TextWatcher on
 * that field mirrors its length into the cell views and reacts to the sixth character. The
 * caller's OnDoneListener is the only way the typed password leaves this class.
 */
package com.solsarex.zhifutong.utils.keyboard;

import android.app.Activity;
import android.app.Dialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solsarex.zhifutong.R;
import com.solsarex.zhifutong.ui.view.keyboard_view.KeyBoardView_Base;
import com.solsarex.zhifutong.utils.BottomDialogUtils;

/**
 * The payment password pad at the bottom of the screen: the amount, six cells and the number keys.
 * The sixth digit hands the password to the listener and empties the cells for another try; the
 * dialog stays until the caller dismisses it, or the user cancels.
 */
public class PayPwdInputDialogUtil {

    /**
     * Only the completion check compares against this; the dots loop uses the layout's child
     * count, so the number of cells in the layout must match for the display and the check to
     * agree.
     */
    private static final int PWD_LENGTH = 6;

    private final Activity activity;
    private final String amount;
    /**
     * 1 付款 2 转出 3 退款
     */
    private final int type;
    /**
     * 转出的服务费
     */
    private final String fee;
    /**
     * 1 普通到账 2 快速到账
     */
    private int withdrawType = 1;
    /**
     * Replaced on every show(), so after two show() calls, dismiss() and getDialog() reach only
     * the later dialog.
     */
    private AlertDialog dialog;

    public PayPwdInputDialogUtil(Activity activity, String amount, int type) {
        // With a null fee, a type 2 dialog shows the fee as 0.00.
        this(activity, amount, type, null);
    }

    public PayPwdInputDialogUtil(Activity activity, String amount, int type, String fee) {
        this.activity = activity;
        this.amount = amount;
        this.type = type;
        this.fee = fee;
    }

    /**
     * Any value other than 2 is labelled as normal arrival (普通到账).
     */
    public void setWithdrawType(int withdrawType) {
        this.withdrawType = withdrawType;
    }

    /**
     * null until show() is called.
     */
    public Dialog getDialog() {
        return dialog;
    }

    public void show(final OnDoneListener listener) {
        dialog = BottomDialogUtils.showDialog(activity, R.layout.dialog_pay_pwd_input);
        TextView tvDesc = dialog.findViewById(R.id.tv_pwd_desc);
        TextView tvAmount = dialog.findViewById(R.id.tv_pwd_amount);
        TextView tvFee = dialog.findViewById(R.id.tv_pwd_fee);
        // Any type other than 2 or 3, including 1 or 0, gets the payment label.
        tvDesc.setText(type == 2 ? "转出金额" : type == 3 ? "退款金额" : "付款金额");
        // A null or empty amount hides the amount line instead of showing a bare ￥.
        if (TextUtils.isEmpty(amount)) {
            tvAmount.setVisibility(View.GONE);
        } else {
            tvAmount.setText("￥" + amount);
        }
        if (type == 2) {
            tvFee.setVisibility(View.VISIBLE);
            // For example, fee "1.50" with withdrawType 2 gives 服务费：￥1.50（快速到账）.
            tvFee.setText("服务费：￥" + (fee == null ? "0.00" : fee) + "（" + (withdrawType == 2 ? "快速到账" : "普通到账") + "）");
        }
        final LinearLayout cells = dialog.findViewById(R.id.ll_pwd_cells);
        final EditText etPwd = dialog.findViewById(R.id.et_pay_pwd);
        // The keyboard view comes from the dialog layout and uses the keyboard_pwd key layout. It
        // is attached to etPwd, the field the watcher below reads.
        KeyboardHelper_Base keyboardHelper = new KeyboardHelper_Base(activity, (KeyBoardView_Base) dialog.findViewById(R.id.keyboard_view));
        keyboardHelper.setXml(R.xml.keyboard_pwd);
        keyboardHelper.attachTo(etPwd);
        etPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every cell is redrawn on each change, so deletions blank cells too. For example,
                // length 4 shows four dots and two empty cells.
                for (int i = 0; i < cells.getChildCount(); i++) {
                    ((TextView) cells.getChildAt(i)).setText(i < s.length() ? "●" : "");
                }
                // The text is copied to a String before clear(), because s is the live Editable.
                // clear() re-enters this watcher with length 0, which blanks every cell before
                // onDone runs.
                if (s.length() == PWD_LENGTH) {
                    String pwd = s.toString();
                    s.clear();
                    listener.onDone(pwd);
                }
            }
        });
        // Closing this way dismisses the dialog without calling the listener.
        dialog.findViewById(R.id.tv_pwd_close).setOnClickListener(v -> dialog.dismiss());
    }

    public void dismiss() {
        // Guards against dismiss() before show(), when dialog is still null.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public interface OnDoneListener {
        /**
         * @param pwd the six digits as typed
         */
        void onDone(String pwd);
    }
}
