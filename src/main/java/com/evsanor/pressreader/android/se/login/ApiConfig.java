/*
 * Groups fixed defaults for service endpoints, an API key and two flags as instance fields; the
 * class declares no methods, so only the four public URL fields can be read from outside.
 */
package com.evsanor.pressreader.android.se.login;

import java.util.ArrayList;
import java.util.List;

public final class ApiConfig {

    private String apiKey = "your-API-key";
    public String productionUrl = "http://h.service.example/hecate";
    public String testUrl = "http://test.service.example/hecate";
    public String apiUrl = "https://api.service.example/";
    public String restUrl = "http://rest01.backend.example:8080/";

    private boolean enabled = false;

    @SuppressWarnings("unused")
    private List<Object> pendingCalls = new ArrayList<Object>();

    private boolean debugMode = false;

}
