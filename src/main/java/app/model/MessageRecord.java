package app.model;

/**
 * One inbox row: the local _id of table "message", the formatted receive date, the title, the
 * read state (0 unread, 1 read) and the body.
 */
public final class MessageRecord {
    public final int id;
    public final String date;
    public final String title;
    public int status;
    public final String body;

    public MessageRecord(int id, String date, String title, int status, String body) {
        this.id = id;
        this.date = date;
        this.title = title;
        this.status = status;
        this.body = body;
    }
}
