/*
 * Holds the settings for automatic network-request tracking: on/off, a URL blocklist, attributes
 * to collect, block conditions, a query-length cap and a body-size cap, read through
 * NetworkRequestTrackingConfigInterface. The JSON constructor fills them from a remote object and
 * parses the list, attribute and condition fields only when "enabled" is true. copy builds a new
 * instance but shares the blocklist set with the original.
 */
package com.conviva.apptracker.configuration;

import androidx.annotation.NonNull;

import com.conviva.apptracker.internal.networkrequesttracking.NetworkRequestTrackingConfigInterface;
import com.conviva.apptracker.internal.tracker.Logger;
import com.conviva.instrumentation.tracker.Constants;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkRequestTrackingConfiguration implements NetworkRequestTrackingConfigInterface, Configuration {

    public boolean networkRequestAutotracking;
    protected Set<String> blocklist = new HashSet<>();
    /**
     * Holds the "collectattr" array as JSON text and stays empty when that key is absent.
     */
    protected String collectAttributes = "";
    /**
     * Holds the text of the whole config object, not a single key of it.
     */
    protected String collectBlockConditions = "";
    protected int maxQueryParamsLength = Constants.MAX_QUERY_PARAMS_LENGTH;
    private int maxRequestResponseBodySize = Constants.MAX_BODY_SIZE_TO_PARSE;

    public NetworkRequestTrackingConfiguration(){
        // Default Constructor
    }

    public NetworkRequestTrackingConfiguration(JSONObject config) {
        try {
            networkRequestAutotracking = config.optBoolean("enabled", false);
            // When tracking is off the lists are emptied and the query cap is set to 0 rather than
            // to its default.
            if(networkRequestAutotracking){
                parseBlockList(config);
                parseCollectAttributesJSON(config);
                parseCollectBlockConditionsJSON(config);
                maxQueryParamsLength = config.optInt("maxQueryLength",
                        Constants.MAX_QUERY_PARAMS_LENGTH);
            }else {
                // networkRequestAutotracking is disabled
                blocklist.clear();
                collectAttributes = "";
                collectBlockConditions = "";
                maxQueryParamsLength = 0;
            }

            // "rbl" is given in KB
            maxRequestResponseBodySize = config.optInt("rbl",
                    10) *1000;
            if(maxRequestResponseBodySize <= 0)
                maxRequestResponseBodySize = Constants.MAX_BODY_SIZE_TO_PARSE;

        } catch (Exception exception) {
            String TAG = NetworkRequestTrackingConfiguration.class.getSimpleName();
            Logger.e(TAG, "Exception caught in NetworkRequestTrackingConfiguration :: "
                    + exception.getLocalizedMessage());
        }
    }

    @Override
    public boolean isNetworkRequestAutoTracking() {
        return networkRequestAutotracking;
    }

    @Override
    public Set<String> getBlockList() {
        return blocklist;
    }

    @Override
    public String getCollectedAttr() {
        return collectAttributes;
    }

    @Override
    public String getCollectBlockConditions() {
        return collectBlockConditions;
    }

    @Override
    public int getMaxQueryParamsLength() {
        return maxQueryParamsLength;
    }

    @Override
    public int getMaxRequestResponseBodySize() {
        return maxRequestResponseBodySize;
    }

    @NonNull
    @Override
    public Configuration copy() {
        NetworkRequestTrackingConfiguration config = new NetworkRequestTrackingConfiguration();
        config.networkRequestAutotracking = networkRequestAutotracking;
        config.collectAttributes = collectAttributes;
        config.collectBlockConditions = collectBlockConditions;
        // The set is shared, so adding to or clearing it on either object affects both.
        config.blocklist = blocklist;
        config.maxQueryParamsLength = maxQueryParamsLength;
        config.maxRequestResponseBodySize = maxRequestResponseBodySize;
        return config;
    }

    private void parseBlockList(JSONObject config) throws JSONException {
        JSONArray blockList = config.optJSONArray("blocklist");
        if(null!=blockList){
            // Clears only when the key holds an array, so a missing "blocklist" keeps the current
            // set.
            blocklist.clear();
            for(int k = 0; k < blockList.length(); k++){
                blocklist.add(blockList.getString(k));
            }
        }
    }

    private void parseCollectAttributesJSON(JSONObject config){

        JSONArray collectAttr = config.optJSONArray("collectattr");
        if(null!=collectAttr){
            // toString gives the array as compact JSON text.
            collectAttributes = collectAttr.toString();
        }
    }

    private void parseCollectBlockConditionsJSON(JSONObject config) {

        if (null != config) {
            // Stores the full object text, including "enabled", "blocklist" and every other key.
            collectBlockConditions = config.toString();
        }
    }
}
