/*
 * Holds one immutable request parameter and a flag that masks its value as *** whenever the pair
 * is printed, so printing the pair shows only its name.
 */
package com.telleria.circlehome.net;

/**
 * One request parameter. encode marks a secret value (wifi key, passcode): it is sent URL-encoded
 * like every value but never shown in HttpCommand.Builder.toString().
 */
public class NameValuePair {
    public final String name;
    public final String value;
    public final boolean encode;

    public NameValuePair(String name, String value) {
        this(name, value, false);
    }

    public NameValuePair(String name, String value, boolean encode) {
        this.name = name;
        this.value = value;
        this.encode = encode;
    }

    @Override
    public String toString() {
        // Only the printed form is masked; the value field itself stays readable to whatever
        // builds the request from it.
        return name + "=" + (encode ? "***" : value);
    }
}
