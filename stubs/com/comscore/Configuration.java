// Stand-in for the comScore SDK's Configuration: takes the clients, labels and settings and sends nothing.
package com.comscore;

public final class Configuration {
    Configuration() {
    }

    public void addClient(PublisherConfiguration client) {
    }

    public void setPersistentLabel(String name, String value) {
    }

    public void setUsagePropertiesAutoUpdateMode(int mode) {
    }
}
