/*
 * Chained builder for `MessageEventHolder`: `setEvent` stores one event and `build` wraps it,
 * giving null if none was set.
 */
package analytics;

public final class MessageEventHolderBuilder {
  private MessagingEvent event = null;

  public MessageEventHolder build() {
    return new MessageEventHolder(event);
  }

  public MessageEventHolderBuilder setEvent(MessagingEvent event) {
    this.event = event;
    return this;
  }

  MessageEventHolderBuilder() {
  }
}
