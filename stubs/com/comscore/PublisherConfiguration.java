// Stand-in for the comScore SDK's PublisherConfiguration: a publisher id and its persistent labels, which
// the stand-in sends nowhere.
package com.comscore;

import java.util.Map;

public final class PublisherConfiguration {
    PublisherConfiguration() {
    }

    public static final class Builder {
        public Builder publisherId(String publisherId) {
            return this;
        }

        public Builder persistentLabels(Map<String, String> labels) {
            return this;
        }

        public PublisherConfiguration build() {
            return new PublisherConfiguration();
        }
    }
}
