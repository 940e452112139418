/*
 * Shows one line's stops for a chosen stop and passing time, as a list with estimated times in one
 * tab and tinted map markers in another. onCreate unpacks the argument bundle into the stops
 * array, the selected stop id and the time. onCreateView finds the map. onViewCreated builds the
 * tabs, fills the labels and walks the stops in order, calling calcularHora and addMarker for each
 * one. calcularHora depends on the shared ida flag, so it must be called for every stop from index
 * 0 upward after ida is reset to true. The markers list filled by addMarker is read once the map
 * has loaded, to fit the camera around all stops.
 */
package app.android.cta.com.cta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.cta.android.app.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * A fragment representing a single resultado detalle.
 */
public class ResultadoHorariosFragment extends Fragment {

    /**
     * Stops in the order received under the "PARADAS" key; the list rows and the time estimates
     * follow this order.
     */
    private ParadaVO[] paradas;
    /**
     * One display row per stop, at the same index as paradas; filled in onViewCreated and handed
     * to ParadasAdapter.
     */
    private ParadaItem[] items;

    /**
     * True while the walk through paradas has not yet reached the selected stop; calcularHora sets
     * it to false on reaching it, which switches the time formula for every later stop.
     */
    private Boolean ida;
    private TextView lineaDetalle1;
    private TextView lineaDetalle2;
    private TextView itinerarioDetalle1;
    private TextView itinerarioDetalle2;
    private TextView empresaDetalle1;
    private TextView empresaDetalle2;
    private TabHost tabs;
    private HorariosCallbacks callbacks;
    private Bundle arguments;
    /**
     * Selected stop id, parsed from the "ID_PARADA" string; compared with each stop's getSentido()
     * value to find the selected stop.
     */
    private Integer idParada;
    /**
     * Passing time at the selected stop in HH:mm, the base for every estimate.
     */
    private String horaPaso;

    private LatLngBounds.Builder boundsBuilder;
    private GoogleMap map;
    /**
     * Filled by addMarker and read by the map-loaded callback to compute the camera bounds.
     */
    private ArrayList<Marker> markers = new ArrayList<Marker>();

