package app.android.cta.com.cta;

import android.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InicioTest {

    @Test
    public void cadaEntradaDelMenuAbreSuPantalla() {
        InicioActivity inicio = Pruebas.inicio(null);
        Class<?>[] pantallas = {ConsultaSaldoFragment.class, RecargaTarjetaFragment.class, ZoneOriginFragment.class,
                LlegaDestinoFragment.class, HorariosParadaFragment2.class, PuntosVentaFragment2.class,
                IncidenciaInicioFragment.class};
        for (int i = 0; i < pantallas.length; i++) {
            Fragment f = Pruebas.seccion(inicio, i + 1);
            assertTrue(f + " en " + (i + 1), pantallas[i].isInstance(f));
        }
    }
}
