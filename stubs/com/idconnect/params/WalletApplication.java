// Stand-in for the legacy wallet library's application record (com.idconnect.params), which no
// registry serves: the fields and getters that the SDK reads when it converts an old wallet's
// applications. Instances come from the old wallet's stored (serialised) records.
package com.idconnect.params;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public class WalletApplication implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum AppStatus {
        DEPLOYED, AVAILABLE, REMOVED, DEPLOY_IN_PROGRESS, REMOVE_IN_PROGRESS, REJECTED, REQUEST_ADD, REQUEST_REMOVE
    }

    private String parentId;
    private AppStatus appStatus;
    private String walletAppId;
    private int qualifier;
    private String metadataVersion;
    private WalletMetadata metadata;
    private boolean mediaDefinition;

    public String getParentId() { return parentId; }

    public AppStatus getAppStatus() { return appStatus; }

    /** "definition#customerApp#project". */
    public String getWalletAppId() { return walletAppId; }

    public int getQualifier() { return qualifier; }

    public String getMetadataVersion() { return metadataVersion; }

    public WalletMetadata getMetadata() { return metadata; }

    /** Whether the application is a media element's definition rather than a card. */
    public boolean isMediaDefinition() { return mediaDefinition; }

    /** Reads an application from its stored (Java-serialised) form. */
    public static WalletApplication deserialise(byte[] data) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return (WalletApplication) in.readObject();
        }
    }
}
