/*
 * Carries one telephony event as public fields, each starting at its absent value. fill copies
 * these fields from a received frame. It keeps the frame, unpacks it once, and reads each
 * attribute through num, str, list or conn, which turn a missing attribute or one of another type
 * into the field's absent value. When the frame unpacks, fill rewrites every field. The nested
 * TransferInfo, History and TimeStamp objects are created with the event, and fill only overwrites
 * their fields. getStringAttr reaches attributes that have no field by asking the kept frame.
 */
package Daldario.TLib;

import Daldario.ComLib.Pack.Msg;
import Daldario.ComLib.Pack.PackedMsgLib;
import Daldario.ComLib.TKV.TKVList;

/**
 * An event from the server, or one built by the application to send. Absent fields hold their
 * sentinels: ints -1, references null, LastCollectedDigit 0; CallHistory and Time are held
 * empty. TServer.EventToMsg packs the fields; fill reads them back from a received frame through
 * the same attributes.
 */
public class TEvent
{
    public static class TransferInfo
    {
	public String HomeLocation = null;
	public String OrigDN = null;
    }

    public static class History
    {
	public TransferInfo FirstTransfer = new TransferInfo();
	public TransferInfo LastTransfer = new TransferInfo();
    }

    public static class TimeStamp
    {
	public int seconds = 0;
	public int useconds = 0;
    }

    public int Event = -1;
    public int ReferenceID = -1;
    public TConnectionID ConnID = null, PreviousConnID = null;
    public int CallID = -1, NodeID = -1, NetworkCallID = -1, NetworkNodeID = -1;
    public int CallType = -1, CallState = -1, ErrorCode = -1, FileHandle = -1;
    public String AgentID = null, ErrorMessage = null, CollectedDigits = null;
    public char LastCollectedDigit = (char)0;
    public String ThisDN = null, ThisQueue = null, OtherDN = null, OtherQueue = null;
    public String ThirdPartyDN = null, ThirdPartyQueue = null;
    public int ThisTrunk = -1, OtherTrunk = -1, ThirdPartyTrunk = -1;
    public String CLID = null, DNIS = null, ANI = null, CallingLineName = null;
    public int InfoType = -1, InfoStatus = -1;
    public History CallHistory = new History();
    public String CustomerID = null, HomeLocation = null;
    public TKVList UserData = null, Reasons = null, Extensions = null, TreatmentParameters = null;
    public TimeStamp Time = new TimeStamp();
    public int TreatmentType = -1, RouteType = -1, WorkMode = -1;
    public int ThisDNRole = -1, OtherDNRole = -1, ThirdPartyDNRole = -1;
    public String ServerVersion = null, AccessNumber = null, Place = null;
    public TEventMask Capabilities = null;
    public int XReferenceID = -1, XRouteType = -1, Timeout = -1, MediaType = -1, LocationInfo = -1;
    public int MonitorNextCallType = -1;

    private PackedMsgLib packedMsg = null;

    public TEvent()
    {
    }

    public TEvent(int event)
    {
	Event = event;
    }

    /**
     * The frame this event came from; null for an event made locally.
     */
    public PackedMsgLib getPackedMsg()
    {
	return packedMsg;
    }

    /**
     * The string attribute of the frame, or null when absent.
     */
    public String getStringAttr(int id)
    {
	// Any exception from the lookup becomes null, including the one raised when packedMsg is null
	// for a locally made event, so an absent attribute and a failed read look the same.
	try
	{
	    return packedMsg.getStringAttribValue(id);
	}
	catch(Exception e)
	{
	    return null;
	}
    }

    public static String getEventName(int id)
    {
	// Indexes the name array directly, so an id outside it throws ArrayIndexOutOfBoundsException
	// rather than giving a text form.
	return Names.MessageTypeNames[id];
    }

    /**
     * Gives the attribute's int value, or absent when the attribute is missing or not an Integer;
     * fill passes -1 for most fields and 0 where the field's sentinel is 0.
     */
    private static int num(Msg m, int id, int absent)
    {
	Object v = m.getAttrib(id);
	return (v instanceof Integer)? ((Integer)v).intValue(): absent;
    }

    private static String str(Msg m, int id)
    {
	Object v = m.getAttrib(id);
	return (v instanceof String)? (String)v: null;
    }

    private static TKVList list(Msg m, int id)
    {
	Object v = m.getAttrib(id);
	return (v instanceof TKVList)? (TKVList)v: null;
    }

    /**
     * A binary attribute becomes a TConnectionID built from its first 8 bytes; any other value
     * gives null.
     */
    private static TConnectionID conn(Msg m, int id)
    {
	Object v = m.getAttrib(id);
	return (v instanceof byte[])? new TConnectionID((byte[])v): null;
    }

