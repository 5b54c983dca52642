package com.solsarex.zhifutong.ui.view.keyboard_view

import android.content.Context
import android.inputmethodservice.KeyboardView
import android.util.AttributeSet

/**
 * The on-screen keyboard of the amount and password screens; KeyboardHelper_Base gives it its keys
 * and types them into an EditText.
 */
class KeyBoardView_Base(context: Context, attrs: AttributeSet?) : KeyboardView(context, attrs)
