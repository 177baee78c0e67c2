/*
 * Collects the shared string keys, schema identifiers, event type codes, storage names and numeric
 * defaults that other tracker classes read by name, so a value changed here changes at every use.
 * Most schema entries are short relative paths, while SCHEMA_DIAGNOSTIC_INFO is the only one
 * written as a full iglu URI. Two nested enums pair configuration preference and payload encoding
 * with the int or string each one stands for, so those values stay fixed even if the enum
 * constants are reordered or renamed.
 */
package com.conviva.apptracker.internal.constants;

import androidx.annotation.NonNull;

/**
 * Keeps all the Constants used within the tracker
 */
public class TrackerConstants {

    // --- Internal Constants
    public static final String PROTOCOL_VENDOR = "com.snowplowanalytics.snowplow";
    public static final String PROTOCOL_VERSION = "tp2";
    /**
     * Schema constants here have three slash-separated parts ending in a hyphenated
     * major-minor-patch version such as 1-0-4; changing that version changes which schema the
     * matching data claims to follow.
     */
    public static final String SCHEMA_PAYLOAD_DATA = "sp/pd/1-0-4";
    public static final String SCHEMA_CONTEXTS = "sp/ctx/1-0-1";
    public static final String SCHEMA_UNSTRUCT_EVENT = "sp/ue/1-0-0";
    public static final String SCHEMA_SCREEN_VIEW = "spm/sv/1-0-0";
    public static final String SCHEMA_USER_TIMINGS = "sp/tm/1-0-0";
    public static final String SCHEMA_CONSENT_GRANTED = "sp/cg/1-0-0";
    public static final String SCHEMA_CONSENT_WITHDRAWN = "sp/cw/1-0-0";
    public static final String SCHEMA_CONSENT_DOCUMENT = "sp/cd/1-0-0";
    public static final String GEOLOCATION_SCHEMA = "sp/gcx/1-1-0";
    public static final String MOBILE_SCHEMA = "sp/mcx/1-0-2";
    public static final String SESSION_SCHEMA = "sp/cs/1-0-2";
    public static final String APPLICATION_ERROR_SCHEMA = "sp/ae/1-0-2";
    public static final String SCHEMA_SCREEN = "spm/sc/1-0-0";
    public static final String SCHEMA_APPLICATION_INSTALL = "spm/ai/1-0-0";
    public static final String SCHEMA_APPLICATION = "spm/app/1-0-0";
    public static final String SCHEMA_GDPR = "sp/gdpr/1-0-0";
    public static final String SCHEMA_DIAGNOSTIC_ERROR = "sp/de/1-0-0";
    /**
     * Unlike the other schema constants, this one is already a complete URI with its own vendor
     * and format segments rather than a short relative path.
     */
    public static final String SCHEMA_DIAGNOSTIC_INFO = "iglu:com.conviva/di/jsonschema/1-0-4";
    public static final String SCHEMA_CONVIVA_ID = "cv/clid/1-0-2";
    public static final String SCHEMA_APP_LOADTIME = "cvm/aalt/1-0-2";
    public static final String SCHEMA_SCREEN_LOADTIME = "cvm/aslt/1-0-0";
    public static final String SCHEMA_SCREEN_BUNDLE_INFO_JSON = "cvm/bi/1-0-0";
    public static final String SCHEMA_BUTTON_CLICK = "cv/bc/1-0-0";
    public static final String SCHEMA_RAW_EVENT = "cv/re/1-0-1";
    public static final String SCHEMA_ACTIVITY_TRACKING_PERIODIC_HB = "cv/phb/1-0-0";

    public static final String SCHEMA_CUSTOM_TAGS = "cv/ct/1-0-0";
    public static final String SCHEMA_VIDEO_EVENTS = "cv/ve/1-0-6";
    public static final String SCHEMA_ANR_START = "cv/ans/1-0-0";
    public static final String SCHEMA_NETWORK_EVENT = "cv/nr/1-0-5";
    public static final String POST_CONTENT_TYPE = "application/json; charset=utf-8";
    /**
     * Short event type codes; each is distinct, and a duplicate would make two event kinds
     * indistinguishable to anything comparing these codes.
     */
    public static final String EVENT_PAGE_VIEW = "pv";
    public static final String EVENT_STRUCTURED = "se";
    public static final String EVENT_UNSTRUCTURED = "ue";
    public static final String EVENT_ECOMM = "tr";
    public static final String EVENT_ECOMM_ITEM = "ti";

