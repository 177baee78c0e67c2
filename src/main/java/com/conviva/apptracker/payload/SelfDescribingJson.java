/*
 * Pairs a schema string with data and renders them as {"schema": ..., "data": ...}. setData turns
 * Payload and SelfDescribingJson data into maps, getMap builds a new wrapper map on each call, and
 * toString and getByteSize both serialize that map through JsonConverter, so the size is that of
 * the exact text produced.
 */
package com.conviva.apptracker.payload;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.conviva.apptracker.internal.utils.Preconditions;

import java.util.HashMap;
import java.util.Map;

/**
 * A JSON that names its schema: {"schema": schema, "data": data}. Used for the data of
 * self-describing events and for contexts (entities).
 */
public class SelfDescribingJson {

    private static final String KEY_SCHEMA = "schema";
    private static final String KEY_DATA = "data";

    @NonNull
    private String schema;
    @Nullable
    private Object data;

    /**
     * Builds a SelfDescribingJson without data; setData can add it later.
     *
     * @param schema the schema
     */
    public SelfDescribingJson(@NonNull String schema) {
        // Starts with an empty HashMap as data, so the JSON carries "data": {} rather than no data
        // key.
        this(schema, new HashMap<String, Object>());
    }

    /**
     * @param schema the schema
     * @param data   a Map, a Payload (its map is used), a SelfDescribingJson (its map is used),
     *               or any other value that serializes to JSON
     */
    public SelfDescribingJson(@NonNull String schema, @NonNull Object data) {
        // The schema goes through setSchema, so construction and later changes share the same
        // check.
        setSchema(schema);
        setData(data);
    }

    /**
     * @param schema the new schema
     * @return itself
     */
    @NonNull
    public SelfDescribingJson setSchema(@NonNull String schema) {
        Preconditions.checkNotNull(schema);
        this.schema = schema;
        return this;
    }

    @NonNull
    public String getSchema() {
        return schema;
    }

    /**
     * Sets the data. A Map is kept by reference; a Payload or a SelfDescribingJson is kept as
     * its map. Null is ignored.
     *
     * @param data the new data
     * @return itself
     */
    @NonNull
    public SelfDescribingJson setData(@Nullable Object data) {
        // Null leaves the current data as it is, so data cannot be cleared through this method.
        if (data == null) {
            return this;
        }
        if (data instanceof Payload) {
            // A Payload's map is kept by reference, so later adds to that payload show in this
            // data; a nested SelfDescribingJson is kept as the new {schema, data} map its getMap
            // builds at this moment.
            this.data = ((Payload) data).getMap();
        } else if (data instanceof SelfDescribingJson) {
            this.data = ((SelfDescribingJson) data).getMap();
        } else {
            this.data = data;
        }
        return this;
    }

    /**
     * @return the data as set (a map for every data given as Map, Payload or SelfDescribingJson)
     */
    @Nullable
    public Object getData() {
        return data;
    }

    /**
     * @return a new map {"schema": schema, "data": data}
     */
    @NonNull
    public Map<String, Object> getMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put(KEY_SCHEMA, schema);
        // The data key is left out only while data is null, which the two-argument constructor
        // leaves in place when given null.
        if (data != null) {
            map.put(KEY_DATA, data);
        }
        return map;
    }

    /**
     * @return the size in bytes of the JSON form (UTF-8)
     */
    public long getByteSize() {
        // Sizes the full text from toString, so the schema wrapper is counted too.
        return JsonConverter.byteSize(toString());
    }

    @NonNull
    @Override
    public String toString() {
        return JsonConverter.toJsonString(getMap());
    }
}
