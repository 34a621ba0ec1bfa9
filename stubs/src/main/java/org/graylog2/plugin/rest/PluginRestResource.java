/* Stand-in for the log server's plug-in API: the mark of a plug-in's REST resource. */
package org.graylog2.plugin.rest;

public interface PluginRestResource {
}
