/*
 * Holds one bus departure from the schedule query and carries it between fragments inside a
 * Bundle. The no-argument constructor and the setters fill it from the response. writeToParcel and
 * the Parcel constructor then handle the eleven fields positionally: int, int, eight strings, int.
 * Adding, removing or reordering a field means changing both methods in the same way, or every
 * later field is read into the wrong slot. CREATOR is what the platform uses to rebuild instances
 * and arrays when the Bundle is unparceled.
 */
package app.android.cta.com.cta;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Un horario de paso de la respuesta de ConsultaHorarios, pasado entre fragmentos como Parcelable.
 * Índices de la respuesta: 0 idExpedicion, 1 trafico (-1 = aviso de tráfico), 2 empresa, 3 numero,
 * 4 destino, 5 hora ("HH:mm"), 6 linea, 7 tipoDia, 8 itinerario, 9 nombreParada, 10 codigoParada.
 */
public class HorarioVO implements Parcelable {
    private int idExpedicion;
    private int trafico;
    private String empresa;
    private String numero;
    private String destino;
    private String hora;
    private String linea;
    private String tipoDia;
    private String itinerario;
    private String nombreParada;
    private int codigoParada;

    /**
     * Empty instance for the caller to fill through the setters; until then ints are 0 and strings
     * null.
     */
    public HorarioVO() {

    }

    /**
     * The read order must match writeToParcel: the response index order, 0 to 10.
     */
    public HorarioVO(Parcel parcel) {
        this.idExpedicion = parcel.readInt();
        this.trafico = parcel.readInt();
        this.empresa = parcel.readString();
        this.numero = parcel.readString();
        this.destino = parcel.readString();
        this.hora = parcel.readString();
        this.linea = parcel.readString();
        this.tipoDia = parcel.readString();
        this.itinerario = parcel.readString();
        this.nombreParada = parcel.readString();
        this.codigoParada = parcel.readInt();
    }

    public int getIdExpedicion() {
        return idExpedicion;
    }

    public void setIdExpedicion(int idExpedicion) {
        this.idExpedicion = idExpedicion;
    }

    public int getTrafico() {
        return trafico;
    }

    public void setTrafico(int trafico) {
        this.trafico = trafico;
    }

    public String getEmpresa() {
        return empresa;
    }

    public void setEmpresa(String empresa) {
        this.empresa = empresa;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public void setDestino(String destino) {
        this.destino = destino;
    }

    public String getHora() {
        return hora;
    }

    public void setHora(String hora) {
        this.hora = hora;
    }

    public String getLinea() {
        return linea;
    }

    public void setLinea(String linea) {
        this.linea = linea;
    }

    public void setTipoDia(String tipoDia) {
        this.tipoDia = tipoDia;
    }

    public String getItinerario() {
        return itinerario;
    }

    public void setItinerario(String itinerario) {
        this.itinerario = itinerario;
    }

    public String getNombreParada() {
        return nombreParada;
    }

    public void setNombreParada(String nombreParada) {
        this.nombreParada = nombreParada;
    }

    public int getCodigoParada() {
        return codigoParada;
    }

    public void setCodigoParada(int codigoParada) {
        this.codigoParada = codigoParada;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(idExpedicion);
        dest.writeInt(trafico);
        // Null strings are allowed here: Parcel.writeString accepts null and readString gives null
        // back in the same slot.
        dest.writeString(empresa);
        dest.writeString(numero);
        dest.writeString(destino);
        dest.writeString(hora);
        dest.writeString(linea);
        dest.writeString(tipoDia);
        dest.writeString(itinerario);
        dest.writeString(nombreParada);
        dest.writeInt(codigoParada);
    }

    /**
     * The platform finds this static field by name when rebuilding the object from a Parcel, so it
     * must stay public, static and named CREATOR.
     */
    public static final Parcelable.Creator<HorarioVO> CREATOR
            = new Parcelable.Creator<HorarioVO>() {
        @Override
        public HorarioVO createFromParcel(Parcel in) {
            return new HorarioVO(in);
        }

        @Override
        public HorarioVO[] newArray(int size) {
            // Only allocates the array; the caller fills each slot through createFromParcel.
            return new HorarioVO[size];
        }
    };
}
