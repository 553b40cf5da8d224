/*
 * Time picker dialog that forwards to the platform dialog unchanged; hour is on the 0–23 clock in
 * both modes, and is24HourView only chooses how the picker shows it.
 */
package com.dorvotra.powerapp.utils;

import android.app.TimePickerDialog;
import android.content.Context;

public class MyTimePickerDialog extends TimePickerDialog {
    public MyTimePickerDialog(Context context, OnTimeSetListener listener, int hour, int minute, boolean is24HourView) {
        super(context, listener, hour, minute, is24HourView);
    }

    public MyTimePickerDialog(Context context, int theme, OnTimeSetListener listener, int hour, int minute, boolean is24HourView) {
        super(context, theme, listener, hour, minute, is24HourView);
    }
}
