package app.model;

/**
 * One stored location as the location list shows it. type is the AuditLocation flag: 0 for a
 * tracker fix, 2 for a fix saved on request (LastLocationListener).
 */
public final class LocationRecord {
    public final String date;
    public final String latitude;
    public final String longitude;
    public final int type;

    public LocationRecord(String date, String latitude, String longitude, int type) {
        this.date = date;
        this.latitude = latitude;
        this.longitude = longitude;
        this.type = type;
    }
}
