package com.conviva.apptracker.event;

import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.conviva.instrumentation.tracker.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * A raw event representing a button interaction.
 */
public class ButtonClick extends AbstractSelfDescribing {

    /**
     * The type of element
     */
    @Nullable
    public String elementType;
    /**
     * The ID of the element
     */
    @Nullable
    public String elementId;
    /**
     * The classes associated with the element
     */
    @Nullable
    public String elementClasses = "";
    /**
     * The name of the element
     */
    @Nullable
    public String elementName;
    /**
     * The text associated with the element
     */
    @Nullable
    public String elementText;
    /**
     * The value associated with the element
     */
    @Nullable
    public String elementValue;

    // --- Static Builders

    /**
     * Builds a ButtonClick.
     *
     * @param view button is used to retrieve the attributes
     * @return a new ButtonClick, or null if no attribute is valid
     */
    @NonNull
    public static ButtonClick buildClickEvent(View view) {
        String elementType = view.getClass().getSimpleName();
        String elementId = "";
        String elementName = "";
        String elementText = "";
        String elementValue = "";
        String elementClasses = "";

        // Views without an id (View.NO_ID) get neither elementId nor elementName.
        if (view.getId() != View.NO_ID) {
            elementId = Integer.toString(view.getId());
            // An id with no resource entry throws NotFoundException. elementName then stays empty
            // and is dropped during sanitizing.
            try {
                elementName = view.getResources()
                    .getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException ignore) {
            }
        }
        // Text is read only from TextView and its subclasses such as Button. Other views keep
        // elementText empty and so omit it.
        if (view instanceof Button) {
            elementText = ((Button) view).getText().toString();
        } else if (view instanceof TextView) {
            elementText = ((TextView) view).getText().toString();
        }
        return sanitizeButtonClick(elementType, elementId, elementName, elementText, elementValue, elementClasses);
    }

    /**
     * Builds a ButtonClick.
     *
     * @param params Click event params
     * @return a new ButtonClick, or null if no attribute is valid
     */
    @NonNull
    public static ButtonClick buildClickEvent(@NonNull final HashMap<String, Object> params) {
        // String.valueOf turns a missing key or null value into the literal "null". isValidString
        // treats that as absent.
        String elementType = String.valueOf(params.get("elementType"));
        String elementId = String.valueOf(params.get("elementId"));
        String elementName = String.valueOf(params.get("elementName"));
        String elementText = String.valueOf(params.get("elementText"));
        String elementValue = String.valueOf(params.get("elementValue"));
        String elementClasses = String.valueOf(params.get("elementClasses"));

        return sanitizeButtonClick(elementType, elementId, elementName, elementText, elementValue, elementClasses);
    }

    // --- Setters

    /**
     * Sets the type of the element.
     *
     * @param buttonType type of element
     * @return itself
     */
    @NonNull
    public ButtonClick elementType(@NonNull String buttonType) {
        elementType = buttonType;
        return this;
    }

    /**
     * Sets the id associated with the element.
     *
     * @param buttonId to be associated with element
     * @return itself
     */
    @NonNull
    public ButtonClick elementId(@NonNull String buttonId) {
        elementId = buttonId;
        return this;
    }

    /**
     * Sets the classes of the element.
     *
     * @param buttonClasses classes of element
     * @return itself
     */
    @NonNull
    public ButtonClick elementClasses(@NonNull String buttonClasses) {
        elementClasses = buttonClasses;
        return this;
    }

    /**
     * Sets the text associated with the element.
     *
     * @param buttonText associated with element
     * @return itself
     */
    @NonNull
    public ButtonClick elementText(@NonNull String buttonText) {
        elementText = buttonText;
        return this;
    }

    /**
     * Sets the name of the element.
     *
     * @param buttonName to associate with element
     * @return itself
     */
    @NonNull
    public ButtonClick elementName(@NonNull String buttonName) {
        elementName = buttonName;
        return this;
    }

    /**
     * set the value associated with the element.
     *
     * @param buttonValue associated with element
     * @return itself
     */
    @NonNull
    public ButtonClick elementValue(@NonNull String buttonValue) {
        elementValue = buttonValue;
        return this;
    }


    /**
     * Returns the button click payload
     */
    @Override
    @NonNull
    public Map<String, Object> getDataPayload() {
        // Null fields are left out. elementClasses defaults to "" and is also skipped when empty
        // or "null".
        HashMap<String, Object> payload = new HashMap<String, Object>();

        if (elementType != null) {
            payload.put("elementType", elementType);
        }
        if (elementId != null) {
            payload.put("elementId", elementId);
        }
        if (isValidString(elementClasses)) {
            payload.put("elementClasses", elementClasses);
        }

        if (elementName != null) {
            payload.put("elementName", elementName);
        }
        if (elementText != null) {
            payload.put("elementText", elementText);
        }
        if (elementValue != null) {
            payload.put("elementValue", elementValue);
        }

        return payload;
    }

    /**
     * Returns the button click payload schema URI
     */
    @Override
    @NonNull
    public String getSchema() {
        // Util.getEventType reads "re" from this schema and then looks for a payload "name".
        // This payload has no such key, so a ButtonClick is never urgent.
        return "cv/re/1-0-1";
    }

    /**
     * Rejects null, empty, and the literal "null" that String.valueOf produces for missing map
     * entries.
     */
    private static boolean isValidString(String str) {
        return (str != null && !str.isEmpty() && !str.equals("null"));
    }

    @Nullable
    private static ButtonClick sanitizeButtonClick(String elementType,
                                                   String elementId,
                                                   String elementName,
                                                   String elementText,
                                                   String elementValue,
                                                   String elementClasses) {
        // Returns null when every attribute is rejected. Each accepted attribute sets the flag.
        ButtonClick buttonClick = new ButtonClick();
        boolean isNonEmptyButtonClickEvent = false;

        // Set properties
        if (isValidString(elementType)) {
            buttonClick.elementType(elementType);
            isNonEmptyButtonClickEvent = true;
        }

        if (isValidString(elementId)) {
            buttonClick.elementId(elementId);
            isNonEmptyButtonClickEvent = true;
        }

        if (isValidString(elementName)) {
            buttonClick.elementName(elementName);
            isNonEmptyButtonClickEvent = true;
        }

        if (isValidString(elementText)) {
            // limit string to 1024 chars
            elementText = Utils.truncateString(elementText, 1024);
            buttonClick.elementText(elementText);
            isNonEmptyButtonClickEvent = true;
        }

        if (isValidString(elementValue)) {
            buttonClick.elementValue(elementValue);
            isNonEmptyButtonClickEvent = true;
        }

        if (isValidString(elementClasses)) {
            buttonClick.elementClasses(elementClasses);
            isNonEmptyButtonClickEvent = true;
        }

        return isNonEmptyButtonClickEvent ? buttonClick : null;
    }
}
