/*
 * Callback through which asynchronous work hands back one string result.
 */
package com.solrator.mapsai;

public interface AsyncResponse {
    void processFinish(String output);
}
