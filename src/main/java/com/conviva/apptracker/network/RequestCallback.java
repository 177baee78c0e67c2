package com.conviva.apptracker.network;

/**
 * Hears how many events a send delivered and how many it failed to deliver.
 */
public interface RequestCallback {

    /**
     * Every event of the send reached the collector.
     *
     * @param successCount the number of events sent
     */
    void onSuccess(int successCount);

    /**
     * Some events of the send did not reach the collector.
     *
     * @param successCount the number of events sent
     * @param failureCount the number of events that failed
     */
    void onFailure(int successCount, int failureCount);
}
