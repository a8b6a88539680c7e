/*
 * Number picker that restyles its text input field. Each addView overload first adds the child
 * normally, then passes it to styleEditText, which gives any EditText child 15 sp black text and
 * leaves other views untouched.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

public class CustomNumberPicker extends NumberPicker {

    private static final String TAG = CustomNumberPicker.class.getCanonicalName();

    public CustomNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reads no instance fields, so it works even when addView runs inside the superclass
     * constructor, before this subclass's fields are set.
     */
    private void styleEditText(View v) {
        if (v instanceof EditText) {
            EditText et = (EditText) v;

            // fixed text size and black text for the picker's input field
            et.setTextSize(15);
            et.setTextColor(Color.BLACK);
        }
    }

    /**
     * All five overloads are overridden, so the styling applies whichever one the framework uses
     * to add the input field.
     */
    @Override
    public void addView(View child) {
        super.addView(child);
        styleEditText(child);
    }

    @Override
    public void addView(View child, int index) {
        super.addView(child, index);
        styleEditText(child);
    }

    @Override
    public void addView(View child, int width, int height) {
        super.addView(child, width, height);
        styleEditText(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        styleEditText(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        styleEditText(child);
    }
}
