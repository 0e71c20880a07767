package Daldario.ComLib.Pack;

import Daldario.ComLib.TKV.TKVList;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * An unpacked frame: its message id and its attribute records in the order they were added.
 * A message may hold an attribute id twice; every getter returns the first record.
 */
public class Msg
{
    private int msgId;
    Vector records = new Vector();	// of Record

    static class Record
    {
	int id;
	Object value;	// Integer, String, byte[] or TKVList
	int start;	// where the record lies in the buffer it was read from
	int end;
    }

    Msg(byte[] buffer, int length)
	throws IOException
    {
	DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer, 0, length));
	msgId = in.readInt();
	int pos = 4;
	while(pos < length)
	{
	    Record r = new Record();
	    r.start = pos;
	    r.id = in.readInt();
	    int type = in.readByte();
	    if(type == 'I')
	    {
		r.value = new Integer(in.readInt());
		pos += 9;
	    }
	    else
	    {
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		pos += 9 + data.length;
		if(type == 'S')
		    r.value = new String(data, "UTF-8");
		else if(type == 'B')
		    r.value = data;
		else if(type == 'L')
		    r.value = TKVList.unpack(data);
		else
		    throw new IOException("Unknown attribute type "+type);
	    }
	    r.end = pos;
	    records.addElement(r);
	}
    }

    public int getMsgId()
    {
	return msgId;
    }

    /**
     * The value of the first record with this id, or null when there is none.
     */
    public Object getAttrib(int id)
    {
	for(int i=0; i<records.size(); ++i)
	{
	    Record r = (Record)records.elementAt(i);
	    if(r.id == id)
		return r.value;
	}
	return null;
    }

    private Object getValue(int id)
    {
	Object value = getAttrib(id);
	if(value == null)
	    throw new NoSuchElementException("No attribute "+id);
	return value;
    }

    public int getIntAttribValue(int id)
    {
	return ((Integer)getValue(id)).intValue();
    }

    public String getStringAttribValue(int id)
    {
	return (String)getValue(id);
    }

    public byte[] getBinaryAttribValue(int id)
    {
	return (byte[])getValue(id);
    }

    public TKVList getTKVListAttribValue(int id)
    {
	return (TKVList)getValue(id);
    }
}
