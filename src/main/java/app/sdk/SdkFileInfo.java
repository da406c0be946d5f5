/*
 * A public view of one file: FileConverter fills it through package-private setters, and callers
 * read it through FileInfo. Its identity rests on size, fileId and defName, which equals and
 * hashCode both combine, comparing fileId by content. The file is active when a byte file id was
 * set and requested when a definition name was set, and getFileId, getHash and toString branch on
 * these two states. Property lookups use the custom property map, which must be set before
 * hasProperty, getPropertyType or resolve are called.
 */
package app.sdk;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import telmerex.sdk.core.SdkUtils;

import sdk.core.FileInfo;
import sdk.core.FileStatus;
import sdk.core.ProximityTransport;
import sdk.core.TypedValue;
import sdk.core.ValueType;

public final class SdkFileInfo implements FileInfo {
    private long size;
    private byte[] fileId = null;
    private String defName;
    private FileStatus state;
    private String displayName;
    private String description;
    private Map<String, TypedValue> fileProperties;
    private List<ProximityTransport> interfaces;

    public SdkFileInfo() {
    }

    @Override
    public boolean isActive() {
        return this.fileId != null;
    }

    @Override
    public boolean isRequested() {
        return this.defName != null;
    }

    @Override
    public String getFileId() {
        // Gives the definition name, or an empty string when none is set; the byte id is exposed
        // through getHash instead.
        return !this.isRequested() ? "" : this.defName;
    }

    @Override
    public FileStatus getStatus() {
        return this.state;
    }

    @Override
    public String getFileName() {
        return this.displayName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj != null && SdkFileInfo.class == obj.getClass()) {
            SdkFileInfo other = (SdkFileInfo)obj;
            if (this.size != other.size) {
                return false;
            } else if (!Arrays.equals(this.fileId, other.fileId)) {
                return false;
            } else {
                String def = this.defName;
                String otherDef = other.defName;
                // defName may be null on either side, and two nulls count as equal.
                return def != null ? def.equals(otherDef) : otherDef == null;
            }
        } else {
            return false;
        }
    }

    @Override
    public String resolve(String property) {
        // Only stringValue properties resolve; a missing key, a long or a base64 property all give
        // an empty string rather than null.
        return this.getPropertyType(property) != ValueType.stringValue ? "" : ((TypedValue)this.fileProperties.get(property)).getEncodedValue();
    }

    @Override
    public long getTimestamp() {
        // Returns the stored size, which FileConverter fills from a project id.
        return this.size;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public byte[] getHash() {
        if (!this.isActive()) {
            return new byte[0];
        } else {
            // Cloning keeps the stored id out of callers' hands; an inactive file gets a fresh
            // empty array instead.
            byte[] ret = (byte[])this.fileId.clone();
            return ret;
        }
    }

    @Override
    public int hashCode() {
        int ret;
        // Folds the 64-bit size into 32 bits by XOR of its two halves, then mixes in fileId and
        // defName with multiplier 53, covering exactly the fields equals compares.
        ret = (int)(this.size ^ this.size >>> 32);
        ret = 53 * ret + Arrays.hashCode(this.fileId);
        ret = 53 * ret + (this.defName != null ? this.defName.hashCode() : 0);
        return ret;
    }

    void setVersion(long version) {
    }

    void setSize(long size) {
        this.size = size;
    }

    void setDeletable(boolean mode) {
    }

    void setEncrypted(boolean mode) {
    }

    void setReadOnly(boolean mode) {
    }

    void setVcpEnabled(boolean status) {
    }

    void setDescription(String text) {
        this.description = text;
    }

    void setInterfaces(List<ProximityTransport> tiList) {
        this.interfaces = tiList;
    }

    void setFileProperties(Map<String, TypedValue> propertyMap) {
        this.fileProperties = propertyMap;
    }

    void setState(FileStatus newState) {
        this.state = newState;
    }

    void setFileId(byte[] id) {
        this.fileId = id;
    }

    void setDisplayName(String name) {
        this.displayName = name;
    }

    void setDefName(String def) {
        this.defName = def;
    }

    public ValueType getPropertyType(String name) {
        return !this.hasProperty(name) ? ValueType.unknownValue : ((TypedValue)this.fileProperties.get(name)).getType();
    }

    public boolean hasProperty(String name) {
        return this.fileProperties.containsKey(name);
    }

    public void setCached(boolean cache) {
    }

    public void setIcon(String icon) {
    }

    @Override
    public String toString() {
        String info = this.getFileName();
        // Prefers the display name; without one it shows the hex file id when active, else the
        // definition name when requested, else nothing, and it always ends with the state.
        return info != null && !info.isEmpty() ? "TELMEREX neon file with display name " + info + ", state " + this.state : "TELMEREX neon file with " + (this.isActive() ? "file id: " + SdkUtils.toHexString(this.getHash()) : (this.isRequested() ? "file def. name: " + this.getFileId() : "")) + ", state " + this.state;
    }
}
