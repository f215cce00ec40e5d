package nl.elvivik.ijsco.io;

public class UpdateInfo {
    private String version;
    private String downloadUrl;
    private String releaseNotes;
    private String zipFilename;
    
    public UpdateInfo(String version, String downloadUrl, String releaseNotes, String zipFilename) {
        this.version = version;
        this.downloadUrl = downloadUrl;
        this.releaseNotes = releaseNotes;
        this.zipFilename = zipFilename;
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
    
    public String getZipFilename() {
        return zipFilename;
    }
}
