/*
 * Converts raw response text into the configured target type through the JSON helper. When the
 * class is unset or is String, the text is returned as it is.
 */
package com.prirara.http.json;

import com.google.gson.reflect.TypeToken;

public class ResponseParser {
    
    public int parseMode = 1;
    
    public TypeToken targetType;
    
    public Class<?> targetClass;
    
    public Object parse(String data) {
        Object result = data;
        
        if(targetClass == null || targetClass == String.class) {
            return result;
        }
        
        switch (parseMode) {
			case 1:
				// A set targetType takes precedence and yields a list.
				result = targetType == null ? JsonParser
						.fromJson(data, targetClass) : JsonParser
						.fromJsonList(data, targetType);
				break;
            default:
        }
        
        return result;
    }
}
