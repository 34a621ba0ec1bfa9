/* Stand-in for the log server's plug-in API: the result of a lookup. */
package org.graylog2.plugin.lookup;

import java.util.Collections;
import java.util.Map;

public class LookupResult {
    private static final LookupResult EMPTY = new LookupResult(null, Collections.emptyMap(), false);

    private final Object singleValue;
    private final Map<Object, Object> multiValue;
    private final boolean hasError;

    private LookupResult(Object singleValue, Map<Object, Object> multiValue, boolean hasError) {
        this.singleValue = singleValue;
        this.multiValue = multiValue;
        this.hasError = hasError;
    }

    public static LookupResult empty() {
        return EMPTY;
    }

    public static LookupResult withError() {
        return new LookupResult(null, Collections.emptyMap(), true);
    }

    public static LookupResult multi(Object singleValue, Map<Object, Object> multiValue) {
        return new LookupResult(singleValue, multiValue, false);
    }

    public Object singleValue() {
        return singleValue;
    }

    public Map<Object, Object> multiValue() {
        return multiValue;
    }

    public boolean isEmpty() {
        return singleValue == null && multiValue.isEmpty();
    }

    public boolean hasError() {
        return hasError;
    }

    @Override
    public String toString() {
        return hasError ? "error" : isEmpty() ? "empty" : "single=" + singleValue + " multi=" + multiValue;
    }
}
