/*
 * Keeps a local list of SdkFile entries, guarded by a private lock, in step with an SdkCore
 * backend. addFile converts incoming FileRecords, appends or merges them, and then makes backend
 * calls based on the resulting status. The activate, deactivate and setDefault methods change
 * per-entry flags and then call refreshFiles to reset entries flagged dirty. Lookups search the
 * local list, while getFileInfos and getFileInfosInState read the backend card list instead, and
 * reload replaces the local list with the backend's cards. Backend and conversion errors are
 * rethrown as FileManagerException carrying their status.
 */
package app.files;

import app.filesync.model.FileRecord;

import app.sdk.FileConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import telmerex.sdk.core.SdkCallException;
import telmerex.sdk.core.SdkCore;
import telmerex.sdk.core.SdkUtils;
import telmerex.sdk.core.StatusCode;

import sdk.model.FileId;

import sdk.core.FileInfo;

import lc.sdk.model.FileDefinitionIdentifier;
import lc.sdk.model.FileName;
import lc.sdk.model.ProtocolVersion;
import lc.sdk.model.ResourceStatus;
import lc.sdk.model.SdkFile;
import lc.sdk.model.SdkFileException;

import sdk.device.FileDefaultMode;

public class FileManager {

    private SdkCore backend;
    /**
     * Entries are matched through indexOf and contains, so identity here means SdkFile.equals, not
     * the identifier fields used by the lookup methods.
     */
    private ArrayList<SdkFile> files;
    /**
     * Private monitor that serializes the methods synchronizing on it; no outside code can lock
     * it.
     */
    private final Object lock;


    public FileManager(SdkCore backend) {
        this.backend = backend;
        this.files = new ArrayList<>();
        lock = new Object();
    }

    private void clearFiles() {
        synchronized (lock) {
            files.clear();
        }
    }

    /**
     * Accepts deployed, deploy_in_progress and request_remove; any other status, for example
     * removed, raises WRONG_FILE_STATE. It inspects the caller's instance, not the stored entry.
     */
    private void checkEditable(SdkFile file) throws FileManagerException {
        if(file.getStatus() == ResourceStatus.deployed) return;
        if(file.getStatus() == ResourceStatus.deploy_in_progress) return;
        if(file.getStatus() != ResourceStatus.request_remove) throw new FileManagerException(SdkUtils.createError(StatusCode.WRONG_FILE_STATE, "Wrong state " + file.getStatus()));
    }

    /**
     * Stricter than checkEditable: deploy_in_progress fails here, and only deployed and
     * request_remove pass.
     */
    private void checkDeployedState(SdkFile file) throws FileManagerException {
        if(file.getStatus() == ResourceStatus.deployed) return;
        if(file.getStatus() != ResourceStatus.request_remove) throw new FileManagerException(SdkUtils.createError(StatusCode.WRONG_FILE_STATE, "Wrong state " + file.getStatus()));
    }

