/* Stand-in for the log server's plug-in API: the pipeline rule parser's error. */
package org.zennoren.plugins.pipelineprocessor.parser;

public class ParseException extends RuntimeException {
    public ParseException(String message) {
        super(message);
    }
}
