/*
 * Shows a platform date picker titled with the birth-date hint and opened on the default birth
 * date, and hands the chosen date to the listener given to the constructor.
 */
package com.vellevia.android.custom_views;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.vellevia.android.R;
import com.vellevia.android.base.tools.VelleviaConstants;

import java.util.Calendar;

/**
 * A birth-date picker shown as a fragment; the chosen date goes to the listener.
 */
public class DatePickerFragment extends DialogFragment {

    /**
     * Null when the no-argument constructor was used; the dialog then has no listener to report
     * to.
     */
    private DatePickerDialog.OnDateSetListener listener;

    public DatePickerFragment() {
    }

    public DatePickerFragment(DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar date = VelleviaConstants.DEFAULT_DATE_OF_BIRTH();
        DatePickerDialog picker = new DatePickerDialog(getActivity(), listener,
                date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.setTitle(R.string.v2_signup_date_of_birth_hint);
        return picker;
    }
}
