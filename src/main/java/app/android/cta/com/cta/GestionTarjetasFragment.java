/*
 * Lists the cards stored in the local SQLite table "tarjetas" and lets the user add or delete
 * them. onCreate opens the database through TarjetaDbHelper and queries all rows. onViewCreated
 * binds that cursor to TarjetaCursorAdapter, fills the type spinner, and shows an alert when any
 * stored row has tipo 3. Adding validates the form the same way as the balance query, inserts a
 * row with the next id, re-queries and returns to the start screen. Tapping a row asks for
 * confirmation and deletes it by the id shown in the row. onDetach closes the cursor and the
 * database.
 */
package app.android.cta.com.cta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cta.android.app.R;
import com.validacion.dni.ValidadorDni;

/**
 * Fragmento donde se visualizan las tarjetas almacenadas y se permite guardar nuevas tarjetas.
 *
 */
public class GestionTarjetasFragment extends Fragment implements View.OnClickListener {

    /**
     * GestionListener declares no methods, so this field only forces the host activity to
     * implement it.
     */
    private GestionListener listener;
    /**
     * Opened writable in onCreate and closed in onDetach; used both for queries and for inserts
     * and deletes.
     */
    private SQLiteDatabase db;
    /**
     * Replaced by a fresh query after every insert or delete; changeCursor on the adapter closes
     * the previous cursor.
     */
    private Cursor cursor;
    private Cursor cursorAbonos;
    private TarjetaCursorAdapter adapter;
    private ListView listaTarjetas;

    private EditText txtTarjeta;
    private EditText txtDni;
    private Spinner spinnerTipo;
    private String tipoTitulo;
    /**
     * Spinner position + 1, written by the spinner listener; stored as the row's tipo and used to
     * decide whether a DNI is required.
     */
    private Integer tipoIndex;

    public interface GestionListener {

    }

    /**
     * Casts the view's context to InicioActivity and asks it to go back to the start screen.
     */
    private void returnToStart() {
        InicioActivity main = ((InicioActivity) getView().getContext());

        main.volverInicio();
    }

    // Realiza la validación de los campos introducidos por el usuario.
    private boolean validateFields() {
        // Same checks as the balance form: the card must not be empty, and a valid DNI is required
        // only when tipoIndex > 1.
        boolean valid = false;
        String mensaje = "";
        String tarjetaNumero = txtTarjeta.getText().toString();
        String dniNumero = txtDni.getText().toString();
        if (tarjetaNumero.matches("")) {
            mensaje = "El campo tarjeta está vacío.";

        } else if (tipoIndex > 1) {
            if (dniNumero.matches("")) {
                mensaje = "El campo D.N.I/N.I.E está vacío.";
            } else {
                if (new ValidadorDni().validar(dniNumero) <= 0) {
                    mensaje = "El D.N.I/N.I.E no es correcto.\nLa letra debe ser mayúscula y no debes incluir guión";
                }
            }
        }

        if (mensaje.equals("")) {
            valid = true;
        } else {
            LayoutInflater inflater = getActivity().getLayoutInflater();

            View layout = inflater.inflate(R.layout.toast_layout_info,
                    (ViewGroup) getActivity().findViewById(R.id.toast_layout_info));

            TextView text = (TextView) layout.findViewById(R.id.text);
            text.setText(mensaje);

            Toast toast = new Toast(getActivity().getApplicationContext());
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        }

        return valid;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (GestionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onClick(View v) {
        // Only the accept button registers this listener, so every click here is a save request.
        if (validateFields()) {

            String numeroTarjeta = txtTarjeta.getText().toString();
            String dni = txtDni.getText().toString();
            String tipo = spinnerTipo.getSelectedItem().toString();

            ContentValues valores = new ContentValues();
            // The new id is the largest stored id plus one, or 1 for an empty table: ids 1, 2, 5
            // give 6. If the row with the highest id is deleted, its id is used again.
            valores.put("_id", android.database.DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(_id), 0) + 1 FROM tarjetas", null));
            valores.put("tipo", tipoIndex);
            valores.put("nombre", tipo);
            // Leading zeros are stripped as the balance form does, for example "0042" becomes
            // "42".
            valores.put("numero", numeroTarjeta.replaceFirst("^0+(?!$)", ""));
            valores.put("dni", dni);

            db.insert("tarjetas", null, valores);
            // The list is re-queried so it shows the new row; changeCursor closes the old cursor.
            cursor = db.rawQuery("SELECT * FROM tarjetas", null);
            adapter.changeCursor(cursor);

            txtTarjeta.setText("");
            txtDni.setText("");

            returnToStart();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opened writable because the add and delete handlers change the table; the cursor is
        // queried only if a database was returned.
        TarjetaDbHelper dbHelper = new TarjetaDbHelper(getActivity(), "DB2", null, Integer.parseInt(getString(R.string.versionBD2)));
        db = dbHelper.getWritableDatabase();

        if (db != null) {
            cursor = db.rawQuery("SELECT * FROM tarjetas", null);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.fragment_form_gestion_tarjetas, container, false);

        listaTarjetas = (ListView) view.findViewById(R.id.lsv_tarjetas);
        spinnerTipo = (Spinner) view.findViewById(R.id.spinner666);
        txtTarjeta = (EditText) view.findViewById(R.id.txt_tarjeta);
        txtDni = (EditText) view.findViewById(R.id.txt_dni);
        Button aceptar = (Button) view.findViewById(R.id.btn_aceptar);
        aceptar.setOnClickListener(this);


        // The root view takes focus so the key listener gets the back key; back restores the home
        // title and state, then lets the activity go back.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // handle back button
                    InicioActivity main = ((InicioActivity) getActivity());

                    main.getSupportActionBar().setTitle(getString(R.string.title_section1));

                    main.restaurarInicio();
                    getActivity().onBackPressed();

                    return true;
                }

                return false;
            }
        });

