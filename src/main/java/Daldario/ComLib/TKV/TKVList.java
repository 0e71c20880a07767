package Daldario.ComLib.TKV;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * An ordered list of String keys with String or int values: user data, reasons, extensions.
 * Packed as an int count, then per pair the key (int length, UTF-8 bytes), a type byte ('I' or
 * 'S') and the value (an int, or an int length and UTF-8 bytes).
 */
public class TKVList
{
    private Vector pairs = new Vector();	// of Object[] {String key, Integer or String value}

    public void addString(String key, String value)
    {
	pairs.addElement(new Object[] {key, value});
    }

    public void addInt(String key, int value)
    {
	pairs.addElement(new Object[] {key, new Integer(value)});
    }

    private Object getValue(String key)
    {
	for(int i=0; i<pairs.size(); ++i)
	{
	    Object[] p = (Object[])pairs.elementAt(i);
	    if(p[0].equals(key))
		return p[1];
	}
	throw new NoSuchElementException("No key "+key);
    }

    public String TKVListGetStringValue(String key)
    {
	return (String)getValue(key);
    }

    public int TKVListGetIntValue(String key)
    {
	return ((Integer)getValue(key)).intValue();
    }

    public byte[] pack()
    {
	ByteArrayOutputStream b = new ByteArrayOutputStream();
	DataOutputStream out = new DataOutputStream(b);
	try
	{
	    out.writeInt(pairs.size());
	    for(int i=0; i<pairs.size(); ++i)
	    {
		Object[] p = (Object[])pairs.elementAt(i);
		writeString(out, (String)p[0]);
		if(p[1] instanceof Integer)
		{
		    out.writeByte('I');
		    out.writeInt(((Integer)p[1]).intValue());
		}
		else
		{
		    out.writeByte('S');
		    writeString(out, (String)p[1]);
		}
	    }
	}
	catch(IOException e)
	{
	    throw new IllegalStateException(e.getMessage());
	}
	return b.toByteArray();
    }

    private static void writeString(DataOutputStream out, String s)
	throws IOException
    {
	byte[] data = s.getBytes("UTF-8");
	out.writeInt(data.length);
	out.write(data);
    }

    private static String readString(DataInputStream in)
	throws IOException
    {
	byte[] data = new byte[in.readInt()];
	in.readFully(data);
	return new String(data, "UTF-8");
    }

    public static TKVList unpack(byte[] data)
	throws IOException
    {
	TKVList list = new TKVList();
	DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
	int count = in.readInt();
	for(int i=0; i<count; ++i)
	{
	    String key = readString(in);
	    int type = in.readByte();
	    if(type == 'I')
		list.addInt(key, in.readInt());
	    else if(type == 'S')
		list.addString(key, readString(in));
	    else
		throw new IOException("Unknown value type "+type);
	}
	return list;
    }
}
