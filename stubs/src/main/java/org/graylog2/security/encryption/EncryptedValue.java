/* Stand-in for the log server's plug-in API: a secret kept encrypted in a configuration. */
package org.graylog2.security.encryption;

import com.fasterxml.jackson.annotation.JsonProperty;

public class EncryptedValue {
    private final String value;
    private final String salt;

    public EncryptedValue(@JsonProperty("encrypted_value") String value, @JsonProperty("salt") String salt) {
        this.value = value;
        this.salt = salt;
    }

    public static EncryptedValue createUnset() {
        return new EncryptedValue("", "");
    }

    @JsonProperty("encrypted_value")
    public String value() {
        return value;
    }

    @JsonProperty("salt")
    public String salt() {
        return salt;
    }

    public boolean isSet() {
        return !value.isEmpty();
    }
}
