package cloud.torviria.hassansaleh;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a playlist item's sound the default ringtone, notification or alarm sound (the
 * RingtoneManager type in RINGTONE_TYPE): copies it into the matching public folder, adds it to
 * the MediaStore and sets it. An asset item is read from AUDIO_FOLDER in the assets. Answers with
 * the local broadcast RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    static final String AUDIO_ITEM = "example.app.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "example.app.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "example.app.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "example.app.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "example.app.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String answer = ERROR;
        try {
            File file = copy(item, folder, type);
            Uri uri = insert(file, item, type);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                answer = RINGTONE_SET;
            }
        }
        catch (IOException | RuntimeException e) {
            // A failed copy, a refused insert, or no permission to write the settings.
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(answer));
    }

    /** Copies the item's sound, under its file name, into the public folder of the type. */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(
                type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                        : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                        : Environment.DIRECTORY_RINGTONES);
        dir.mkdirs();
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }

    /** Assets lie under the playlist folder (none means the asset root), as the screens open them. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        if (item.isRemote()) {
            return new URL(item.uri).openStream();
        }
        // file:// and android.resource:// uris; a bare path is a local file.
        Uri uri = item.uri.startsWith("/") ? Uri.fromFile(new File(item.uri)) : Uri.parse(item.uri);
        return getContentResolver().openInputStream(uri);
    }

    /** Adds the file to the MediaStore, in place of any row for the same path, as a sound of the type. */
    private Uri insert(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(file.getName()));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        return getContentResolver().insert(table, values);
    }
}
