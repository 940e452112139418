/*
 * Hosts the home screen and routes every multi-step flow. Each fragment reports its step through a
 * listener callback carrying a Bundle, and the activity answers by stacking the next fragment in
 * the container with that Bundle as its arguments. Drawer choices and the cards action clear the
 * back stack first, so a section always starts from the home screen, and a back-stack listener
 * hides the home view while anything is stacked. Fragments read the saved card through the
 * getters, which take the row currently selected in the spinner. That spinner reads a cursor over
 * a database that stays open from onCreate to onDestroy.
 */
package app.android.cta.com.cta;

import android.app.Fragment;
import android.app.FragmentManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Spinner;

import com.cta.android.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Pantalla principal. La portada (tarjeta guardada y noticias) son vistas de la propia actividad;
 * las secciones del menú lateral y sus pasos son fragmentos apilados encima, en R.id.container.
 */
public class InicioActivity extends AppCompatActivity implements
        NavigationDrawerFragment.NavigationDrawerCallbacks,
        ConsultaSaldoFragment.ConsultaListener,
        GestionTarjetasFragment.GestionListener,
        RecargaTarjetaFragment.CardSelectionListener,
        RecargaFragment.RecargaListener,
        FormCondicionesFragment.CondicionesListener,
        ZoneOriginFragment.OnOriginZoneSelectedListener,
        ZoneDestinationFragment.OnDestinationZoneSelectedListener,
        LlegaDestinoFragment.FragmentListener,
        HorariosParadaFragment2.HorariosListener,
        BusStopFragment.OnScheduleSelectedListener,
        HorariosParadaFragment.OnParadaSelectedListener,
        PuntosVentaFragment2.PuntosVentaListener,
        IncidenciaInicioFragment.InicioListener,
        BonoIncidenciaFragment.OnBonoRequestListener,
        IncidenciaAbonoFragment.IncidenciaListener,
        IncidenciaFaltanViajesFragment.FaltanViajesListener,
        IncidenciaPerdidaFragment.IncidenciaListener,
        IncidenciaDetallesFragment.DetallesListener,
        DatosPersonalesFragment.OnIncidenciaRegistradaListener {

    /**
     * Found in the layout in onCreate; used for setUp, for the open-drawer check in the options
     * menu and by restaurarInicio.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    // Título de la sección, repuesto al cerrarse el menú lateral
    private CharSequence mTitle;

    /**
     * Home view; its visibility follows the back stack depth.
     */
    private View inicio;
    /**
     * Its adapter wraps the cards cursor, so getSelectedItem returns a Cursor moved to the chosen
     * row.
     */
    private Spinner spinnerTarjetas;
    /**
     * Opened in onCreate and closed in onDestroy; the spinner's cursor reads from it for the whole
     * life of the activity.
     */
    private SQLiteDatabase db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // El menú lateral ya avisa de la posición 0 dentro de setContentView
        setContentView(R.layout.activity_inicio);

        // These fields are assigned only after setContentView, where the position-0 callback
        // already ran. The default branch it takes therefore uses only the fragment manager and
        // the action bar.
        inicio = findViewById(R.id.inicio);
        spinnerTarjetas = (Spinner) findViewById(R.id.spinner_tarjetas);

        mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp(R.id.marco_menu, (DrawerLayout) findViewById(R.id.drawer_layout));

        // La portada solo se ve cuando no hay pantallas apiladas
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Example: opening a section makes the count 1, so the home view goes GONE;
                // backing out to 0 shows it again.
                inicio.setVisibility(getFragmentManager().getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });

        // Tarjetas guardadas, en la BD de GestionTarjetasFragment
        TarjetaDbHelper dbHelper = new TarjetaDbHelper(this, "DB2", null, Integer.parseInt(getString(R.string.versionBD2)));
        // Only read here. After cards are saved or deleted, volverInicio queries again to refresh
        // the spinner.
        db = dbHelper.getReadableDatabase();
        cargarTarjetas();

        cargarNoticias();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        db.close();
    }

    /**
     * Noticias recibidas de LoadingActivity; sin ellas se muestra un texto.
     */
    private void cargarNoticias() {
        RecyclerView listaNoticias = (RecyclerView) findViewById(R.id.lista_noticias);

        // The constant goes first in the comparison, so a missing extra gives false and falls to
        // the no-news branch instead of throwing.
        if ("NO".equals(getIntent().getStringExtra("SIN_NOTICIAS"))) {
            List<NoticiaVO> noticias = new ArrayList<>();
            // The extra comes back as Parcelable[], and each element is cast to NoticiaVO, so the
            // array must hold only news items.
            for (Parcelable noticia : getIntent().getParcelableArrayExtra("NOTICIAS")) {
                noticias.add((NoticiaVO) noticia);
            }
            listaNoticias.setLayoutManager(new LinearLayoutManager(this));
            listaNoticias.setAdapter(new NoticiaAdapter(noticias));
        } else {
            listaNoticias.setVisibility(View.GONE);
            findViewById(R.id.lbl_sin_noticias).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Carga las tarjetas guardadas en el spinner; queda elegida la primera.
     */
    private void cargarTarjetas() {
        // SELECT * brings every column, including numero, tipo, dni and nombre, which the getters
        // look up by name. The cursor is handed to the adapter, not closed here.
        Cursor tarjetas = db.rawQuery("SELECT * FROM tarjetas", null);
        spinnerTarjetas.setAdapter(new TarjetaSpinnerAdapter(this, tarjetas));
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Positions 1 to 7 open sections; 0 and any other value fall to default and show the home
        // screen. Example: position 5 opens HorariosParadaFragment2 titled with title_section6.
        switch (position) {
            case 1:
                abrirSeccion(new ConsultaSaldoFragment(), R.string.title_section2);
                break;
            case 2:
                abrirSeccion(new RecargaTarjetaFragment(), R.string.title_section3);
                break;
            case 3:
                abrirSeccion(new ZoneOriginFragment(), R.string.title_section4);
                break;
            case 4:
                abrirSeccion(new LlegaDestinoFragment(), R.string.title_section5);
                break;
            case 5:
                abrirSeccion(new HorariosParadaFragment2(), R.string.title_section6);
                break;
            case 6:
                abrirSeccion(new PuntosVentaFragment2(), R.string.title_section7);
                break;
            case 7:
                abrirSeccion(new IncidenciaInicioFragment(), R.string.title_section8);
                break;
            default:
                // Portada: al arrancar llega dos veces, con la pila vacía
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                mTitle = getString(R.string.title_section1);
                getSupportActionBar().setTitle(mTitle);
                break;
        }
    }

    /**
     * Abre una sección encima de la portada: antes se vacía la pila.
     */
    private void abrirSeccion(Fragment fragment, int titulo) {
        // A null name with INCLUSIVE pops every entry, so the new section is the only one stacked
        // and back returns straight to home. The pop is queued ahead of the commit in
        // abrirPantalla, so it runs first.
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        abrirPantalla(fragment, null);
        mTitle = getString(titulo);
        getSupportActionBar().setTitle(mTitle);
    }

    /**
     * Abre la siguiente pantalla con los datos recibidos como argumentos, en la pila.
     */
    private void abrirPantalla(Fragment fragment, Bundle argumentos) {
        // A null Bundle is allowed: sections opened from the drawer get no arguments.
        fragment.setArguments(argumentos);
        // Each step is one back-stack entry, so back undoes exactly one step and restores the
        // previous fragment with its own arguments.
        getFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Deja título y menú lateral en la portada. Lo llaman las teclas atrás de las secciones antes
     * de onBackPressed(), que es quien desapila.
     */
    public void restaurarInicio() {
        mTitle = getString(R.string.title_section1);
        getSupportActionBar().setTitle(mTitle);
        mNavigationDrawerFragment.marcarInicio();
    }

    /**
     * Atrás desapila primero las pantallas (fragmentos de plataforma); sin ellas, sale.
     */
    @Override
    public void onBackPressed() {
        // popBackStackImmediate returns false only when nothing was stacked; only then does the
        // default back handling run.
        if (!getFragmentManager().popBackStackImmediate()) {
            super.onBackPressed();
        }
    }

    /**
     * Las pantallas piden los permisos con ActivityCompat: la respuesta llega aquí y se pasa a la abierta.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the fragment now in the container gets the result. If the screen that asked was
        // replaced meanwhile, the newer one receives it; with an empty container, no fragment
        // does.
        Fragment pantalla = getFragmentManager().findFragmentById(R.id.container);
        if (pantalla != null) {
            pantalla.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Vuelve a la portada y recarga las tarjetas (tras guardar o borrar una).
     */
    public void volverInicio() {
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // A new query, so a card just saved or deleted shows in the spinner; the selection goes
        // back to the first row.
        cargarTarjetas();
        restaurarInicio();
    }

    // Datos de la tarjeta elegida en el spinner de la portada

    public String getNumeroTarjeta() {
        // The selected item is the adapter's cursor already on the chosen row, so only the column
        // index is needed.
        Cursor tarjeta = (Cursor) spinnerTarjetas.getSelectedItem();
        // "" sin tarjetas guardadas
        return tarjeta == null ? "" : tarjeta.getString(tarjeta.getColumnIndex("numero"));
    }

    public int getTipoTarjeta() {
        Cursor tarjeta = (Cursor) spinnerTarjetas.getSelectedItem();
        return tarjeta.getInt(tarjeta.getColumnIndex("tipo"));
    }

    public String getDni() {
        Cursor tarjeta = (Cursor) spinnerTarjetas.getSelectedItem();
        return tarjeta.getString(tarjeta.getColumnIndex("dni"));
    }

    public String getNombreTitulo() {
        Cursor tarjeta = (Cursor) spinnerTarjetas.getSelectedItem();
        return tarjeta.getString(tarjeta.getColumnIndex("nombre"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With the drawer open nothing is inflated, so the global menu is shown only while it is
        // closed.
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // Con el menú lateral cerrado: menú global y título de la sección
            getMenuInflater().inflate(R.menu.global, menu);
            getSupportActionBar().setTitle(mTitle);
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The cards screen opens like a drawer section: the stack is cleared and it gets its own
        // title.
        if (item.getItemId() == R.id.action_tarjetas) {
            abrirSeccion(new GestionTarjetasFragment(), R.string.inicio_mis_tarjetas);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Consulta de saldo

    @Override
    public void onConsultaResult(Bundle datos) {
        // Every step callback passes the sender's Bundle on unchanged as the next step's
        // arguments, so the data gathered builds up along the flow.
        abrirPantalla(new ResultadoSaldoFragment(), datos);
    }

    // Recarga online

    @Override
    public void onCardSelected(Bundle bundle) {
        abrirPantalla(new RecargaFragment(), bundle);
    }

    @Override
    public void onRecargaReady(Bundle bundle) {
        abrirPantalla(new FormCondicionesFragment(), bundle);
    }

    @Override
    public void onCondicionesAceptadas(Bundle bundle) {
        abrirPantalla(new PagoTpvFragment(), bundle);
    }

    // Calculadora de zonas

    @Override
    public void onOriginZoneSelected(Bundle datosRuta) {
        abrirPantalla(new ZoneDestinationFragment(), datosRuta);
    }

    @Override
    public void onDestinationZoneSelected(Bundle datosRuta) {
        abrirPantalla(new ResultadoZonasFragment(), datosRuta);
    }

    // Llega a tu destino

    @Override
    public void onRouteCalculated(Bundle results) {
        abrirPantalla(new ResultadoLlegaDestinoFragment(), results);
    }

    // Horarios por parada

    @Override
    public void onDateSelected(Bundle args) {
        abrirPantalla(new BusStopFragment(), args);
    }

    /**
     * De HorariosParadaFragment2 y de BusStopFragment, con los mismos datos.
     */
    @Override
    public void onHorariosLoaded(Bundle args) {
        abrirPantalla(new HorariosParadaFragment(), args);
    }

    @Override
    public void mostrarDetalle(Bundle args) {
        abrirPantalla(new ResultadoHorariosFragment(), args);
    }

    // Puntos de venta

    @Override
    public void onLocalizar(Bundle bundle) {
        abrirPantalla(new PuntosVentaFragment(), bundle);
    }

    // Incidencias: el siguiente paso depende del "Tipo" del bundle

    @Override
    public void onInicioSubmitted(Bundle bundle) {
        // 1 bono; el resto son abonos (también el tipo de la tarjeta guardada)
        if (bundle.getInt("Tipo") == 1) {
            // Example: Tipo 1 leads to BonoIncidenciaFragment. Any other value, including 0 from a
            // missing key, leads to IncidenciaAbonoFragment.
            abrirPantalla(new BonoIncidenciaFragment(), bundle);
        } else {
            abrirPantalla(new IncidenciaAbonoFragment(), bundle);
        }
    }

    @Override
    public void onBonoRequested(Bundle argumentos) {
        // 11 faltan viajes; 14 fuera de zona
        if (argumentos.getInt("Tipo") == 11) {
            // Any Tipo other than 11, a missing key read as 0 included, goes straight to the
            // details form.
            abrirPantalla(new IncidenciaFaltanViajesFragment(), argumentos);
        } else {
            abrirPantalla(new IncidenciaDetallesFragment(), argumentos);
        }
    }

    @Override
    public void onIncidenciaSelected(Bundle args) {
        // 21 pérdida y 22 sustracción; 23 fuera de zona
        if (args.getInt("Tipo") == 23) {
            // Any other value, a missing key read as 0 included, goes to the loss form.
            abrirPantalla(new IncidenciaDetallesFragment(), args);
        } else {
            abrirPantalla(new IncidenciaPerdidaFragment(), args);
        }
    }

    @Override
    public void onFaltanViajesSubmitted(Bundle bundle) {
        abrirPantalla(new IncidenciaDetallesFragment(), bundle);
    }

    @Override
    public void onFormSubmitted(Bundle bundle) {
        // Two different listeners lead to the same personal data step with their own Bundle.
        abrirPantalla(new DatosPersonalesFragment(), bundle);
    }

    @Override
    public void onIncidenciaSubmit(Bundle args) {
        abrirPantalla(new DatosPersonalesFragment(), args);
    }

    @Override
    public void onIncidenciaRegistrada(Bundle argumentos) {
        // The result screen is stacked as well, so back from it returns to the personal data form.
        abrirPantalla(new ResultadoIncidenciaFragment(), argumentos);
    }
}
