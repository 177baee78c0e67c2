package com.conviva.apptracker.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class used to track push notifications as it is defined in
 * "spm/mn" tracking event.
 *
 * Required:
 *  * {@link com.conviva.apptracker.event.MessageNotification#title}
 *  * {@link com.conviva.apptracker.event.MessageNotification#body}
 *  * {@link com.conviva.apptracker.event.MessageNotification#trigger}
 *
 * Optional:
 *  * {@link com.conviva.apptracker.event.MessageNotification#action}
 *  * {@link com.conviva.apptracker.event.MessageNotification#attachments}
 *  * {@link com.conviva.apptracker.event.MessageNotification#bodyLocArgs}
 *  * {@link com.conviva.apptracker.event.MessageNotification#bodyLocKey}
 *  * {@link com.conviva.apptracker.event.MessageNotification#category}
 *  * {@link com.conviva.apptracker.event.MessageNotification#contentAvailable}
 *  * {@link com.conviva.apptracker.event.MessageNotification#group}
 *  * {@link com.conviva.apptracker.event.MessageNotification#icon}
 *  * {@link com.conviva.apptracker.event.MessageNotification#notificationCount}
 *  * {@link com.conviva.apptracker.event.MessageNotification#notificationTimestamp}
 *  * {@link com.conviva.apptracker.event.MessageNotification#sound}
 *  * {@link com.conviva.apptracker.event.MessageNotification#subtitle}
 *  * {@link com.conviva.apptracker.event.MessageNotification#tag}
 *  * {@link com.conviva.apptracker.event.MessageNotification#threadIdentifier}
 *  * {@link com.conviva.apptracker.event.MessageNotification#titleLocArgs}
 *  * {@link com.conviva.apptracker.event.MessageNotification#titleLocKey}
 */
public class MessageNotification extends AbstractSelfDescribing {

    /**
     * Keys of the data payload. The string values are what the collector receives, so changing one
     * changes the event format, not only the Java name.
     */
    public static final String PARAM_TITLE = "title";
    public static final String PARAM_BODY = "body";
    public static final String PARAM_ACTION = "action";
    public static final String PARAM_MESSAGENOTIFICATIONATTACHMENTS = "attachments";
    public static final String PARAM_BODYLOCARGS = "bodyLocArgs";
    public static final String PARAM_BODYLOCKEY = "bodyLocKey";
    public static final String PARAM_CATEGORY = "category";
    public static final String PARAM_CONTENTAVAILABLE = "contentAvailable";
    public static final String PARAM_GROUP = "group";
    public static final String PARAM_ICON = "icon";
    public static final String PARAM_NOTIFICATIONCOUNT = "notificationCount";
    public static final String PARAM_NOTIFICATIONTIMESTAMP = "notificationTimestamp";
    public static final String PARAM_SOUND = "sound";
    public static final String PARAM_SUBTITLE = "subtitle";
    public static final String PARAM_TAG = "tag";
    public static final String PARAM_THREADIDENTIFIER = "threadIdentifier";
    public static final String PARAM_TITLELOCARGS = "titleLocArgs";
    public static final String PARAM_TITLELOCKEY = "titleLocKey";
    public static final String PARAM_TRIGGER = "trigger";

    /**
     * title, body and trigger are final and set only in the constructor. Every other field can be
     * set or cleared later through its chained setter.
     */
    @NonNull
    public final String title;

    @NonNull
    public final String body;

    @Nullable
    public String action;

    @Nullable
    public List<MessageNotificationAttachment> attachments;

    @Nullable
    public List<String> bodyLocArgs;

    @Nullable
    public String bodyLocKey;

    @Nullable
    public String category;

    @Nullable
    public Boolean contentAvailable;

    @Nullable
    public String group;

    @Nullable
    public String icon;

    @Nullable
    public Integer notificationCount;

    @Nullable
    public String notificationTimestamp;

    @Nullable
    public String sound;

    @Nullable
    public String subtitle;

    @Nullable
    public String tag;

    @Nullable
    public String threadIdentifier;

    @Nullable
    public List<String> titleLocArgs;

    @Nullable
    public String titleLocKey;

    @NonNull
    public final MessageNotificationTrigger trigger;

    /**
     * Schema returned by getSchema. The PARAM_ constants above are the keys of the data sent under
     * it.
     */
    public static final String SCHEMA = "spm/mn/1-0-0";

    /**
     * Creates new instance of push notification
     *
     * @param title   the title displayed in the first line of the notification
     * @param body    the content of the push notification
     * @param trigger the action on the push notification that triggered it
     */
    public MessageNotification(@NonNull String title,
                               @NonNull String body,
                               @NonNull MessageNotificationTrigger trigger) {
        // No null check is made here. A null trigger only fails later, when getDataPayload calls
        // trigger.name().
        this.title = title;
        this.body = body;
        this.trigger = trigger;
    }

    /**
     * Sets the action, such as a specific activity in your app, to open when a user interacts with the notification
     *
     * @param action the action, such as a specific activity in your app, to open when a user interacts with the notification
     * @return builder
     */
    @NonNull
    public MessageNotification action(@Nullable String action) {
        // Setters return this so calls can be chained after the constructor. Passing null clears
        // the field, and its key is then left out of the payload.
        this.action = action;
        return this;
    }

    /**
     * Sets the attachments for push notification (e.g. image, video, audio files)
     *
     * @param attachments push notification attachments
     * @return builder
     */
    @NonNull
    public MessageNotification attachments(@Nullable List<MessageNotificationAttachment> attachments) {
        // The list is stored as passed, not copied, so changes the caller makes to it before the
        // payload is built show up in the payload.
        this.attachments = attachments;
        return this;
    }

    /**
     * Sets the variable string values to be used in place of the format specifiers in bodyLocKey
     *
     * @param bodyLocArgs the value to be used in place of the format specifiers in bodyLocKey
     * @return builder
     */
    @NonNull
    public MessageNotification bodyLocArgs(@Nullable List<String> bodyLocArgs) {
        this.bodyLocArgs = bodyLocArgs;
        return this;
    }

    /**
     * Sets the key to the body string in the app's string resources to use to localize the body text for the notification
     *
     * @param bodyLocKey the key to the body string in the app's string resources
     * @return builder
     */
    @NonNull
    public MessageNotification bodyLocKey(@Nullable String bodyLocKey) {
        this.bodyLocKey = bodyLocKey;
        return this;
    }

    /**
     * Sets the category of the notification
     *
     * @param category the category of the notification
     * @return builder
     */
    @NonNull
    public MessageNotification category(@Nullable String category) {
        this.category = category;
        return this;
    }

    /**
     * Determines whether the push notification is silent or not. A silent push notification is a background-only update that doesn't display an alert
     *
     * @param contentAvailable set silent push notification
     * @return builder
     */
    @NonNull
    public MessageNotification contentAvailable(@Nullable Boolean contentAvailable) {
        // null and false differ: null leaves contentAvailable out of the payload, while false is
        // still sent.
        this.contentAvailable = contentAvailable;
        return this;
    }

    /**
     * Sets the specified identifier associated with the notification
     *
     * @param group the specified identifier associated with the notification
     * @return builder
     */
    @NonNull
    public MessageNotification group(@Nullable String group) {
        this.group = group;
        return this;
    }

    /**
     * Sets the specified icon for push notification, and matches what is defined in the application bundle from which the push notification originates
     *
     * @param icon the icon for push notification
     * @return builder
     */
    @NonNull
    public MessageNotification icon(@Nullable String icon) {
        this.icon = icon;
        return this;
    }

    /**
     * Sets the push notification count
     *
     * @param notificationCount the push notification count
     * @return builder
     */
    @NonNull
    public MessageNotification notificationCount(@Nullable Integer notificationCount) {
        this.notificationCount = notificationCount;
        return this;
    }

    /**
     * Sets the timestamp of when the push notification has been received
     *
     * @param notificationTimestamp the timestamp of when the push notification has been received
     * @return builder
     */
    @NonNull
    public MessageNotification notificationTimestamp(@Nullable String notificationTimestamp) {
        // Stored and sent as the given string. No format is checked or converted here.
        this.notificationTimestamp = notificationTimestamp;
        return this;
    }

    /**
     * Sets the audio track to play in the notification
     *
     * @param sound the audio track to play in the notification
     * @return builder
     */
    @NonNull
    public MessageNotification sound(@Nullable String sound) {
        this.sound = sound;
        return this;
    }

    /**
     * Sets the subtitle to be displayed under the push notification title
     *
     * @param subtitle the subtitle to be displayed under the push notification title
     * @return builder
     */
    @NonNull
    public MessageNotification subtitle(@Nullable String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    /**
     * Sets the specified identifier used when updating a push notification
     *
     * @param tag the specified identifier used when updating a push notification
     * @return builder
     */
    @NonNull
    public MessageNotification tag (@Nullable String tag) {
        this.tag = tag;
        return this;
    }

    /**
     * Sets the specified identifier used to group related notifications
     *
     * @param threadIdentifier the specified identifier used to group related notifications
     * @return builder
     */
    @NonNull
    public MessageNotification threadIdentifier (@Nullable String threadIdentifier) {
        this.threadIdentifier = threadIdentifier;
        return this;
    }

    /**
     * Sets the variable string values to be used in place of the format specifiers in
     * titleLocKey to use in the title string of the notification
     *
     * @param titleLocArgs the value to be used in place of the format specifiers in titleLocKey
     * @return builder
     */
    @NonNull
    public MessageNotification titleLocArgs(@Nullable List<String> titleLocArgs) {
        // Same rules as bodyLocArgs: stored as passed, sent even when empty, and omitted only when
        // null.
        this.titleLocArgs = titleLocArgs;
        return this;
    }

    /**
     * Sets the key to the title string in the app's string resources to use to
     * localize the title text for the push notification
     *
     * @param titleLocKey the key to the title string in the app's string resources
     * @return builder
     */
    @NonNull
    public MessageNotification titleLocKey(@Nullable String titleLocKey) {
        this.titleLocKey = titleLocKey;
        return this;
    }

    // SelfDescribing override

    @NonNull
    @Override
    public Map<String, Object> getDataPayload() {
        // A new map is built on every call, so the payload reflects the fields as they are when it
        // is requested.
        Map<String, Object> dataPayload = new HashMap<String, Object>();
        dataPayload.put(PARAM_TITLE, title);
        dataPayload.put(PARAM_BODY, body);
        // The trigger is sent as its enum constant name, so renaming a MessageNotificationTrigger
        // constant changes the value sent.
        dataPayload.put(PARAM_TRIGGER, trigger.name());

        // Optional fields are added only when non-null, so an absent key means unset and no null
        // value reaches the payload.
        if (action != null) {
            dataPayload.put(PARAM_ACTION, action);
        }
        // attachments is the only list also dropped when empty. bodyLocArgs and titleLocArgs are
        // sent as an empty list if set to one.
        if (attachments != null && attachments.size() > 0) {
            dataPayload.put(PARAM_MESSAGENOTIFICATIONATTACHMENTS, attachments);
        }
        if (bodyLocArgs != null) {
            dataPayload.put(PARAM_BODYLOCARGS, bodyLocArgs);
        }
        if (bodyLocKey != null) {
            dataPayload.put(PARAM_BODYLOCKEY, bodyLocKey);
        }
        if (category != null) {
            dataPayload.put(PARAM_CATEGORY, category);
        }
        if (contentAvailable != null) {
            dataPayload.put(PARAM_CONTENTAVAILABLE, contentAvailable);
        }
        if (group != null) {
            dataPayload.put(PARAM_GROUP, group);
        }
        if (icon != null) {
            dataPayload.put(PARAM_ICON, icon);
        }
        // A count of 0 is still sent, since only null is filtered out.
        if (notificationCount != null) {
            dataPayload.put(PARAM_NOTIFICATIONCOUNT, notificationCount);
        }
        if (notificationTimestamp != null) {
            dataPayload.put(PARAM_NOTIFICATIONTIMESTAMP, notificationTimestamp);
        }
        if (sound != null) {
            dataPayload.put(PARAM_SOUND, sound);
        }
        if (subtitle != null) {
            dataPayload.put(PARAM_SUBTITLE, subtitle);
        }
        if (tag != null) {
            dataPayload.put(PARAM_TAG, tag);
        }
        if (threadIdentifier != null) {
            dataPayload.put(PARAM_THREADIDENTIFIER, threadIdentifier);
        }
        if (titleLocArgs != null) {
            dataPayload.put(PARAM_TITLELOCARGS, titleLocArgs);
        }
        if (titleLocKey != null) {
            dataPayload.put(PARAM_TITLELOCKEY, titleLocKey);
        }

        return dataPayload;
    }

    @NonNull
    @Override
    public String getSchema() {
        return SCHEMA;
    }

}
