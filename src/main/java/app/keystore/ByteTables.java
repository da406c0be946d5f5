/*
 * Holds eighteen package-visible static 32-byte arrays, byteTableA through byteTableR, which this
 * class allocates but never fills.
 */
package app.keystore;

class ByteTables
{
    /**
     * final fixes only the array reference, so any class in the package can still change the
     * contents of this table and the others.
     */
    final static byte[] byteTableA = new byte[32];

    final static byte[] byteTableB = new byte[32];

    final static byte[] byteTableC = new byte[32];

    final static byte[] byteTableD = new byte[32];

    final static byte[] byteTableE = new byte[32];

    final static byte[] byteTableF = new byte[32];

    final static byte[] byteTableG = new byte[32];

    final static byte[] byteTableH = new byte[32];

    final static byte[] byteTableI = new byte[32];

    final static byte[] byteTableJ = new byte[32];

    final static byte[] byteTableK = new byte[32];

    final static byte[] byteTableL = new byte[32];

    final static byte[] byteTableM = new byte[32];

    final static byte[] byteTableN = new byte[32];

    final static byte[] byteTableO = new byte[32];

    final static byte[] byteTableP = new byte[32];

    final static byte[] byteTableQ = new byte[32];

    final static byte[] byteTableR = new byte[32];


}
