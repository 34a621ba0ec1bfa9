package org.zennoren.enterprise.integrations.googleworkspace.external;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.admin.reports.Reports;
import com.google.api.services.admin.reports.model.Activities;
import com.google.api.services.admin.reports.model.Activity;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.GoogleCredentials;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.zennoren.enterprise.integrations.googleworkspace.external.model.WorkspaceLogType;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.zennoren.enterprise.integrations.googleworkspace.util.WorkspaceProperty.APPLICATION_NAME;
import static org.zennoren.enterprise.integrations.googleworkspace.util.WorkspaceProperty.USER_KEY;

/**
 * <p>
 * Uses Google Admin SDK to fetch and process activity logs.
 * This is basically a wrapper over the Reports.Activities.List
 * client.
 * </p>
 */
public class WorkspaceClient
{
    private static final Logger LOG = LoggerFactory.getLogger( WorkspaceClient.class );

    Reports service;

    ObjectMapper objectMapper;

    /**
     * Replaced by a new list at the start of each fetchLogs call, so lists returned by earlier
     * calls are not changed by later ones.
     */
    private List<JsonNode> listLogs;

    private GoogleCredentials credentials;

    /**
     * Creates a Workspace client
     * @param credentials the Google credentials to be used by the client
     */
    public WorkspaceClient( GoogleCredentials credentials )
    {
        this.credentials = credentials;
        objectMapper = new ObjectMapper();
        service = new Reports.Builder( new NetHttpTransport(), new GsonFactory(),
                new HttpCredentialsAdapter(credentials) ).setApplicationName( APPLICATION_NAME ).build();
    }

    /**
     * Returns a list of events based on the given interval and activity type.
     * @param logType the activity type
     * @param startTime starting time of the interval
     * @param endTime ending time of the interval
     * @return a list of Google activity events
     * @throws Exception throws on network error
     */
    public List<JsonNode> fetchLogs( WorkspaceLogType logType, @Nullable DateTime startTime,
                                     @Nullable DateTime endTime ) throws Exception{
        listLogs = new ArrayList<>();
        // USER_KEY selects the activities of all users, and the log type's apiString is the
        // application name the Reports API filters on. Every page of the response is read; a null
        // bound is not sent, which leaves that side open.
        String pageToken = null;
        do {
            Reports.Activities.List request =
                    service.activities()
                            .list( USER_KEY, logType.apiString() )
                            .setPageToken( pageToken );
            if ( startTime != null ){
                request.setStartTime( startTime.toString() );
            }
            if ( endTime != null ){
                request.setEndTime( endTime.toString() );
            }
            Activities result = request.execute();
            List<Activity> activities = result.getItems();
            // The API leaves items null when no activity matches, so both null and empty results give
            // an empty list rather than an error.
            if ( activities == null || activities.size() == 0 ){
                LOG.debug( "No reports found for the given interval [{}], [{}]", startTime, endTime );
            }
            else {
                for ( Activity activity : activities ){
                    // Activity is a Google API JSON model whose toString renders JSON text, which
                    // Jackson then parses back into a tree.
                    appendToList( activity.toString() );
                }
            }
            pageToken = result.getNextPageToken();
        } while ( pageToken != null );
        return listLogs;
    }

    /**
     * Requires listLogs to have been created by fetchLogs first. A parse failure surfaces as
     * IOException and ends the fetch.
     */
    public void appendToList( String fetchedLogs ) throws IOException{
        JsonNode jsonNode = objectMapper.readTree( fetchedLogs );
        listLogs.add( jsonNode );
    }
}
