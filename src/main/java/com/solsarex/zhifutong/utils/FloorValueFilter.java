/*
 * Input filter for a signed decimal field. DigitsKeyListener first drops disallowed characters.
 * The override then limits decimal places to digits (default 2), turns a leading "." into "0." and
 * caps how far right integer digits may be typed.
 */
package com.solsarex.zhifutong.utils;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;

public class FloorValueFilter extends DigitsKeyListener {
    private static final String TAG = "MoneyValueFilter";

    private int digits = 2;  //小数的位数

    public FloorValueFilter() {
        super(true, true);
    }

    //小数点后的位数
    public FloorValueFilter setDigits(int d) {
        digits = d;
        return this;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {
        CharSequence lastSource = source;
        int lastStart = start;
        int lastEnd = end;
        // super.filter returns null when the input passes unchanged, otherwise a replacement whose
        // indexes restart at 0.
        source = super.filter(source, start, end, dest, dstart, dend);
        if (source != null) {
            start = 0;
            end = source.length();
        } else {
            source = lastSource;
            start = lastStart;
            end = lastEnd;
        }
        if ((end - start) == 0) {
            return source;
        }
        if (source.toString().equals(".") && dstart == 0) {
            return "0.";
        }
        // Once the field holds just "0", anything but "." is refused, including text typed before
        // the zero.
        if (!(source.toString().equals(".")) && dest.toString().equals("0")) {
            return "";
        }

        int dlen = dest.length();

        for (int i = 0; i < dstart; i++) {
            if (dest.charAt(i) == '.') {
                // The fraction length after insertion must stay within digits: "12.3" plus "4" at
                // the end gives 4 - 3 + 1 = 2, which is accepted, while one more digit gives 3 and
                // is refused.
                return (dlen - (i + 1) + (end - start)) <= digits
                        ? new SpannableStringBuilder(source, start, end) : "";
            }
        }
        for (int i = start; i < end; i++) {
            if (source.charAt(i) == '.') {
                // Putting a "." at position 1 of "1234" would leave 3 fraction digits, so it is
                // refused.
                if ((dlen - dend + (end - (i + 1))) > digits) {
                    return "";
                }
                break;
            }
        }
        if (TextUtils.isEmpty(dest) || TextUtils.isEmpty(source) || source.toString().contains(".")){
            return new SpannableStringBuilder(source, start, end);
        }
        // Integer typing is refused past position 10, or 11 when a minus sign is present; a cursor
        // after the decimal point has already returned above.
        if (dest.toString().contains("-")){
            if (dend > 11)
                return "";
        }else {
            if (dend > 10)
                return "";
        }
        return new SpannableStringBuilder(source, start, end);
    }
}
