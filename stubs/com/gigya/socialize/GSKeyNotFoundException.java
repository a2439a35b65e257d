// Stand-in for the Gigya SDK's GSKeyNotFoundException: a GSObject has no value under the key asked for.
package com.gigya.socialize;

public class GSKeyNotFoundException extends Exception {
    public GSKeyNotFoundException(String key) {
        super("GSObject does not contain a value for key " + key);
    }
}
