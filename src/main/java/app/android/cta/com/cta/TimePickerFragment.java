/*
 * Shows a 24-hour TimePickerDialog that starts at the hour and minute from its arguments and
 * reports the choice to the listener set beforehand.
 */
package app.android.cta.com.cta;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;

public class TimePickerFragment extends DialogFragment {

    private int hour;
    private int minute;

    TimePickerDialog.OnTimeSetListener listener;

    public void setOnTimeSetListener(TimePickerDialog.OnTimeSetListener listener){
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The listener must be set before this runs. With a null listener the dialog still shows
        // but reports nothing.
        return new TimePickerDialog(getActivity(), listener, hour, minute, true);
    }

    @SuppressLint("NewApi")
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        // Read when the arguments are set, so setArguments must be called before the dialog is
        // created. Missing keys give 0, and a null Bundle throws.
        hour = args.getInt("hour");
        minute = args.getInt("minute");

    }

}
