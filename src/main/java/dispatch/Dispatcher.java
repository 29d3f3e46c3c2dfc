/*
 * Declares registering a QrCodeOptionsDialog worker, either directly or on a given Executor.
 */
package dispatch;

import java.util.concurrent.Executor;

public interface Dispatcher {

    void register(QrCodeOptionsDialog worker);

    void registerOn(Executor executor, QrCodeOptionsDialog worker);

}
