package com.talterel.ppa.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Declares no members, so all behaviour comes from AppCompatActivity.
 */
public class setting extends AppCompatActivity {
}
