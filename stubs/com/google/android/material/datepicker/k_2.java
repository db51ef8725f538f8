// Stand-in for the date picker's input mode: V is the current mode (1 or 2), A(mode) switches it.
package com.google.android.material.datepicker;

public class k_2 {
    public int V = 1;

    public void A(int mode) {
        V = mode;
    }
}