    /**
     * Returns the stored instance equal to the argument, so flag changes land on the list entry
     * rather than on the caller's object; it takes no lock itself.
     */
    private SdkFile getFile(SdkFile file) throws FileManagerException {
        try {
            int k = files.indexOf(file);
            if(k == -1) throw new FileManagerException(SdkUtils.createError(StatusCode.FILE_NOT_FOUND, "File not found " + file));
            return files.get(k);
        } catch(IndexOutOfBoundsException ex) {
            // An IndexOutOfBoundsException from the lookup surfaces as GENERAL_ERROR with the
            // exception kept as cause.
            throw new FileManagerException(SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR, "Error", ex));
        }
    }

    // Resets every file whose dirty flag was set; backend errors are ignored
    private void refreshFiles() throws FileManagerException {
        // Walks the local list, not the backend cards, and takes no lock itself; the callers shown
        // already hold it.
        for(SdkFile k : files) {
            if(!k.consumeDirty()) continue;
            try {
                backend.reset(k);
            } catch(SdkCallException ignored) { }
        }
    }

    /**
     * Filters by exact status, and the result is sized for the whole card list even when fewer
     * entries match.
     */
    public List<FileInfo> getFileInfosInState(ResourceStatus resourceStatus) throws FileManagerException {
        synchronized (lock) {
            try {
                List<SdkFile> cardList = backend.getCardList();
                ArrayList<FileInfo> ret = new ArrayList<>(cardList.size());
                for(SdkFile k : cardList) {
                    if(k.getStatus() != resourceStatus) continue;
                    ret.add(FileConverter.toFileInfo(k));
                }
                return ret;
            } catch (SdkCallException ex) {
                throw new FileManagerException(ex.getStatus());
            }
        }
    }

    public SdkFile getFileByFilename(FileId projectFileName) throws FileManagerException {
        synchronized (lock) {
            for (SdkFile f : files) {
                if(!f.hasFileIdentifier()) continue;
                // Get the file identifier of the file
                FileName fileName = f.getFileIdentifier();
                // An entry that claims an identifier but returns null ends the whole search with
                // FILE_NOT_FOUND instead of moving on, unlike getFileByFileName.
                if(fileName == null) throw new FileManagerException(SdkUtils.createError(StatusCode.FILE_NOT_FOUND, "File not found"));

                // Search for matching data
                if (projectFileName.getProjectId() == fileName.getProjectId()
                        && Arrays.equals(projectFileName.getFileId(), fileName.getFileId())) return f;
            }

            throw new FileManagerException(SdkUtils.createError(StatusCode.FILE_NOT_FOUND, "File for filename " + projectFileName + " not found."));
        }
    }

    public SdkFile getFileByDefinition(FileDefinitionIdentifier fileDefinitionIdentifier) throws FileManagerException {
        synchronized (lock) {
            for (SdkFile f : files) {
                FileDefinitionIdentifier k = f.getFileDefinitionIdentifier();
                if(k == null) continue;
                
                // Both the project id and the definition name must match; entries without a
                // definition identifier are skipped.
                if (fileDefinitionIdentifier.getProjectId() == k.getProjectId()
                        && fileDefinitionIdentifier.getFileDefinitionName().equals(k.getFileDefinitionName()) ) return f;
            }

            throw new FileManagerException(SdkUtils.createError(StatusCode.FILE_NOT_FOUND, "File for file definition identifier " + fileDefinitionIdentifier + " not found."));
        }
    }

    public SdkFile getFileByFileName(FileName fileName) throws FileManagerException {
        synchronized (lock) {
            for (SdkFile f : files) {
                FileName k = f.getFileIdentifier();
                if(k == null) continue;
                // File ids are compared element-wise with Arrays.equals, so two distinct arrays
                // with equal contents match. Unlike getFileByFilename, hasFileIdentifier is not
                // consulted.
                if (fileName.getProjectId() == k.getProjectId()
                        && Arrays.equals(fileName.getFileId(), k.getFileId())) return f;
            }

            throw new FileManagerException(SdkUtils.createError(StatusCode.FILE_NOT_FOUND, "File for file name " + fileName + " not found."));
        }
    }

    public void clear() {
        clearFiles();
    }

    public void addFile(FileRecord f) throws FileManagerException {
        synchronized (lock) {
            try {
                SdkFile file = SdkFile.fromSdkFile(f);
                // Any target other than PL1 fails with WRONG_PARAMETER before the list or backend
                // is touched.
                if(file.getTargetPlugin() != ProtocolVersion.PL1) throw new FileManagerException(SdkUtils.createError(StatusCode.WRONG_PARAMETER, "Invalid Target Plugin " + file.getTargetPlugin()));

                SdkFile curfile = null;
                boolean added = false;
                // A new entry is announced to the backend before being appended; for an existing
                // equal entry, the stored instance is fetched so the merge below updates it.
                if(!files.contains(file)) {
                    backend.onFileUpdated(file);
                    files.add(file);
                    curfile = file;
                } else {
                    added = true;
                    curfile = getFile(file);
                }

                // On the existing-entry path, the stored entry takes the incoming data. A new
                // entry is flagged changed so the tail below notifies and stores it.
                if(added) curfile.mergeFrom(file);
                else curfile.setChanged(true);

                // deployed clears the missing-SE flag. removed reactivates a suppressed entry,
                // deletes its card and drops it from the list. remove_in_progress selects the card
                // and reactivates a suppressed entry. Other statuses fall through.
                switch(curfile.getStatus()) {
                    case deployed:
                        if(curfile.isMissingSeData()) curfile.setMissingSeData(false);
                        break;
                    case removed:
                        if(curfile.isSuppressed()) backend.setActive(curfile, true);
                        backend.removeCard(curfile);
                        // The incoming record equals the stored one, so indexOf finds the entry
                        // that was just merged or appended.
                        int kk = files.indexOf(file);
                        files.remove(kk);
                        break;
                    case remove_in_progress:
                        backend.selectCard(curfile);
                        if(curfile.isSuppressed()) backend.setActive(curfile, true);
                        break;
                }

                // Removed entries are skipped because their card was just deleted. A changed entry
                // is notified and then stored. A brand-new entry is therefore notified twice: once
                // before the append and again here.
                if(curfile.getStatus() != ResourceStatus.removed) {
                    if(curfile.isChanged()) backend.onFileUpdated(curfile);
                }
                if(curfile.isChanged() && curfile.getStatus() != ResourceStatus.removed) backend.storeCard(curfile);
            } catch(SdkFileException | SdkCallException ex) {
                throw new FileManagerException(ex.getStatus());
            }
        }
    }

    public void activateFile(SdkFile file) throws FileManagerException {
        synchronized (lock) {
            try {
                // The state check uses the caller's instance. The stored entry is then suppressed,
                // dirty entries are reset, and onFileChanged fires only if the backend is started.
                checkDeployedState(file);
                SdkFile k = getFile(file);
                k.setSuppressed(true);
                refreshFiles();
                if(backend.isStarted()) backend.onFileChanged(k);
            } catch (SdkCallException ex) {
                throw new FileManagerException(ex.getStatus());
            }
        }
    }

    public void setDefault(SdkFile file, FileDefaultMode mode, boolean global) throws FileManagerException {
        synchronized (lock) {
            checkDeployedState(file);
            // The global path never checks membership; if the target is absent, no entry gains a
            // flag, but others are still cleared.
            if(global) {
                switch(mode) {
                    // After this loop, needsUpdate stays true only on entries equal to the target.
                    case GLOBAL_DEFAULT:
                        for(SdkFile k : files) {
                            if(k.equals(file)) {
                                k.setNeedsUpdate(true);
                            } else if(k.needsUpdate()) {
                                k.setNeedsUpdate(false);
                            }
                        }
                        break;
                    // The target gets needsRemove, while other entries of the same project lose
                    // it; entries of other projects keep theirs.
                    case PROJECT_DEFAULT:
                        for(SdkFile k : files) {
                            if(k.equals(file)) {
                                k.setNeedsRemove(true);
                            } else if(k.getProjectId() == file.getProjectId()) {
                                k.setNeedsRemove(false);
                            }
                        }
                        break;
                }
            } else {
                // Non-global calls clear the mode's flag on the stored entry only, and fail with
                // FILE_NOT_FOUND if it is absent.
                SdkFile k = getFile(file);
                switch(mode) {
                    case GLOBAL_DEFAULT:
                        k.setNeedsUpdate(false);
                        break;
                    case PROJECT_DEFAULT:
                        k.setNeedsRemove(false);
                        break;
                }
            }

            refreshFiles();
        }
    }

    public void deactivateFile(SdkFile file, boolean ignoreCheck) throws FileManagerException {
        synchronized (lock) {
            try {
                // With ignoreCheck set, any status passes; otherwise the flow mirrors
                // activateFile, with suppressed cleared instead of set.
                if(!ignoreCheck) checkEditable(file);
                // Deactivate the file
                SdkFile f = getFile(file);
                f.setSuppressed(false);
                refreshFiles();
                if(backend.isStarted()) backend.onFileChanged(f);
            } catch (SdkCallException ex) {
                throw new FileManagerException(ex.getStatus());
            }
        }
    }

    public List<SdkFile> getFiles() throws FileManagerException {
        // Copies the list without taking the lock; the SdkFile objects in the copy are the same
        // ones the manager holds.
        return new ArrayList<>(files);
    }

    public List<SdkFile> getPendingFiles() throws FileManagerException {
        synchronized (lock) {
            ArrayList<SdkFile> ret = new ArrayList<>(files.size());
            for (SdkFile f : files) {
                // Keeps entries that are valid and not flagged as missing SE data.
                if(!f.isFileValid()) continue;
                if(f.isMissingSeData()) continue;
                ret.add(f);
            }

            return ret;
        }
    }

    public List<app.filesync.model.FileInfo> getFileDescriptors() throws FileManagerException {
        synchronized (lock) {
            ArrayList<app.filesync.model.FileInfo> ret = new ArrayList<>(files.size());
            try {
                // One failed conversion aborts the whole call, and no partial list is returned.
                for(SdkFile k : files) {
                    ret.add(SdkFile.toSdkFile(k));
                }
            } catch (SdkFileException ex) {
                throw new FileManagerException(ex.getStatus());
            }

            return ret;
        }
    }

    public void markForRemoval(SdkFile f) throws FileManagerException {
        try {
            // Runs without taking the lock. The flag set here makes getPendingFiles skip the entry
            // until addFile sees it deployed and clears the flag.
            SdkFile k = getFile(f);
            k.setMissingSeData(true);
            backend.onFileUpdated(k);
        } catch (SdkCallException ex) {
         throw new FileManagerException(ex.getStatus());
        }
    }

    public List<FileInfo> getFileInfos() throws FileManagerException {
        synchronized (lock) {
            try {
                // Unfiltered counterpart of getFileInfosInState, also read from the backend cards.
                List<SdkFile> cardList = backend.getCardList();
                ArrayList<FileInfo> ret = new ArrayList<>(cardList.size());
                for(SdkFile k : cardList) {
                    ret.add(FileConverter.toFileInfo(k));
                }
                return ret;
            } catch (SdkCallException ex) {
                throw new FileManagerException(ex.getStatus());
            }
        }
    }

    public void restartFile(SdkFile f) throws FileManagerException {
        // Clears flags only on the given object, which may not be the stored entry; no lock,
        // backend call or refresh follows.
        f.clearFlags();
    }

    public void reload() throws FileManagerException {
        synchronized (lock) {
            try {
                // If this fails, the old list stays. Entries added through addFile but absent from
                // getCards are dropped.
                files = backend.getCards();
            } catch(SdkCallException ex) {
                throw new FileManagerException(ex.getStatus());
            }
        }
    }
}
