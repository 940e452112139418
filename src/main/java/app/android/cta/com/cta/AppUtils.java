/*
 * Groups helpers that share no state: rounding a double through BigDecimal, decoding a downsampled
 * bitmap from a file, formatting the current date and a compact timestamp id, checking an email's
 * shape, building a request token from the UTC time, and reading a map pixel's colour to look up a
 * numeric code. The static helpers need no instance. The instance methods keep no fields either,
 * so callers create a throwaway AppUtils for each call. colorToTypeCode gets its pixels through
 * pixelAt.
 */
package app.android.cta.com.cta;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {

    /**
     * Goes through BigDecimal.valueOf, which starts from the double's shortest decimal string. So
     * 2.675 with precision 2 becomes 2.68 under HALF_UP, instead of the 2.67 that scaling the raw
     * binary value would give. A negative precision is rejected before any work.
     */
    public static double roundTo(double value, int precision) {
        if (precision < 0) throw new IllegalArgumentException();
        BigDecimal bd = BigDecimal.valueOf(value);
        bd = bd.setScale(precision, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    // Lee la imagen reducida a potencias enteras, sin bajar del lado máximo dado; null si no se puede leer.
    public static Bitmap decodeSampled(String path, int maxImageSize) {
        // Two passes: the first only fills outWidth and outHeight, and the second decodes pixels
        // with the factor derived from them. Example: a 4000x3000 file with maxImageSize 1024
        // gives 4000 / 1024 = 3. An unreadable file leaves the sizes non-positive, so the factor
        // falls back to 1 and the second decode returns null. A maxImageSize of 0 throws
        // ArithmeticException.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / maxImageSize);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Uses the device's default locale and time zone, giving day/month/four-digit year. A new
     * formatter per call means no SimpleDateFormat instance, which is not thread-safe, is shared
     * between calls.
     */
    public static String currentDate() {
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        return format.format(date);
    }

    /**
     * Returns the ARGB colour at (x, y) in a snapshot of mapView's drawing cache, or 0 when x or y
     * is not below the given width and height. Only the upper bounds are checked, so callers must
     * pass non-negative coordinates.
     */
    public int pixelAt(int width, int height, int x, int y, SubsamplingScaleImageView mapView) {

        int color = 0;

        if (x < width && y < height) {
            // The cache is switched on only long enough to take the bitmap. Every call renders a
            // fresh snapshot, so checking two pixels takes two snapshots.
            mapView.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(mapView.getDrawingCache());
            mapView.setDrawingCacheEnabled(false);
            color = bitmap.getPixel(x, y); //This gives the color
        }

        return color;

    }

    // Devuelve el codigo asociado al color del pixel, probando dos pixeles contiguos
    public int colorToTypeCode(int colorToCompare, View view, int offset_x, int offset_y, SubsamplingScaleImageView mapView) {

        int type_code = 0;

        // Tries offset_x first, then offset_x + 1 on the same row, both bounded by the view's
        // width and height. A match on the first pixel wins even if the second would map to a
        // different code.
        for (int i=0; i<2; i++) {
            switch (pixelAt(view.getWidth(), view.getHeight(), offset_x + i, offset_y, mapView)) {
                // Each case is one exact ARGB value as getPixel returns it. A pixel blended by
                // anti-aliasing or scaling matches no case and falls to the default of 0.
                case -7091612:
                    type_code = 2;
                    break;
                case -275002:
                    type_code = 9;
                    break;
                case -212591:
                    type_code = 11;
                    break;
                case -547415:
                    type_code = 25;
                    break;
                case -2829477:
                    type_code = 18;
                    break;
                case -1124632:
                    type_code = 30;
                    break;
                case -10699962:
                    type_code = 3;
                    break;
                case -1481886:
                    type_code = 20;
                    break;
                case -15843:
                    type_code = 17;
                    break;
                case -1188826:
                    type_code = 21;
                    break;
                case -10042194:
                    type_code = 13;
                    break;
                case -5394215:
                    type_code = 24;
                    break;
                case -3032224:
                    type_code = 19;
                    break;
                case -13647668:
                    type_code = 4;
                    break;
                case -138547:
                    type_code = 22;
                    break;
                case -478529:
                    type_code = 23;
                    break;
                case -6172699:
                    type_code = 28;
                    break;
                case -3158065:
                    type_code = 15;
                    break;
                case -485540:
                    type_code = 7;
                    break;
                case -6381661:
                    type_code = 6;
                    break;
                case -11949:
                    type_code = 26;
                    break;
                case -6891027:
                    type_code = 16;
                    break;
                case -5456173:
                    type_code = 5;
                    break;
                case -1069:
                    type_code = 8;
                    break;
                case -3346948:
                    type_code = 14;
                    break;
                case -1615:
                    type_code = 27;
                    break;
                case -5211862:
                    type_code = 29;
                    break;
                case -2703:
                    type_code = 10;
                    break;
                case -2759005:
                    type_code = 1;
                    break;
                case -2714431:
                    type_code = 12;
                    break;
                default:
                    type_code = 0;
                    break;
            }

            // The default branch resets type_code to 0, so a second pass happens only when the
            // first pixel matched nothing. The result is 0 when neither pixel matches.
            if (type_code != 0) {
                break;
            }

        }

        return type_code;

    }

    /**
     * Formats the current time in UTC as day/month/year hours:minutes:seconds, reverses those 19
     * characters and passes them to DesEncryptor.encrypt. Any exception leaves the empty string as
     * the result.
     */
    public String generateToken() {
        String token = "";
        try {
            SimpleDateFormat timestamp = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            timestamp.setTimeZone(TimeZone.getTimeZone("UTC"));
            String utcTime = timestamp.format(new Date());
            StringBuilder reversed = new StringBuilder(utcTime);
            token = new DesEncryptor().encrypt(reversed.reverse().toString());
        } catch (Exception ex) {
        }
        return token;
    }

    /**
     * A full match needs letters, digits, underscore, hyphen or plus before the @, optionally in
     * dot-separated groups, then a host label and a last label of at least two letters. A
     * single-letter last label fails. A null argument throws from matcher().
     */
    public boolean isValidEmail(String email) {
        Pattern pattern;
        Matcher matcher;
        String PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        pattern = Pattern.compile(PATTERN);
        matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Returns twelve digits in local time, from the two-digit year down to seconds. Two calls
     * within the same second return the same id.
     */
    public String timestampId() {
        SimpleDateFormat timestamp = new SimpleDateFormat("yyMMddHHmmss");
        return timestamp.format(new Date());
    }

}
