/*
 * Routes three custom broadcast actions by their action string. A wake-up action starts
 * DownloadService. An open or list action reads the record at the intent's data URI and then
 * either plays that song through StreamStarterActivity or shows DownloadActivity. A move action
 * copies each finished record at the data URI into the Downloaded table, deletes it from
 * DownloadQueue and posts a completion notification. Each branch closes its own cursor in a
 * finally block, and an action matching no branch does nothing.
 */
package com.valvalia.enri.tobba.combs.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.valvalia.enri.tobba.combs.DownloadActivity;
import com.valvalia.enri.tobba.combs.MydownloadUI;
import com.valvalia.enri.tobba.combs.R;
import com.valvalia.enri.tobba.combs.StreamStarterActivity;

/**
 * Receives the download broadcasts.
 *
 * Wakes up the download service, opens a downloaded song or the download list,
 * and moves completed downloads from the queue to the downloaded list.
 */
public class DownloadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Actions are compared by exact string equality, and the open and list actions share one
        // query, differing only after a first row is found.
        if(intent.getAction().equals("muzilla.intent.action.DOWNLOAD_WAKEUP")) {
            context.startService(new Intent(context, DownloadService.class));
        } else if(intent.getAction().equals("muzilla.intent.action.DOWNLOAD_OPEN") ||
                intent.getAction().equals("muzilla.intent.action.DOWNLOAD_LIST")) {
            Cursor cursor = null;

            try {
                // The intent's data URI names the download record, and every column is requested
                // because several are read below.
                cursor = context.getContentResolver().query(intent.getData(), null, null, null, null);

                // A null cursor or an empty result means there is no record, so nothing is opened.
                if(cursor != null && cursor.moveToFirst()) {
                    if(intent.getAction().equals("muzilla.intent.action.DOWNLOAD_OPEN")) {
                        // The _data value is the path handed to StreamStarterActivity together
                        // with the title, artist, album and lyric read below.
                        String path = cursor.getString(cursor.getColumnIndex("_data"));
                        int filenameColumn = cursor.getColumnIndexOrThrow(
                                "_data");
                        cursor.getColumnIndexOrThrow(
                                "mimetype");
                        cursor.getString(filenameColumn);

                        // getColumnIndexOrThrow makes a missing column raise
                        // IllegalArgumentException instead of yielding index -1.
                        String title = cursor.getString(cursor.getColumnIndexOrThrow(
                                "title"));
                        String album = cursor.getString(cursor.getColumnIndexOrThrow(
                                "album"));
                        String artist = cursor.getString(cursor.getColumnIndexOrThrow(
                                "artist"));
                        String lyric = cursor.getString(cursor.getColumnIndexOrThrow(
                                "lyric"));

                        // If no activity can take the stream, the exception is swallowed so the
                        // broadcast still completes.
                        try {
                            StreamStarterActivity.startActivity(context, path,
                                    title, artist, album, lyric);
                        } catch(ActivityNotFoundException ex) {
                            // no player available, ignore
                        }
                    } else {
                        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver
                        // context, and CLEAR_TOP brings an existing DownloadActivity forward
                        // instead of stacking another.
                        Intent activityIntent = new Intent(Intent.ACTION_VIEW);
                        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activityIntent.setClassName(DownloadActivity.class.getPackage().getName(),
                                DownloadActivity.class.getName());
                        context.startActivity(activityIntent);
                    }
                }
            } finally {
                // Closing in finally releases the cursor even when a column lookup or activity
                // start throws.
                if(cursor != null) {
                    cursor.close();
                }
            }
        } else if(intent.getAction().equals("muzilla.intent.action.DOWNLOAD_MOVE")) {
            NotificationManager notificationMgr = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            ContentResolver res = context.getContentResolver();
            Cursor cursor = null;
            try {
                // The status=200 selection means only completed rows are moved, and other rows at
                // the same URI stay queued.
                cursor = res.query(intent.getData(), null, "status=200", null, null);

                if(cursor != null) {
                    // Each matching row is processed, so a single-row URI and a whole-table URI
                    // both work.
                    for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                        ContentValues values = new ContentValues();

                        // The uri value is also the key for finding an existing downloaded entry
                        // below.
                        String uri = cursor.getString(cursor.getColumnIndex("uri"));
                        values.put("uri", uri);
                        String data = cursor.getString(cursor.getColumnIndex("_data"));
                        values.put("_data", data);
                        values.put("mimetype", cursor.getString(cursor.getColumnIndex("mimetype")));
                        values.put("lastmod", cursor.getLong(cursor.getColumnIndex("lastmod")));

                        values.put("artist", cursor.getString(cursor.getColumnIndex("artist")));
                        values.put("album", cursor.getString(cursor.getColumnIndex("album")));
                        values.put("lyric", cursor.getString(cursor.getColumnIndex("lyric")));
                        String title = cursor.getString(cursor.getColumnIndex("title"));
                        values.put("title", title);

                        // insert into the downloaded list, or update the existing entry for this uri
                        String where = "uri=?";
                        // String.valueOf turns a null uri into the text "null", so the query still
                        // gets a non-null argument.
                        String[] whereArgs = new String[] { String.valueOf(uri) };
                        // This lookup decides between insert and update, so one entry per uri is
                        // kept in the downloaded list.
                        Cursor tmpCursor = res.query(Downloaded.CONTENT_URI, null, where, whereArgs, null);
                        if (tmpCursor != null) {
                            tmpCursor.moveToFirst();
                            // Right after moveToFirst, isAfterLast is true only when the lookup
                            // matched no row.
                            if (tmpCursor.isAfterLast()) {
                                tmpCursor.close();
                                res.insert(Downloaded.CONTENT_URI, values);
                            } else {
                                tmpCursor.close();
                                res.update(Downloaded.CONTENT_URI, values, where, whereArgs);
                            }
                            // The queue row is deleted only after the downloaded entry is written,
                            // and only when the lookup cursor was not null; otherwise the row
                            // stays queued for a later move.
                            res.delete(ContentUris.withAppendedId(DownloadQueue.CONTENT_URI, cursor.getLong(cursor.getColumnIndexOrThrow(
                                    "_id"))), null, null);
                            // make a Notification
                            if (notificationMgr != null) {
                                // One notification is built per moved row, titled with the song
                                // title and carrying the completion text.
                                Notification notification = new Notification();

                                notification.icon = android.R.drawable.stat_sys_download_done;
                                // FLAG_AUTO_CANCEL removes the notification once the user taps it.
                                notification.flags |= Notification.FLAG_AUTO_CANCEL;

                                CharSequence text = context.getResources().getString(R.string.notification_download_complete);
                                cursor.getString(cursor.getColumnIndexOrThrow(
                                        "_data"));
                                cursor.getString(cursor.getColumnIndexOrThrow(
                                        "title"));
                                cursor.getString(cursor.getColumnIndexOrThrow(
                                        "album"));
                                cursor.getString(cursor.getColumnIndexOrThrow(
                                        "artist"));
                                cursor.getString(cursor.getColumnIndexOrThrow(
                                        "lyric"));

                                // Tapping the notification opens the intent from
                                // MydownloadUI.makeIntent through a PendingIntent with request
                                // code 0.
                                Intent playIntent = MydownloadUI.makeIntent(context);

                                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, playIntent, 0);

                                notification.setLatestEventInfo(context,
                                        title,
                                        text,
                                        pendingIntent);

                                // The notification id is the queue row's _id plus 100; for
                                // example, _id 7 gives id 107, so each download gets its own
                                // notification, and a repeat for the same _id replaces it.
                                notificationMgr.notify(cursor.getInt(cursor.getColumnIndex("_id")) + 100, notification);
                            }
                        }
                    }
                }
            } finally {
                // The outer cursor is closed here whether or not every row was moved.
                if(cursor != null) {
                    cursor.close();
                }
            }
        }
    }
}
