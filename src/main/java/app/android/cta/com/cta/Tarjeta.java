/*
 * Holds one card's data as plain properties with getters and setters and no behaviour of its own.
 * Callers fill instances field by field after construction. The constructor gives type 2, an empty
 * number, title and dni, and zero for id, typeId and code.
 */
package app.android.cta.com.cta;

public class Tarjeta {

    private Integer type;
    private String number;
    private String title;
    private Integer id;
    private Integer typeId;
    private Integer code;
    private String dni;
    /**
     * active and abonoJoven stay false until set. fechaFin, saldo, ampliacion, zonas and
     * fechaReferencia start null, so their getters return null until set, and unboxing an unset
     * Integer throws NullPointerException.
     */
    private boolean active = false;
    private String fechaFin;
    private Integer saldo;
    private Integer ampliacion;
    private Integer zonas;
    private String fechaReferencia;
    private boolean abonoJoven = false;

    public Tarjeta() {
        type = 2;
        number = "";
        title = "";
        id = 0;
        typeId = 0;
        code = 0;
        dni = "";
    }

    public String getTitle() { return this.title; }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setNumber(String number) { this.number = number; }

    public Integer getId() {
        return this.id;
    }

    public void setTypeId(Integer typeId) {
        this.typeId = typeId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getTypeId() {
        return this.typeId;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public void setDni(String dni) {
        this.dni = dni;
    }

    public Integer getCode() {
        return this.code;
    }

    public String getDni() {
        return this.dni;
    }

    public boolean isActive() {
        return active;
    }

    public String getFechaFin() {
        return this.fechaFin;
    }

    public void setFechaFin(String fechaFin) {
        this.fechaFin = fechaFin;
    }

    public Integer getSaldo() {
        return this.saldo;
    }

    public void setSaldo(Integer saldo) {
        this.saldo = saldo;
    }

    public Integer getAmpliacion() {
        return this.ampliacion;
    }

    public void setAmpliacion(Integer ampliacion) {
        this.ampliacion = ampliacion;
    }

    public Integer getZonas() {
        return this.zonas;
    }

    public void setZonas(Integer zonas) {
        this.zonas = zonas;
    }

    public String getFechaReferencia() {
        return this.fechaReferencia;
    }

    public void setFechaReferencia(String fechaReferencia) {
        this.fechaReferencia = fechaReferencia;
    }

    public boolean isAbonoJoven() {
        return abonoJoven;
    }

    public void setAbonoJoven(boolean abonoJoven) {
        this.abonoJoven = abonoJoven;
    }
}
