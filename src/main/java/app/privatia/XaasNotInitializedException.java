package app.privatia;

/**
 * Thrown by XaasClient when the "xaas" preferences hold no usable host or device id.
 */
public class XaasNotInitializedException extends Exception {
    public XaasNotInitializedException() {
        super("XAAS is not initialized");
    }
}
