/*
 * EditText helpers for text watchers, cursor placement, IME action handling, focus callbacks and a
 * debounced typing indicator.
 */
package com.melvinia.beacon.internal.presentation.extensions.ui

import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText

/**
 * The watcher is returned so the caller can later remove it with removeTextChangedListener.
 */
internal fun EditText.afterTextChanged(action: (Editable) -> Unit): TextWatcher {
    return addTextWatcher(afterChanged = action)
}

/**
 * Any lambda left null is skipped, and the watcher is registered before it is returned.
 */
internal fun EditText.addTextWatcher(
    beforeChanged: ((CharSequence, Int, Int, Int) -> Unit)? = null,
    onChanged: ((CharSequence, Int, Int, Int) -> Unit)? = null,
    afterChanged: ((Editable) -> Unit)? = null
): TextWatcher {
    val watcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            afterChanged?.invoke(s)
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            beforeChanged?.invoke(s, start, count, after)
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            onChanged?.invoke(s, start, before, count)
        }
    }
    addTextChangedListener(watcher)
    return watcher
}

internal fun EditText.moveCursorToEnd() {
    // This uses the current text length, placing the cursor after the last character.
    setSelection(text.length)
}

internal fun EditText.onAction(
    actionId: Int = EditorInfo.IME_ACTION_DONE,
    acceptEnterKey: Boolean = false,
    runAction: () -> Unit
) {
    // Returning true consumes the action. An Enter key arriving as IME_NULL counts only when
    // acceptEnterKey is set, and only on key down, so one press runs runAction once.
    setOnEditorActionListener { _, action, event ->
        if (action == actionId || (acceptEnterKey && (action == EditorInfo.IME_NULL && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER))
        ) {
            runAction()
            true
        } else {
            false
        }
    }
}

internal fun EditText.typingListener(delay: Long, isTyping: (Boolean) -> Unit) {
    addTextChangedListener(object : TextWatcher {

        private var countDownTimer: CountDownTimer? = null
        private var currentlyTyping = false

        private fun setTyping(newTyping: Boolean) {
            // Only transitions are reported, so a burst of keystrokes produces one true and later
            // one false.
            if (currentlyTyping != newTyping) {
                (isTyping(newTyping))
            }
            currentlyTyping = newTyping
        }

        override fun afterTextChanged(s: Editable) {
            setTyping(true)
            // Every change restarts the countdown, so false is reported only after delay ms
            // without edits. For example, with delay 1000 and edits at 0 and 500 ms, false fires
            // near 1500 ms. The 1500 ms tick interval has no effect because onTick does nothing.
            countDownTimer?.cancel()
            countDownTimer = object : CountDownTimer(delay, 1500) {
                override fun onTick(millisUntilFinished: Long) {
                    //Nothing
                }

                override fun onFinish() {
                    setTyping(false)
                }
            }.start()

        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            //Nothing
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            //Nothing
        }

    })
}

internal fun EditText.setTextAndSelect(text: String) {
    setText(text)
    // This uses the new string's length, so the cursor lands after the inserted text.
    setSelection(text.length)
}

internal fun EditText.moveCursorToStart() {
    setSelection(0)
}

internal fun EditText.onFocus(runAction: (Boolean) -> Unit) {
    // Replaces any focus listener already set on the field.
    onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus -> runAction(hasFocus) }
}

internal fun EditText.requestKeyboardFocus() {
    // Focus is requested before showKeyboard so the keyboard opens for this field.
    requestFocus()
    showKeyboard()
}
