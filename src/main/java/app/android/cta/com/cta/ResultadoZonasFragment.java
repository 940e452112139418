/*
 * Shows a trip's zone calculation as a six-row list: origin and destination zones with their
 * municipality names, the zones needed, and three fare prices from the argument bundle. onCreate
 * builds the rows, reading the municipality names for each zone from the local SQLite database.
 * onViewCreated attaches ZonasAdapter and shows a notice dialog when both zones are 9 or 12. The
 * seek bar in the layout ignores every touch.
 */
package app.android.cta.com.cta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cta.android.app.R;

/**
 * A fragment representing a single resultado detalle.
 */
public class ResultadoZonasFragment extends Fragment {

    private ZonaItem[] items;
    private SeekBar seekBar;
    private ListView list;
    private ZonasCallbacks callbacks;
    private Bundle arguments;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            arguments = getArguments();

            // Row order is fixed, and the setSubtitle calls below fill the rows by index.
            items = new ZonaItem[6];

            items[0] = new ZonaItem("Zona de origen " + arguments.getString("ZONA_ORIGEN"), "");
            items[1] = new ZonaItem("Zona de destino " + arguments.getString("ZONA_DESTINO"), "");
            items[2] = new ZonaItem("Zonas necesarias", "");
            items[3] = new ZonaItem("Bono 10", "");
            items[4] = new ZonaItem("Abono CTA", "");
            items[5] = new ZonaItem("Abono Joven", "");

            SQLiteDatabase db = null;

            // Obtenemos la base de datos
            MunicipioDbHelper municipioDb = new MunicipioDbHelper(getActivity(), "DB", null, Integer.parseInt(getString(R.string.versionBD)));
            // The database version comes from the versionBD string resource, which must hold an
            // integer.
            db = municipioDb.getReadableDatabase();

            String nombreOrigen = "";
            String nombreDestino = "";

            Cursor c;
            if (db != null) {
                // Parameterized query for every municipality in the origin zone; each name is
                // appended followed by ", ".
                c = db.rawQuery("SELECT nombre FROM municipios WHERE zona=?",
                        new String[]{arguments.getString("ZONA_ORIGEN")});

                //Nos aseguramos de que existe al menos un registro
                if (c.moveToFirst()) {
                    //Recorremos el cursor hasta que no haya más registros
                    do {
                        nombreOrigen += c.getString(0) + ", ";
                    } while (c.moveToNext());
                }
                c.close();

                c = db.rawQuery("SELECT nombre FROM municipios WHERE zona=?",
                        new String[]{arguments.getString("ZONA_DESTINO")});

                //Nos aseguramos de que existe al menos un registro
                if (c.moveToFirst()) {
                    //Recorremos el cursor hasta que no haya más registros
                    do {
                        nombreDestino += c.getString(0) + ", ";
                    } while (c.moveToNext());
                }
                c.close();
            }
            // Closed once both name lists are read; the rows keep only the built strings.
            db.close();

            // Drops the trailing ", ". Example: names "A" and "B" build "A, B, ", which becomes
            // "A, B". Each zone needs at least one municipality: with none, the string is empty,
            // substring gets an end index of -2 and throws.
            items[0].setSubtitle(nombreOrigen.substring(0, nombreOrigen.length() - 2));
            items[1].setSubtitle(nombreDestino.substring(0, nombreDestino.length() - 2));
            items[2].setSubtitle(arguments.getString("ZONAS"));
            // Fare values are shown as received with a euro sign appended.
            items[3].setSubtitle(arguments.getString("BONO_10") + " €");
            items[4].setSubtitle(arguments.getString("ABONO_CTA") + " €");
            items[5].setSubtitle(arguments.getString("ABONO_JOVEN") + "€");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_resultado_calculadora_zonas, container, false);

        if (rootView != null) {
            list = (ListView) rootView.findViewById(R.id.lsv_calculadora);
            seekBar = (SeekBar) rootView.findViewById(R.id.sbBar);
        }

        // Returning true consumes every touch, so the user cannot move the bar and it serves only
        // as a display.
        seekBar.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ZonasAdapter adapter = new ZonasAdapter(getActivity());
        list.setAdapter(adapter);

        // Both ZONA_ORIGEN and ZONA_DESTINO must be present; the notice appears only when each of
        // them is "9" or "12", e.g. origin "9" and destination "12", or both "12".
        if ((arguments.getString("ZONA_ORIGEN").equals("9") || arguments.getString("ZONA_ORIGEN").equals("12")) &&
                (arguments.getString("ZONA_DESTINO").equals("9") || arguments.getString("ZONA_DESTINO").equals("12"))) {
            // Creando Alert Dialog
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            // Configurar el titulo del alertDialog
            alertDialogBuilder.setTitle("INFORMACIÓN");
            // Configurar el mensaje
            alertDialogBuilder
                    .setMessage("Los desplazamientos entre " + "Lugones" + " (centro urbano) y las zonas 9 y 12 se consideran de una zona.\n"
                            + "Los desplazamientos entre " + "Colloto" + " y las zonas 9 y 12 se consideran de una zona.\n"
                            + "La parada de Parque Principado de FEVE se considera ubicada en zona 9. Los desplazamientos entre esta parada y la zona 12 se consideran de una zona.");

            Drawable dialogIcon = getResources().getDrawable(R.drawable.ic_info_white_24dp).mutate();
            dialogIcon.setColorFilter(getResources().getColor(R.color.gris_control), PorterDuff.Mode.SRC_ATOP);
            alertDialogBuilder.setIcon(dialogIcon);

            // Crear el AlertDialog
            AlertDialog alertDialog = alertDialogBuilder.create();
            // Mostramos un mensaje
            alertDialog.show();
        }
    }

    /**
     * Rows are inflated fresh on each call with only the title and subtitle set; convertView is
     * not reused.
     */
    class ZonasAdapter extends ArrayAdapter {
        Activity activity;

        ZonasAdapter(Activity activity) {
            super(activity, R.layout.listview_zonas, items);
            this.activity = activity;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            LayoutInflater inflater = activity.getLayoutInflater();
            View fila = inflater.inflate(R.layout.listview_zonas, null);
            TextView lblTitulo = (TextView) fila.findViewById(R.id.LblTitulo);
            lblTitulo.setText(items[pos].getTitle());

            TextView lblSubTitulo = (TextView) fila.findViewById(R.id.LblSubTitulo);
            lblSubTitulo.setText(items[pos].getSubtitle());

            return (fila);
        }
    }

    /**
     * A simple callback interface for host activities.
     */
    public interface ZonasCallbacks {
    }

    /**
     * Title and value pair for one row; the title is fixed at construction and the value is set
     * afterwards.
     */
    private class ZonaItem {
        private String title = "";
        private String subtitle = "";

        public ZonaItem(String title, String subtitle) {
            this.title = title;
            this.subtitle = subtitle;
        }

        public String getTitle() {
                return title;
            }

            public void setSubtitle(String subtitle) {
                this.subtitle = subtitle;
            }

            public String getSubtitle() {
                return subtitle;
            }
        }
    }
