package com.ralvero.yeyu.ui.screens

import android.text.Editable
import android.text.TextWatcher
import androidx.compose.runtime.MutableState

// Keeps only digits, at most 11, writes that back into the field when it differs,
// and updates the phone state when it changed.
internal class PhoneDigitsWatcher(private val phoneState: MutableState<String>) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(editable: Editable) {
        // E.g. "138-0013 80001234" becomes "13800138000".
        val filtered = editable.toString().filter { it.isDigit() }.take(11)
        // Replace only on difference: editing here re-runs this watcher, and that pass then stops.
        if (filtered != editable.toString()) editable.replace(0, editable.length, filtered)
        if (phoneState.value != filtered) phoneState.value = filtered
    }
}
