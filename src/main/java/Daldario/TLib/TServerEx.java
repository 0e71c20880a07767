package Daldario.TLib;

/**
 * A failed request. Codes: 1 unsupported, 2 bad argument, 3 socket or packing failure.
 */
public class TServerEx extends Exception
{
    private int code;

    public TServerEx(int code, String text)
    {
	super(text);
	this.code = code;
    }

    public int getCode()
    {
	return code;
    }
}
