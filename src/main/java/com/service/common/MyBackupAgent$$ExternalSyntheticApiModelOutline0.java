/*
 * An empty final class with no members.
 */
package com.service.common;

public final class MyBackupAgent$$ExternalSyntheticApiModelOutline0 {
}
