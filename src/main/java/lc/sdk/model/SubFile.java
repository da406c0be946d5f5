/*
 * Wraps a single FileName, which may be null, and delegates equality, hashing and printing to it.
 */
package lc.sdk.model;

public final class SubFile {
    private FileName file;

    public SubFile(FileName file) {
        this.file = file;
    }

    public FileName getFile() {
        return this.file;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else {
            if (null != obj) {
                Class clazz = obj.getClass();
                if (SubFile.class == clazz) {
                    SubFile rhs = (SubFile)obj;
                    // Null-safe: two wrappers of null are equal; otherwise FileName.equals
                    // compares project id and id bytes.
                    if (null != this.file) {
                        if (!this.file.equals(rhs.file)) {
                            return false;
                        }
                    } else if (null != rhs.file) {
                        return false;
                    }

                    return true;
                }
            }

            return false;
        }
    }

    public int hashCode() {
        // A null file hashes to 12989; otherwise the result is that constant plus the FileName
        // hash.
        int result = 12989;
        result = result + (null != this.file ? this.file.hashCode() : 0);
        return result;
    }

    public String toString() {
        // A null file prints as Unknown instead of throwing.
        String fileString = null != this.file ? this.file.toString() : "Unknown";
        return "SDK Sub File with id  " + fileString;
    }
}
