/*
 * Collects the fields of one messaging event through chained setters, each of which returns this
 * same builder, and `build()` passes them in order to the package-private `MessagingEvent`
 * constructor. A field that is never set keeps its default: zero for numbers, an empty string for
 * text, and the UNKNOWN constant of its enum. `markDelivered` and `setAndroidPlatform` take no
 * argument and each fix one enum value, so no other event type or platform can be chosen here. No
 * setter checks its argument for null.
 */
package analytics;

public final class EventBuilder {
    private long timestamp = 0;
    private String messageId = "";
    private String instanceId = "";
    private MessageType messageType = MessageType.UNKNOWN;
    private PlatformOs sdkPlatform = PlatformOs.UNKNOWN_OS;
    private String packageName = "";
    private String campaignId = "";
    private int ttl = 0;
    private String projectNumber = "";
    private EventType eventType = EventType.UNKNOWN_EVENT;
    private String messageLabel = "";
    private String analyticsLabel = "";

    /**
     * Each call makes a new event from the current field values, so one builder can produce
     * several events. The arguments follow the constructor's parameter order, in which
     * messageLabel comes before analyticsLabel; swapping the two would still compile but mix up
     * the labels.
     */
    public MessagingEvent build() {
        return new MessagingEvent(
                timestamp,
                messageId,
                instanceId,
                messageType,
                sdkPlatform,
                packageName,
                campaignId,
                ttl,
                projectNumber,
                eventType,
                messageLabel,
                analyticsLabel);
    }

    public EventBuilder setAnalyticsLabel(String analyticsLabel) {
        this.analyticsLabel = analyticsLabel;
        return this;
    }

    public EventBuilder setCampaignId(String campaignId) {
        this.campaignId = campaignId;
        return this;
    }

    public EventBuilder markDelivered() {
        this.eventType = EventType.MESSAGE_DELIVERED;
        return this;
    }

    public EventBuilder setInstanceId(String instanceId) {
        this.instanceId = instanceId;
        return this;
    }

    public EventBuilder setMessageId(String messageId) {
        this.messageId = messageId;
        return this;
    }

    public EventBuilder setMessageLabel(String messageLabel) {
        this.messageLabel = messageLabel;
        return this;
    }

    public EventBuilder setMessageType(MessageType messageType) {
        this.messageType = messageType;
        return this;
    }

    public EventBuilder setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public EventBuilder setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public EventBuilder setAndroidPlatform() {
        this.sdkPlatform = PlatformOs.ANDROID;
        return this;
    }

    public EventBuilder setProjectNumber(String projectNumber) {
        this.projectNumber = projectNumber;
        return this;
    }

    public EventBuilder setTtl(int ttl) {
        this.ttl = ttl;
        return this;
    }

    /**
     * Package-private, so code outside the package gets a builder only through
     * `MessagingEvent.builder()`.
     */
    EventBuilder() {
    }
}
