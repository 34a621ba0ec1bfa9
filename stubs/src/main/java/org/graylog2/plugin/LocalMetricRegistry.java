/* Stand-in for the log server's plug-in API: an input's own metric registry. */
package org.graylog2.plugin;

import com.codahale.metrics.MetricRegistry;

public class LocalMetricRegistry extends MetricRegistry {
}