        spinnerTipo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                // Here every selection clears both fields, because this form has no autofill.
                txtDni.setText("");
                txtTarjeta.setText("");

                // Position 0 hides and clears the DNI field, and any later position shows it.
                if (pos > 0) {
                    txtDni.setVisibility(View.VISIBLE);
                } else {
                    txtDni.setVisibility(View.GONE);
                    txtDni.setText("");
                }
                tipoTitulo = parent.getItemAtPosition(pos).toString();
                // For example, position 1 gives tipoIndex 2, which makes the DNI required.
                tipoIndex = pos + 1;
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        listaTarjetas.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // The row's id label supplies the key for the delete; it is final so the dialog
                // listener can read it.
                final TextView lbl_id = (TextView) view.findViewById(R.id.lbl_id);
                TextView lbl_numero = (TextView) view.findViewById(R.id.lbl_numero_titulo);
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                alertBuilder.setTitle(lbl_numero.getText().toString());
                alertBuilder.setMessage("¿Eliminar la tarjeta seleccionada?");
                alertBuilder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String[] idTarjeta = {lbl_id.getText().toString()};
                        // The id is passed as a bound argument. After the delete, the list is
                        // re-queried and the app returns to the start screen.
                        db.execSQL("DELETE FROM tarjetas WHERE _id=?", idTarjeta);
                        cursor = db.rawQuery("SELECT * FROM tarjetas", null);
                        adapter.changeCursor(cursor);
                        returnToStart();
                    }
                });

                alertBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alertDialog = alertBuilder.create();
                alertDialog.show();
            }
        });


        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // The cursor is closed before the database. After changes, this is the latest cursor, the
        // one the adapter holds.
        cursor.close();
        db.close();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.titulos_cta, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTipo.setAdapter(adapter);

        // The adapter starts from the cursor queried in onCreate.
        this.adapter = new TarjetaCursorAdapter(getActivity(), cursor);
        listaTarjetas.setAdapter(this.adapter);

        // A separate query only counts rows with tipo 3; the cursor is closed right after the
        // check.
        cursorAbonos = db.rawQuery("SELECT * FROM tarjetas where tipo = 3", null);

        if (cursorAbonos.getCount() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("ATENCIÓN");
            builder.setMessage("Los Abonos Universitarios han dejado de estar en vigor.\n" +
                    "Si tienes menos de 31 años, realiza la conversión del tuyo a Abono Joven TPA, en nuestra página web.\n" +
                    "En caso contrario, deberás solicitar un nuevo Abono TPA.");

            Drawable dr = getResources().getDrawable(R.drawable.ic_warning_white_24dp);
            Drawable myIcon = dr.mutate();
            myIcon.setColorFilter(getResources().getColor(R.color.gris_control), PorterDuff.Mode.SRC_ATOP);
            builder.setIcon(myIcon);
            builder.create().show();
        }
        cursorAbonos.close();


    }

}