    public static final String SESSION_STATE = "session_state";
    public static final String LEGACY_SESSION_VARS = "snowplow_session_vars_CAT";
    public static final String INSTALLATION_USER_ID = "SPInstallationUserId";

    // --- Conviva Storage Constants
    public static final String CONVIVA_STORAGE_SPACE = "Conviva";
    /**
     * Renaming any storage key below leaves values saved under the old name unread, since lookups
     * would use the new string.
     */
    public static final String CONVIVA_STORAGE_SDK_KEY = "sdkConfig";
    public static final String CONVIVA_STORAGE_CLIENT_ID_KEY = "clId";
    public static final String CONVIVA_STORAGE_INSTANCE_ID_KEY = "iId";
    public static final String CONVIVA_STORAGE_LAST_CACHED_REMOTE_CONFIG_TIMESTAMP_KEY = "lastCachedRemoteConfigTimestamp";
    public static final String CONVIVA_STORAGE_CACHE_INTERVAL_IN_SEC_KEY = "cacheIntervalInSec";
    public static final String CONVIVA_STORAGE_CUSTOMER_KEY = "customerKey";
    public static final String CONVIVA_STORAGE_SENSOR_VERSION_KEY = "sensorVersion";
    public static final String INSTALLED_BEFORE = "installed_before";
    public static final String COOKIE_PERSISTANCE = "cookie_persistance";

    public static final String CONVIVA_PROTOCOL_VERSION = "ctp";
    public static final String CONVIVA_PRODUCTION_ENDPOINT = "https://appgw.conviva.com";
    public static final String CONVIVA_DEFAULT_NAMESPACE = "CAT";
    /**
     * Periodic heartbeat defaults in seconds: a delay of 2 and an interval of 40.
     */
    public static final int CONVIVA_PERIODIC_HB_DEFAULT_DELAY_IN_SEC = 2;
    public static final int CONVIVA_PERIODIC_HB_DEFAULT_INTERVAL_IN_SEC = 40;
    /**
     * 1800 seconds is 30 minutes.
     */
    public static final int CONVIVA_DEFAULT_CACHE_INTERVAL_IN_SEC = 1800;
    /**
     * 30000 milliseconds is 30 seconds; this value is in milliseconds, unlike the second-based
     * defaults above it.
     */
    public static final long CONVIVA_INSTANT_REMOTE_CONFIG_FETCH_INTERVAL_MILLIS = 30000;

    /**
     * Property names for one network request record, running from target and method through status
     * and sizes to timing and duration.
     */
    public static final String TARGET_URL = "targetUrl";
    public static final String METHOD = "method";
    public static final String CONTENT_TYPE = "contentType";
    public static final String REQUEST_SIZE = "requestSize";
    public static final String REQUEST_TIME_STAMP = "requestTimestamp";
    public static final String RESPONSE_TIME_STAMP = "responseTimestamp";
    public static final String RESPONSE_STATUS_CODE = "responseStatusCode";
    public static final String RESPONSE_STATUS_TEXT = "responseStatusText";
    public static final String RESPONSE_SIZE = "responseSize";
    public static final String DURATION = "duration";

    public static final int TRAFFIC_STATS_TAG = 4096;

    // --- Additional
    public static final String SAMPLING_RANDOM_NUMBER = "srn";

    // Keys for the last access dates of crash and ANR exit info records
    public static final String APPEXITINFO_CRASH_LAST_ACCESS_DATE = "aei_crash_lad";
    public static final String APPEXITINFO_ANR_LAST_ACCESS_DATE = "aei_anr_lad";


    public static final String CONVIVA_FRAGMENT_VIEW = "conviva_fragment_view";
    public static final String CONVIVA_COMPOSE_VIEW = "conviva_compose_view";
    public static final String CONVIVA_VIEW_CLICK = "conviva_click";

