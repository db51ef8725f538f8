package com.talterel.ppa.activity;

import e.h_2;

/**
 * Declares no members, so all behaviour comes from h_2.
 */
public class setting extends h_2 {
}
