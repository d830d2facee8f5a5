package com.pribelor.elrerix.avatar.cache.converter;

import java.util.List;

/**
 * Turns cached entities into text and back. FileCache stores what serialize and serializeList
 * return and reads it back through parse and parseList.
 */
public interface Converter {
    String serialize(Object item);

    String serializeList(List list);

    /**
     * The returned list must be modifiable, because FileCache adds to it.
     */
    <T> List<T> parseList(String content, Class<T> entityClass);

    Object parse(String content, Class entityClass);
}
