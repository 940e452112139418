// Starts the replacement servers of stubs/ (SOAP web service and geocoding) on this machine, once per
// JVM: they are loaded through the system class loader, so that every Robolectric sandbox shares them.
package stubs;

import java.util.List;
import java.util.Map;

public final class Servidores {

    private Servidores() {
    }

    public static void arrancar() {
        llamar("stubs.soap.ServicioTransporte", "start");
        llamar("stubs.geo.ServicioGeo", "start");
    }

    /** Para el servicio SOAP, para probar la app sin él; arrancar() lo vuelve a poner. */
    public static void pararServicio() {
        llamar("stubs.soap.ServicioTransporte", "stop");
    }

    /** Los pedidos de recarga que ha registrado el servicio SOAP. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> pedidos() {
        return (List<Map<String, String>>) llamar("stubs.soap.ServicioTransporte", "pedidos");
    }

    /** Las incidencias que ha registrado el servicio SOAP. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> incidencias() {
        return (List<Map<String, String>>) llamar("stubs.soap.ServicioTransporte", "incidencias");
    }

    private static Object llamar(String clase, String metodo) {
        try {
            return ClassLoader.getSystemClassLoader().loadClass(clase).getMethod(metodo).invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
