/*
 * Drives each group of TServer requests against a local server started with extended-capability
 * text. Each test checks that a request's answer, found by its reference id, is the expected event
 * and carries back the attributes the request sent. start builds a fresh Harness and TServer for
 * each test, most tests open the link through Harness.open, and stop closes the TServer before
 * killing the server. Other tests cover open errors and their codes, closing, the input mask,
 * reference ids, name lookups, extended capabilities, a handler's own event class and a lost link.
 */
package Daldario.TLib;

import static org.junit.Assert.*;

import Daldario.ComLib.Pack.Msg;
import Daldario.ComLib.TKV.TKVList;
import Daldario.ComLib.XKV.XKVList;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import standin.StandInServer;

/** Requests and events through TServer against the stand-in server. */
public class TServerTest
{
    StandInServer standIn;
    Harness app;
    TServer ts;

    @Before
    public void start() throws Exception
    {
	// The --xcaps text gives message 14 key 1 the value 3, message 15 keys 1 and 2 the values 4
	// and 1, and message 16 key 2 the value 8; extendedCapabilities depends on these numbers.
	standIn = Harness.standIn("--xcaps", "{14={1=3},15={1=4,2=1},16={2=8}}");
	app = new Harness();
	ts = app.server;
    }

    @After
    public void stop() throws Exception
    {
	ts.TCloseServer();
	standIn.kill();
    }

    /**
     * Places a regular call from 1001 to 2002 and returns the connection id of its EventDialing,
     * which most call tests then act on.
     */
    private TConnectionID call() throws Exception
    {
	TEvent e = app.answer(ts.MakeCall("1001", "2002", null, TServer.MakeCallRegular, null, null, null),
			      TServer.EventDialing);
	assertNotNull(e.ConnID);
	return e.ConnID;
    }

    /**
     * Builds a list of one string pair, used as user data, extensions or a private-service list.
     */
    private static TKVList kv(String key, String value)
    {
	TKVList l = new TKVList();
	l.addString(key, value);
	return l;
    }

    @Test
    public void openLinkRegistersAndReportsErrors() throws Exception
    {
	ts.OpenServerEx("127.0.0.1", standIn.getPort(), app, "app", "pw", TServer.OpenMode_Async);
	// Opening in async mode gives EventServerConnected and then EventLinkConnected, in that order
	// and with nothing between them.
	assertEquals(TServer.EventServerConnected, app.events.poll(5, TimeUnit.SECONDS).Event);
	assertEquals(TServer.EventLinkConnected, app.events.poll(5, TimeUnit.SECONDS).Event);
	// The first RegisterClient the server got carries the protocol version, the application name
	// and password given to OpenServerEx, and session id 0.
	Msg m = Harness.request(standIn, TServer.RequestRegisterClient, 1).unpack();
	assertEquals(TServer.T_PROTOCOL_VERSION, m.getStringAttribValue(TServer.AttributeProtocolVersion));
	assertEquals("app", m.getStringAttribValue(TServer.AttributeApplicationName));
	assertEquals("pw", m.getStringAttribValue(TServer.AttributeApplicationPassword));
	assertEquals(0, m.getIntAttribValue(TServer.AttributeSessionID));

	// Each row holds an open mode, a port and the expected error code: mode 5 and mode -1 give 2
	// (bad argument), OpenMode_Sync gives 1 (unsupported), and async to port 1, where the link is
	// refused, gives 3 (socket failure).
	int[][] cases = {{5, standIn.getPort(), 2}, {-1, standIn.getPort(), 2},
			 {TServer.OpenMode_Sync, standIn.getPort(), 1}, {TServer.OpenMode_Async, 1, 3}};
	for(int[] c : cases)
	{
	    try
	    {
		new TServer().OpenServerEx("127.0.0.1", c[1], app, "app", null, c[0]);
		fail("open_mode "+c[0]+" port "+c[1]);
	    }
	    catch(TServerEx e)
	    {
		assertEquals(c[2], e.getCode());
	    }
	}
    }