    /**
     * Takes the message id and the fields from a received frame.
     */
    void fill(PackedMsgLib pm)
    {
	// The frame is kept before unpacking, so getPackedMsg and getStringAttr still work when unpack
	// gives null and the fields stay as they were.
	packedMsg = pm;
	Msg m = pm.unpack();
	if(m == null)
	    return;
	// The message id replaces any Event given to the constructor.
	Event = m.getMsgId();
	ReferenceID = num(m, TServer.AttributeReferenceID, -1);
	ConnID = conn(m, TServer.AttributeConnID);
	PreviousConnID = conn(m, TServer.AttributePreviousConnID);
	CallID = num(m, TServer.AttributeCallID, -1);
	NodeID = num(m, TServer.AttributeNodeID, -1);
	NetworkCallID = num(m, TServer.AttributeNetworkCallID, -1);
	NetworkNodeID = num(m, TServer.AttributeNetworkNodeID, -1);
	CallType = num(m, TServer.AttributeCallType, -1);
	CallState = num(m, TServer.AttributeCallState, -1);
	AgentID = str(m, TServer.AttributeAgentID);
	ErrorCode = num(m, TServer.AttributeErrorCode, -1);
	ErrorMessage = str(m, TServer.AttributeErrorMessage);
	FileHandle = num(m, TServer.AttributeFileHandle, -1);
	CollectedDigits = str(m, TServer.AttributeCollectedDigits);
	// The last digit arrives as an int code, and absent gives 0, the char sentinel; '#' travels as
	// 35 and comes back as '#'.
	LastCollectedDigit = (char)num(m, TServer.AttributeLastDigit, 0);
	ThisDN = str(m, TServer.AttributeThisDN);
	ThisQueue = str(m, TServer.AttributeThisQueue);
	ThisTrunk = num(m, TServer.AttributeThisTrunk, -1);
	OtherDN = str(m, TServer.AttributeOtherDN);
	OtherQueue = str(m, TServer.AttributeOtherQueue);
	OtherTrunk = num(m, TServer.AttributeOtherTrunk, -1);
	ThirdPartyDN = str(m, TServer.AttributeThirdPartyDN);
	ThirdPartyQueue = str(m, TServer.AttributeThirdPartyQueue);
	ThirdPartyTrunk = num(m, TServer.AttributeThirdPartyTrunk, -1);
	CLID = str(m, TServer.AttributeCLID);
	DNIS = str(m, TServer.AttributeDNIS);
	ANI = str(m, TServer.AttributeANI);
	CallingLineName = str(m, TServer.AttributeCallingLineName);
	InfoType = num(m, TServer.AttributeAddressInfoType, -1);
	InfoStatus = num(m, TServer.AttributeAddressInfoStatus, -1);
	CallHistory.FirstTransfer.HomeLocation = str(m, TServer.AttributeFirstTransferHomeLocation);
	CallHistory.FirstTransfer.OrigDN = str(m, TServer.AttributeFirstTransferOrigDN);
	CustomerID = str(m, TServer.AttributeCustomerID);
	CallHistory.LastTransfer.HomeLocation = str(m, TServer.AttributeLastTransferHomeLocation);
	CallHistory.LastTransfer.OrigDN = str(m, TServer.AttributeLastTransferOrigDN);
	UserData = list(m, TServer.AttributeUserData);
	Reasons = list(m, TServer.AttributeReason);
	Extensions = list(m, TServer.AttributeExtensions);
	// Both time parts default to 0, not -1, matching the zero start of TimeStamp.
	Time.seconds = num(m, TServer.AttributeTimeinSecs, 0);
	Time.useconds = num(m, TServer.AttributeTimeinuSecs, 0);
	TreatmentType = num(m, TServer.AttributeTreatmentType, -1);
	RouteType = num(m, TServer.AttributeRouteType, -1);
	HomeLocation = str(m, TServer.AttributeHomeLocation);
	WorkMode = num(m, TServer.AttributeAgentWorkMode, -1);
	ThisDNRole = num(m, TServer.AttributeThisDNRole, -1);
	OtherDNRole = num(m, TServer.AttributeOtherDNRole, -1);
	ThirdPartyDNRole = num(m, TServer.AttributeThirdPartyDNRole, -1);
	ServerVersion = str(m, TServer.AttributeServerVersion);
	// The capability mask is binary; TEventMask copies at most its own length from it, so a
	// shorter mask leaves the remaining bits clear.
	Object mask = m.getAttrib(TServer.AttributeServerCapabilityMask);
	Capabilities = (mask instanceof byte[])? new TEventMask((byte[])mask): null;
	AccessNumber = str(m, TServer.AttributeAccessNumber);
	XReferenceID = num(m, TServer.AttributeXReferenceID, -1);
	XRouteType = num(m, TServer.AttributeXRouteType, -1);
	Timeout = num(m, TServer.AttributeTimeout, -1);
	MediaType = num(m, TServer.AttributeMediaType, -1);
	LocationInfo = num(m, TServer.AttributeLocationInfoType, -1);
	TreatmentParameters = list(m, TServer.AttributeTreatmentParms);
	Place = str(m, TServer.AttributePlace);
	MonitorNextCallType = num(m, TServer.AttributeMonitorNextCallType, -1);
    }
}
