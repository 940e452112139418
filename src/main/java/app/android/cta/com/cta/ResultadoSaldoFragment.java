/*
 * Shows a card's balance details as a five-row list of title and value pairs taken from the
 * argument bundle, plus a line with the reference date. onCreate builds the rows and the saldo
 * count, onCreateView finds the list and the label, and onViewCreated attaches SaldoAdapter. Its
 * getView shows a warning icon on the expiry row when the date has passed and on the balance row
 * when no trips remain.
 */
package app.android.cta.com.cta;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cta.android.app.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A fragment representing a single resultado detalle.
 */
public class ResultadoSaldoFragment extends Fragment {

    private SaldoItem[] items;
    private TextView info;
    private ListView list;
    private SaldoCallbacks callbacks;
    private Bundle arguments;
    /**
     * Trips left, parsed only for "Bono 10" titles; it stays 0 otherwise, which has no effect
     * since only the "Saldo disponible" row reads it.
     */
    private int saldo = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            arguments = getArguments();

            // Fixed rows in a fixed order; the fifth row's title and value depend on the title
            // type.
            items = new SaldoItem[5];

            items[0] = new SaldoItem("Nº de tarjeta", "");
            items[1] = new SaldoItem("Tipo de título", "");
            items[2] = new SaldoItem("Zonas contratadas", "");
            items[3] = new SaldoItem("Fin de validez", "");
            items[4] = new SaldoItem("", "");

            items[0].setSubtitle(arguments.getString("TARJETA"));
            items[1].setSubtitle(arguments.getString("TIPO_TITULO"));
            items[2].setSubtitle(arguments.getString("ZONAS"));
            items[3].setSubtitle(arguments.getString("FECHA_FIN"));
            // "TIPO_TITULO" must be present, as equals is called on it. A "Bono 10" shows its trip
            // balance, e.g. SALDO "7" gives "7 viajes" and saldo 7, so SALDO must be numeric; any
            // other type shows the AMPLIACION value instead.
            if (arguments.getString("TIPO_TITULO").equals("Bono 10")) {
                items[4].setTitle("Saldo disponible");
                saldo = Integer.parseInt(arguments.getString("SALDO"));
                items[4].setSubtitle(arguments.getString("SALDO") + " viajes");
            } else {
                items[4].setTitle("Ampliación");
                items[4].setSubtitle(arguments.getString("AMPLIACION"));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_resultado_consulta_saldo, container, false);

        list = (ListView) rootView.findViewById(R.id.lsv_tarjeta);
        info = (TextView) rootView.findViewById(R.id.lbl_info_datos);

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

        SaldoAdapter adapter = new SaldoAdapter(getActivity());
        list.setAdapter(adapter);

        // FECHA_REF is inserted as received.
        info.setText("Se muestra la información a fecha " +
                arguments.getString("FECHA_REF") + " (último dato recibido de tu tarjeta en nuestros sistemas).");
    }

    class SaldoAdapter extends ArrayAdapter {
        Activity activity;

        SaldoAdapter(Activity activity) {
            super(activity, R.layout.listview_tarjeta_saldo, items);
            this.activity = activity;
        }

        /**
         * Builds each row from scratch; the icon is hidden first and only the two checks below,
         * which match rows by their title text, make it visible.
         */
        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            LayoutInflater inflater = activity.getLayoutInflater();
            View fila = inflater.inflate(R.layout.listview_tarjeta_saldo, null);

            TextView lblTitulo = (TextView) fila.findViewById(R.id.LblTitulo);
            lblTitulo.setText(items[pos].getTitle());

            TextView lblSubTitulo = (TextView) fila.findViewById(R.id.LblSubTitulo);
            lblSubTitulo.setText(items[pos].getSubtitle());

            ImageView iconoProhibida = (ImageView)fila.findViewById(R.id.iconoTarjeta);
            iconoProhibida.getBackground().mutate().setColorFilter(getResources().getColor(R.color.rojo_prohibido), PorterDuff.Mode.SRC_ATOP);
            iconoProhibida.setVisibility(View.INVISIBLE);

            // Caducidad de la tarjeta/consumición
            if (items[pos].getTitle().equals("Fin de validez")) {
                // Today is formatted and parsed back so both dates fall at midnight in the same
                // format; an expiry date equal to today is therefore not before it and shows no
                // icon. A date that does not parse leaves the icon hidden.
                try {
                    Date dateNow = new Date();
                    SimpleDateFormat dt = new SimpleDateFormat("dd/MM/yyyy");
                    String hoy = dt.format(dateNow);
                    Date fechaSaldo = dt.parse(items[pos].getSubtitle());
                    if (fechaSaldo.before(dt.parse((hoy)))) {
                        iconoProhibida.setVisibility(View.VISIBLE);
                    }
                } catch (ParseException e) {
                }
            }

            // Límite de disponibilidad
            if (items[pos].getTitle().equals("Saldo disponible") && saldo < 1) {
                // Shown when zero or fewer trips remain.
                iconoProhibida.setVisibility(View.VISIBLE);
            }

            return(fila);
        }
    }

    /**
     * A simple callback interface for host activities.
     */
    public interface SaldoCallbacks {
    }

    private class SaldoItem {
        private String title = "";
        private String subtitle = "";

        public SaldoItem(String title, String subtitle) {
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

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
