package Daldario.ComLib.XKV;

/**
 * One pair of an XKVList: a String or Integer key, a String, Integer or XKVList value.
 */
public class XKVPair
{
    Object key;
    Object value;

    XKVPair(Object key, Object value)
    {
	this.key = key;
	this.value = value;
    }

    /**
     * The value when it is a nested list, else null.
     */
    public XKVList listValue()
    {
	return (value instanceof XKVList)? (XKVList)value: null;
    }
}
