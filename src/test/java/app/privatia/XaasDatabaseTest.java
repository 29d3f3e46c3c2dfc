/*
 * Checks XaasDatabase's message sync queue: rows marked synced leave the unsynced list, marking
 * one row read and another deleted puts both back into it, and the deleted row drops out of the
 * recent list.
 */
package app.privatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XaasDatabaseTest {

    /**
     * Returns the row count and closes the cursor; a null cursor counts as 0.
     */
    private static int count(Cursor cursor) {
        int n = cursor == null ? 0 : cursor.getCount();
        if (cursor != null) {
            cursor.close();
        }
        return n;
    }

    @Test
    public void readAndDeletedMessagesGoBackToTheSyncQueueAndDeletedOnesAreHidden() {
        Context context = RuntimeEnvironment.getApplication();
        XaasDatabase db = new XaasDatabase(context);
        // insertMessage returns the local row id used by the read, delete and getMessageId calls,
        // while markMessageSynced takes the server id such as "m1".
        long first = db.insertMessage("m1", "Hello", "2026-01-01 10:00:00", "body one");
        long second = db.insertMessage("m2", "Bye", "2026-01-02 10:00:00", "body two");
        db.markMessageSynced("m1");
        db.markMessageSynced("m2");
        assertEquals(0, count(db.getUnsyncedMessages()));

        db.markMessageRead(first);
        db.markMessageDeleted(second);
        assertEquals(2, count(db.getUnsyncedMessages()));
        assertEquals(1, count(db.getRecentMessages()));
        assertEquals("m1", db.getMessageId(first));
        // An id past the two inserted rows matches no row, so getMessageId returns null.
        assertNull(db.getMessageId(second + 1));
    }
}
