/*
 * Holds display strings, an optional bitmap and coordinates kept as text for one result; every
 * string starts empty and the image starts null, so string getters return null only after a setter
 * was given null.
 */
package app.android.cta.com.cta;

import android.graphics.Bitmap;

public class ResultadoInfo {

    private String title = "";
    private String subtitle = "";
    private String code = "";
    private String date = "";
    private String amount = "";
    private Bitmap image = null;
    /**
     * Latitude and longitude are held as text; callers must parse them before using them as
     * numbers.
     */
    private String latitud = "";
    private String longitud = "";

    public String getTitle() {
        return title;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public Bitmap getImage() {
        return image;
    }

    public String getLatitud() {
        return latitud;
    }

    public void setLatitud(String latitud) {
        this.latitud = latitud;
    }

    public String getLongitud() {
        return longitud;
    }

    public void setLongitud(String longitud) {
        this.longitud = longitud;
    }
}
