/*
 * Holds one file record in memory as a FileInfo, made either from a name and nonce or from a
 * timestamp, nonce and payload. The constructors and getters clone the byte arrays, so callers
 * never share the stored ones.
 */
package app.cardstore;

import push.bridge.ByteCodec;
import sdk.model.FileInfo;

public class PlainRecord implements FileInfo
{
    private long timestampMs;
    private byte[] iv;
    private byte[] encryptedData;
    private String  filename;

    /**
     * Name-only form: the timestamp is 0 and the payload is empty.
     */
    public PlainRecord(String filename, byte[] nonce)
    {
        this.timestampMs  = 0;
        this.iv = nonce.clone();
        this.encryptedData = new byte[0];
        this.filename      = filename;
    }

    /**
     * Data form: the name is left empty.
     */
    public PlainRecord(long timestampMs, byte[] nonce, byte[] data)
    {
        this.timestampMs  = timestampMs;
        this.iv = nonce.clone();
        this.encryptedData = data.clone();
        this.filename      = "";
    }

    @Override
    public String getName()
    {
        return this.filename;
    }

    @Override
    public long getTimestamp()
    {
        return this.timestampMs;
    }

    @Override
    public byte[] getPayload()
    {
        return this.encryptedData.clone();
    }

    /**
     * The key is the timestamp converted by ByteCodec; if the conversion throws, the key is an
     * empty array.
     */
    @Override
    public byte[] getKey()
    {
        try {
            return ByteCodec.longToBytes(this.timestampMs);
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
}
