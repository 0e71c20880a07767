package Daldario.ComLib.Pack;

import Daldario.ComLib.CLSocket;
import Daldario.ComLib.TKV.TKVList;

import java.io.IOException;

/**
 * A frame being built or read, held as a byte buffer: the message id, then the attribute
 * records. A record is an int attribute id, a type byte and the value: 'I' an int, 'S' a UTF-8
 * string, 'B' bytes and 'L' a packed TKVList, the last three after their int length.
 */
public class PackedMsgLib
    implements Cloneable
{
    protected byte[] buffer;
    protected int length = 0;

    public PackedMsgLib(int msgId)
    {
	buffer = new byte[64];
	putInt(msgId);
    }

    /**
     * A frame as read from a socket, without its length.
     */
    public PackedMsgLib(byte[] frame)
    {
	buffer = frame;
	length = frame.length;
    }

    private void put(byte[] data, int off, int len)
    {
	if(length + len > buffer.length)
	{
	    byte[] b = new byte[Math.max(buffer.length * 2, length + len)];
	    System.arraycopy(buffer, 0, b, 0, length);
	    buffer = b;
	}
	System.arraycopy(data, off, buffer, length, len);
	length += len;
    }

    private void putInt(int value)
    {
	put(new byte[] {(byte)(value >>> 24), (byte)(value >>> 16), (byte)(value >>> 8), (byte)value}, 0, 4);
    }

    private void addRecord(int id, char type, byte[] value)
    {
	putInt(id);
	put(new byte[] {(byte)type}, 0, 1);
	putInt(value.length);
	put(value, 0, value.length);
    }

    public int getMsgId()
    {
	return ((buffer[0] & 0xff) << 24) | ((buffer[1] & 0xff) << 16) | ((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff);
    }

    public void setMsgId(int msgId)
    {
	int used = length;
	length = 0;
	putInt(msgId);
	length = used;
    }

    public void AddIntAttrib(int id, int value)
    {
	putInt(id);
	put(new byte[] {(byte)'I'}, 0, 1);
	putInt(value);
    }

    public void AddStringAttrib(int id, String value)
    {
	try
	{
	    addRecord(id, 'S', value.getBytes("UTF-8"));
	}
	catch(java.io.UnsupportedEncodingException e)
	{
	    throw new IllegalStateException(e.getMessage());
	}
    }

    /**
     * A null value adds nothing.
     */
    public void AddBinaryAttrib(int id, byte[] value)
    {
	if(value != null)
	    addRecord(id, 'B', value);
    }

    /**
     * A null list adds nothing.
     */
    public void AddKVListAttrib(int id, TKVList list)
    {
	if(list != null)
	    addRecord(id, 'L', list.pack());
    }

    public int getIntAttribValue(int id)
    {
	return unpack().getIntAttribValue(id);
    }

    public String getStringAttribValue(int id)
    {
	return unpack().getStringAttribValue(id);
    }

    /**
     * Removes every record with this id.
     */
    public void deleteAttrib(int id)
    {
	Msg m = unpack();
	byte[] old = buffer;
	buffer = new byte[length];
	length = 0;
	put(old, 0, 4);
	for(int i=0; i<m.records.size(); ++i)
	{
	    Msg.Record r = (Msg.Record)m.records.elementAt(i);
	    if(r.id != id)
		put(old, r.start, r.end - r.start);
	}
    }

    /**
     * Trims the buffer to the used length.
     */
    public void cutBuffer()
    {
	byte[] b = new byte[length];
	System.arraycopy(buffer, 0, b, 0, length);
	buffer = b;
    }

    /**
     * A copy of the same runtime class, with a buffer of its own.
     */
    public Object dup()
    {
	try
	{
	    PackedMsgLib copy = (PackedMsgLib)clone();
	    copy.buffer = (byte[])buffer.clone();
	    return copy;
	}
	catch(CloneNotSupportedException e)
	{
	    return null;
	}
    }

    public void SendToSocket(CLSocket socket)
	throws IOException
    {
	socket.send(buffer, length);
    }

    /**
     * The unpacked frame, or null when the buffer does not hold a well-formed one.
     */
    public Msg unpack()
    {
	try
	{
	    return new Msg(buffer, length);
	}
	catch(IOException e)
	{
	    return null;
	}
    }
}
