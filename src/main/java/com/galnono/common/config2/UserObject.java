/*
 * Holds one user object from the Heima API, with two optional maps of extra values that getAllData
 * merges into one.
 */
package com.galnono.common.config2;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;

/**
 * Used by Heima API requests.
 * Represents an Object as described in the API spec.
 */
public class UserObject {
    public String id;
    public String ownedBy;

    /**
     * Binds the JSON key "object" to this field; ObjectRef has no toString of its own, so toString
     * prints its default form.
     */
    @JsonProperty("object")
    public ObjectRef obj;
    public String house;
    public String deletedAt;
    public HashMap<String,Object> dataBundle;
    public HashMap<String,Object> moreDataBundle;

    /**
     * Copies dataBundle then moreDataBundle into a new map, skipping null ones; on a shared key
     * the later copy wins, so {a:1} and {a:2, b:3} give {a:2, b:3}.
     */
    public HashMap<String,Object> getAllData() {
        HashMap<String,Object> map = new HashMap<>();

        if (dataBundle != null)
            for (String key : dataBundle.keySet()) {
                map.put(key, dataBundle.get(key));
            }

        if (moreDataBundle != null)
            for (String key : moreDataBundle.keySet()) {
                map.put(key, moreDataBundle.get(key));
            }

        return map;
    }

    @Override
    public String toString() {
        return "UserObject{" +
                "_id='" + id + '\'' +
                ", owned_by='" + ownedBy + '\'' +
                ", house='" + house + '\'' +
                ", myobj=" + obj +
                ", deleted_at='" + deletedAt + '\'' +
                ", databundle=" + dataBundle +
                ", moredatabundle=" + moreDataBundle +
                '}';
    }
}
