/*
 * Holds the shared keys and limits used by the instrumentation: field names for captured request
 * and response data, view tagging keys, remote configuration keys, and the keys and operators of
 * conditional collection rules.
 */
package com.conviva.instrumentation.tracker

object Constants {
    // Request-response keys
    const val TARGET_URL = "targetUrl"
    const val METHOD = "method"
    const val CONTENT_TYPE = "contentType"
    const val REQUEST_HEADERS = "rqh"
    const val REQUEST_BODY = "rqb"
    const val REQUEST_SIZE = "requestSize"
    const val REQUEST_TIME_STAMP = "requestTimestamp"
    const val RESPONSE_TIME_STAMP = "responseTimestamp"
    const val RESPONSE_STATUS_CODE = "responseStatusCode"
    const val RESPONSE_STATUS_TEXT = "responseStatusText"
    const val RESPONSE_SIZE = "responseSize"
    const val RESPONSE_HEADERS = "rsh"
    const val RESPONSE_BODY = "rsb"
    const val DURATION = "duration"

    // content-types for request and response bodies
    const val JSON = "json"
    const val TEXT_PLAIN = "text/plain"
    const val CONTENT_TYPE_HEADER = "content-type"

    // View tagging keys
    const val VIEW_TYPE = "elementType"
    const val VIEW_ID = "elementId"
    const val VIEW_CLASSES = "elementClasses"
    const val VIEW_NAME = "elementName"
    const val VIEW_TEXT = "elementText"
    const val VIEW_VALUE = "elementValue"

    /**
     * MAX_QUERY_PARAMETERS_LENGTH and MAX_SIZE_TO_PARSE are configuration key names.
     * MAX_BODY_SIZE_TO_PARSE and MAX_QUERY_PARAMS_LENGTH are the numeric limits themselves, each
     * 10000.
     */
    const val MAX_QUERY_PARAMETERS_LENGTH = "maxQueryLength"
    const val QUERY_PARAMETERS = "rqq"
    const val MAX_BODY_SIZE_TO_PARSE = 10000
    const val MAX_QUERY_PARAMS_LENGTH = 10000
    /**
     * Kilobytes here are decimal: 1000 bytes, not 1024.
     */
    const val BYTES_TO_KB_DIVISOR = 1000
    const val REMOTE_CONFIG_NETWORK_REQUEST_CONDITIONS = "conditions"
    const val TRACEPARENT_HEADER = "traceparent"
    const val TRACEPARENT_HEADER_ID = "traceparentId"
    const val TRACEPARENT_ENABLED = "isTraceparentEnabled"
    const val RQB_COLLECTION_ENABLED = "isRQBCollectionEnabled"
    const val RSB_COLLECTION_ENABLED = "isRSBCollectionEnabled"
    const val MAX_SIZE_TO_PARSE = "maxBodySizeToParse"
    const val TRAFFIC_STATS_TAG = 0x1000

    // conditions related
    const val CONDITIONAL_COLLECTION_EQUAL = "equal"
    const val CONDITIONAL_COLLECTION_GREATER_THAN_OR_EQUAL = ">="
    const val CONDITIONAL_COLLECTION_LESS_THAN_OR_EQUAL = "<="
    // keys
    const val CONDITIONAL_COLLECTION_TARGET_SCHEME = "sch"
    const val CONDITIONAL_COLLECTION_TARGET_HOST = "host"
    const val CONDITIONAL_COLLECTION_TARGET_PATH = "path"
    const val CONDITIONAL_COLLECTION_RESPONSE_DURATION = "dur"
    const val CONDITIONAL_COLLECTION_RESPONSE_STATUS_CODE = "rsc"
    const val CONDITIONAL_COLLECTION_KEY = "key"
    const val CONDITIONAL_COLLECTION_VALUE = "val"
    const val CONDITIONAL_COLLECTION_OPERATION = "op"
    // operators
    const val CONDITIONAL_COLLECTION_EQUALS = "=="
    const val CONDITIONAL_COLLECTION_NOT_EQUALS = "!="
    const val CONDITIONAL_COLLECTION_PARAM_CONTAINS = "contains"
    const val CONDITIONAL_COLLECTION_STARTS_WITH = "sw"
    const val CONDITIONAL_COLLECTION_ENDS_WITH = "ew"
    const val CONDITIONAL_COLLECTION_GREATER_THAN = ">"
    const val CONDITIONAL_COLLECTION_LESS_THAN = "<"
    const val CONDITIONAL_COLLECTION_AND = "and"
    const val CONDITIONAL_COLLECTION_OR = "or"
    const val CONDITIONAL_COLLECTION_REQUIRED = "req"
    const val CONDITIONAL_COLLECTION_OPTIONAL = "opt"
    const val CONDITIONAL_COLLECTION_TYPE = "type"
    const val CONDITIONAL_COLLECTION_COND = "cond"

    /**
     * Path strings, each including the leading slash.
     */
    const val PATH_CTP = "/ctp"
    const val PATH_WSG = "/wsg"
}
