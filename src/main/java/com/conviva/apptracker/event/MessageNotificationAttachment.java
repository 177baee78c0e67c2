package com.conviva.apptracker.event;

import androidx.annotation.NonNull;

import java.util.HashMap;

/**
 * Class used to attach items (e.g. an image or video file) to a push notification.
 * Required: identifier, type, url.
 */
public class MessageNotificationAttachment extends HashMap<String, Object>{

    public static final String PARAM_IDENTIFIER = "identifier";
    public static final String PARAM_TYPE = "type";
    public static final String PARAM_URL = "url";

    /**
     * Creates new instance of <b>MessageNotificationAttachment</b>
     *
     * @param identifier the unique identifier associated with each attachment
     * @param type the file format, such as image, audio, or video
     * @param url the url to the specified attachment
     */
    public MessageNotificationAttachment(@NonNull String identifier, @NonNull String type, @NonNull String url) {
        // Because the class is itself a HashMap, these three entries are its payload form. The map
        // stays mutable, so later put calls can add or overwrite keys.
        put(PARAM_IDENTIFIER, identifier);
        put(PARAM_TYPE, type);
        put(PARAM_URL, url);
    }

}
