/*
 * Holds a scanned device's name and address, fixed at construction, and renders them as a small
 * JSON object on each toString call.
 */
package com.dorritra.plugin.bluetooth.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A device found in a scan. toString() is the FOUND_DEVICE payload that Unity parses.
 */
public class Device {
    private final String name;
    private final String address;

    public Device(String name, String address) {
        this.name = name;
        this.address = address;
    }

    /**
     * A JSON object with name and address; a device without a name gives "name": null.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name == null ? JSONObject.NULL : name);
            json.put("address", address);
        } catch (JSONException e) {
            // The keys are fixed and the values are strings or JSONObject.NULL, so put is not
            // expected to fail; the checked exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
