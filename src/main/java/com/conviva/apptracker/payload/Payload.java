package com.conviva.apptracker.payload;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * The key-value form of an event: what the EventStore keeps and the emitter sends.
 * Null values, and empty strings, are never added.
 */
public interface Payload {

    /**
     * Adds a string value; a null or empty value is skipped.
     *
     * @param key   the key
     * @param value the value
     */
    void add(@NonNull String key, @Nullable String value);

    /**
     * Adds any value (string, number, boolean, map, list, JSON object...); a null value, or an
     * empty string, is skipped.
     *
     * @param key   the key
     * @param value the value
     */
    void add(@NonNull String key, @Nullable Object value);

    /**
     * Adds every entry of the map as {@link #add(String, Object)} would; a null map is ignored.
     *
     * @param map the entries to add
     */
    void addMap(@Nullable Map<String, Object> map);

    /**
     * @return the underlying map of the payload
     */
    @NonNull
    Map<String, Object> getMap();

    /**
     * @return the size in bytes of the payload's JSON (UTF-8)
     */
    long getByteSize();

    /**
     * @return the payload as a JSON string
     */
    @NonNull
    String toString();
}
