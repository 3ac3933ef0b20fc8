/*
 * Runs on the IntentService worker thread. It reads the whole named file, parses it with
 * AudioCacheMap.fromJson, and broadcasts the map with the same FILENAME extra so the receiver can
 * tell which file it was.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map from the FILENAME file of the app's private files and broadcasts LOADED with
 * it, or ERROR. With no file yet, the cache is new and empty.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.brineno.Mp3.Dangdut.Koplo.Offline.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        // The result starts as LOADED, and a failure below only switches its action to ERROR, so
        // the FILENAME extra is sent either way.
        Intent result = new Intent(PREFIX + "AudioCacheLoader.broadcast.LOADED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "extra.FILENAME", fileName);
        try (InputStream in = openFileInput(fileName)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            result.putExtra(PREFIX + "extra.AUDIO_CACHE", AudioCacheMap.fromJson(bytes.toString("UTF-8")));
        } catch (FileNotFoundException e) {
            // A missing file is not an error. A fresh map for the audio_cache folder is sent
            // instead.
            result.putExtra(PREFIX + "extra.AUDIO_CACHE", new AudioCacheMap());
        } catch (IOException | JSONException | RuntimeException e) {
            result.setAction(PREFIX + "AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(result);
    }
}
