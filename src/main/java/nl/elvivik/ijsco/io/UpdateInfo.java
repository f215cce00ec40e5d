/*
 * Holds one available update as UpdateChecker builds it: version, download URL, release notes that
 * may be null, and installer file name; without setters the values stay fixed.
 */
package nl.elvivik.ijsco.io;

public class UpdateInfo {
    private String version;
    private String downloadUrl;
    private String releaseNotes;
    private String installerFilename;
    
    /**
     * Stores the values unchecked; UpdateChecker.isUpdateInfoUsable validates them before use.
     */
    public UpdateInfo(String version, String downloadUrl, String releaseNotes, String installerFilename) {
        this.version = version;
        this.downloadUrl = downloadUrl;
        this.releaseNotes = releaseNotes;
        this.installerFilename = installerFilename;
    }
    
    public String getVersion() {
        return version;
    }
    
    public String getDownloadUrl() {
        return downloadUrl;
    }
    
    public String getReleaseNotes() {
        return releaseNotes;
    }
    
    public String getInstallerFilename() {
        return installerFilename;
    }
}
