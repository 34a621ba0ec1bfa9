/* Stand-in for the log server's plug-in API: the event that a lookup adapter's shared store changed. */
package org.graylog2.lookup.events;

public class AdapterSharedStoresUpdated {
    private final String id;

    private AdapterSharedStoresUpdated(String id) {
        this.id = id;
    }

    public static AdapterSharedStoresUpdated create(String id) {
        return new AdapterSharedStoresUpdated(id);
    }

    public String id() {
        return id;
    }
}