    // --- Conviva Events
    public static final String CONVIVA_CUSTOM_EVENT = "ConvivaCustomEvent";
    public static final String CONVIVA_DIAGNOSTIC_INFO_EVENT = "ConvivaDiagnosticInfoEvent";
    public static final String CONVIVA_NETWORK_EVENT = "ConvivaNetworkEvent";

    // --- Conviva Automatic Tracking
    public static final String CONVIVA_SCREEN_VIEW_TRACKING = "ConvivaScreenView";
    public static final String CONVIVA_LIFE_CYCLE_TRACKING = "ConvivaLifecycleTracking";
    public static final String CONVIVA_INSTALL_TRACKING = "ConvivaInstallTracking";
    public static final String CONVIVA_CRASH_REPORTING = "ConvivaCrashReporting";
    public static final String CONVIVA_CRASH_V2 = "conviva_crash_v2";
    public static final String CONVIVA_ANR_V2 = "conviva_anr_v2";
    public static final String CONVIVA_DEEP_LINK_REPORTING = "ConvivaDeepClickReporting";
    public static final String CONVIVA_ANR_REPORTING = "ConvivaANRReporting";

    public static final String CONVIVA_DIAGNOSTIC_EVENT = "ConvivaTrackerDiagnostic";

    /**
     * Default cap of 30 diagnostic info events per minute.
     */
    public static final int DEFAULT_DI_EVENTS_CAP_PER_MINUTE = 30;

    /**
     * Short keys for remote configuration and sampling state; the three codes below name where a
     * configuration came from, cached, remote or default.
     */
    public static final String CONFIG_VERSION = "rcv";
    public static final String CONFIG_APPLIED_TIME = "cat";
    public static final String CACHE_REFRESH_INTERVAL = "cri";
    public static final String CONFIG_SOURCE = "csrc";
    public static final String SP_FROM_REMOTE_CONFIG = "spr";
    public static final String SAMPLING_STATUS = "ss";
    public static final String SAMPLING_DECISION = "sd";

    // config source
    public static final String CONFIG_SOURCE_CACHED = "cac";
    public static final String CONFIG_SOURCE_REMOTE = "rem";
    public static final String CONFIG_SOURCE_DEFAULT = "def";


    // remote config invalidation reasons
    public static final String RC_INVALID_NULL = "Remote config is not applied since remote config is null.";
    public static final String RC_INVALID_SCHEMA_INCOMPATIBLE = "Remote config is not applied since schema is incompatible.";
    public static final String RC_INVALID_SAME_VERSION_FETCHED = "Remote Config not Applied as same version is fetched";
    public static final String RC_INVALID_NAME_SPACE = "Remote config is not applied since namespaces are invalid";
    /**
     * TARGETURLS holds the same string as TARGET_URL, so both constants name one key.
     */
    public static final String TARGETURLS = "targetUrl";
    // remote config related constants
    public static final String CONFIG_PREFERENCE = "pref";
    public static final String ENABLED = "enabled";
    /**
     * Four-part placeholder version used as the default configuration version.
     */
    public static final String DEFAULT_CONFIG_VERSION = "0.0.0.0";

    /**
     * Maps each preference to a fixed int (APP 0, REMOTE 1, MERGE 2); getValue returns that number
     * rather than the ordinal, so reordering the constants keeps values unchanged as long as the
     * numbers stay.
     */
    public enum ConfigPreference {
        APP(0),
        REMOTE(1),
        MERGE(2);

        private final int preference;

        ConfigPreference(int pref) {
            preference = pref;
        }

        public int getValue() {
            return preference;
        }
    }


    /**
     * getValue gives the lowercase token, e.g. Gzip yields "gzip" while name() would yield "Gzip";
     * code needing the wire spelling should use getValue.
     */
    public enum EncodingTechniques {
        None("none"),
        Gzip("gzip");

        private final String value;

        EncodingTechniques(String value) {
            this.value = value;
        }

        @NonNull
        public String getValue() {
            return value;
        }
    }

}
