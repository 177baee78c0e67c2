package com.conviva.apptracker.entity;

import com.conviva.apptracker.payload.SelfDescribingJson;

import java.util.HashMap;
import java.util.Map;

/**
 * A self describing JSON representing custom tags.
 */
public class CustomTags extends SelfDescribingJson {

    // --- Constructors

    /**
     * Constructs a CustomTags entity wrapping the given tags.
     */
    public CustomTags(Map<String, Object> data) {
        super("cv/ct/1-0-0");
        // The tags are nested under a single "data" key rather than merged into the top level.
        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("data", data);
        setData(parameters);
    }
}
