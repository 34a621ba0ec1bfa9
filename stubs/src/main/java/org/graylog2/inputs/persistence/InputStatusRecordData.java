/* Stand-in for the log server's plug-in API: an input's saved state (its checkpoint), a registered Jackson subtype. */
package org.graylog2.inputs.persistence;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
public interface InputStatusRecordData {
}
