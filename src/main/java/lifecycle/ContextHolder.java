package lifecycle;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A {@code ContextHolder} holds a volatile context that can be one of {@code null},
 * or a non-{@code null} {@link Context}. This object also notifies any attached
 * listeners when a context is set.
 */
public final class ContextHolder {

  private volatile Context context;
  private final CopyOnWriteArraySet<ContextListener> listeners = new CopyOnWriteArraySet<>();

  /**
   * Returns the current context.
   *
   * @return the current context, or {@code null} if none is set.
   */
  public final Context getContext() {
    return context;
  }

  /**
   * Sets context to arg, overriding current value, and {@link ContextListener#onContextChanged}
   * is triggered on all listeners.
   */
  public final void setContext(Context context) {
    // Listeners are notified even when the new value is null.
    this.context = context;

    // The copy-on-write set iterates over a snapshot, so listeners added or removed during this
    // loop do not affect it.
    for (ContextListener listener : listeners) {
      listener.onContextChanged(context);
    }
  }

  /**
   * Clears the current context.
   */
  public final void clearContext() {
    // Unlike setContext(null), this does not notify listeners.
    context = null;
  }

  public final void addListener(ContextListener listener) {
    // If we already have a context set, propagate it via the contextChange callback
    if (context != null) {
      // The new listener gets the current context before it is added, so it is not called twice
      // for this value.
      listener.onContextChanged(context);
    }

    // Adding the same listener again has no effect because the set rejects duplicates.
    listeners.add(listener);
  }

  public final void removeListener(ContextListener listener) {
    listeners.remove(listener);
  }
}
