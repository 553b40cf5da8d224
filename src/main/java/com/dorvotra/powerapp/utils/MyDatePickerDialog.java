/*
 * Date picker dialog that forwards to the platform dialog unchanged; the month passed in is
 * zero-based, as DatePickerDialog expects, so January is 0.
 */
package com.dorvotra.powerapp.utils;

import android.app.DatePickerDialog;
import android.content.Context;

public class MyDatePickerDialog extends DatePickerDialog {
    public MyDatePickerDialog(Context context, OnDateSetListener listener, int year, int month, int day) {
        super(context, listener, year, month, day);
    }

    public MyDatePickerDialog(Context context, int theme, OnDateSetListener listener, int year, int month, int day) {
        super(context, theme, listener, year, month, day);
    }
}
