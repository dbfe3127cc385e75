// Stand-in for the TapTap SDK (served by no registry here): one cloud save, kept by TapTapCloudSave.
package com.taptap.sdk.cloudsave;

public class ArchiveData {
    final String uuid;
    String fileId;
    ArchiveMetadata metadata;
    byte[] bytes;
    final long createdTime;
    long modifiedTime;

    ArchiveData(String uuid, long createdTime) {
        this.uuid = uuid;
        this.createdTime = createdTime;
    }

    public String getUuid() { return uuid; }
    public String getFileId() { return fileId; }
    public String getName() { return metadata.name; }
    public String getSummary() { return metadata.summary; }
    public String getExtra() { return metadata.extra; }
    public int getPlaytime() { return metadata.playtime; }
    public int getSaveSize() { return bytes.length; }
    public long getCreatedTime() { return createdTime; }
    public long getModifiedTime() { return modifiedTime; }
}
