package com.conviva.apptracker.entity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.conviva.apptracker.payload.SelfDescribingJson;

import java.util.HashMap;

/**
 * A self describing JSON representing the application lifecycle state.
 */
public class LifecycleEntity extends SelfDescribingJson {

    // --- Globally Unique Identifiers

    /**
     * The schema URI for self-describing json payload of Lifecycle event
     */
    public static final String SCHEMA_LIFECYCLE_ENTITY = "spm/al/1-0-0";

    // --- Constant Strings

    /**
     * Whether the application is visible.
     * The value stored is a boolean.
     */
    public static final String PARAM_LIFECYCLE_ENTITY_IS_VISIBLE = "isVisible";

    /**
     * The index of the lifecycle state change.
     */
    public static final String PARAM_LIFECYCLE_ENTITY_INDEX = "index";

    // --- Public

    /**
     * A map containing the key-value pairs associated with this entity
     */
    private final HashMap<String, Object> parameters = new HashMap<>();

    // --- Constructors

    /**
     * Constructs a LifecycleEntity with the minimum required data.
     */
    public LifecycleEntity(boolean isShown) {
        // Field initializers run after super(), so parameters exists here. index() later writes
        // into this same map.
        super(SCHEMA_LIFECYCLE_ENTITY);
        parameters.put(PARAM_LIFECYCLE_ENTITY_IS_VISIBLE, isShown);
        setData(parameters);
    }

    // --- Setters

    /**
     * Set the index of the lifecycle state change.
     */
    @NonNull
    public LifecycleEntity index(@Nullable Integer index) {
        // A null index leaves any earlier index untouched. setData is still called so the payload
        // keeps the shared map.
        if (index != null) {
            parameters.put(PARAM_LIFECYCLE_ENTITY_INDEX, index);
        }
        setData(parameters);
        return this;
    }
}
