package com.conviva.apptracker.emitter;

/**
 * Used to set the maximum buffer size before sending data to the collector.
 */
public enum BufferOption {

    /**
     * Immediate flushing; every event will be fired off as it is received
     */
    Single(1),

    /**
     * Default; events will be queued until 10 are ready to be sent
     */
    DefaultGroup(10),

    /**
     * Heavy buffering; events will be queued up to 25 before being sent
     */
    HeavyGroup(25);

    private final int code;

    BufferOption(int i) {
        code = i;
    }

    /**
     * Number of events queued before a send: 1 for Single, 10 for DefaultGroup, 25 for HeavyGroup.
     */
    public int getCode() {
        return code;
    }
}
