/* Stand-in for the host platform's JSON helper: not the platform's code. Hands on to Jackson. */
package com.uinv.utils.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class JSON {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The text decoded as the given type; null when the text is null or not JSON of that type.
     * Nested objects stay Jackson's default maps.
     */
    public static Object decodeByJackSon(String str, Class cls) {
        if (str == null) {
            return null;
        }
        try {
            return MAPPER.readValue(str, cls);
        } catch (IOException e) {
            return null;
        }
    }

    public static String encodeByJackSon(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String encodeByDefault(Object obj) {
        return encodeByJackSon(obj);
    }
}
