/*
 * Most methods find the first occurrence of a marker string, or skip a title prefix, and attach a
 * colour, size or text-appearance span from that point. They then set a new SpannableString back
 * on the TextView. Others mask phone numbers, names and card numbers with "*" and check identity
 * and mobile numbers against regexes. No state is kept between calls, and a null marker makes
 * String.contains throw.
 */
package com.solsarex.zhifutong.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.widget.TextView;

import cn.solsarex.android.common.util.UiUtils;

import java.util.regex.Pattern;

public class SpanUtil {

    /**
     * Colours from the marker's first index to the end, marker included: "Total: 100" with marker
     * "100" gets a span on 7..10. An empty marker colours the whole text.
     */
    public static void setTextColorSpan(TextView txt, int color, String startColorTxt){
        if (txt == null)
            return;
        if (!TextUtils.isEmpty(txt.getText()) && txt.getText().toString().contains(startColorTxt)) {
            Spannable sp = new SpannableString(txt.getText());
            ForegroundColorSpan s = new ForegroundColorSpan(color);
            sp.setSpan(s, txt.getText().toString().indexOf(startColorTxt), txt.getText().toString().length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            txt.setText(sp);
        }
    }

    /**
     * Starts after the marker: in "Total: 100" with marker ": " the span covers 7..10.
     */
    public static void setTextColorSpanAfter(TextView txt, int color, String startColorTxt){
        if (txt == null)
            return;
        if (!TextUtils.isEmpty(txt.getText()) && txt.getText().toString().contains(startColorTxt)) {
            Spannable sp = new SpannableString(txt.getText());
            ForegroundColorSpan s = new ForegroundColorSpan(color);
            sp.setSpan(s, txt.getText().toString().indexOf(startColorTxt) + startColorTxt.length(), txt.getText().toString().length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            txt.setText(sp);
        }
    }

    /**
     * The marker only decides whether to colour. The span starts at title.length() + 1, which
     * allows one separator after the title: "Name:Bob" with title "Name" colours from index 5.
     * When that start reaches the end, the text is set again with no span.
     */
    public static void setTextColorSpanAfter(TextView txt, String title,int color, String startColorTxt){
        if (txt == null)
            return;
        if (!TextUtils.isEmpty(txt.getText()) && txt.getText().toString().contains(startColorTxt)) {
            Spannable sp = new SpannableString(txt.getText());
            ForegroundColorSpan s = new ForegroundColorSpan(color);
            int i = title.length() + 1;
            int j = txt.getText().length();
            if (i < j){
                sp.setSpan(s, i, j, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            txt.setText(sp);
        }
    }

    /**
     * Uses the same positions as the titled setTextColorSpanAfter. The size goes through
     * UiUtils.dp2px first, because AbsoluteSizeSpan reads its value as pixels.
     */
    public static void setTextSizeSpanAfter(Context context, TextView txt, String title, String sizeTxt, float size){
        if (txt == null)
            return;
        if (!TextUtils.isEmpty(txt.getText()) && txt.getText().toString().contains(sizeTxt)) {
            Spannable sp = new SpannableString(txt.getText());
            AbsoluteSizeSpan s = new AbsoluteSizeSpan(UiUtils.dp2px(context,size));
            int i = title.length() + 1;
            int j = txt.getText().length();
            if (i < j) {
                sp.setSpan(s, i, j, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            txt.setText(sp);
        }
    }

    /**
     * color1 and color2 go to TextAppearanceSpan, which reads them as style resource ids. With i
     * as the marker's index, [0, i+1) gets color1, [i+1, length-1) gets color2 and the last
     * character gets color1, so "Due:25d" with ":" gives "Due:", "25", "d". If the marker starts
     * at the last character, the middle range's start passes its end and setSpan throws.
     */
    public static void setOneTextColor(Context mContext,  TextView tx_txt, String txt, String startColorTxt, int color1, int color2){
        Spannable sp = new SpannableString(txt);
        if (sp.toString().contains(startColorTxt)) {
            int i = sp.toString().indexOf(startColorTxt);
            TextAppearanceSpan textSpan = new TextAppearanceSpan(mContext, color1);
            sp.setSpan(textSpan, 0, i + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            textSpan = new TextAppearanceSpan(mContext, color2);
            sp.setSpan(textSpan, i + 1, (sp.length() - 1), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            textSpan = new TextAppearanceSpan(mContext, color1);
            sp.setSpan(textSpan, (sp.length() - 1), sp.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            tx_txt.setText(sp, TextView.BufferType.SPANNABLE);
        }else{
            tx_txt.setText(txt);
        }

    }

    /**
     * Text before the marker takes color1, and the marker plus everything after takes color2.
     */
    public static void setOrderNoDataTextColor(Context mContext,  TextView tx_txt, String txt, String startColorTxt, int color1, int color2){
        Spannable sp = new SpannableString(txt);
        if (sp.toString().contains(startColorTxt)) {
            int i = sp.toString().indexOf(startColorTxt);
            TextAppearanceSpan textSpan = new TextAppearanceSpan(mContext, color1);
            sp.setSpan(textSpan, 0, i, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            textSpan = new TextAppearanceSpan(mContext, color2);
            sp.setSpan(textSpan, i, sp.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            tx_txt.setText(sp, TextView.BufferType.SPANNABLE);
        }else{
            tx_txt.setText(txt);
        }
    }

    /**
     * When endColorTxt is present, color2 runs from one past the marker to endColorTxt's index and
     * color1 covers the rest, so "A:12B" with ":" and "B" gives "A:", "12", "B". An end marker
     * found before that start makes setSpan throw.
     */
    public static void setOneTextColorAndSize(Context mContext,  TextView tx_txt, String txt, String startColorTxt, String endColorTxt, int color1, int color2){
        Spannable sp = new SpannableString(txt);
        if (sp.toString().contains(startColorTxt)) {
            int i = sp.toString().indexOf(startColorTxt);
            TextAppearanceSpan textSpan = new TextAppearanceSpan(mContext, color1);
            sp.setSpan(textSpan, 0, i + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            if (sp.toString().contains(endColorTxt)){
                int j = sp.toString().indexOf(endColorTxt);
                textSpan = new TextAppearanceSpan(mContext, color2);
                sp.setSpan(textSpan, i + 1, j, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                textSpan = new TextAppearanceSpan(mContext, color1);
                sp.setSpan(textSpan, j, sp.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }else {
                textSpan = new TextAppearanceSpan(mContext, color2);
                sp.setSpan(textSpan, i +1, (sp.length() - 1), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                textSpan = new TextAppearanceSpan(mContext, color1);
                sp.setSpan(textSpan, (sp.length() - 1), sp.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }

            tx_txt.setText(sp, TextView.BufferType.SPANNABLE);
        }else{
            tx_txt.setText(txt);
        }

    }

    /**
     * The size starts one past the marker's index, so "Total:12" with ":" resizes only "12". Null
     * text or a null TextView throws.
     */
    public static void setTextSizeSpan(Context context, TextView txt, String text, String startTxt, float size){
        if (text.contains(startTxt)) {
            Spannable sp = new SpannableString(text);
            AbsoluteSizeSpan s = new AbsoluteSizeSpan(UiUtils.dp2px(context,size));
            int i = text.indexOf(startTxt) + 1;
            int j = text.length();
            if (i < j) {
                sp.setSpan(s, i, j, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            txt.setText(sp);
        }else {
            txt.setText(text);
        }
    }

    /**
     * The resized run includes the marker. i < j fails only for an empty marker on empty text.
     */
    public static void setTextSizeSpanContainTag(Context context, TextView txt, String text, String startTxt, float size){
        if (text.contains(startTxt)) {
            Spannable sp = new SpannableString(text);
            AbsoluteSizeSpan s = new AbsoluteSizeSpan(UiUtils.dp2px(context,size));
            int i = text.indexOf(startTxt);
            int j = text.length();
            if (i < j) {
                sp.setSpan(s, i, j, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            txt.setText(sp);
        }else {
            txt.setText(text);
        }
    }

    /**
     * Accepts 15 digits, or 17 digits followed by a digit or X/x. No checksum is computed, and
     * null throws.
     */
    public static boolean isIdCardNum(String idNumber){

        String reg = "^\\d{15}$|^\\d{17}[0-9Xx]$";

        if(!idNumber.matches(reg)){
            return false;
        }

        return true;
    }

    /**
     * Values of 11 or more characters keep the first three and everything from index 7, so
     * "13812345678" becomes "138****5678". Shorter values come back unchanged, and null or empty
     * gives "".
     */
    public static String getStarMobile(String mobile){
        if (!TextUtils.isEmpty(mobile)){
            if (mobile.length() >= 11){
                mobile = mobile.substring(0, 3) + "****" + mobile.substring(7, mobile.length());
            }
        }else {
            mobile = "";
        }
        return mobile;
    }

    /**
     * String.replace swaps every occurrence of the first character, so "abca" becomes "*bc*".
     * One-character names stay as given.
     */
    public static String getStarName(String name){
        if (!TextUtils.isEmpty(name)){
            if (name.length() >= 2){
                name = name.replace(name.substring(0, 1), "*");
            }
        }else {
            name = "";
        }
        return name;
    }

    /**
     * Masks the first and last characters: "123456" becomes "*23456", then "*2345*".
     */
    public static String getStarCard(String card){
        if (!TextUtils.isEmpty(card)){
            if (card.length() >= 3){
                card = card.replaceFirst(card.substring(0, 1), "*");
                card = card.substring(0, card.length() - 1) + "*";
            }
        }else {
            card = "";
        }
        return card;
    }

    /**
     * Digits only: 13x, 145/147/149, 15x but 154, 18x and 170/171/173/175–178, then eight more.
     * Null input throws.
     */
    public static final String REGEX_MOBILE = "^((13[0-9])|(14[579])|(15[0-35-9])|(18[0-9])|(17[0135678]))\\d{8}$";
    /**
     * The whole string must match, so it must be exactly eleven characters, and any prefix or
     * space fails.
     */
    public static boolean isMobile(String mobile){
        return Pattern.matches(REGEX_MOBILE, mobile);
    }
}
