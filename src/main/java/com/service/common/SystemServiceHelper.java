/*
 * Returns the system service matching the given class from the activity.
 */
package com.service.common;

public final class SystemServiceHelper {
    public static Object getService(FileListActivity activity, Class serviceName) {
        return activity.getSystemService(serviceName);
    }
}
