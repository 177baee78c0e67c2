/*
 * Holds stateless helpers that decide, from a network request's attribute map, whether configured
 * rules match and which attributes to report. Rule arrays become (req, opt) pairs through
 * getPatternSetFromConditions, and isPatternInConditions walks them through
 * evaluateGroupConditions, evaluateSingleCondition and compareValues until one matches.
 * collectAttributes uses a separate matcher, matchesConditions with compareValuesForCollectAttrs.
 * It then trims header, query and body fields through filterObjectFields and adds a traceparent
 * header. The body processors read size and content-type fields that removeExtraFields deletes, so
 * they must run before it. The only shared state is what NetworkRequestConfig supplies as flags
 * and limits.
 */
package com.conviva.instrumentation.tracker;

import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.conviva.apptracker.ConvivaAppAnalytics;
import com.conviva.apptracker.internal.tracker.Logger;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    /**
     * Log tag for every message this class writes through Logger and Log.
     */
    public static final String TAG = Utils.class.getSimpleName();

    /**
     * Adds no behavior to JSONObject, and the two subclasses below add none either, so the three
     * differ only as types while parsing JSON text exactly as JSONObject does.
     */
    static public class Conditions extends JSONObject{
        public Conditions() {
            super();
        }
        public Conditions(String jsonString) throws JSONException {
            super(jsonString);
        }
    }
    static public class CollectConditions extends Conditions {
        public CollectConditions() {
            super();
        }
        public CollectConditions(String jsonString) throws JSONException {
            super(jsonString);
        }
    }
    static public class BlockConditions extends Conditions {
        public BlockConditions() {
            super();
        }
        public BlockConditions(String jsonString) throws JSONException {
            super(jsonString);
        }
    }

    /**
     * Returns a reduced copy of the request attributes, chosen by the first rule entry that
     * matches. Entries are scanned in array order, and within an entry its "conditions" array is
     * scanned in order; the first condition object accepted by matchesConditions decides. Plain
     * attributes are copied unchanged. Each of the five filterable attributes is kept only if the
     * entry lists field names for it, and then only those fields. When nothing matches, the array
     * is null or empty, or parsing throws, the result is every attribute except the five
     * filterable ones. Both paths finish by adding a traceparent header where allowed.
     */
    public static HashMap<String, Object> collectAttributes(Map<String, Object> schemaObject, JSONArray collectattr) {
        // Attribute codes that never pass through unchanged. rsh, rqh and rqq are expected as maps
        // of header or query names, and rsb and rqb as JSON text.
        ArrayList<String> attrToFilter = new ArrayList<String>(Arrays.asList("rsb", "rqb", "rsh", "rqh", "rqq"));
        HashMap<String, Object> filteredObject = new HashMap<>();
        try {
            if (collectattr != null && collectattr.length() > 0) {
                for (int i = 0; i < collectattr.length(); i++) {
                    JSONObject object = collectattr.getJSONObject(i);
                    if (object.has("conditions")) {
                        JSONArray conditions = object.getJSONArray("conditions");
                        for (int index = 0; index < conditions.length(); index++) {
                            JSONObject condition = conditions.getJSONObject(index);
                            // Returns on the first matching condition, so later conditions and
                            // later entries are never consulted, even if they would keep more
                            // fields.
                            if (matchesConditions(schemaObject, condition)) {
                                for (Map.Entry<String, Object> set : schemaObject.entrySet()) {
                                    String key = set.getKey();
                                    // containsKey is already true for a key taken from the entry
                                    // set; the membership test on attrToFilter is what routes the
                                    // key into filtering.
                                    if (attrToFilter.contains(key) && schemaObject.containsKey(key)) {
                                        try {
                                            // A filterable attribute for which the entry gives no
                                            // non-empty field list is left out of the result, not
                                            // copied whole.
                                            if (object.has(key) && object.get(key) instanceof JSONArray) {
                                                JSONArray jsonArray = (JSONArray) object.get(key);
                                                if (jsonArray.length() > 0) {
                                                    switch (key) {
                                                        // Headers are copied into a String-keyed map and
                                                        // filtered with caseSensitive false, which
                                                        // lowercases each listed name before lookup. For
                                                        // example, a list ["Content-Type"] finds only a map
                                                        // key "content-type".
                                                        case "rsh":
                                                        case "rqh":
                                                            Object value = schemaObject.get(key);
                                                            if (value instanceof HashMap) {
                                                                HashMap<?, ?> hashMapTemp = (HashMap<?, ?>) value;
                                                                HashMap<String, Object> hashMap = new HashMap<>(hashMapTemp.size());
                                                                for (Map.Entry<?, ?> entry : hashMapTemp.entrySet()) {
                                                                    hashMap.put((String) entry.getKey(), entry.getValue());
                                                                }
                                                                JSONObject filteredValue = filterObjectFields(hashMap, jsonArray, false);
                                                                // An empty filter result is dropped rather than
                                                                // stored as an empty object.
                                                                if (filteredValue.length() > 0) {
                                                                    filteredObject.put(key, filteredValue);
                                                                }
                                                            }
                                                            break;
                                                        // Bodies are JSON text, and the listed entries are
                                                        // dotted paths resolved by the string overload of
                                                        // filterObjectFields. A non-String value throws at
                                                        // the cast and is caught below, so only this
                                                        // attribute is lost.
                                                        case "rsb":
                                                        case "rqb":
                                                            value = schemaObject.get(key);
                                                            if (value != null) {
                                                                JSONObject filteredValue = filterObjectFields((String) value, jsonArray);
                                                                if (filteredValue.length() > 0) {
                                                                    filteredObject.put(key, filteredValue);
                                                                }
                                                            }
                                                            break;
                                                        // Query parameters are matched case-sensitively,
                                                        // unlike headers, so listed names must match the map
                                                        // keys exactly.
                                                        case "rqq":
                                                            value = schemaObject.get(key);
                                                            if (value instanceof HashMap) {
                                                                HashMap<?, ?> hashMapTemp = (HashMap<?, ?>) value;
                                                                HashMap<String, Object> hashMap = new HashMap<>(hashMapTemp.size());
                                                                for (Map.Entry<?, ?> entry : hashMapTemp.entrySet()) {
                                                                    hashMap.put((String) entry.getKey(), entry.getValue());
                                                                }
                                                                JSONObject filteredValue = filterObjectFields(hashMap, jsonArray,true);
                                                                if (filteredValue.length() > 0) {
                                                                    filteredObject.put(key, filteredValue);
                                                                }
                                                            }
                                                            break;
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            // Catching per key means one malformed attribute or
                                            // filter list skips just that attribute, and the loop
                                            // continues with the rest.
                                            Logger.e(TAG, "Exception in collectAttributes inside :: " + e.getLocalizedMessage());
                                        }
                                    } else {
                                        // Any attribute outside the five filterable codes is
                                        // copied as is, including targetUrl, which the traceparent
                                        // step reads next.
                                        filteredObject.put(key, schemaObject.get(key));
                                    }
                                }
                                addTraceparentHeaderImplicitly(schemaObject, filteredObject);
                                return filteredObject;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "Exception in collectAttributes outside :: " + e.getLocalizedMessage());
        }

        // Fallback path: the copy is rebuilt key by key and then stripped of the five filterable
        // codes. An unmatched request therefore reports no headers, query parameters or bodies,
        // apart from a traceparent header added next. An empty input map gives an empty result.
        HashMap<String, Object> clonedValue = new HashMap<>(schemaObject);
        if(!clonedValue.isEmpty()){
            filteredObject = new HashMap<>(clonedValue.size());
            for (Map.Entry<?, ?> entry : clonedValue.entrySet()) {
                filteredObject.put((String) entry.getKey(), entry.getValue());
            }

            for(String field: attrToFilter){
                filteredObject.remove(field);
            }
        }

        // insert trace parent header implicitly
        addTraceparentHeaderImplicitly(schemaObject, filteredObject);
        return filteredObject;
    }

    /**
     * Treats a missing or empty rule object as matching everything, so an absent filter accepts
     * every request; any exception during evaluation counts as no match.
     */
    public static boolean isMatchingConditions(Map<String, Object> schemaObject, @Nullable JSONObject conditions) {
        try{
            if(conditions == null || conditions.length() == 0) return true;
            return evaluateGroupConditions(conditions, schemaObject);
        }catch (Exception e){
            Logger.e(TAG,"Exception in isMatchingConditions :: " + e.getLocalizedMessage());
        }
        return false;
    }

    public static boolean evaluateGroupConditions(JSONObject conditions, Map<String, Object> schemaObject){
        try{
            String type = conditions.optString("type");
            JSONArray conditionArray = conditions.optJSONArray("cond");
            // Any other type, or a missing "cond" array, makes the node be read as a leaf even if
            // it carries "cond".
            if (conditionArray != null && ("or".equals(type) || "and".equals(type))) {
                boolean isOR = "or".equals(type);
                for (int i = 0; i < conditionArray.length(); i++) {
                    JSONObject condition = conditionArray.getJSONObject(i);
                    boolean result = evaluateGroupConditions(condition, schemaObject);
                    // Short-circuits: "or" stops at the first true child and "and" at the first
                    // false one, so later children are not evaluated.
                    if(isOR && result){
                        return true;
                    }
                    else if(!isOR && !result){
                        return false;
                    }
                }
                // Reached when no child decided early, which includes an empty "cond" array: an
                // empty "and" is true and an empty "or" is false.
                return !isOR;
            }

            return evaluateSingleCondition(conditions, schemaObject);
        }catch (Exception e){
            Logger.e(TAG, "Exception in evaluateGroupConditions :: " + e.getLocalizedMessage());
        }

        return false;
    }

    /**
     * Evaluates one {key, op, val} leaf against the request map. A leaf without "key" or "op", a
     * missing request value, a missing "val" or any exception all yield false.
     */
    public static boolean evaluateSingleCondition(JSONObject conditions, Map<String, Object> schemaObject){
        boolean conditionMatched = false;
        try{
            if (conditions.has("key") && conditions.has("op")) {
                String key = conditions.getString("key");
                String operation = conditions.getString("op");
                Object keyValue;
                switch (key){
                    case "sch":
                        // String.valueOf turns a missing targetUrl into the text "null". URL
                        // parsing rejects it and the helper returns it unchanged, so the
                        // comparison runs against that text instead of stopping at the null check
                        // below.
                        keyValue = getScheme(String.valueOf(schemaObject.get("targetUrl")));
                        break;
                    case "host":
                        keyValue = getHost(String.valueOf(schemaObject.get("targetUrl")));
                        break;
                    case "path":
                        keyValue = getPath(String.valueOf(schemaObject.get("targetUrl")));
                        break;
                    case "dur":
                        keyValue = schemaObject.get("duration");
                        break;
                    case "rsc":
                        keyValue = schemaObject.get("responseStatusCode");
                        break;
                    default:
                        keyValue = schemaObject.get(key);
                        break;
                }
                // Only the direct keys can be null here, because the three URL-derived aliases
                // always produce a string.
                if (keyValue == null) {
                    return false;
                }
                Object value;
                // opt returns null for an absent "val", so a leaf without a value never matches,
                // whatever its operator.
                if ((value = conditions.opt("val")) != null) {
                    conditionMatched = compareValues(keyValue, operation, value);
                }else {
                    Logger.d(TAG,"evaluateSingleCondition :: No val attribute: "+ operation);
                }
            }
        }catch (Exception e){
            Logger.e(TAG, "Exception in evaluateSingleCondition :: " + e.getLocalizedMessage());
        }

        return conditionMatched;
    }

    /**
     * URLs containing "/ctp" or "/wsg" anywhere in their text never match, and an empty rule set
     * gives no match without evaluating anything. Otherwise the URL is tested under the field name
     * targetUrl, so leaves keyed sch, host, path or targetUrl can inspect it.
     */
    public static Pair<Boolean, JSONObject> isURLPatternInConditions(String targetUrl, @NonNull Set<Pair<JSONObject, JSONObject>> urlSetFromConditions){
        if(targetUrl.contains("/ctp") || targetUrl.contains("/wsg") || urlSetFromConditions.isEmpty()){
            return new Pair<Boolean, JSONObject>(false, new JSONObject());
        }

        return isPatternInConditions(targetUrl, urlSetFromConditions, "targetUrl");
    }

    /**
     * Here value is the value being tested and fieldName is the field name it is stored under, so
     * conditions see a map with that single field. The first pair whose "req" part matches wins,
     * in the set's iteration order. Its second element is returned and is null when the entry had
     * no "opt" object.
     */
    public static Pair<Boolean, JSONObject> isPatternInConditions(String value, @NonNull Set<Pair<JSONObject, JSONObject>> keySetFromConditions, @NonNull String fieldName){
        try {
            if (keySetFromConditions.isEmpty()) {
                return new Pair<>(false, new JSONObject());
            }

            for (Pair<JSONObject, JSONObject> conditionsPair : keySetFromConditions) {
                Map<String, Object> map = new HashMap<>();
                map.put(fieldName, value);
                if (evaluateGroupConditions(conditionsPair.first, map)) {
                    return new Pair<>(true, conditionsPair.second);
                }
            }
        }catch (Exception e){
            Logger.e(TAG, "Exception in isPatternInConditions :: " + e.getLocalizedMessage());
        }
        // Reached both when no pair matches and after an exception. Either way the caller gets
        // false with an empty, non-null JSONObject, unlike a match, whose second element can be
        // null.
        return new Pair<>(false, new JSONObject());
    }

    /**
     * Same scan as the overload above, but over a caller-built map, so leaves can test several
     * request fields at once. The first pair whose "req" tree matches, in set iteration order,
     * wins, and its "opt" object, possibly null, is returned. No match or an exception gives false
     * with an empty JSONObject.
     */
    public static Pair<Boolean, JSONObject> isPatternInConditions(Map<String, Object> map, @NonNull Set<Pair<JSONObject, JSONObject>> keySetFromConditions){
        try {
            if (keySetFromConditions.isEmpty()) {
                return new Pair<>(false, new JSONObject());
            }

            for (Pair<JSONObject, JSONObject> conditionsPair : keySetFromConditions) {
                if (evaluateGroupConditions(conditionsPair.first, map)) {
                    return new Pair<>(true, conditionsPair.second);
                }
            }
        }catch (Exception e){
            Logger.e(TAG, "Exception in isPatternInConditions :: " + e.getLocalizedMessage());
        }
        return new Pair<>(false, new JSONObject());
    }

    /**
     * Turns a rule array into (req, opt) pairs in array order. Entries lacking a "req" object are
     * skipped with a debug log, and "opt" becomes null when absent. A null array gives an empty
     * set. An entry that is not an object stops the loop, keeping the pairs already added. The
     * copy-on-write set lets callers iterate over a fixed snapshot while other threads add to or
     * replace it.
     */
    public static CopyOnWriteArraySet<Pair<JSONObject, JSONObject>> getPatternSetFromConditions(JSONArray conditions){
        CopyOnWriteArraySet<Pair<JSONObject, JSONObject>> patternSetFromConditions = new CopyOnWriteArraySet<>();
        if(conditions == null){
            return patternSetFromConditions;
        }
        try {
            for (int i = 0; i < conditions.length(); i++) {
                JSONObject condition = conditions.getJSONObject(i);
                JSONObject mandatoryConditions;
                if ((mandatoryConditions = condition.optJSONObject("req")) != null) {
                    patternSetFromConditions.add(new Pair<>(mandatoryConditions, condition.optJSONObject("opt")));
                } else {
                    Logger.d(TAG, "getPatternSetFromConditions :: Does not have REQUIRED conditions - "+condition);
                }
            }
        }catch (Exception e){
            Logger.e(TAG, "Exception in getPatternSetFromConditions :: " + e.getLocalizedMessage());
        }
        return patternSetFromConditions;
    }

    /**
     * Checks a collect condition object. Every key must pass, and a key passes when any element of
     * its array passes. An element is either a plain value compared with "contains", a Boolean
     * compared with "equal", or a [value, operator] pair. E.g.
     * {"responseStatusCode":[[400,">="]],"targetUrl":["api","cdn"]} accepts status 404 on a URL
     * containing "API", since contains ignores case here. An empty object or an exception gives
     * false.
     */
    private static boolean matchesConditions(Map<String, Object> schemaObject, JSONObject condition) {
        try{
            boolean passesAllParamsInCondition = false;
            Iterator<String> keys = condition.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object values = condition.get(key);
                Object valueFromObject = schemaObject.get(key);
                // A key whose value is not a non-empty array leaves the flag as the previous key
                // set it; if it is the first key, the flag stays false and the check ends.
                if (values instanceof JSONArray && ((JSONArray) values).length() > 0) {
                    JSONArray arrayValues = (JSONArray) values;
                    for (int index = 0; index < arrayValues.length(); index++) {
                        String operator = "contains";
                        Object valueToCompare = arrayValues.get(index);
                        if (valueToCompare instanceof JSONArray && ((JSONArray) valueToCompare).length() >= 2) {
                            JSONArray valuesObject = (JSONArray) valueToCompare;
                            operator = (String)valuesObject.get(1);
                            valueToCompare = valuesObject.get(0);
                        } else if (valueToCompare instanceof Boolean) {
                            operator = "equal";
                        }
                        if (compareValuesForCollectAttrs(valueFromObject, operator, valueToCompare)) {
                            passesAllParamsInCondition = true;
                            break;
                        }
                        // Reset after each failing element, so the flag shows only whether some
                        // element of this key has passed.
                        passesAllParamsInCondition = false;
                    }
                }
                // Stops at the first key with no passing element, so the remaining keys are not
                // compared.
                if (!passesAllParamsInCondition) {
                    break;
                }
            }
            if (passesAllParamsInCondition){
                return true;
            }
        }catch (Exception e){
            Logger.e(TAG, "Exception in matchesConditions :: " + e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Copies the listed fields that exist in the source map into a new JSONObject. Without case
     * sensitivity each listed name is lowercased before lookup, and the lowercased name becomes
     * the output key. Missing names are skipped silently, and no hits or an exception give an
     * empty JSONObject.
     */
    private static JSONObject filterObjectFields(HashMap<String, Object> source, JSONArray fieldsToCopy, boolean caseSensitive) {
        JSONObject targetJSON = new JSONObject();
        HashMap<String, Object> target = new HashMap<>();
        try {
            for (int i = 0;i < fieldsToCopy.length();i++) {
                String field = fieldsToCopy.getString(i);
                if(!caseSensitive){
                    field = field.toLowerCase();
                }
                if (source.containsKey(field)) {
                    target.put(field, source.get(field));
                }
            }
            if(!target.isEmpty()){
                targetJSON = new JSONObject(target);
            }
        }catch (Exception e){
            Logger.e(TAG,"Exception in filterObjectFields :: "+e.getLocalizedMessage());
        }
        return targetJSON;
    }

    /**
     * Copies dotted paths out of a JSON body, rebuilding the nesting in the result. Numeric
     * segments index into arrays, but the output always nests objects, so arrays become objects
     * keyed by the index text. E.g. body {"items":[{"id":5,"n":"x"}],"k":1} with paths
     * ["items.0.id","k"] gives {"items":{"0":{"id":5}},"k":1}. Text that fails isValidJSON gives
     * an empty object.
     */
    private static JSONObject filterObjectFields(String jsonString, JSONArray fieldsToCopy) {
        JSONObject target = new JSONObject();
        if(!isValidJSON(jsonString)){
            return target;
        }
        try {
            for(int i = 0;i < fieldsToCopy.length();i++){
                JSONObject targetNode = target;
                Object currentNode;
                try {
                    // The body is re-parsed for each path so navigation always starts at the root;
                    // text that is not an object is tried as an array.
                    currentNode = new JSONObject(jsonString);
                }catch (Exception e){
                    currentNode = new JSONArray(jsonString);
                }

                String field = fieldsToCopy.getString(i);
                // Splits on a literal dot, so a field name that itself contains a dot cannot be
                // addressed as one segment.
                String[] keys = field.split("\\.");

                for (int index = 0; index < keys.length; index++) {
                    String key = keys[index];
                    // If it's the last key, directly copy the value
                    if (index == keys.length - 1) {
                        // targetNode becomes null once a segment met a non-object in the result,
                        // after which the remaining segments change nothing.
                        if (targetNode != null) {
                            if (currentNode instanceof JSONArray) {
                                try {
                                    // On an array the last segment must parse as an index. A
                                    // non-numeric segment is ignored, and an out-of-range index
                                    // gives null, which put does not store.
                                    targetNode.put(key, ((JSONArray) currentNode).opt(Integer.parseInt(key)));
                                } catch (Exception ignored) {}
                            } else {
                                // Only an existing key is copied, so a missing leaf adds nothing,
                                // but levels already created for this path remain as empty
                                // objects.
                                if (((JSONObject) currentNode).has(key)) {
                                    targetNode.put(key, ((JSONObject) currentNode).opt(key));
                                }
                            }
                        }
                    } else {
                        Object temp = new JSONObject();
                        // Navigate or create nested structure
                        if (targetNode != null && targetNode.has(key)) {
                            if (targetNode.opt(key) instanceof JSONObject) {
                                temp = targetNode.optJSONObject(key);
                            } else {
                                temp = targetNode.opt(key);
                                // A level that already holds an array, stored as the full value of
                                // a shorter path, is kept as is, and this path is abandoned.
                                if (temp instanceof JSONArray) {
                                    break;
                                }
                            }
                        }

                        Object element = null;
                        if (currentNode instanceof JSONArray) {
                            try {
                                element = ((JSONArray) currentNode).opt(Integer.parseInt(key));
                            } catch (Exception e) {
                                Logger.e(TAG, "Exception in filterObjectFields JSONArray :: " + e.getLocalizedMessage());
                            }
                        } else {
                            element = ((JSONObject) currentNode).opt(key);
                        }

                        // Descends only into objects or arrays; a scalar or missing intermediate
                        // value ends this path.
                        if (element instanceof JSONObject || element instanceof JSONArray) {
                            if (targetNode != null) {
                                // Puts back the reused object, or a new empty one that the
                                // following segments fill.
                                targetNode.put(key, temp);
                                currentNode = element;
                                targetNode = targetNode.optJSONObject(key);
                            }
                        } else {
                            break;
                        }
                    }
                }
            }

        } catch (Exception e) {
            Logger.e(TAG, "Exception in filterObjectFields :: " + e.getLocalizedMessage());
        }

        return target;
    }

    public static boolean compareValues(Object valueFromNetworkRequest, String operator, Object valueFromCondition) {
        try {
            // Equality check for two strings where valueFromCondition is "*" with length 1
            if (valueFromNetworkRequest instanceof String && valueFromCondition instanceof String) {
                String conditionValue = ((String) valueFromCondition).trim();
                if ("*".equals(conditionValue)) {
                    return true;
                }
            }

            // Locale.ROOT keeps the lowercasing independent of the device locale.
            operator = operator.toLowerCase(Locale.ROOT);
            switch (operator) {
                case "equal":
                case "==":
                    return handleEquality(valueFromNetworkRequest, valueFromCondition, true);

                case "!=":
                    return handleEquality(valueFromNetworkRequest, valueFromCondition, false);

                case ">":
                case "<":
                    // Both operands must be Number instances. getSafeDouble casts, so a string
                    // such as "404" throws ClassCastException, which the catch below turns into
                    // false.
                    double networkValue = getSafeDouble(valueFromNetworkRequest);
                    double conditionValue = getSafeDouble(valueFromCondition);
                    return ">".equals(operator) ? networkValue > conditionValue : networkValue < conditionValue;

                case ">=":
                    networkValue = getSafeDouble(valueFromNetworkRequest);
                    conditionValue = getSafeDouble(valueFromCondition);
                    return networkValue >= conditionValue;

                case "<=":
                    networkValue = getSafeDouble(valueFromNetworkRequest);
                    conditionValue = getSafeDouble(valueFromCondition);
                    return networkValue <= conditionValue;

                case "contains":
                    return evaluateContains(valueFromNetworkRequest, valueFromCondition);

                case "sw":
                    return evaluateStartsANDEndsWith(valueFromNetworkRequest, valueFromCondition, true);

                case "ew":
                    return evaluateStartsANDEndsWith(valueFromNetworkRequest, valueFromCondition, false);

                default:
                    return false;
            }
        } catch (Exception e) {
            Logger.e(TAG, "Exception in compareValues (operator=" + operator + ") :: " + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Widens any Number to double so Integer, Long and Double compare by value. A non-Number
     * argument throws ClassCastException rather than the declared exception, and callers catch it.
     */
    private static double getSafeDouble(Object value) throws NumberFormatException {
        return ((Number) value).doubleValue();
    }

    /**
     * Prefix test (startsWith true) or suffix test on the string form of the request value. An
     * array rule matches when any element is "*" or a matching prefix or suffix. A single rule
     * must be a non-empty String; any other type throws inside and gives false, and null on either
     * side is false.
     */
    private static boolean evaluateStartsANDEndsWith(Object valueFromNetworkRequest, Object valueFromCondition, boolean startsWith) {
        try {
            if (valueFromNetworkRequest == null || valueFromCondition == null) {
                return false;
            }

            String networkValue = valueFromNetworkRequest.toString();

            if (valueFromCondition instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) valueFromCondition;
                for (int index = 0; index < jsonArray.length(); index++) {
                    String conditionValue = jsonArray.optString(index, null);
                    if (conditionValue != null && (conditionValue.equals("*") || (startsWith ? networkValue.startsWith(conditionValue) : networkValue.endsWith(conditionValue)))) {
                        return true;
                    }
                }
                return false;
            }

            String conditionValue = (String) valueFromCondition;
            // The empty-string guard stops "" from matching every value, since every string starts
            // and ends with it.
            return !conditionValue.isEmpty() && (startsWith ? networkValue.startsWith(conditionValue) : networkValue.endsWith(conditionValue));
        } catch (Exception e) {
            Logger.e(TAG, "Error in evaluateStartsANDEndsWith :: " + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Shared by == and !=; isEquality picks which answer a match yields. Two nulls count as equal,
     * and one null as unequal. An array rule matches when any element is "*" or equals the request
     * value. Two plain numbers compare by double value, so Integer 200 equals Double 200.0,
     * whereas array elements use equals, where those two differ. Errors return the non-match
     * answer.
     */
    private static boolean handleEquality(Object valueFromNetworkRequest, Object valueFromCondition, boolean isEquality) {
        try {
            if (valueFromNetworkRequest == null || valueFromCondition == null) {
                return isEquality == (valueFromNetworkRequest == valueFromCondition);
            }

            if (valueFromCondition instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) valueFromCondition;
                for (int index = 0; index < jsonArray.length(); index++) {
                    Object conditionValue = jsonArray.get(index);
                    if ("*".equals(conditionValue) || valueFromNetworkRequest.equals(conditionValue)) {
                        return isEquality;
                    }
                }
                return !isEquality;
            }

            if (valueFromNetworkRequest instanceof Number && valueFromCondition instanceof Number) {
                return isEquality == (Double.compare(getSafeDouble(valueFromNetworkRequest), getSafeDouble(valueFromCondition)) == 0);
            }

            return isEquality == Objects.equals(valueFromNetworkRequest, valueFromCondition);
        } catch (Exception e) {
            Logger.e(TAG, "Error in handleEquality (isEquality=" + isEquality + ") :: " + e.getLocalizedMessage());
            return !isEquality;
        }
    }

    /**
     * Case-sensitive substring test on the string form of the request value. A String rule must be
     * non-empty, and an array rule matches when any element is "*" or contained. Any other rule
     * type is tested by its string form, so rule 40 matches status 404. Null on either side is
     * false.
     */
    private static boolean evaluateContains(Object valueFromNetworkRequest, Object valueFromCondition) {
        try {
            if (valueFromNetworkRequest == null || valueFromCondition == null) {
                return false;
            }

            String networkValue = valueFromNetworkRequest.toString();

            if (valueFromCondition instanceof String) {
                String conditionValue = (String) valueFromCondition;
                return !conditionValue.isEmpty() && networkValue.contains(conditionValue);
            }

            if (valueFromCondition instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) valueFromCondition;
                for (int index = 0; index < jsonArray.length(); index++) {
                    String conditionValue = jsonArray.optString(index, null);
                    if (conditionValue != null && ("*".equals(conditionValue) || networkValue.contains(conditionValue))) {
                        return true;
                    }
                }
                return false;
            }

            return networkValue.contains(valueFromCondition.toString());
        } catch (Exception e) {
            Logger.e(TAG, "Error in evaluateContains :: " + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Comparator for collect conditions, stricter than compareValues. The operator must match
     * exactly in lowercase or as a symbol, ordering tests need both values to be Integer, and
     * equal uses equals, so Integer 200 and Long 200 differ. contains lowercases both sides with
     * the default locale. A null request value gives false for every operator, as does an unknown
     * operator.
     */
    private static boolean compareValuesForCollectAttrs(Object valueFromNetworkRequest, String operator, Object valueFromCondition) {
        try{
            // Equality check for two strings where valueFromCondition is "*" with length 1
            if (valueFromNetworkRequest instanceof String && valueFromCondition instanceof String) {
                String conditionValue = ((String) valueFromCondition).trim();
                if (!conditionValue.isEmpty()) {
                    if (conditionValue.trim().equals("*")) {
                        return true;
                    }
                }
            }
            switch (operator){
                case "==":
                case "equal":
                    return valueFromNetworkRequest.equals(valueFromCondition);
                case "!=":
                    return !valueFromNetworkRequest.equals(valueFromCondition);
                case ">":
                    if(valueFromNetworkRequest instanceof Integer && valueFromCondition instanceof Integer){
                        return (Integer) valueFromNetworkRequest > (Integer) valueFromCondition;
                    }
                    break;
                case "<":
                    if(valueFromNetworkRequest instanceof Integer && valueFromCondition instanceof Integer){
                        return (Integer) valueFromNetworkRequest < (Integer) valueFromCondition;
                    }
                    break;
                case ">=":
                    if(valueFromNetworkRequest instanceof Integer && valueFromCondition instanceof Integer){
                        return (Integer) valueFromNetworkRequest >= (Integer) valueFromCondition;
                    }
                    break;
                case "<=":
                    if(valueFromNetworkRequest instanceof Integer && valueFromCondition instanceof Integer) {
                        return (Integer) valueFromNetworkRequest <= (Integer) valueFromCondition;
                    }
                    break;
                case "contains":
                    if(valueFromNetworkRequest instanceof String && valueFromCondition instanceof String) {
                        return !((String) valueFromCondition).isEmpty() && ((String) valueFromNetworkRequest).toLowerCase().contains(((String) valueFromCondition).toLowerCase());
                    }else{
                        return valueFromNetworkRequest.toString().toLowerCase().contains(valueFromCondition.toString().toLowerCase());
                    }
            }
        }catch (Exception e){
            Logger.e(TAG, "Exception in compareValuesCollectAttrs (operator=" + operator + ") :: " + e.getLocalizedMessage());
        }

        return false;
    }

    /**
     * Builds a traceparent string in the W3C layout: version 00, a 32-hex-digit trace id, a
     * 16-hex-digit span id, and flags "00" for flag 0 or "01" for any other value. Any version
     * other than 0 returns null after a debug log, so callers must handle null. The result has the
     * shape 00-<32 hex>-<16 hex>-00.
     */
    public static String generateTraceparent(int version, int flag) {
        String traceId = getUUIDString();
        String spanId = generateRandomHexCode(16);
        String traceFlags = flag == 0 ? "00" : "01";

        // Currently, only version 0 is supported
        if (version != 0) {
            Logger.d("generateTraceparent","other versions are not yet supported");
            return null;
        }

        return "00-" + traceId + "-" + spanId + "-" + traceFlags;
    }

    /**
     * size serves as both the length and the radix. nextInt(16) gives 0 to 15, and forDigit with
     * radix 16 maps that to one of 0-9 or a-f, so 16 yields sixteen lowercase hex digits. Any
     * other size changes the digit alphabet as well as the length.
     */
    private static String generateRandomHexCode(int size) {
        SecureRandom random = new SecureRandom();
        StringBuilder hexCodeBuilder = new StringBuilder(size);

        for (int i = 0; i < size; i++) {
            int randomInt = random.nextInt(size);
            char hexChar = Character.forDigit(randomInt, size);
            hexCodeBuilder.append(hexChar);
        }

        return hexCodeBuilder.toString();
    }

    /**
     * The text of a random UUID with its dashes removed is 32 lowercase hex digits, the width of a
     * trace id.
     */
    private static String getUUIDString() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Adds a traceparent entry to the filtered request headers when the filtered map still carries
     * a non-empty targetUrl and NetworkRequestConfig allows insertion for that URL. The value
     * comes from the original request's rqh map, not from the filtered copy. If the filtered map
     * has no rqh JSONObject, a new object holding only traceparent replaces whatever was stored
     * under rqh.
     */
    private static void addTraceparentHeaderImplicitly(Map<String, Object> schemaObject, Map<String, Object> filterObjects) {
        try{
            String targetUrl = null;
            String tpheader = null;
            Object url;
            // Reads targetUrl from the filtered map, so when filtering removed it, no header is
            // added.
            if (filterObjects.containsKey("targetUrl") && (url = filterObjects.get("targetUrl")) instanceof String && Utils.isValidString(url.toString())) {
                targetUrl = url.toString();
            }
            Object headers;
            if (schemaObject.containsKey("rqh") && (headers = schemaObject.get("rqh")) instanceof HashMap) {
                Object header;
                HashMap<?, ?> originalHeaders = (HashMap<?, ?>) headers;
                if (originalHeaders.containsKey("traceparent") && (header = originalHeaders.get("traceparent")) instanceof String &&
                        Utils.isValidString(((String) header))){
                    tpheader = (String) header;
                }
            }

            if(targetUrl != null && NetworkRequestConfig.isAllowedToAddTraceparentHeader(targetUrl)){
                JSONObject reqheaders;
                if(filterObjects.containsKey("rqh") && (headers = filterObjects.get("rqh")) instanceof JSONObject){
                    reqheaders = (JSONObject) headers;
                    // optJSONObject is null for a string value, so an existing string traceparent
                    // is overwritten with the original header's value.
                    if (reqheaders.optJSONObject("traceparent") == null) {
                        // JSONObject.put with a null value removes the key. When the original
                        // headers lack a usable traceparent, tpheader is null, so rqh ends up
                        // without that entry, and in the else branch as an empty object.
                        reqheaders.put("traceparent", tpheader);
                    }
                }else{
                    reqheaders = new JSONObject();
                    reqheaders.put("traceparent", tpheader);
                }

                filterObjects.put("rqh", reqheaders);
            }
        }catch (Exception e){
            Logger.e(TAG,"Exception in addTraceparentHeaderImplicitly :: "+e.getLocalizedMessage());
        }
    }

    /**
     * True when any object in the rule array has the given key. A null or empty array gives false,
     * and an entry that is not an object ends the scan with false.
     */
    public static boolean hasKey(String key, JSONArray collectattr){
        try{
            if (collectattr != null && collectattr.length() > 0) {
                for (int i = 0; i < collectattr.length(); i++) {
                    JSONObject object = collectattr.getJSONObject(i);
                    if(object != null) {
                        if (object.has(key)) {
                            return true;
                        }
                    }
                }
            }
        }catch (Exception e){
            Logger.e(TAG,"Exception in hasKey :: "+e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Also rejects the text "null", which String.valueOf and string concatenation produce for a
     * missing value.
     */
    public static boolean isValidString(String value){
        return value != null && !value.isEmpty() && !value.equals("null");
    }

    public static String getScheme(String urlString) {
        try {
            URL url = new URL(urlString);
            return url.getProtocol();
        } catch (Exception e) {
            Logger.e(TAG, "getScheme() failed due to invalid URL: " + urlString);
        }
        return urlString;
    }

    public static String getHost(String urlString) {
        try {
            URL url = new URL(urlString);
            return url.getHost();
        } catch (Exception e) {
            Logger.e(TAG, "getHost() failed due to invalid URL: " + urlString);
        }
        return urlString;
    }

    public static String getPath(String urlString) {
        try {
            URL url = new URL(urlString);
            return url.getPath();
        } catch (Exception e) {
            Logger.e(TAG, "getPath() failed due to invalid URL: " + urlString);
        }
        return urlString;
    }

    // Helper function to strip query params from the path
    public static String stripQueryParams(String url) {
        int index = url.indexOf('?');
        if (index != -1) {
            return url.substring(0, index);
        }
        return url;
    }

    /**
     * Gate for the string overload of filterObjectFields: the text must be non-empty, must not be
     * "null", and must parse with Gson. Only a syntax error maps to false; other exceptions reach
     * the caller's catch.
     */
    private static boolean isValidJSON(String jsonString) {
        try {
            if(Utils.isValidString(jsonString)){
                JsonParser.parseString(jsonString);
                return true;
            }
            return false;
        } catch (JsonSyntaxException e) {
            return false; // Invalid JSON
        }
    }

    /**
     * Replaces rqb in place with the body kept by getBodyFor, or with "" when request body
     * collection is off or requestSize is absent. It reads contentType and requestSize, so it must
     * run before removeExtraFields deletes them. A requestSize that is not an Integer, or a
     * non-String rqb or contentType, throws, is logged, and leaves rqb untouched.
     */
    public static void processRequestBody(Map<String, Object> extras) {
        try {
            if(NetworkRequestConfig.Companion.getRQBCollectionEnabled().get() && extras.containsKey("requestSize")){
                extras.put("rqb", getBodyFor((String) extras.get("contentType"), (Integer) extras.get("requestSize"),
                        (String) extras.get("rqb")));
            }else{
                extras.put("rqb","");
            }
        }catch (Exception e){
            Logger.e(TAG,"Exception in processRequestBody :: "+e.getLocalizedMessage());
        }
    }

    /**
     * Response counterpart of processRequestBody: the content type comes from the rsh map under
     * the lowercase key "content-type", and responseSize gates the body. If rsh is missing or not
     * a map, the call throws and rsb keeps its previous value.
     */
    public static void processResponseBody(Map<String, Object> extras){
        try{
            if(NetworkRequestConfig.Companion.getRSBCollectionEnabled().get() && extras.containsKey("responseSize")){
                extras.put("rsb", getBodyFor(((Map<String, String>) extras.get("rsh")).get("content-type"),
                        (Integer) extras.get("responseSize"), (String) extras.get("rsb")));
            }else{
                extras.put("rsb","");
            }
        }catch (Exception e){
            Logger.e(TAG,"Exception in processResponseBody :: "+e.getLocalizedMessage());
        }
    }

    /**
     * Drops the bookkeeping fields used only while preparing the event; call it after the body
     * processors, which read requestSize, responseSize and contentType.
     */
    public static void removeExtraFields(Map<String, Object> extras){
        try {
            extras.remove("requestTimestamp");
            extras.remove("responseTimestamp");
            extras.remove("requestSize");
            extras.remove("responseSize");
            extras.remove("contentType");
            extras.remove("responseStatusText");
        }catch (Exception e){
            Logger.e(TAG,"Exception in removeExtraFields :: "+e.getLocalizedMessage());
        }
    }

    /**
     * Keeps the body only when the content type mentions json or text/plain, the body is a valid
     * string, and the length is positive or -1 and no larger than the configured maximum. E.g.
     * "application/json; charset=utf-8" at 512 with a maximum of 1024 keeps the body, while a
     * length of 0 or 2048 gives "". -1 passes the positivity test.
     */
    private static String getBodyFor(String contentType, int contentLength, String body){
        try {
            if(Utils.isValidString(contentType) && (contentType.contains("json") || contentType.contains("text/plain")) &&
                    Utils.isValidString(body) && (contentLength > 0 || contentLength == -1) &&
                    contentLength <= NetworkRequestConfig.getMaxRequestResponseBodySize()){
                return body;
            }
        } catch (Exception e) {
            Logger.e(TAG,"Exception in getBodyFor :: "+e.getLocalizedMessage());
        }
        return "";
    }

    /**
     * Fetches the configuration info for the given target URL.
     * <p>
     * The returned map includes information about whether trace parent is enabled
     * for the target URL, whether request body collection is enabled, whether response
     * body collection is enabled, and the maximum body size to parse. If trace parent is
     * enabled, it also includes a trace parent ID.
     * </p>
     *
     * @param targetURL The target URL for which the configuration info is to be fetched.
     * @return A map containing the configuration info for the target URL.
     */
    public static Map<String, Object> getConfigInfoFor(String targetURL) {
        Map<String, Object> configInfo = new HashMap<>();
        try {
            // Traceparent is enabled only when tracking is on, the URL is not blocked and
            // insertion is allowed for it; && evaluates these in that order and stops at the first
            // false.
            configInfo.put("isTraceparentEnabled", ConvivaAppAnalytics.isTrackingEnabled() && !NetworkRequestConfig.Companion.isBlocked(targetURL) &&
                    NetworkRequestConfig.isAllowedToAddTraceparentHeader(targetURL));
            configInfo.put("isRQBCollectionEnabled", NetworkRequestConfig.Companion.getRQBCollectionEnabled().get());
            configInfo.put("isRSBCollectionEnabled", NetworkRequestConfig.Companion.getRSBCollectionEnabled().get());
            configInfo.put("maxBodySizeToParse", NetworkRequestConfig.getMaxRequestResponseBodySize());

            // Comparing with Objects.equals avoids unboxing. When enabled, every call generates a
            // new id with flags "00".
            if (Objects.equals(configInfo.get("isTraceparentEnabled"), true)) {
                configInfo.put("traceparentId", generateTraceparent(0, 0));
            }
        } catch (Exception e) {
            Logger.e(TAG, "Exception in getConfigInfoFor :: " + e.getLocalizedMessage());
        }
        // If an exception interrupts the puts, the keys added before it are still returned, so
        // callers must allow for missing keys.
        return configInfo;
    }
    /**
     * A non-positive limit yields "". Otherwise a string whose length is at least limit is cut to
     * limit - 3 characters plus "...", giving exactly limit characters. With limit 8, "abcdefghij"
     * and "abcdefgh" both become "abcde...", while "abcdefg" is returned whole.
     */
    @NonNull
    public static String truncateString(@NonNull String string, int limit) {
        if(limit <= 0){
            Log.d(TAG, "truncateString: Invalid limit");
            return "";
        }
        if (string.length() > limit - 1) {
            return string.substring(0, limit -3) + "...";
        }
        return string;
    }

    public static HashMap<String, String> extractQueryParameters(String urlWithQuery, String urlWithoutQuery) {
        HashMap<String, String> queryParameterKeyValues = new HashMap<>();
        int queryParametersStringLength = urlWithQuery.length() - urlWithoutQuery.length() - 1;   // 1 for ? sign
        if ( queryParametersStringLength >= 1 && queryParametersStringLength <= NetworkRequestConfig.Companion.getMaxQueryParamsLength().get() ){
            Uri uri = Uri.parse(urlWithQuery);
            Set<String> paramNames = uri.getQueryParameterNames();
            for (String paramName : paramNames) {
                queryParameterKeyValues.put(paramName, uri.getQueryParameter(paramName));
            }
        }
        return queryParameterKeyValues;
    }
}
