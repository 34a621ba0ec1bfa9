/* Stand-in for the log server's plug-in API: the errors found when checking a configuration, by field. */
package org.graylog2.plugin.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

public class ValidationResult {
    private final Map<String, String> errors = new LinkedHashMap<>();

    public void addError(String field, String error) {
        errors.put(field, error);
    }

    public boolean failed() {
        return !errors.isEmpty();
    }

    @JsonProperty("errors")
    public Map<String, String> getErrors() {
        return errors;
    }
}
