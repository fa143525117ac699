package com.garletia.mule.runtime.gw.backoff.session;

import java.util.List;

/**
 * Metadata of a session.
 *
 */
public interface SessionMetadata {

    /**
     * Gets the total number of requests for a given session
     *
     * @return the total number of requests for a given session
     */
    int requests();

    /**
     * @return List of status codes metadata is containing.
     */
    List<Integer> statusCodes();

    /**
     * @param statusCode status code to count
     * @return the total number of a given statusCode for a given session.
     */
    int getCount(int statusCode);
}
