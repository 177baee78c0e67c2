/*
 * Maps event categories to fixed integer codes and back.
 */
package com.conviva.apptracker.event;

public enum EventType {
    DEFAULT(0),  // Default
    CRASH(1),   // Crash
    ANR(2);     // ANR

    private final int typeInt;

    EventType(int typeInt) {
        this.typeInt = typeInt;
    }

    public int getTypeInt() {
        return typeInt;
    }

    /**
     * Searches values in order; an unmatched code such as 7 falls back to DEFAULT instead of
     * throwing.
     */
    public static EventType fromTypeInt(int typeInt) {
        for (EventType type : values()) {
            if (type.typeInt == typeInt) {
                return type;
            }
        }
        return DEFAULT;
    }
}
