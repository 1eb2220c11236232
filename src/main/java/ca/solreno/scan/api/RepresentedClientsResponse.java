/*
 * Holds a success flag and the client list read from the represented_clients key; toString reports
 * only the flag.
 */
package ca.solreno.scan.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RepresentedClientsResponse {
    public boolean success;
    @SerializedName("represented_clients")
    public List<ClientInfo> representedClients;

    @Override
    public String toString() {
        return "success: " + Boolean.toString(success);
    }
}
