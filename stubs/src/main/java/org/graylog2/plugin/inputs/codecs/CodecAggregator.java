/* Stand-in for the log server's plug-in API: a codec's message aggregator. */
package org.graylog2.plugin.inputs.codecs;

public interface CodecAggregator {
}
