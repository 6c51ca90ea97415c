package com.meltavex.sdk.talk.db.module;

import com.meltavex.sdk.talk.db.orm.serializer.TypeSerializer;
import com.meltavex.sdk.talk.db.orm.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Stores a list of strings (such as Session.headUrls) as a JSON array, so any text, commas
 * included, comes back unchanged. Text that is not a JSON array loads as an empty list.
 */
public final class StringListSerializer extends TypeSerializer<String, ArrayList<String>> {

    @SuppressWarnings("unchecked")
    @Override
    public Class<ArrayList<String>> getDeserializedType() {
        return (Class<ArrayList<String>>) (Class<?>) ArrayList.class;
    }

    @Override
    public Class<String> getSerializedType() {
        return String.class;
    }

    @Override
    public String serialize(ArrayList<String> data) {
        JSONArray array = new JSONArray();
        for (String item : data) {
            array.put(item);
        }
        return array.toString();
    }

    @Override
    public ArrayList<String> deserialize(String data) {
        ArrayList<String> list = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.isNull(i) ? null : array.getString(i));
            }
        } catch (JSONException e) {
            Log.w("Not a string list: " + data, e);
        }
        return list;
    }
}
