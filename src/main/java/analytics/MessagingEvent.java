/*
 * Immutable record of one messaging event, which other classes can fill only through
 * `EventBuilder` because its constructor is package-private. Twelve of its fields come from the
 * builder. The constructor itself sets `delayMs` and `fromTime` to 0, so no caller can give them
 * other values. Each of the fifteen getters carries a `zzz` annotation, and their `zza` numbers
 * run from 1 to 15 with none repeated; a new getter would need to keep that pattern.
 */
package analytics;

import com.google.android.gms.internal.firebase_messaging.zzz;

public final class MessagingEvent {
    private final long timestamp;
    private final String messageId;
    private final String instanceId;
    private final MessageType messageType;
    private final PlatformOs sdkPlatform;
    private final String packageName;
    private final String campaignId;

    private final int ttl;
    private final String projectNumber;
    private final String topic;

    private final long delayMs;
    private final EventType eventType;

    private final long fromTime;

    private final String analyticsLabel;
    private final String messageLabel;

    /**
     * Each call returns a fresh builder, so events built from separate calls share no builder
     * state.
     */
    public static EventBuilder builder() {
        return new EventBuilder();
    }

    @zzz(zza = 13)
    public String getAnalyticsLabel() {
        return analyticsLabel;
    }

    /**
     * Always 0, because the constructor assigns it without taking a parameter.
     */
    @zzz(zza = 11)
    public long getDelayMs() {
        return delayMs;
    }

    /**
     * Always 0, because the constructor assigns it without taking a parameter.
     */
    @zzz(zza = 14)
    public long getFromTime() {
        return fromTime;
    }

    @zzz(zza = 7)
    public String getCampaignId() {
        return campaignId;
    }

    @zzz(zza = 15)
    public String getMessageLabel() {
        return messageLabel;
    }

    @zzz(zza = 12)
    public EventType getEventType() {
        return eventType;
    }

    @zzz(zza = 3)
    public String getInstanceId() {
        return instanceId;
    }

    @zzz(zza = 2)
    public String getMessageId() {
        return messageId;
    }

    @zzz(zza = 4)
    public MessageType getMessageType() {
        return messageType;
    }

    @zzz(zza = 6)
    public String getTopic() {
        // Always empty; the constructor takes no value for it.
        return topic;
    }

    @zzz(zza = 8)
    public int getTtl() {
        return ttl;
    }

    @zzz(zza = 1)
    public long getTimestamp() {
        return timestamp;
    }

    @zzz(zza = 5)
    public PlatformOs getSdkPlatform() {
        return sdkPlatform;
    }

    @zzz(zza = 10)
    public String getPackageName() {
        return packageName;
    }

    @zzz(zza = 9)
    public String getProjectNumber() {
        return projectNumber;
    }

    /**
     * The parameter order matches the argument order in `EventBuilder.build`. Here messageLabel
     * comes before analyticsLabel, the reverse of the field order, so the two lists must change
     * together.
     */
    MessagingEvent(
            long timestamp,
            String messageId,
            String instanceId,
            MessageType messageType,
            PlatformOs sdkPlatform,
            String packageName,
            String campaignId,
            int ttl,
            String projectNumber,
            EventType eventType,
            String messageLabel,
            String analyticsLabel) {
        this.timestamp = timestamp;
        this.messageId = messageId;
        this.instanceId = instanceId;
        this.messageType = messageType;
        this.sdkPlatform = sdkPlatform;
        this.packageName = packageName;
        this.campaignId = campaignId;
        this.ttl = ttl;
        this.projectNumber = projectNumber;
        this.topic = "";
        this.delayMs = 0;
        this.eventType = eventType;
        this.analyticsLabel = analyticsLabel;
        this.fromTime = 0;
        this.messageLabel = messageLabel;
    }

    static {
        new EventBuilder().build();
    }
}
