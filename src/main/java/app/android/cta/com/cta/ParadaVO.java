/*
 * Nine-field value object that can travel in Intents and Bundles through Parcelable. writeToParcel
 * flattens the fields in a fixed order, and CREATOR rebuilds an instance through the Parcel
 * constructor.
 */
package app.android.cta.com.cta;

import android.os.Parcel;
import android.os.Parcelable;

public class ParadaVO implements Parcelable {
    private Integer id;
    private Integer numero;
    private String nombre;
    private String direccion;
    private Integer linea;
    private Integer sentido;
    private Double latitud;
    private Double longitud;
    private Integer tipo;

    public ParadaVO() {

    }

    /**
     * Reads in exactly the order writeToParcel writes. A Parcel carries no field names, so moving
     * or adding a field on one side only would shift every later value.
     */
    public ParadaVO(Parcel parcel) {
        this.id = parcel.readInt();
        this.numero = parcel.readInt();
        this.nombre = parcel.readString();
        this.linea = parcel.readInt();
        this.sentido = parcel.readInt();
        this.direccion = parcel.readString();
        this.latitud = parcel.readDouble();
        this.longitud = parcel.readDouble();
        this.tipo = parcel.readInt();
    }

    public Integer getId() {
        return id;
    }

    public void setLatitud(double latitud) {
        this.latitud = latitud;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getNombre() {
        return nombre;
    }

    public void setLongitud(double longitud) {
        this.longitud = longitud;
    }

    public void setNumero(Integer numero) {
        this.numero = numero;
    }

    public void setDireccion(String direccion) {
        this.direccion = direccion;
    }

    public Integer getLinea() {
        return linea;
    }

    public void setLinea(Integer linea) {
        this.linea = linea;
    }

    public Integer getSentido() {
        return sentido;
    }

    public void setSentido(Integer sentido) {
        this.sentido = sentido;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public String getDireccion() {
        return direccion;
    }

    public void setTipo(Integer tipo) {
        this.tipo = tipo;
    }

    public double getLatitud() {
        return latitud;
    }

    public double getLongitud() {
        return longitud;
    }

    public Integer getTipo() {
        return tipo;
    }

    /**
     * Integer and Double fields are unboxed here, so every field except the two strings must be
     * set before writing; a null left by the empty constructor throws NullPointerException.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.numero);
        dest.writeString(this.nombre);
        dest.writeInt(this.linea);
        dest.writeInt(this.sentido);
        dest.writeString(this.direccion);
        dest.writeDouble(latitud);
        dest.writeDouble(longitud);
        dest.writeInt(tipo);
    }

    /**
     * Android finds this static field by name when unparcelling; newArray supports typed ParadaVO
     * arrays.
     */
    public static final Parcelable.Creator<ParadaVO> CREATOR
            = new Parcelable.Creator<ParadaVO>() {
        @Override
        public ParadaVO createFromParcel(Parcel in) {
            return new ParadaVO(in);
        }

        @Override
        public ParadaVO[] newArray(int size) {
            return new ParadaVO[size];
        }
    };
}
