/*
 * Shows a time picker dialog that opens on a given time and hands the picked hour and minute
 * unchanged to a single listener, or drops them when none is set. setDate must run before the
 * dialog is created, since onCreateDialog reads the stored Calendar only then.
 */
package net.renberia.livesportsmanager.views;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimePickerView extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    private Calendar date;
    private TimeSetListener listener;

    public TimePickerView() {
        // With no setDate call (a dialog the system recreates), the dialog opens on the current time.
        this.date = Calendar.getInstance();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The final true selects a 24-hour clock.
        return new TimePickerDialog(getContext(), this, date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), true);
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {

        if (listener != null) {
            listener.onTimeSet(timePicker, hourOfDay, minute);
        }
    }

    public void setTimeSetListener(TimeSetListener ts){
        listener = ts;
    }

    /**
     * Expects HH:mm. Only the hour and minute are read later, so "14:05" opens the dialog at hour
     * 14, minute 5. A string that fails to parse leaves the current time.
     */
    public void setDate(String d){
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.FRENCH);
        this.date = Calendar.getInstance();
        try {
            this.date.setTime(sdf.parse(d));

        } catch (ParseException e) {
        }
    }

    public interface TimeSetListener{
        void onTimeSet(TimePicker timePicker, int hourOfDay, int minute);

    }
}
