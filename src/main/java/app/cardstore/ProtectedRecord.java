/*
 * Describes a stored file record as a FileInfo built from a timestamp, a nonce, two FileIds and an
 * optional payload. The constructors keep their tail argument in label and their filename argument
 * in tail. getName reads label, getTail returns tail, and getKey joins the timestamp with both
 * ids. The constructors and getters clone the arrays.
 */
package app.cardstore;

import push.bridge.ByteCodec;
import sdk.model.FileException;
import sdk.model.FileId;
import sdk.model.FileInfo;

public class ProtectedRecord implements FileInfo
{
    private FileId   tail;
    private long serial;
    private byte []  iv;
    private FileId label;
    private byte [] key;

    public ProtectedRecord(long timestampMs, byte[] nonce, FileId tail, FileId filename, byte[] data)
    {
        this.serial  = timestampMs;
        this.iv    = nonce.clone();
        this.label   = tail;
        this.tail    = filename;
        this.key     = data.clone();
    }

    /**
     * Same as the first constructor, but with an empty payload.
     */
    public ProtectedRecord(long timestampMs, FileId tail, FileId filename, byte[] nonce)
    {
        this.serial  = timestampMs;
        this.iv    = nonce.clone();
        this.label   = tail;
        this.tail    = filename;
        this.key     = new byte[0];
    }

    /**
     * Returns the filename of label, which holds the constructor's tail argument, or an empty
     * string if it throws FileException.
     */
    @Override
    public String getName()
    {
        try {
            return this.label.getFilename();
        }
        catch (FileException e) {
        }
        return "";
    }

    @Override
    public long getTimestamp()
    {
        return this.serial;
    }

    @Override
    public byte[] getPayload()
    {
        return this.key.clone();
    }

    // Concatenation of the timestamp bytes and both file identifiers
    @Override
    public byte[] getKey()
    {
        try {
            // The timestamp bytes go at offset 0, label's bytes follow, and tail's bytes come
            // after both. For lengths t, a and b, the array is t+a+b long and tail starts at t+a.
            // Any exception yields an empty array.
            byte[] timestampBytes  = ByteCodec.longToBytes(this.serial);
            byte[] tailBytes = this.label.toBytes();
            byte[] filenameBytes = this.tail.toBytes();

            byte[] result = new byte[timestampBytes.length + tailBytes.length + filenameBytes.length];

            System.arraycopy(timestampBytes, 0, result, 0, timestampBytes.length);
            System.arraycopy(tailBytes, 0, result, timestampBytes.length, tailBytes.length);
            System.arraycopy(filenameBytes, 0, result, timestampBytes.length + tailBytes.length, filenameBytes.length);

            return result;
        }
        catch (Exception ex) {
            return new byte[0];
        }
    }

    @Override
    public byte[] getNonce()
    {
        return this.iv.clone();
    }

    @Override
    public void setPayload(byte[] payload) {
        this.iv = payload.clone();
    }

    /**
     * Returns the constructor's filename argument.
     */
    public FileId getTail()
    {
        return this.tail;
    }
}
