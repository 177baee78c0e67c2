/*
 * Carries the share of devices a controlled ingestion rule selects, as set by Gson from "pct";
 * when the value is absent the int keeps its default of 0, which selects none.
 */
package com.conviva.apptracker.sampling;

import androidx.annotation.RestrictTo;

import java.io.Serializable;

/**
 * The "sel" object of the remote config's controlled ingestion: which share of devices is selected.
 * Filled by Gson from {"pct": N}.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class Selector implements Serializable {

    /**
     * The percentage of devices selected. Only 1..99 samples; 0 selects none and any other value
     * selects every device (see ControlledIngestion).
     */
    private int pct;

    public int getPct() {
        return pct;
    }

    public void setPct(int pct) {
        this.pct = pct;
    }
}
