package callbacks;

/**
 * Host of the kiosk grid: starts the application shown in the cell at the given adapter position.
 */
public interface LaunchListener {
    void launchApplication(int index);
}
