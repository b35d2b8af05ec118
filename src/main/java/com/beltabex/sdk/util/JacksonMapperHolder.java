/*
 * Keeps one Jackson ObjectMapper, created when the class loads, and returns it from the static
 * mapper() accessor so callers share it instead of building their own.
 */
package com.beltabex.sdk.util;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JacksonMapperHolder {

    private final ObjectMapper mapper;

    private static final JacksonMapperHolder instance = new JacksonMapperHolder();

    public JacksonMapperHolder() {
        mapper = new ObjectMapper();
    }

    public static ObjectMapper mapper() {
        return instance.mapper;
    }
}
