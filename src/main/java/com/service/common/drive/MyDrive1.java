/*
 * Returns the given token unchanged as the id, with no lookup.
 */
package com.service.common.drive;

public class MyDrive1 {

    public static String getId(String token) {
        return token;
    }
}
