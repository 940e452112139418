/*
 * Shows cards from a cursor in a spinner using the spinner_tarjetas layout. Columns are read by
 * position, in the same id, type, name, number, dni order as the tarjetas table. Drop-down rows
 * reuse the normal binding and only recolour the title.
 */
package app.android.cta.com.cta;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.cta.android.app.R;

@SuppressWarnings("ALL")
public class TarjetaSpinnerAdapter extends CursorAdapter {

    LayoutInflater inflater;

    public TarjetaSpinnerAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // Establecemos los campos del item del spinner

        TextView lbl_id_titulo = (TextView) view.findViewById(R.id.lbl_id_titulo);
        lbl_id_titulo.setText(String.valueOf(cursor.getInt(cursor.getColumnIndex(cursor.getColumnName(0)))));

        TextView lbl_titulo = (TextView) view.findViewById(R.id.lbl_titulo);
        // The title joins the name and the raw number as "name [number]". lbl_numero_titulo below
        // shows the number without leading zeros.
        lbl_titulo.setText(cursor.getString(cursor.getColumnIndex(cursor.getColumnName(2))) + " [" + cursor.getString(cursor.getColumnIndex(cursor.getColumnName(3))) + "]");

        TextView lbl_numero_titulo = (TextView) view.findViewById(R.id.lbl_numero_titulo);
        // The lookahead keeps the last digit: "000123" becomes "123", and "000" becomes "0" rather
        // than an empty string.
        lbl_numero_titulo.setText(cursor.getString(cursor.getColumnIndex(cursor.getColumnName(3))).replaceFirst("^0+(?!$)", ""));

        TextView lbl_dni_titulo = (TextView) view.findViewById(R.id.lbl_dni_titulo);
        lbl_dni_titulo.setText(cursor.getString(cursor.getColumnIndex(cursor.getColumnName(4))));

        TextView lbl_id_tipo_titulo = (TextView) view.findViewById(R.id.lbl_id_tipo_titulo);
        lbl_id_tipo_titulo.setText(String.valueOf(cursor.getInt(cursor.getColumnIndex(cursor.getColumnName(1)))));

        TextView lbl_tipo_titulo = (TextView) view.findViewById(R.id.lbl_tipo_titulo);
        lbl_tipo_titulo.setText(cursor.getString(cursor.getColumnIndex(cursor.getColumnName(2))));

    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        // super.getView builds the row through newView and bindView, so drop-down rows get the
        // same content. Only the title colour is changed to black afterwards.
        View v = super.getView(position, convertView, parent);

        TextView lbl_titulo = (TextView) v.findViewById(R.id.lbl_titulo);
        lbl_titulo.setTextColor(Color.BLACK);

        return v;

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.spinner_tarjetas, parent, false);
    }

}
