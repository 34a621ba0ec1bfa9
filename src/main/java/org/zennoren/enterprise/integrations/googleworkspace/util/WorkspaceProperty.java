/*
 * Holds shared constants for the Google Workspace integration: the client reads the application
 * name and user key here, and the factory reads the keystore password.
 */
package org.zennoren.enterprise.integrations.googleworkspace.util;

/**
 * Constants used by the Google Workspace integration
 */
public class WorkspaceProperty
{
    public static final int DEFAULT_TIME = 24;

    public static final String USER_KEY = "all";

    public static final String APPLICATION_NAME = "Google Admin SDK Reports";

    public static final String DEFAULT_PASSWORD = "notasecret";

    public static final String OPEN_DELIMITER = ": [";

    public static final String CLOSE_DELIMITER = "] ";

    public static final String SPACE = " ";
}
