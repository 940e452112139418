/*
 * Plain value holder for a name, a description, zone numbers and three coordinates, with accessors
 * and no behaviour of its own.
 */
package app.android.cta.com.cta;

public class MunicipioVO {
    private Integer zona;
    private String nombre;
    private String descripcion;
    private Integer zonaId;
    private Double latitud;
    private Double longitud;
    private Double altitud;

    /**
     * Every field starts at 0, 0.0 or an empty string, so a fresh instance returns no null from
     * its getters. The boxed types still accept null through the setters afterwards.
     */
    public MunicipioVO() {
        this.zona = 0;
        this.nombre = "";
        this.descripcion = "";
        this.zonaId = 0;
        this.latitud = 0.0;
        this.longitud = 0.0;
        this.altitud = 0.0;
    }

    public Integer getZonaId() {
        return zonaId;
    }

    public void setLatitud(Double latitud) {
        this.latitud = latitud;
    }

    public void setZonaId(Integer zonaId) {
        this.zonaId = zonaId;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public Double getLatitud() {
        return latitud;
    }

    public void setLongitud(Double longitud) {
        this.longitud = longitud;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public Double getLongitud() {
        return longitud;
    }

    public void setAltitud(Double altitud) {
        this.altitud = altitud;
    }

    public Double getAltitud() {
        return altitud;
    }

    public String getNombre() {
        return nombre;
    }

    public String getDescripcion() {
        return descripcion;
    }
}
