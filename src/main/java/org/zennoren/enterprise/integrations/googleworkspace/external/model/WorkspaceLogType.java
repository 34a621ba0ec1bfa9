package org.zennoren.enterprise.integrations.googleworkspace.external.model;

/**
 * Represents the log categories offered by Google Admin SDK
 */
public enum WorkspaceLogType
{
    /**
     * apiString is what the Reports API receives as the application name, while displayString is
     * only shown to users. Changing an apiString changes which logs are fetched; renaming a
     * constant or its display text does not.
     */
    DRIVE_ACTIVITY_LOGS( "drive activity logs", "drive" ),
    ADMIN_ACTIVITY_LOGS( "admin activity logs", "admin" ),
    LOGIN_ACTIVITY_LOGS( "login activity logs", "login" ),
    AUTHORIZATION_TOKEN_LOGS( "authorization token logs", "token" ),
    MESSAGE_TRACKING_LOGS( "message tracking logs", "chat" ),
    CALENDAR_ACTIVITY_LOGS( "calendar activity logs", "calendar" ),
    ;

    /**
     * Used for user-facing display
     */
    private final String displayString;
    /**
     * Used when passing the value to the API
     */
    private final String apiString;

    WorkspaceLogType( String displayString, String apiString )
    {
        this.displayString = displayString;
        this.apiString = apiString;
    }

    /**
     * Display name of the enum field
     * @return The enum field display name
     */
    public String displayString()
    {
        return displayString;
    }

    /**
     * Value of the enum field
     * @return The enum field value
     */
    public String apiString()
    {
        return apiString;
    }
}
