/*
 * Calls toString on a non-null object and discards the result.
 */
package com.midalia.hellodistillerremotecontrol;

public final class ObjectToStringIfNotNull {
    public static void toStringIfNotNull(Object o) {
        if (o!=null) o.toString();
    }
}
