/*
 * Shows a date picker dialog that opens on a chosen date and passes the picked date to a single
 * listener, or drops it when none is set. setDate must run before the dialog is created, because
 * onCreateDialog reads the stored Calendar only then.
 */
package net.renberia.livesportsmanager.views;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DatePickerView extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private Calendar date;
    private DateSetListener listener;

    public DatePickerView() {
        this.date = Calendar.getInstance();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return new DatePickerDialog(getActivity(), this, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {

        // The dialog gives a zero-based month; listeners receive it one-based
        if (listener != null) {
            listener.onDateSet(datePicker, year, month + 1, dayOfMonth);
        }
    }

    public void setDateSetListener(DateSetListener listener){
        this.listener = listener;
    }

    /**
     * Expects dd/MM/yyyy. The Calendar is reset to now before parsing, so a string that fails to
     * parse leaves the current date, not one set earlier.
     */
    public void setDate(String d){
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH);
        this.date = Calendar.getInstance();
        try {
            this.date.setTime(sdf.parse(d));
        } catch (ParseException e) {
        }
    }

    public interface DateSetListener{
        void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth);
    }
}
