// Stand-in for the TapTap SDK (served by no registry here): what a cloud save is described by.
package com.taptap.sdk.cloudsave;

public class ArchiveMetadata {
    final String name;
    final String summary;
    final String extra;
    final int playtime;

    public ArchiveMetadata(String name, String summary, String extra, int playtime) {
        this.name = name;
        this.summary = summary;
        this.extra = extra;
        this.playtime = playtime;
    }
}
