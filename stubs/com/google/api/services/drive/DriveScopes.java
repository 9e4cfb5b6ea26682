// Stand-in for the Google Drive API v3 client's DriveScopes (com.google.apis:google-api-services-drive):
// the OAuth scope names MyDrive asks for.
package com.google.api.services.drive;

public class DriveScopes {
    public static final String DRIVE_APPDATA = "https://www.googleapis.com/auth/drive.appdata";
    public static final String DRIVE_READONLY = "https://www.googleapis.com/auth/drive.readonly";
}
