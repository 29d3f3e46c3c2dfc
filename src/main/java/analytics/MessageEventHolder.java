/*
 * Immutable wrapper around a single `MessagingEvent`, made through `MessageEventHolderBuilder`.
 * The event is null when `setEvent` was never called on that builder.
 */
package analytics;

import com.google.android.gms.internal.firebase_messaging.zzz;

public final class MessageEventHolder {
  private final MessagingEvent event;

  public static MessageEventHolderBuilder builder() {
    return new MessageEventHolderBuilder();
  }

  @zzz(zza = 1)
  public MessagingEvent getEvent() {
    return event;
  }

  MessageEventHolder(MessagingEvent event) {
    this.event = event;
  }

  static {
    new MessageEventHolderBuilder().build();
  }
}
