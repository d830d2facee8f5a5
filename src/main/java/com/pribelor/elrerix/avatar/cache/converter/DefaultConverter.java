/*
 * Converts cache entities to and from JSON with one shared Gson instance. Lists are read back as
 * an ArrayList of the given element class, so the caller can add to the result.
 */
package com.pribelor.elrerix.avatar.cache.converter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON through Gson: an item is a JSON object, a list is a JSON array.
 */
public class DefaultConverter implements Converter {

    private final Gson gson = new Gson();

    @Override
    public String serialize(Object item) {
        return gson.toJson(item);
    }

    @Override
    public String serializeList(List list) {
        return gson.toJson(list);
    }

    @Override
    public <T> List<T> parseList(String content, Class<T> entityClass) {
        // The element type is erased at runtime, so the full ArrayList<entityClass> type is built
        // here; without it Gson would fill the list with generic maps instead of entities.
        List<T> list = gson.fromJson(content, TypeToken.getParameterized(ArrayList.class, entityClass).getType());
        // Gson yields null when the content holds no JSON value, so this turns that case into a
        // new, modifiable list.
        return list == null ? new ArrayList<T>() : list;
    }

    @Override
    public Object parse(String content, Class entityClass) {
        return gson.fromJson(content, entityClass);
    }
}