    /**
     * Returns the estimated HH:mm time at parada by shifting horaDestino by the difference between
     * this stop's getLinea() value and the selected stop's, read as minutes. Example: horaDestino
     * "10:15", selected stop value 30, this stop 20, ida still true: 10:15 + (20 - 30) min =
     * 10:05. For the selected stop itself it returns horaDestino unchanged and sets ida to false.
     */
    private String calcularHora(ParadaVO[] paradas, ParadaVO parada, Integer idDestino, String horaDestino, Integer posicion) {
        String horaCalculada = "";

        SimpleDateFormat dt= new SimpleDateFormat("HH:mm");
        Date horaDestinoDate = null;
        try {
            // A parse failure is only printed; the date stays null and the branches below use it.
            horaDestinoDate = dt.parse(horaDestino);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Comprobar sentido
        if (idDestino.equals(parada.getSentido())) {
            // Selected stop reached: horaCalculada stays empty, so horaDestino is returned below,
            // and every later stop takes the other branch.
            ida = false;
        } else {
            // Past the selected stop, the whole array is scanned and the last stop matching
            // idDestino supplies the reference value. Example: selected value 30, this stop 45:
            // 10:15 - (30 - 45) min = 10:30.
            if (ida == false) {
                int horaRegreso = 0;
                for (int i = 0; i < paradas.length; i++) {
                    if (idDestino.equals(paradas[i].getSentido())) {
                        horaRegreso = paradas[i].getLinea();
                    }
                }
                Date horaFinal = new Date(horaDestinoDate.getTime() - ((horaRegreso - parada.getLinea()) * 60 * 1000));
                horaCalculada = dt.format(horaFinal);
            } else {
                int horaIda = 0;
                // Before the selected stop, only stops from posicion on are scanned; if none
                // match, the reference stays 0.
                for (int i = posicion; i < paradas.length; i++) {
                    if (paradas[i].getSentido().equals(idDestino)) {
                        horaIda = paradas[i].getLinea();
                    }
                }
                Date horaFinal = new Date(horaDestinoDate.getTime() + ((parada.getLinea() - horaIda) * 60 * 1000));
                horaCalculada = dt.format(horaFinal);
            }
        }

        // Only the selected-stop case leaves this empty, so that stop shows the given time as is.
        if (horaCalculada.equals("")) {
            horaCalculada = horaDestino;
        }

        return horaCalculada;
    }

    /**
     * Adds a marker at lat/lng whose pin icon is recolored: the highlight color when idTrayecto
     * matches the selected stop id, red otherwise. The icon is drawn onto a new blank bitmap of
     * the same size through a SRC_ATOP color filter, which tints only the pin's non-transparent
     * pixels. Each marker is also stored in markers for the camera fit.
     */
    private void addMarker(Integer idTrayecto, GoogleMap map, double lat, double lng, String title) {
        MarkerOptions options = new MarkerOptions().position(new LatLng(lat, lng)).title(title);

        Bitmap bmp = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.ic_place_white_24dp);
        // decodeResource gives an immutable bitmap, so a new bitmap of the same size and config is
        // drawn into instead.
        Bitmap bmpMutable = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
        Canvas canvas = new Canvas(bmpMutable);
        Paint paint = new Paint();

        if (! idParada.equals(idTrayecto)) {
            paint
                    .setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.rojo_prohibido),
                            PorterDuff.Mode.SRC_ATOP));
        } else {
            paint
                    .setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.opcion_seleccionada),
                            PorterDuff.Mode.SRC_ATOP));
        }

        canvas.drawBitmap(bmp, 0, 0, paint);
        options.icon(BitmapDescriptorFactory.fromBitmap(bmpMutable));

        Marker m = map.addMarker(options);
        markers.add(m);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The walk in onViewCreated expects ida to start as true.
        ida = true;

        if (getArguments() != null) {
            arguments = getArguments();

            Parcelable[] paradasParcelables = arguments.getParcelableArray("PARADAS");
            // ID_PARADA arrives as a string and must be numeric, or parseInt throws.
            idParada = Integer.parseInt(arguments.getString("ID_PARADA"));
            horaPaso = arguments.getString("HORA_PASO");

            // Copies each Parcelable into a typed array; each element must be a ParadaVO or the
            // cast throws.
            paradas = new ParadaVO[paradasParcelables.length];
            for (int i = 0; i < paradasParcelables.length; i++) {
                paradas[i] = (ParadaVO) paradasParcelables[i];
            }
            items = new ParadaItem[paradas.length];
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_resultado_detalle_horarios_parada, container, false);

        if (rootView != null) {
            lineaDetalle1 = (TextView) rootView.findViewById(R.id.lbl_linea_detalle_1);
            lineaDetalle2 = (TextView) rootView.findViewById(R.id.lbl_linea_detalle_2);
            itinerarioDetalle1 = (TextView) rootView.findViewById(R.id.lbl_itinerario_detalle_1);
            itinerarioDetalle2 = (TextView) rootView.findViewById(R.id.lbl_itinerario_detalle_2);
            empresaDetalle1 = (TextView) rootView.findViewById(R.id.lbl_empresa_detalle_1);
            empresaDetalle2 = (TextView) rootView.findViewById(R.id.lbl_empresa_detalle_2);

            tabs = (TabHost) rootView.findViewById(android.R.id.tabhost);

            // Nuevo control del mapa
            if (Build.VERSION.SDK_INT>Build.VERSION_CODES.KITKAT_WATCH) {
                // On API levels above KITKAT_WATCH the map fragment is looked up in the child
                // fragment manager, otherwise in the fragment manager; onDestroyView uses the same
                // rule.
                map = ((MapFragment) getChildFragmentManager().findFragmentById(R.id.map_trayecto)).getMap();
            } else {
                map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map_trayecto)).getMap();
            }

            map.getUiSettings().setZoomControlsEnabled(false);
        }

        // Fits the camera to every stored marker once the map has loaded; markers are added in
        // onViewCreated, which runs right after this method returns. It needs at least one marker,
        // since a LatLngBounds builder cannot build bounds from zero points.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (Marker m : markers) {
                    builder.include(m.getPosition());
                }
                final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 64); // offset from edges of the map 64 pixels
                map.moveCamera(cameraUpdate);
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Fragment f;

        // Finds the map fragment with the same version rule as onCreateView and removes it through
        // a transaction on the activity's fragment manager.
        if (Build.VERSION.SDK_INT>Build.VERSION_CODES.KITKAT_WATCH) {
            f = getChildFragmentManager().findFragmentById(R.id.map_trayecto);
        } else {
            f = getFragmentManager().findFragmentById(R.id.map_trayecto);
        }

        FragmentTransaction ft = getActivity().getFragmentManager()
                .beginTransaction();
        ft.remove(f);
        ft.commit();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Resources res = getResources();

        // setup() must come before addTab, because this TabHost is not hosted by a TabActivity.
        tabs.setup();

        TabHost.TabSpec spec = tabs.newTabSpec("mitab1");
        spec.setContent(R.id.tab1);
        spec.setIndicator("Trayecto", res.getDrawable(android.R.drawable.ic_dialog_info));
        tabs.addTab(spec);

        spec = tabs.newTabSpec("mitab2");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Localización", res.getDrawable(android.R.drawable.ic_dialog_map));
        tabs.addTab(spec);

        tabs.setCurrentTab(0);

        // Each value is shown in both tabs, hence the paired labels.
        lineaDetalle1.setText(arguments.getString("LINEA"));
        lineaDetalle2.setText(arguments.getString("LINEA"));
        itinerarioDetalle1.setText(arguments.getString("ITINERARIO"));
        itinerarioDetalle2.setText(arguments.getString("ITINERARIO"));
        empresaDetalle1.setText(arguments.getString("EMPRESA"));
        empresaDetalle2.setText(arguments.getString("EMPRESA"));

        boundsBuilder = new LatLngBounds.Builder();

        // Reset before the walk, since calcularHora flips it to false at the selected stop and an
        // earlier walk may have left it false.
        ida = true;

        // Initial camera position at zoom 8; the map-loaded callback then moves the camera to fit
        // the markers.
        LatLng asturias = new LatLng(43.35415, -5.867974);
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(asturias, 8));

        // Must run in index order: calcularHora relies on ida and on posicion being the current
        // index.
        for (int i = 0; i < paradas.length; i++) {
            ParadaVO parada = paradas[i];

            String hora = calcularHora(paradas, parada, idParada, horaPaso, i);

            // Creamos el objeto
            items[i] = new ParadaItem(parada.getId().toString(),
                    parada.getNombre(),
                    parada.getDireccion(),
                    hora,
                    parada.getSentido(),
                    parada.getTipo());

            // The item takes the stop id as subtitulo, the address as orden and getSentido() as
            // its idParada; the marker is tinted by comparing that same getSentido() value with
            // the selected id, so the selected stop's pin stands out.
            addMarker(parada.getSentido(), map, parada.getLatitud(), parada.getLongitud(), parada.getId().toString() + ": " + parada.getNombre());
        }

        ParadasAdapter adapter = new ParadasAdapter(getActivity());
        ListView listView = (ListView) view.findViewById(R.id.listView_trayecto);
        listView.setAdapter(adapter);

        // A "TRAFICO" value of "-1" shows an informational dialog; the argument must be present,
        // as equals is called on it.
        if (arguments.getString("TRAFICO").equals("-1")) {
            // Creando Alert Dialog
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            // Configurar el titulo del alertDialog
            alertDialogBuilder.setTitle("INFORMACIÓN");
            // Configurar el mensaje
            alertDialogBuilder
                    .setMessage("Es posible que algunos destinos no estén disponibles desde tu parada de origen. Confírmalos con la empresa.");

            Drawable dialogIcon = getResources().getDrawable(R.drawable.ic_traffic_white_24dp).mutate();
            dialogIcon.setColorFilter(getResources().getColor(R.color.gris_control), PorterDuff.Mode.SRC_ATOP);
            alertDialogBuilder.setIcon(dialogIcon);

            // Crear el AlertDialog
            AlertDialog alertDialog = alertDialogBuilder.create();
            // Mostramos un mensaje
            alertDialog.show();
        }
    }

    /**
     * List adapter over items; each row is inflated fresh, without reusing convertView.
     */
    class ParadasAdapter extends ArrayAdapter {
        Activity activity;

        ParadasAdapter(Activity activity) {
            super(activity, R.layout.listview_paradas, items);
            this.activity = activity;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            LayoutInflater inflater = activity.getLayoutInflater();
            View lista = inflater.inflate(R.layout.listview_paradas, null);

            // Componemos la información de la línea seleccionada
            ImageView iconoMi = (ImageView) lista.findViewById(R.id.iconoMi);
            iconoMi.getBackground().mutate().setColorFilter(getResources().getColor(R.color.marcador), PorterDuff.Mode.SRC_ATOP);

            // Highlights the row and shows the marker icon for the selected stop.
            if (idParada.equals(items[pos].getIdParada())) {
                lista.setBackgroundColor(getResources().getColor(R.color.azul_destacado));
                iconoMi.setVisibility(View.VISIBLE);
            }

            ImageView iconoProhibida = (ImageView) lista.findViewById(R.id.iconoProhibida);
            iconoProhibida.getBackground().mutate().setColorFilter(getResources().getColor(R.color.rojo_prohibido), PorterDuff.Mode.SRC_ATOP);

            TextView lblTitulo = (TextView) lista.findViewById(R.id.LblTitulo);
            lblTitulo.setText(items[pos].getNombre());

            TextView lblSubTitulo = (TextView) lista.findViewById(R.id.LblSubTitulo);
            // The subtitle label shows getOrden() (the address) and the order label shows
            // getSubtitulo() (the stop id), matching how onViewCreated filled the item.
            lblSubTitulo.setText(items[pos].getOrden());

            TextView lblOrden = (TextView) lista.findViewById(R.id.LblOrden);
            lblOrden.setText(items[pos].getSubtitulo());

            TextView lblHorario = (TextView) lista.findViewById(R.id.LblHorario);
            lblHorario.setText(items[pos].getHorario());

            // Controlamos el tipo de parada
            if (items[pos].getTipo() == 1) {
                // Stops of type 1 show the prohibited icon and grey out every text; other types
                // keep the icon invisible but still laid out.
                iconoProhibida.setVisibility(View.VISIBLE);
                lblTitulo.setTextColor(getResources().getColor(R.color.gris_desactivado));
                lblSubTitulo.setTextColor(getResources().getColor(R.color.gris_desactivado));
                lblOrden.setTextColor(getResources().getColor(R.color.gris_desactivado));
                lblHorario.setTextColor(getResources().getColor(R.color.gris_desactivado));
            } else {
                iconoProhibida.setVisibility(View.INVISIBLE);
            }

            return(lista);
        }
    }

    // Definición de clase para la lista de horarios
    private class ParadaItem {
        private String subtitulo = "";
        private String horario = "";
        private String nombre = "";
        private String orden = "";
        private Integer idParada = 0;
        private Integer tipo = 0;

        /**
         * Parameter order differs from field order: subtitulo comes first, nombre second.
         */
        public ParadaItem(String subtitulo, String nombre, String orden, String horario, Integer idParada, Integer tipo) {
            super();
            this.nombre = nombre;
            this.subtitulo = subtitulo;
            this.orden = orden;
            this.horario = horario;
            this.idParada = idParada;
            this.tipo = tipo;
        }

        public String getSubtitulo() {
            return subtitulo;
        }

        public String getOrden() {
            return orden;
        }

        public String getHorario() {
            return horario;
        }

        public String getNombre() {

            return nombre;
        }

        public Integer getIdParada() {

            return idParada;
        }

        public Integer getTipo() {
            return tipo;
        }
    }

    /**
     * A simple callback interface for host activities.
     */
    public interface HorariosCallbacks {
    }
}
