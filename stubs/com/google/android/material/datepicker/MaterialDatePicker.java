// Stand-in for the date picker's input mode: inputMode is the current mode (1 or 2),
// setInputMode(mode) switches it.
package com.google.android.material.datepicker;

public class MaterialDatePicker {
    public int inputMode = 1;

    public void setInputMode(int mode) {
        inputMode = mode;
    }
}
