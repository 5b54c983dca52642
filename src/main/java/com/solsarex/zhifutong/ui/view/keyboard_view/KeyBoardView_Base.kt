package com.solsarex.zhifutong.ui.view.keyboard_view

import android.content.Context
import android.inputmethodservice.KeyboardView
import android.util.AttributeSet
import com.solsarex.zhifutong.R

/**
 * The on-screen keyboard of the amount and password screens; KeyboardHelper_Base gives it its keys
 * and types them into an EditText. Unless its layout says otherwise it has light keys that darken
 * while pressed (style KeyBoardView_Base).
 */
class KeyBoardView_Base(context: Context, attrs: AttributeSet?) :
    KeyboardView(context, attrs, 0, R.style.KeyBoardView_Base)
