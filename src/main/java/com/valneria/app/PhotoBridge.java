/*
 * Exposes a JavaScript bridge that lets a trusted page in the WebView save a PNG image it has
 * stored under `window.almasaPhotos[id]` into the device's Pictures/Almasa folder. A call to
 * `save` hops to the UI thread, checks the page and the single-save `busy` flag, then reads the
 * data URL from the page. Decoding and writing run on a fresh thread. Before Android 10 the flow
 * can pause for a storage permission prompt and resume through `onPermission`. Every outcome ends
 * in `finish`, which clears `busy` on the UI thread and fires an `almasa-photo` event back into
 * the page.
 */
package com.valneria.app;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PhotoBridge {

    /**
     * Decides whether the page's current URL belongs to the app; saves requested from any other
     * page are answered with "failed".
     */
    interface Trust { boolean ours(Uri u); }

    /**
     * Request code for the storage permission prompt, so the hosting activity can recognise the
     * result and pass it to `onPermission`.
     */
    static final int ASK_STORAGE = 4;
    private static final int MAX_CHARS = 16 * 1024 * 1024;
    private static final String PREFIX = "data:image/png;base64,";
    private static final String FOLDER = "Almasa";
    private static final String MIME = "image/png";

    private final Activity activity;
    private final WebView web;
    private final boolean tv;
    private final Trust trust;

    /**
     * Read and written only on the UI thread, so at most one save runs at a time; it stays true
     * while a permission prompt is open.
     */
    private boolean busy;
    /**
     * Hold the one save parked behind the permission prompt until `onPermission` takes them.
     */
    private String waitingId;
    private byte[] waitingPng;

    public PhotoBridge(Activity activity, WebView web, boolean tv, Trust trust) {
        this.activity = activity;
        this.web = web;
        this.tv = tv;
        this.trust = trust;
    }

    /** Saving photos is offered everywhere except on TV. */
    @JavascriptInterface
    public boolean available() {
        return !tv;
    }

    @JavascriptInterface
    public void save(String sid) {
        // Limiting the id to 1–40 letters and digits lets it be spliced into the JavaScript string
        // literal below and into the reply without escaping; other ids get no reply at all.
        if (sid == null || !sid.matches("[A-Za-z0-9]{1,40}")) return;
        activity.runOnUiThread(() -> {
            String u = web.getUrl();
            // The URL is read at the moment of the call, so navigating to a page that `trust`
            // rejects stops any further saves.
            if (tv || u == null || !trust.ours(Uri.parse(u))) {
                send(sid, "failed"); return;
            }
            if (busy) { send(sid, "busy"); return; }
            busy = true;
            // The callback receives the expression's value JSON-encoded (a string arrives quoted,
            // a missing entry as "null"), and the decoding and disk work are moved off the UI
            // thread.
            web.evaluateJavascript(
                "(window.almasaPhotos||{})['" + sid + "']||null",
                json -> new Thread(() -> take(sid, json)).start());
        });
    }

    private void take(String sid, String json) {
        byte[] png = decode(json);
        if (png == null) { finish(sid, "invalid"); return; }

        // From API 29 the MediaStore insert needs no permission, so the prompt is only for older
        // devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            activity.runOnUiThread(() -> {
                waitingId = sid;
                waitingPng = png;
                activity.requestPermissions(
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, ASK_STORAGE);
            });
            return;
        }
        store(sid, png);
    }

    /**
     * Clears the parked fields before acting, so a repeated or unexpected result does nothing once
     * `sid` is null.
     */
    void onPermission(boolean granted) {
        String sid = waitingId;
        byte[] png = waitingPng;
        waitingId = null;
        waitingPng = null;
        if (sid == null) return;
        if (granted) new Thread(() -> store(sid, png)).start();
        else finish(sid, "denied");
    }

    /** Accepts only a JSON string holding a PNG data URL of bounded length
     *  whose bytes carry a valid PNG header with positive dimensions. */
    private static byte[] decode(String json) {
        try {
            // `JSONTokener` undoes the quoting added by `evaluateJavascript`; a "null" result
            // turns into `JSONObject.NULL`, which is not a String and so is rejected.
            Object v = json == null ? null : new JSONTokener(json).nextValue();
            if (!(v instanceof String) || ((String) v).length() > MAX_CHARS
                    || !((String) v).startsWith(PREFIX)) {
                return null;
            }
            // Malformed input throws `IllegalArgumentException`, which the catch turns into null.
            byte[] b = Base64.decode(((String) v).substring(PREFIX.length()), Base64.DEFAULT);
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(b, 0, b.length, o);
            // `outMimeType` must be exactly "image/png", so a JPEG sent under the PNG prefix is
            // rejected here.
            if (o.outWidth <= 0 || o.outHeight <= 0 || !MIME.equals(o.outMimeType)) return null;
            // Only the bounds are read; the pixels are never decoded.
            return b;
        } catch (JSONException | IllegalArgumentException ignored) {
            return null;
        }
    }

    private void store(String sid, byte[] png) {
        // Names follow the pattern `lamaa-yyyyMMdd-HHmmss.png`, with `Locale.US` keeping the
        // digits ASCII whatever the device language.
        String name = "lamaa-" + new SimpleDateFormat("yyyyMMdd-HHmmss",
                Locale.US).format(new Date()) + ".png";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) storeInGallery(name, png);
            else storeInPictures(name, png);
            // A null error makes `send` report `ok: true` with no error field.
            finish(sid, null);
        } catch (IOException | RuntimeException e) {
            finish(sid, "failed");
        }
    }

    /** Android 10+: written through the MediaStore and kept pending until
     *  complete; the row is removed again if writing fails. */
    private void storeInGallery(String name, byte[] png) throws IOException {
        ContentResolver r = activity.getContentResolver();
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.MIME_TYPE, MIME);
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + FOLDER);
        v.put(MediaStore.MediaColumns.IS_PENDING, 1);

        // `IS_PENDING` = 1 keeps the new image hidden from other apps until the update below
        // clears it.
        Uri row = r.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        if (row == null) throw new IOException("insert");
        try {
            try (OutputStream out = r.openOutputStream(row)) {
                if (out == null) throw new IOException("stream");
                out.write(png);
            }
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            r.update(row, done, null, null);
        } catch (IOException | RuntimeException e) {
            // The half-written row is deleted before the error is rethrown, so `store` still
            // reports "failed".
            r.delete(row, null, null);
            throw e;
        }
    }

    /** Android 9 and older: write into the public Pictures folder, then ask
     *  the media scanner to index the file. */
    @SuppressWarnings("deprecation")
    private void storeInPictures(String name, byte[] png) throws IOException {
        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), FOLDER);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("folder");

        File f = new File(dir, name);
        // A name already in the folder gets a `-1`, `-2`... suffix, so no earlier photo is lost.
        for (int n = 1; f.exists(); n++) {
            f = new File(dir, name.replace(".png", "-" + n + ".png"));
        }
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(png);
        } catch (IOException e) {
            f.delete();
            throw e;
        }
        // Scanning runs asynchronously with no callback; success is reported before the gallery
        // has indexed the file.
        MediaScannerConnection.scanFile(activity,
                new String[]{ f.getAbsolutePath() }, new String[]{ MIME }, null);
    }

    private void finish(String sid, String error) {
        activity.runOnUiThread(() -> { busy = false; send(sid, error); });
    }

    private void send(String sid, String error) {
        JSONObject d = new JSONObject();
        try {
            d.put("id", sid);
            d.put("ok", error == null);
            if (error != null) d.put("error", error);
        } catch (JSONException ignored) {}
        // The page receives, for example, `{"id":"abc1","ok":false,"error":"busy"}` as the event's
        // `detail`.
        web.evaluateJavascript("window.dispatchEvent(new CustomEvent('almasa-photo',{detail:"
                + d + "}))", null);
    }
}
