/* Stand-in for the log server's plug-in API: what a lookup adapter's configuration is checked against. */
package org.graylog2.lookup.adapters;

public class LookupDataAdapterValidationContext {
}
