/*
 * Holds a connection id as a long and converts it to and from 8 bytes, most significant byte
 * first, and to 16 zero-padded hex digits.
 */
package Daldario.TLib;

/**
 * A call's connection id, packed as 8 binary bytes.
 */
public class TConnectionID
{
    long id;

    public TConnectionID(long id)
    {
	this.id = id;
    }

    TConnectionID(byte[] b)
    {
	for(int i=0; i<8; ++i)
	    id = (id << 8) | (b[i] & 0xff);
    }

    byte[] toBytes()
    {
	byte[] b = new byte[8];
	for(int i=0; i<8; ++i)
	    b[i] = (byte)(id >>> (56 - 8 * i));
	return b;
    }

    public String toString()
    {
	return String.format("%016x", id);
    }
}
