/*
 * Shows a screen with two buttons that share a single ButtonClickListener built with index 1. Any
 * difference between the two clicks has to be resolved inside that one listener.
 */
package com.talterel.ppa.activity;

import app.callbacks.ButtonClickListener;

import android.os.Bundle;
import android.widget.Button;

import com.talterel.ppa.R;

import androidx.appcompat.app.AppCompatActivity;

public class Prazi extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prazi);

        Button btnHomepage = findViewById(R.id.btn_homepage);
        Button btnTalterel = findViewById(R.id.btn_talterel);

        ButtonClickListener buttonListener = new ButtonClickListener(1, this);

        btnHomepage.setOnClickListener(buttonListener);
        btnTalterel.setOnClickListener(buttonListener);
    }

}
