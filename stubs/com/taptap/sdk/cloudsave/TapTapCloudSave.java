// Stand-in for the TapTap SDK (served by no registry here): no cloud is reached. Saves are kept in
// memory per signed-in account (by OpenID), and every result goes to the given callback.
package com.taptap.sdk.cloudsave;

import com.taptap.sdk.cloudsave.internal.TapCloudSaveRequestCallback;
import com.taptap.sdk.login.TapTapLogin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class TapTapCloudSave {
    public static final int ERROR_NOT_FOUND = 404;
    public static final int ERROR_FILE = 400;

    private static final Map<String, Map<String, ArchiveData>> SAVES = new HashMap<>();

    private TapTapCloudSave() {}

    private static Map<String, ArchiveData> saves() {
        String openId = TapTapLogin.peekCachedTapAccount().getOpenId();
        Map<String, ArchiveData> saves = SAVES.get(openId);
        if (saves == null) SAVES.put(openId, saves = new LinkedHashMap<>());
        return saves;
    }

    /** Replaces the archive's bytes and metadata from the file; false when the file can't be read. */
    private static boolean fill(ArchiveData archive, ArchiveMetadata metadata, String filePath, TapCloudSaveRequestCallback cb) {
        try {
            archive.bytes = Files.readAllBytes(Paths.get(filePath));
        } catch (IOException e) {
            cb.onRequestError(ERROR_FILE, "archive file unreadable: " + filePath);
            return false;
        }
        archive.metadata = metadata;
        archive.fileId = UUID.randomUUID().toString();
        archive.modifiedTime = System.currentTimeMillis();
        return true;
    }

    /** The account's archive with that id; null, after onRequestError, when it has none. */
    private static ArchiveData find(String archiveId, TapCloudSaveRequestCallback cb) {
        ArchiveData archive = saves().get(archiveId);
        if (archive == null) cb.onRequestError(ERROR_NOT_FOUND, "archive not found: " + archiveId);
        return archive;
    }

    /**
     * coverPath is ignored in this stub, unlike the TapTap SDK, which uploads the given cover
     * image with the archive.
     */
    public static synchronized void createArchive(ArchiveMetadata metadata, String filePath, String coverPath,
                                                  TapCloudSaveRequestCallback cb) {
        ArchiveData archive = new ArchiveData(UUID.randomUUID().toString(), System.currentTimeMillis());
        if (!fill(archive, metadata, filePath, cb)) return;
        saves().put(archive.uuid, archive);
        cb.onArchiveCreated(archive);
    }

    public static synchronized void updateArchive(String archiveId, ArchiveMetadata metadata, String filePath,
                                                  String coverPath, TapCloudSaveRequestCallback cb) {
        ArchiveData archive = find(archiveId, cb);
        if (archive != null && fill(archive, metadata, filePath, cb)) cb.onArchiveUpdated(archive);
    }

    public static synchronized void getArchiveData(String archiveId, String fileId, TapCloudSaveRequestCallback cb) {
        ArchiveData archive = find(archiveId, cb);
        if (archive == null) return;
        if (!archive.fileId.equals(fileId)) {
            cb.onRequestError(ERROR_NOT_FOUND, "archive file not found: " + fileId);
            return;
        }
        cb.onArchiveDataResult(archive.bytes.clone());
    }

    public static synchronized void deleteArchive(String archiveId, TapCloudSaveRequestCallback cb) {
        ArchiveData archive = find(archiveId, cb);
        if (archive == null) return;
        saves().remove(archiveId);
        cb.onArchiveDeleted(archive);
    }

    public static synchronized void getArchiveList(TapCloudSaveRequestCallback cb) {
        cb.onArchiveListResult(new ArrayList<>(saves().values()));
    }
}
