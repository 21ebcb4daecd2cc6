/*
 * Carries a client count. clients reads 0 when never filled, and toString prints it as clients=N.
 */
package com.quasavo.lib.restapi.result.media;

public class ConnectedResult {
    private int clients;

    public int getClients() {
        return clients;
    }

    @Override
    public String toString() {
        return "ConnectedResult{" +
                "clients=" + clients +
                '}';
    }
}
