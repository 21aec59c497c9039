/*
 * Parses a JSON string into an instance of the given class, using a new Gson for each call.
 */
package com.obraren.app.hdoctor.utils;

import com.google.gson.Gson;

public class GsonTools {
    public static <T> T createObjectByJsonStr(String jsonStr, Class<T> cls) {
        return new Gson().fromJson(jsonStr, cls);
    }
}
