package Daldario.ComLib.XKV;

import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * A configuration or capability list: String or Integer keys, String, Integer or XKVList
 * values, in the order they were added.
 */
public class XKVList
{
    private Vector pairs = new Vector();	// of XKVPair
    private int scan = 0;

    private void add(Object key, Object value)
    {
	pairs.addElement(new XKVPair(key, value));
    }

    public void addString(Object key, String value)
    {
	add(key, value);
    }

    public void addInt(Object key, int value)
    {
	add(key, new Integer(value));
    }

    public void deletePair(Object key)
    {
	for(int i=pairs.size()-1; i>=0; --i)
	{
	    if(((XKVPair)pairs.elementAt(i)).key.equals(key))
		pairs.removeElementAt(i);
	}
    }

    private Object getValue(Object key)
    {
	for(int i=0; i<pairs.size(); ++i)
	{
	    XKVPair p = (XKVPair)pairs.elementAt(i);
	    if(p.key.equals(key))
		return p.value;
	}
	throw new NoSuchElementException("No key "+key);
    }

    public String getStringValue(Object key)
    {
	return (String)getValue(key);
    }

    public int getIntValue(Object key)
    {
	return ((Integer)getValue(key)).intValue();
    }

    public XKVList getListValue(Object key)
    {
	return (XKVList)getValue(key);
    }

    /**
     * A copy whose nested lists are copies too.
     */
    public Object dup()
    {
	XKVList copy = new XKVList();
	for(int i=0; i<pairs.size(); ++i)
	{
	    XKVPair p = (XKVPair)pairs.elementAt(i);
	    copy.add(p.key, (p.value instanceof XKVList)? ((XKVList)p.value).dup(): p.value);
	}
	return copy;
    }

    public void initScanLoop()
    {
	scan = 0;
    }

    /**
     * The next pair of the scan begun by initScanLoop, or null at the end.
     */
    public XKVPair nextPair()
    {
	return (scan < pairs.size())? (XKVPair)pairs.elementAt(scan++): null;
    }

    /**
     * Reads text such as {3={1=3,2=4},-1={1=1}}: pairs key=value split by commas in braces, a
     * braced value being a nested list. An all-digit key or value, with an optional '-', is an
     * Integer, anything else a String. Text that does not parse gives null.
     */
    public static XKVList listFromString(String text)
    {
	try
	{
	    int[] pos = {0};
	    XKVList list = parse(text, pos);
	    return (pos[0] == text.length())? list: null;
	}
	catch(Exception e)
	{
	    return null;
	}
    }

    private static XKVList parse(String text, int[] pos)
    {
	XKVList list = new XKVList();
	expect(text, pos, '{');
	if(text.charAt(pos[0]) == '}')
	{
	    ++pos[0];
	    return list;
	}
	while(true)
	{
	    Object key = token(text, pos);
	    expect(text, pos, '=');
	    Object value = (text.charAt(pos[0]) == '{')? parse(text, pos): token(text, pos);
	    list.add(key, value);
	    if(text.charAt(pos[0]) == '}')
	    {
		++pos[0];
		return list;
	    }
	    expect(text, pos, ',');
	}
    }

    private static void expect(String text, int[] pos, char c)
    {
	if(text.charAt(pos[0]++) != c)
	    throw new IllegalArgumentException("Expected "+c);
    }

    private static Object token(String text, int[] pos)
    {
	int start = pos[0];
	while("{}=,".indexOf(text.charAt(pos[0])) < 0)
	    ++pos[0];
	String s = text.substring(start, pos[0]);
	if(s.length() == 0)
	    throw new IllegalArgumentException("Empty token");
	return s.matches("-?[0-9]+")? (Object)Integer.valueOf(s): s;
    }
}