    @Test
    public void openFromConfigList() throws Exception
    {
	XKVList config = XKVList.listFromString("{host=127.0.0.1,port="+standIn.getPort()+"}");
	ts.OpenServerX(config, app, "app", null, TServer.OpenMode_Async);
	app.await(TServer.EventLinkConnected);
    }

    @Test
    public void closeEndsListenThreadQuietly() throws Exception
    {
	app.open(standIn);
	ts.TCloseServer();
	// After a close the listen thread ends within 5 s; a second TCloseServer is allowed, and
	// neither close sends EventServerDisconnected to the handler.
	ts.getListenThread().join(5000);
	assertFalse(ts.getListenThread().isAlive());
	ts.TCloseServer();
	assertNull(app.events.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void dnRegistrationAnswersCarryReferenceAndDn() throws Exception
    {
	app.open(standIn);
	// Both registration answers echo the DN, and RegisterAll and UnregisterAll each have their own
	// answer event.
	assertEquals("1001", app.answer(ts.RegisterAddress("1001", TServer.RegisterMode_Share,
	    TServer.CtrlMode_RegisterDefault, TServer.AddressTypeDN, null), TServer.EventRegistered).ThisDN);
	assertEquals("1001", app.answer(ts.UnregisterAddress("1001", TServer.CtrlMode_RegisterDefault, null),
					TServer.EventUnregistered).ThisDN);
	app.answer(ts.RegisterAll(null), TServer.EventRegisteredAll);
	app.answer(ts.UnregisterAll(null), TServer.EventUnregisteredAll);
    }

    @Test
    public void callControlUsesTheNewConnID() throws Exception
    {
	app.open(standIn);
	TConnectionID c = call();
	// A predictive call gets a connection id different from the first call's.
	assertNotEquals(c.toString(), app.answer(ts.MakePredictiveCall("1001", "2002", 10, null, null, null),
						 TServer.EventDialing).ConnID.toString());
	// All the requests are sent while the array is built, and the answers are read afterwards in
	// the same order. Harness.answer discards any event it skips, so this depends on the answers
	// arriving in request order. Every answer must carry the first call's connection id.
	int[][] answers = {
	    {ts.AnswerCall("1001", c, null, null), TServer.EventEstablished},
	    {ts.RedirectCall("1001", "3003", c, null, null), TServer.EventACK},
	    {ts.HoldCall("1001", c, null, null), TServer.EventHeld},
	    {ts.RetrieveCall("1001", c, null, null), TServer.EventRetrieved},
	    {ts.AlternateCall("1001", c, c, null, null), TServer.EventACK},
	    {ts.ReconnectCall("1001", c, c, null, null), TServer.EventACK},
	    {ts.SendDTMF("1001", c, "12#", null, null), TServer.EventDTMFSent},
	    {ts.ListenDisconnect("1001", "2002", c, null, null), TServer.EventListenDisconnected},
	    {ts.ListenReconnect("1001", "2002", c, null, null), TServer.EventListenReconnected},
	    {ts.SetMuteOn("1001", c, null, null), TServer.EventMuteOn},
	    {ts.SetMuteOff("1001", c, null, null), TServer.EventMuteOff},
	    {ts.ReleaseCall("1001", c, null, null), TServer.EventReleased},
	    {ts.ClearCall("1001", c, null, null), TServer.EventReleased}};
	for(int[] a : answers)
	    assertEquals(c.toString(), app.answer(a[0], a[1]).ConnID.toString());
    }

    @Test
    public void transferAndConferenceCarryTheirAttributes() throws Exception
    {
	app.open(standIn);
	// The call's id is kept as c so the answers below can be matched against it.
	TConnectionID c = call();
	TEvent e = app.answer(ts.InitiateTransfer("1001", c, "3003", "site2", kv("k", "v"), null, null),
			      TServer.EventDialing);
	// InitiateTransfer's answer names the first call in PreviousConnID and the new call in ConnID,
	// which is kept as c2 for CompleteTransfer and MergeCalls.
	assertEquals(c.toString(), e.PreviousConnID.toString());
	assertEquals("3003", e.OtherDN);
	// The location has no TEvent field, so it is read from the kept frame with getStringAttr.
	assertEquals("site2", e.getStringAttr(TServer.AttributeLocation));
	assertEquals("v", e.UserData.TKVListGetStringValue("k"));
	TConnectionID c2 = e.ConnID;
	// InitiateConference's answer also points back to the first call.
	assertEquals(c.toString(), app.answer(ts.InitiateConference("1001", c, "4004", null, null, null, null),
					      TServer.EventDialing).PreviousConnID.toString());
	int[][] answers = {
	    {ts.MuteTransfer("1001", c, "3003", "site2", kv("k", "v"), null, null), TServer.EventPartyChanged},
	    {ts.SingleStepTransfer("1001", c, "3003", "site2", kv("k", "v"), null, null), TServer.EventPartyChanged},
	    {ts.SingleStepConference("1001", c, "3003", "site2", kv("k", "v"), null, null), TServer.EventPartyAdded}};
	for(int[] a : answers)
	{
	    e = app.answer(a[0], a[1]);
	    assertEquals("3003", e.OtherDN);
	    assertEquals("site2", e.getStringAttr(TServer.AttributeLocation));
	    assertEquals("v", e.UserData.TKVListGetStringValue("k"));
	}
	// The transfer connection id has no field either; its raw bytes are read from the frame and
	// wrapped in a TConnectionID to compare.
	e = app.answer(ts.CompleteTransfer("1001", c, c2, null, null), TServer.EventPartyChanged);
	assertEquals(c2.toString(), new TConnectionID(e.getPackedMsg().unpack().getBinaryAttribValue(
	    TServer.AttributeTransferConnID)).toString());
	app.answer(ts.CompleteConference("1001", c, c2, null, null), TServer.EventPartyAdded);
	app.answer(ts.DeleteFromConference("1001", c, null, null), TServer.EventPartyDeleted);
	// Only the second DeleteFromConference names a party, and its answer carries that DN as
	// OtherDN.
	assertEquals("4004", app.answer(ts.DeleteFromConference("1001", c, "4004", null, null),
					TServer.EventPartyDeleted).OtherDN);
	// The merge type has no field and is read as an int from the kept frame.
	assertEquals(TServer.MergeForConference, app.answer(ts.MergeCalls("1001", c, c2,
	    TServer.MergeForConference, null, null), TServer.EventPartyChanged).getPackedMsg()
	    .getIntAttribValue(TServer.AttributeMergeType));
    }

    @Test
    public void agentAndDnFeatures() throws Exception
    {
	app.open(standIn);
	// The login answer carries the agent id, the queue as ThisQueue and the work mode passed to
	// AgentLogin.
	TEvent e = app.answer(ts.AgentLogin("q1", "1001", 0, "agent7", "pw", TServer.AgentAutoIn, null, null),
			      TServer.EventAgentLogin);
	assertEquals("agent7", e.AgentID);
	assertEquals("q1", e.ThisQueue);
	assertEquals(TServer.AgentAutoIn, e.WorkMode);
	assertEquals(TServer.AgentAfterCallWork, app.answer(ts.AgentSetNotReady("q1", "1001",
	    TServer.AgentAfterCallWork, null, null), TServer.EventAgentNotReady).WorkMode);
	app.answer(ts.AgentSetReady("q1", "1001", TServer.AgentManualIn, null, null), TServer.EventAgentReady);
	// The idle reason has no field and comes back through getStringAttr.
	assertEquals("lunch", app.answer(ts.AgentSetIdleReason("q1", "1001", "lunch", null, null),
	    TServer.EventAgentIdleReasonSet).getStringAttr(TServer.AttributeAgentIdleReason));
	app.answer(ts.AgentLogout("q1", "1001", null, null), TServer.EventAgentLogout);
	app.answer(ts.SetDNDOn("1001", null, null), TServer.EventDNDOn);
	app.answer(ts.SetDNDOff("1001", null, null), TServer.EventDNDOff);
	assertEquals("2002", app.answer(ts.CallSetForward("1001", "2002", TServer.ForwardModeOnBusy, null, null),
					TServer.EventForwardSet).OtherDN);
	app.answer(ts.CallCancelForward("1001", TServer.ForwardModeOnBusy, null, null), TServer.EventForwardCancel);
	app.answer(ts.SetMessageWaitingOn("1001", null, null), TServer.EventMessageWaitingOn);
	app.answer(ts.SetMessageWaitingOff("1001", null, null), TServer.EventMessageWaitingOff);
    }

    @Test
    public void routingTreatmentsReservations() throws Exception
    {
	app.open(standIn);
	TConnectionID c = call();
	// The route answer carries the route type and the "77" text as DNIS.
	TEvent e = app.answer(ts.RouteCall("1001", c, "5005", "site2", TServer.RouteTypeLabel, "77", null, null),
			      TServer.EventRouteUsed);
	assertEquals(TServer.RouteTypeLabel, e.RouteType);
	assertEquals("77", e.DNIS);
	// Music, silence and ring-back treatments each answer EventTreatmentApplied, and
	// ApplyTreatment's answer also carries the treatment type.
	app.answer(ts.GiveMusicTreatment("1001", c, "/music", null, null), TServer.EventTreatmentApplied);
	app.answer(ts.GiveSilenceTreatment("1001", c, null, null), TServer.EventTreatmentApplied);
	app.answer(ts.GiveRingBackTreatment("1001", c, null, null), TServer.EventTreatmentApplied);
	assertEquals(TServer.TreatmentBusy, app.answer(ts.ApplyTreatment("1001", c, TServer.TreatmentBusy,
	    null, null, null), TServer.EventTreatmentApplied).TreatmentType);
	assertEquals(TServer.XRouteTypeDirect, app.answer(ts.GetAccessNumber("1001", c, "5005", "site2",
	    TServer.XRouteTypeDirect, null, null, null), TServer.EventAnswerAccessNumber).XRouteType);
	// Cancelling access-number request 42 echoes 42 as XReferenceID.
	assertEquals(42, app.answer(ts.CancelReqGetAccessNumber(42), TServer.EventReqGetAccessNumberCanceled)
		     .XReferenceID);
	e = app.answer(ts.ReserveAgent("1001", "agent7", "place1", -1, 3, null, null), TServer.EventAgentReserved);
	assertEquals("place1", e.Place);
	// A timeout of -1 reads back as -1, the same as an absent Timeout, while 5 reads back as 5.
	assertEquals(-1, e.Timeout);
	assertEquals(5, app.answer(ts.ReserveAgentAndGetAccessNumber("1001", "agent7", "place1", 5, 3, c,
	    TServer.XRouteTypeRoute, null, null, null), TServer.EventAgentReserved).Timeout);
    }

    @Test
    public void voiceMailAndIvr() throws Exception
    {
	app.open(standIn);
	TConnectionID c = call();
	app.answer(ts.LoginMailBox("8000", "user", "pw", null, null), TServer.EventMailBoxLogin);
	// The voice file name has no field and comes back through getStringAttr.
	assertEquals("greeting", app.answer(ts.OpenVoiceFile("8000", "greeting", null, null),
	    TServer.EventVoiceFileOpened).getStringAttr(TServer.AttributeVoiceFileName));
	// The file handle 9 given to PlayVoice and CloseVoiceFile comes back in FileHandle.
	assertEquals(9, app.answer(ts.PlayVoice("1001", c, 9, "seg", 1, 0, null, null),
				   TServer.EventVoiceFileEndPlay).FileHandle);
	assertEquals(9, app.answer(ts.CloseVoiceFile("8000", 9, null, null), TServer.EventVoiceFileClosed).FileHandle);
	// The digit count has no field, so it is read from the frame.
	assertEquals(4, app.answer(ts.CollectDigits("1001", c, 4, "#", 0, 30, null, null),
	    TServer.EventDigitsCollected).getPackedMsg().getIntAttribValue(TServer.AttributeNumberOfDigits));
	app.answer(ts.LogoutMailBox("8000", null, null), TServer.EventMailBoxLogout);
    }

    @Test
    public void callUserDataComesBack() throws Exception
    {
	app.open(standIn);
	TConnectionID c = call();
	TKVList data = kv("customer", "Ann");
	data.addInt("tries", 3);
	// Attached data keeps both its string pair and its int pair, and UpdateUserData's answer shows
	// the new value.
	TEvent e = app.answer(ts.AttachUserData("1001", c, data), TServer.EventAttachedDataChanged);
	assertEquals("Ann", e.UserData.TKVListGetStringValue("customer"));
	assertEquals(3, e.UserData.TKVListGetIntValue("tries"));
	assertEquals("Bob", app.answer(ts.UpdateUserData("1001", c, kv("customer", "Bob")),
	    TServer.EventAttachedDataChanged).UserData.TKVListGetStringValue("customer"));
	app.answer(ts.DeleteUserData("1001", c, "customer"), TServer.EventAttachedDataChanged);
	// DeleteUserData sends a DeletePair request whose data key is the key being deleted.
	assertEquals("customer", Harness.request(standIn, TServer.RequestDeletePair, 1)
		     .getStringAttribValue(TServer.AttributeDataKey));
	app.answer(ts.DeleteAllUserData("1001", c), TServer.EventAttachedDataChanged);
	// The extension list given to SetCallAttributes comes back in Extensions.
	assertEquals("x", app.answer(ts.SetCallAttributes(TServer.SetCallInfo, c, null, "1001", null,
	    kv("attr", "x")), TServer.EventCallInfoChanged).Extensions.TKVListGetStringValue("attr"));
    }

    @Test
    public void queries() throws Exception
    {
	app.open(standIn);
	TConnectionID c = call();
	// The query answers echo the info type, the location info type and, for QueryServer, the
	// server version text.
	assertEquals(TServer.AddressInfoAgentStatus, app.answer(ts.QueryAddress(null, "1001",
	    TServer.AddressTypeDN, TServer.AddressInfoAgentStatus, null), TServer.EventAddressInfo).InfoType);
	app.answer(ts.QueryCall("1001", c, TServer.CallInfoPartiesQuery, null), TServer.EventPartyInfo);
	assertEquals("stand-in", app.answer(ts.QueryServer(null), TServer.EventServerInfo).ServerVersion);
	app.answer(ts.QuerySwitch(TServer.SwitchInfoDateTime, null), TServer.EventSwitchInfo);
	assertEquals(TServer.LocationInfoAllLocations, app.answer(ts.QueryLocation("site2",
	    TServer.LocationInfoAllLocations, null), TServer.EventLocationInfo).LocationInfo);
    }

    @Test
    public void distributedEventsReachOtherClients() throws Exception
    {
	app.open(standIn);
	// A second Harness opens its own TServer on the same server, so it receives what the first
	// client distributes.
	Harness other = new Harness().open(standIn);
	// A locally built event with ConnID -5, user data, a last-transfer DN and reference 77 is sent
	// by one client and reaches the other with those fields intact.
	TEvent sent = new TEvent(TServer.EventRinging);
	sent.ThisDN = "1001";
	sent.ConnID = new TConnectionID(-5);
	sent.UserData = kv("k", "v");
	sent.CallHistory.LastTransfer.OrigDN = "3003";
	sent.ReferenceID = 77;
	ts.SendEvent(sent);
	TEvent got = other.await(TServer.EventRinging);
	assertEquals(77, got.ReferenceID);
	assertEquals("1001", got.ThisDN);
	assertEquals(sent.ConnID.toString(), got.ConnID.toString());
	assertEquals("v", got.UserData.TKVListGetStringValue("k"));
	assertEquals("3003", got.CallHistory.LastTransfer.OrigDN);
	// SendUserEvent's DN comes back as the communication DN, and SendEventEx's client id 7 comes
	// back in the ClientID attribute.
	ts.SendUserEvent("news", sent);
	assertEquals("news", other.await(TServer.EventUserEvent).getStringAttr(TServer.AttributeCommunicationDN));
	ts.SendEventEx(sent, 7);
	assertEquals(7, other.await(TServer.EventRinging).getPackedMsg().getIntAttribValue(TServer.AttributeClientID));
	other.server.TCloseServer();
	// With CallHistory null, SendEvent fails with code 2, bad argument.
	sent.CallHistory = null;
	try
	{
	    ts.SendEvent(sent);
	    fail();
	}
	catch(TServerEx e)
	{
	    assertEquals(2, e.getCode());
	}
    }

    @Test
    public void monitoring() throws Exception
    {
	app.open(standIn);
	// MonitorNextCall's answer carries the monitor type, and starting and stopping call monitoring
	// are each answered with EventACK.
	assertEquals(TServer.MonitorAllCalls, app.answer(ts.MonitorNextCall("1001", "2002", TServer.MonitorAllCalls,
	    null, null), TServer.EventMonitoringNextCall).MonitorNextCallType);
	app.answer(ts.CancelMonitoring("1001", "2002", null, null), TServer.EventMonitoringCancelled);
	app.answer(ts.StartCallMonitoring(TServer.RegModeMonitor, null), TServer.EventACK);
	app.answer(ts.StopCallMonitoring(null), TServer.EventACK);
    }

    @Test
    public void networkAndPrivateRequests() throws Exception
    {
	app.open(standIn);
	TConnectionID c = call();
	// Every network request is answered with EventNetworkCallStatus, whose HomeLocation is the
	// node given, node2.
	int[] refs = {ts.NetworkConsult("1001", c, "node2", "6006", "site2", null, null),
		      ts.NetworkAlternate("1001", c, "node2", null, null),
		      ts.NetworkTransfer("1001", c, "node2", null, null),
		      ts.NetworkMerge("1001", c, "node2", null, null),
		      ts.NetworkReconnect("1001", c, "node2", null, null),
		      ts.NetworkSingleStepTransfer("1001", c, "node2", "6006", "site2", null, null)};
	for(int ref : refs)
	    assertEquals("node2", app.answer(ref, TServer.EventNetworkCallStatus).HomeLocation);
	TEvent e = app.answer(ts.NetworkPrivateService(12, "1001", c, "node2", kv("k", "v"), null),
			      TServer.EventNetworkPrivateInfo);
	// NetworkPrivateService's list comes back in Reasons, and PrivateService's message id 13 comes
	// back in the frame.
	assertEquals("v", e.Reasons.TKVListGetStringValue("k"));
	assertEquals(13, app.answer(ts.PrivateService(13, "1001", c, null, null, null), TServer.EventPrivateInfo)
		     .getPackedMsg().getIntAttribValue(TServer.AttributePrivateMsgID));
    }

    @Test
    public void inputMaskFiltersEvents() throws Exception
    {
	app.open(standIn);
	TEventMask mask = new TEventMask();
	mask.setBit(TServer.EventRegistered);
	// The mask lets only EventRegistered through, so the DND answers before and after it are
	// filtered. The first event polled is therefore the registration's answer, and nothing follows
	// it.
	ts.SetInputMask(mask);
	ts.SetDNDOn("1001", null, null);
	int ref = ts.RegisterAddress("1001", TServer.RegisterMode_Share, TServer.CtrlMode_RegisterDefault,
				     TServer.AddressTypeDN, null);
	TEvent e = app.events.poll(5, TimeUnit.SECONDS);
	assertEquals(TServer.EventRegistered, e.Event);
	assertEquals(ref, e.ReferenceID);
	ts.SetDNDOff("1001", null, null);
	assertNull(app.events.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void referenceIds() throws Exception
    {
	app.open(standIn);
	// getReferenceID shows the next id without taking it, and getNextReferenceID takes it, so the
	// following request gets next + 1. After setReferenceID(500), the next request uses 500 and
	// the counter moves to 501.
	int next = ts.getReferenceID();
	assertEquals(next, ts.getNextReferenceID());
	assertEquals(next + 1, app.answer(ts.SetDNDOn("1001", null, null), TServer.EventDNDOn).ReferenceID);
	ts.setReferenceID(500);
	assertEquals(500, ts.SetDNDOff("1001", null, null));
	app.answer(500, TServer.EventDNDOff);
	assertEquals(501, ts.getReferenceID());
    }

    @Test
    public void namesAndTheirBounds()
    {
	// Message names are looked up by id, with a placeholder name for reserved id 153. Ids past the
	// table, such as 180 and -1, come back as decimal text. Route and treatment names end after 14
	// and 18 in the same way.
	assertEquals("EventServerConnected", ts.getMessageTypeName(50));
	assertEquals("RequestRegisterClient", ts.getMessageTypeName(0));
	assertEquals("EventReserved_1", ts.getMessageTypeName(153));
	assertEquals("EventNetworkPrivateInfo", ts.getMessageTypeName(179));
	assertEquals("180", ts.getMessageTypeName(180));
	assertEquals("-1", ts.getMessageTypeName(-1));
	assertEquals("RouteTypeCallDisconnect", ts.getRouteTypeNames(14));
	assertEquals("15", ts.getRouteTypeNames(15));
	assertEquals("TreatmentRAN", TServer.getTreatmentTypeNames(18));
	assertEquals("19", TServer.getTreatmentTypeNames(19));
    }

    @Test
    public void extendedCapabilities() throws Exception
    {
	app.open(standIn);
	TEvent info = app.answer(ts.QueryServer(null), TServer.EventServerInfo);
	// TGetXCaps reads the server info's capability list, where message 14 key 1 is 3.
	// XCAPS_ANY_MESSAGE merges a key's values across messages: 3 and 4 give 7, 1 and 8 give 9, and
	// an unused key gives 0. An unknown message, an unset key for a named message, or an event
	// with no frame each give -1.
	assertEquals(3, TServer.TGetXCaps(info, 14, 1));
	assertEquals(7, TServer.TGetXCaps(info, TServer.XCAPS_ANY_MESSAGE, 1));
	assertEquals(9, TServer.TGetXCaps(info, TServer.XCAPS_ANY_MESSAGE, 2));
	assertEquals(0, TServer.TGetXCaps(info, TServer.XCAPS_ANY_MESSAGE, 5));
	assertEquals(-1, TServer.TGetXCaps(info, 99, 1));
	assertEquals(-1, TServer.TGetXCaps(info, 14, 2));
	assertEquals(-1, TServer.TGetXCaps(new TEvent(TServer.EventServerInfo), 14, 1));
	// TXCapsSupported tests one bit: 7 has bit 2 (value 4) set and 3 does not, while a -1 value or
	// bit 31 gives -1.
	assertEquals(1, TServer.TXCapsSupported(7, 2));
	assertEquals(0, TServer.TXCapsSupported(3, 2));
	assertEquals(-1, TServer.TXCapsSupported(-1, 0));
	assertEquals(-1, TServer.TXCapsSupported(7, 31));
    }

    @Test
    public void ownEventClassMakesEveryEvent() throws Exception
    {
	// A handler that also implements EventFactoryIF supplies every event the TServer creates,
	// including the EventServerDisconnected made on link loss, so none reach dispatch_function as
	// a plain TEvent.
	class MyEvent extends TEvent {}
	final int[] others = {0};
	class MyHandler extends Harness implements EventFactoryIF
	{
	    public TEvent createEvent()
	    {
		return new MyEvent();
	    }

	    public void dispatch_function(TEvent e)
	    {
		others[0] += (e instanceof MyEvent)? 0: 1;
		super.dispatch_function(e);
	    }
	}
	MyHandler h = new MyHandler();
	h.open(standIn);
	h.answer(h.server.SetDNDOn("1001", null, null), TServer.EventDNDOn);
	standIn.kill();
	h.await(TServer.EventServerDisconnected);
	assertEquals(0, others[0]);
    }

    @Test
    public void lostLinkReportsServerDisconnected() throws Exception
    {
	app.open(standIn);
	standIn.kill();
	app.await(TServer.EventServerDisconnected);
	// A lost link gives EventServerDisconnected and leaves the TServer's socket unconnected.
	assertFalse(ts.serverSocket.isConnected());
    }
}
