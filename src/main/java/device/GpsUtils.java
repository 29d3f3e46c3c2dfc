package device;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

public final class GpsUtils {

    /**
     * Formatea el valor de las coordenadas en grados, minutos y segundos.
     *
     * @param lat latitud.
     * @param lon longitud.
     * @return Cadena con el formato de las coordenadas.
     */
    public static String formatCoordinates( double lat, double lon) {


        //Creamos unas coordenadas legibles
        StringBuilder sb = new StringBuilder();
        // Zero counts as north. The sign goes into the letter, so convert gets the absolute value.
        sb.append ( lat < 0.0d ? "S " : "N " ) ;
        // FORMAT_SECONDS yields degrees:minutes:seconds; for 40.5 the first two fields are 40 and
        // 30.
        String[] dms = Location.convert(Math.abs(lat), Location.FORMAT_SECONDS).split(":");
        sb.append (dms[0]).append("\u00B0").append(dms[1]).append("'").append(dms[2]).append("\"") ;
        sb.append("\n") ;
        sb.append ( lon < 0.0d ? "W " : "E " ) ;
        dms = Location.convert(Math.abs(lon), Location.FORMAT_SECONDS).split(":");
        sb.append(dms[0]).append("\u00B0").append(dms[1]).append("'").append(dms[2]).append("\"");

        return sb.toString() ;

    }

    /*
        Comprueba si el GPS está encendido
    */
    public static boolean isLocationEnabled(Context context) {
        // API 28 added LocationManager.isLocationEnabled, while older releases read the secure
        // setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Para Android 9 (API 28) o superior, usar LocationManager directamente
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return locationManager.isLocationEnabled();
        } else {
            // Para versiones anteriores, usar el ContentResolver
            int mode = Settings.Secure.getInt(
                    context.getContentResolver(),
                    Settings.Secure.LOCATION_MODE,
                    Settings.Secure.LOCATION_MODE_OFF);
            // A missing setting falls back to LOCATION_MODE_OFF, so it reports disabled.
            return mode != Settings.Secure.LOCATION_MODE_OFF;
        }
    }
}
