/*
 * Lists the five kinds of trigger that a push notification event can report.
 */
package com.conviva.apptracker.event;

/**
 * What triggered a push notification. The constant's name() is what is sent.
 */
public enum MessageNotificationTrigger {
    push,
    location,
    calendar,
    timeInterval,
    other
}
