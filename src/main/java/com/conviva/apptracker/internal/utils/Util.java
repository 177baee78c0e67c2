/*
 * Static helpers whose only shared state is one Gson and one SecureRandom. The crash file helpers
 * work as a set: getCrashEventsLocalDirectory gives the folder, and writeCrashPayloadFile adds
 * crash_<millis>_<uuid>.json files by renaming a .tmp file. getListOfCrashPayloadFiles then lists
 * the finished files oldest first, and the delete helpers remove them afterwards. The map helpers
 * skip empty entries, and the JSON helpers turn org.json trees into plain maps and lists.
 */
package com.conviva.apptracker.internal.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.conviva.apptracker.internal.tracker.Logger;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Helpers shared by the tracker: maps and JSON, generated ids, stack traces, and the crash payload
 * files that the uncaught-exception handler writes and AppExitInfoHandler.syncCrashData sends.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class Util {

    private static final String TAG = Util.class.getSimpleName();

    /** The one Gson instance of the SDK. */
    @NonNull
    public static final Gson GSON = new Gson();

    /**
     * One SecureRandom serves both id generators. SecureRandom is safe for concurrent use, so
     * callers need no lock.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Folder under the app's files dir that holds one JSON file per cached crash. */
    private static final String CRASH_EVENTS_DIRECTORY = "conviva_crash_events";
    private static final String CRASH_FILE_PREFIX = "crash_";
    private static final String CRASH_FILE_SUFFIX = ".json";
    /**
     * getListOfCrashPayloadFiles matches only the .json suffix, so unfinished .tmp files stay out
     * of that list. deleteCrashPayloadFiles matches on the prefix alone and removes both kinds.
     */
    private static final String TEMP_FILE_SUFFIX = ".tmp";

    // Maps and JSON

    /**
     * Puts the value under the key unless the key is null or empty, or the value is null or an
     * empty string.
     */
    public static void addToMap(@Nullable String key, @Nullable Object value, @NonNull Map<String, Object> map) {
        if (key == null || key.isEmpty() || value == null) {
            return;
        }
        // Only an empty String is skipped. An empty map, an empty list or 0 is still put, so ("a",
        // "") is skipped while ("a", 0) is put.
        if (value instanceof String && ((String) value).isEmpty()) {
            return;
        }
        map.put(key, value);
    }

    /**
     * @return a shallow copy of the map (the values are shared), or an empty map for null.
     */
    @NonNull
    public static <K, V> Map<K, V> clone(@Nullable Map<K, V> map) {
        if (map == null) {
            return new HashMap<>();
        }
        return new HashMap<>(map);
    }

    /**
     * Converts a JSONObject to a map, turning nested objects into maps, arrays into lists and
     * JSONObject.NULL into null.
     */
    @NonNull
    public static Map<String, Object> jsonToMap(@NonNull JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        // The result is a HashMap, so its key order does not follow the JSON text.
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Each value goes through fromJson, which calls back into jsonToMap or jsonToList, so
            // objects and arrays nested to any depth are converted.
            map.put(key, fromJson(json.get(key)));
        }
        return map;
    }

    @NonNull
    private static List<Object> jsonToList(@NonNull JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.get(i)));
        }
        return list;
    }

    @Nullable
    private static Object fromJson(@Nullable Object value) throws JSONException {
        // JSONObject.NULL is a single sentinel object, so it is compared by identity. It maps to a
        // Java null, and jsonToMap then keeps the key with a null value.
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return jsonToMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return jsonToList((JSONArray) value);
        }
        // Numbers, booleans and strings are returned as org.json parsed them, for example as an
        // Integer or a Double.
        return value;
    }

    // Ids

    /**
     * @return a client id of four dot-separated non-negative numbers, e.g. "123.456.789.12", the
     * form ConvivaAppAnalytics.setClientId accepts.
     */
    @NonNull
    public static String generateClientId() {
        StringBuilder clientId = new StringBuilder();
        // Four parts are joined by dots, so 7, 42, 1000 and 3 give "7.42.1000.3". Each part lies
        // between 0 and Integer.MAX_VALUE - 1, because the bound of nextInt is exclusive.
        for (int i = 0; i < 4; i++) {
            if (i > 0) {
                clientId.append('.');
            }
            clientId.append(RANDOM.nextInt(Integer.MAX_VALUE));
        }
        return clientId.toString();
    }

    /**
     * @return a random non-negative instance id, new on each tracker creation.
     */
    public static int generateInstanceId() {
        // This has the same range as each client id part: 0 to 2147483646.
        return RANDOM.nextInt(Integer.MAX_VALUE);
    }

    // Throwables

    /**
     * @return the stack trace as printStackTrace writes it, causes included; "" for null.
     */
    @NonNull
    public static String stackTraceToString(@Nullable Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        throwable.printStackTrace(printWriter);
        // The PrintWriter is flushed so that all printed text has reached the StringWriter before
        // it is read.
        printWriter.flush();
        return stringWriter.toString();
    }

    // Crash payload files

    /**
     * @return the folder of the cached crash payloads (created when missing), or null without a
     * context.
     */
    @Nullable
    public static File getCrashEventsLocalDirectory(@Nullable Context context) {
        if (context == null) {
            return null;
        }
        File directory = new File(context.getFilesDir(), CRASH_EVENTS_DIRECTORY);
        // A failure to create the folder is only logged and the folder is returned anyway, so
        // writes into it may later fail.
        if (!directory.exists() && !directory.mkdirs()) {
            Logger.e(TAG, "Unable to create the crash events directory " + directory);
        }
        return directory;
    }

    /**
     * Writes the payload as one JSON object in a new file of the folder, the form
     * AppExitInfoHandler.syncCrashData reads. It writes synchronously, as the process may be dying,
     * to a temporary name first so a half-written file is never read.
     *
     * @return the file written, or null when it could not be written.
     */
    @Nullable
    public static File writeCrashPayloadFile(@Nullable File directory, @Nullable JSONObject payload) {
        if (directory == null || payload == null) {
            return null;
        }
        try {
            if (!directory.exists() && !directory.mkdirs()) {
                Logger.e(TAG, "Unable to create the crash events directory " + directory);
                return null;
            }
            // Millisecond time plus a random UUID keeps two crashes in the same millisecond from
            // sharing a name.
            String name = CRASH_FILE_PREFIX + System.currentTimeMillis() + "_" + UUID.randomUUID();
            File tempFile = new File(directory, name + TEMP_FILE_SUFFIX);
            File file = new File(directory, name + CRASH_FILE_SUFFIX);
            // try-with-resources closes the writer, writing the text out to the temp file, before
            // the rename below runs.
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(tempFile), StandardCharsets.UTF_8)) {
                writer.write(payload.toString());
            }
            // If the rename fails, the temp file is removed so it does not linger in the folder.
            // The payload is then lost.
            if (!tempFile.renameTo(file)) {
                deleteCrashEventFile(tempFile);
                Logger.e(TAG, "Unable to write the crash file " + file);
                return null;
            }
            return file;
        } catch (Exception e) {
            Logger.e(TAG, "Exception in writeCrashPayloadFile :: " + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * @return the cached crash payload files of the folder, oldest first; empty when there are none.
     */
    @NonNull
    public static List<File> getListOfCrashPayloadFiles(@Nullable File directory) {
        if (directory == null || !directory.isDirectory()) {
            return Collections.emptyList();
        }
        // Only finished files pass this filter. A name ending in .tmp is skipped.
        File[] files = directory.listFiles(file -> file.isFile()
                && file.getName().startsWith(CRASH_FILE_PREFIX)
                && file.getName().endsWith(CRASH_FILE_SUFFIX));
        if (files == null || files.length == 0) {
            return Collections.emptyList();
        }
        // listFiles gives an array in no guaranteed order, so it is copied into a mutable list
        // that can be sorted.
        List<File> list = new ArrayList<>(Arrays.asList(files));
        // Files are ordered by modification time. Ties fall back to the name, so files with equal
        // times still come out in a fixed order.
        Collections.sort(list, (a, b) -> {
            int byTime = Long.compare(a.lastModified(), b.lastModified());
            return byTime != 0 ? byTime : a.getName().compareTo(b.getName());
        });
        return list;
    }

    /**
     * @return true when the file is gone.
     */
    public static boolean deleteCrashEventFile(@Nullable File file) {
        if (file == null || !file.exists()) {
            // A null or missing file counts as deleted, so deleting the same file again returns
            // true.
            return true;
        }
        boolean deleted = file.delete();
        if (!deleted) {
            Logger.e(TAG, "Unable to delete the crash file " + file);
        }
        return deleted;
    }

    /**
     * Deletes every crash payload file of the folder, half-written ones included.
     */
    public static void deleteCrashPayloadFiles(@Nullable File directory) {
        if (directory == null || !directory.isDirectory()) {
            return;
        }
        File[] files = directory.listFiles(file -> file.isFile()
                && file.getName().startsWith(CRASH_FILE_PREFIX));
        if (files == null) {
            return;
        }
        // Each file is deleted on its own. One that cannot be deleted is logged by
        // deleteCrashEventFile and the loop goes on.
        for (File file : files) {
            deleteCrashEventFile(file);
        }
    }
}
