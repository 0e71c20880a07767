package Daldario.TLib;

import Daldario.ComLib.Pack.PackedMsgLib;

/**
 * A request or event frame with the TLib attribute types added.
 */
public class PackedMsg extends PackedMsgLib
{
    public PackedMsg(int msgId)
    {
	super(msgId);
    }

    public void AddStringAttribIfNotNull(int id, String value)
    {
	if(value != null)
	    AddStringAttrib(id, value);
    }

    /**
     * A null connID adds nothing.
     */
    public void AddConnID(int id, TConnectionID connID)
    {
	if(connID != null)
	    AddBinaryAttrib(id, connID.toBytes());
    }

    /**
     * A null mask adds nothing.
     */
    public void AddTEventMaskAttrib(int id, TEventMask mask)
    {
	if(mask != null)
	    AddBinaryAttrib(id, mask.bits);
    }
}
