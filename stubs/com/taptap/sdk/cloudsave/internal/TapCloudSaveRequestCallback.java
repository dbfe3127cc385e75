// Stand-in for the TapTap SDK (served by no registry here): the results of cloud save requests.
package com.taptap.sdk.cloudsave.internal;

import com.taptap.sdk.cloudsave.ArchiveData;

import java.util.List;

public interface TapCloudSaveRequestCallback {
    void onArchiveListResult(List<ArchiveData> list);

    void onArchiveCreated(ArchiveData archive);

    void onArchiveUpdated(ArchiveData archive);

    void onArchiveDataResult(byte[] data);

    void onArchiveDeleted(ArchiveData archive);

    void onArchiveCoverResult(byte[] cover);

    void onRequestError(int code, String message);
}
