/*
 * Turns the map in the AUDIO_CACHE extra into JSON on the IntentService worker thread, writes it
 * as UTF-8 over the named private file, and broadcasts SAVED or ERROR with the same FILENAME.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AUDIO_CACHE map to the FILENAME file of the app's private files and broadcasts SAVED,
 * or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.brineno.Mp3.Dangdut.Koplo.Offline.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra(PREFIX + "extra.AUDIO_CACHE");
        String result = "SAVED";
        // MODE_PRIVATE replaces any earlier content. A missing AUDIO_CACHE extra leaves cache
        // null, and the resulting NullPointerException is caught as a RuntimeException and
        // reported as ERROR.
        try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            out.write(cache.toJson().getBytes("UTF-8"));
        } catch (IOException | JSONException | RuntimeException e) {
            result = "ERROR";
        }
        sendBroadcast(new Intent(PREFIX + "AudioCacheSaver.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "extra.FILENAME", fileName));
    }
}
