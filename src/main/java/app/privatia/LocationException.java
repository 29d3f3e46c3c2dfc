package app.privatia;

/**
 * Thrown by XaasClient when the "xaas" preferences hold no usable host or device id.
 */
public class LocationException extends Exception {
    public LocationException() {
        super("XAAS is not initialized");
    }
}
