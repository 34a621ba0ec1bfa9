/* Stand-in for the log server's plug-in API: a lookup adapter's configuration, typed by name in JSON. */
package org.graylog2.plugin.lookup;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.collect.Multimap;

import java.util.Optional;

import org.graylog2.lookup.adapters.LookupDataAdapterValidationContext;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
public interface LookupDataAdapterConfiguration {
    String type();

    default Optional<Multimap<String, String>> validate(LookupDataAdapterValidationContext validationContext) {
        return Optional.empty();
    }
}
