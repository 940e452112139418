/*
 * Shows a date picker whose starting date comes from the arguments bundle and whose chosen date
 * goes to a listener the caller supplies. Both setArguments and setOnDateSetListener must run
 * before the dialog is created.
 */
package app.android.cta.com.cta;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class DatePickerFragment extends DialogFragment {

    DatePickerDialog.OnDateSetListener listener;
    private int year;
    private int month;
    private int day;

    public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener){
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Creamos nuestro dialogo les decimos que la acitividad un listener y la fecha
        return new DatePickerDialog(getActivity(), listener, year, month, day);
    }

    @SuppressLint("NewApi")
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        // Missing keys read as 0, and a null bundle throws here. The month goes unchanged to
        // DatePickerDialog, which counts months from 0.
        year = args.getInt("year");
        month = args.getInt("month");
        day = args.getInt("day");
    }




}
