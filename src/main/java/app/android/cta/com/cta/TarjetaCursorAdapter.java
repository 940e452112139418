/*
 * Turns rows of a card cursor into list items: newView inflates listview_tarjetas, and bindView
 * fills the five labels and tints them. Columns are read by position, so the cursor must list id,
 * type, name, number and dni in that order, as the tarjetas table does. Rows of type 3 are shown
 * in rojo_prohibido and all others in gris_control.
 */
package app.android.cta.com.cta;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cta.android.app.R;

public class TarjetaCursorAdapter extends CursorAdapter {

    public TarjetaCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // Establecemos los campos de la tarjeta

        TextView lbl_id = (TextView) view.findViewById(R.id.lbl_id);
        // getColumnIndex(getColumnName(n)) resolves back to n unless two columns share a name.
        // This line is therefore a positional read of column 0, the integer id.
        lbl_id.setText(String.valueOf(cursor.getInt(cursor.getColumnIndex(cursor.getColumnName(0)))));

        TextView lbl_tipo_id = (TextView) view.findViewById(R.id.lbl_tipo_id);
        lbl_tipo_id.setText(cursor.getString(cursor.getColumnIndex(cursor.getColumnName(1))));

        TextView lbl_tipo_titulo = (TextView) view.findViewById(R.id.lbl_tipo_titulo);
        lbl_tipo_titulo.setText(cursor.getString(cursor.getColumnIndex(cursor.getColumnName(2))));

        TextView lbl_numero_titulo = (TextView) view.findViewById(R.id.lbl_numero_titulo);
        lbl_numero_titulo.setText(cursor.getString(cursor.getColumnIndex(cursor.getColumnName(3))));

        TextView lbl_dni = (TextView) view.findViewById(R.id.lbl_dni);
        lbl_dni.setText(cursor.getString(cursor.getColumnIndex(cursor.getColumnName(4))));

        // Si el tipo de tarjeta es 3, se tintan los titulos
        if (lbl_tipo_id.getText().equals("3")) {
            // Both branches set every colour because the adapter reuses row views. Without the
            // else branch, a recycled row would keep a previous row's red.
            lbl_tipo_titulo.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.rojo_prohibido));
            lbl_numero_titulo.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.rojo_prohibido));
            lbl_dni.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.rojo_prohibido));
        } else  {
            lbl_tipo_titulo.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.gris_control));
            lbl_numero_titulo.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.gris_control));
            lbl_dni.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.gris_control));
        }

        // Establecemos el color del icono
        Resources resources = context.getResources();
        if (resources != null) {
            // mutate() gives this row's background drawable its own state. Tinting it then does
            // not change the drawable shared by other rows.
            ImageView img_icono = (ImageView) view.findViewById(R.id.iconoBorrar);
            if (lbl_tipo_id.getText().equals("3")) {
                img_icono.getBackground().mutate().setColorFilter(resources.getColor(R.color.rojo_prohibido), PorterDuff.Mode.SRC_ATOP);
            } else {
                img_icono.getBackground().mutate().setColorFilter(resources.getColor(R.color.gris_control), PorterDuff.Mode.SRC_ATOP);

            }
        }

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflates without attaching to parent. The list adds the row itself, and bindView fills
        // it afterwards.
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_tarjetas, parent, false);
    }

}
