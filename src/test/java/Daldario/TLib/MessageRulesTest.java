/*
 * Checks the parts that requests and events are built from, without a network: PackedMsg records,
 * TKVList and XKVList. The last test sends an event through TServer.EventToMsg and back through
 * TEvent.fill, and shows that fields left at their absent values are not packed and return as the
 * same absent values.
 */
package Daldario.TLib;

import static org.junit.Assert.*;

import Daldario.ComLib.Pack.Msg;
import Daldario.ComLib.Pack.PackedMsgLib;
import Daldario.ComLib.TKV.TKVList;
import Daldario.ComLib.XKV.XKVList;
import Daldario.ComLib.XKV.XKVPair;
import java.util.NoSuchElementException;
import org.junit.Test;

/** The rules requests and events rest on: records, key-value lists and the event packing. */
public class MessageRulesTest
{
    @Test
    public void recordsAreAddedReadDeletedCutAndDuplicated()
    {
	PackedMsg m = new PackedMsg(14);
	m.AddIntAttrib(2, 5);
	m.AddStringAttrib(20, "1001");
	// A second record with id 2 is added, and reads still give the first value, 5.
	m.AddIntAttrib(2, 6);
	m.AddKVListAttrib(51, null);
	m.AddConnID(9, null);
	m.AddBinaryAttrib(9, new byte[] {1, 2});
	assertEquals(14, m.getMsgId());
	assertEquals(5, m.getIntAttribValue(2));
	assertEquals("1001", m.getStringAttribValue(20));
	// Adding a null list leaves getAttrib giving null for that id.
	assertNull(m.unpack().getAttrib(51));

	// dup gives an independent copy: deleting and re-adding id 2 there, then calling cutBuffer,
	// leaves the original reading 5.
	PackedMsg copy = (PackedMsg)m.dup();
	copy.deleteAttrib(2);
	copy.AddIntAttrib(2, Integer.MAX_VALUE);
	copy.cutBuffer();
	assertEquals(Integer.MAX_VALUE, copy.getIntAttribValue(2));
	assertEquals("1001", copy.getStringAttribValue(20));
	// The binary record with id 9 reads back as {1, 2}, even after the earlier AddConnID(9, null).
	assertArrayEquals(new byte[] {1, 2}, copy.unpack().getBinaryAttribValue(9));
	assertEquals(5, m.getIntAttribValue(2));

	try
	{
	    // Reading a string record as an int throws ClassCastException, and an absent list throws
	    // NoSuchElementException.
	    m.getIntAttribValue(20);
	    fail("a string read as an int");
	}
	catch(ClassCastException e) {}
	try
	{
	    m.unpack().getTKVListAttribValue(51);
	    fail("an absent list");
	}
	catch(NoSuchElementException e) {}
	// A byte frame that does not form a message unpacks to null.
	assertNull(new PackedMsgLib(new byte[] {0, 0, 0, 1, 0, 0, 0, 2, 'X'}).unpack());
    }

    @Test
    public void tkvListKeepsOrderTypesAndPacks() throws Exception
    {
	TKVList l = new TKVList();
	l.addString("name", "Žofia");
	l.addInt("n", -3);
	// A second "name" pair is added, and after packing and unpacking the lookup still gives the
	// first value.
	l.addString("name", "second");
	TKVList back = TKVList.unpack(l.pack());
	assertEquals("Žofia", back.TKVListGetStringValue("name"));
	assertEquals(-3, back.TKVListGetIntValue("n"));
	try
	{
	    back.TKVListGetIntValue("name");
	    fail("a string read as an int");
	}
	catch(ClassCastException e) {}
	try
	{
	    back.TKVListGetStringValue("none");
	    fail("an absent key");
	}
	catch(NoSuchElementException e) {}
    }

    @Test
    public void xkvListReadsTextAndKeepsKeysOfBothKinds()
    {
	// Digit keys, with or without a minus sign, become Integer keys and the others stay String
	// keys; nested braces become lists.
	XKVList x = XKVList.listFromString("{3={1=3,2=4},-1={1=1},host=h1,port=7000,e={}}");
	assertEquals(4, x.getListValue(new Integer(3)).getIntValue(new Integer(2)));
	assertEquals(1, x.getListValue(new Integer(-1)).getIntValue(new Integer(1)));
	assertEquals("h1", x.getStringValue("host"));
	assertEquals(7000, x.getIntValue("port"));
	try
	{
	    // The String "3" therefore does not find the Integer key 3.
	    x.getIntValue("3");
	    fail("a String key found an Integer one");
	}
	catch(NoSuchElementException e) {}
	// Texts that are unclosed, unopened, have an empty key, trailing text, a trailing comma or a
	// missing value all give null, and so do the empty string and null.
	String[] bad = {"{a=1", "a=1", "{=1}", "{a=1}x", "{a=1,}", "{a}", "", null};
	for(String text : bad)
	    assertNull(text, XKVList.listFromString(text));

	// dup copies the nested lists too, so a delete inside the copy's inner list leaves the
	// original's value 3 in place.
	XKVList copy = (XKVList)x.dup();
	copy.deletePair("host");
	copy.getListValue(new Integer(3)).deletePair(new Integer(1));
	assertEquals("h1", x.getStringValue("host"));
	assertEquals(3, x.getListValue(new Integer(3)).getIntValue(new Integer(1)));
	int lists = 0;
	copy.initScanLoop();
	XKVPair p;
	while((p = copy.nextPair()) != null)
	    lists += (p.listValue() != null)? 1: 0;
	// The copy keeps three list values: keys 3 and -1 and the empty e.
	assertEquals(3, lists);
    }

    @Test
    public void eventToMsgAndBackKeepsTheFields() throws Exception
    {
	TServer ts = new TServer();
	PackedMsg empty = new PackedMsg(TServer.EventRinging);
	// An event with every field absent packs no record for ReferenceID, CallState, LastDigit,
	// seconds or ThisDN.
	ts.EventToMsg(empty, new TEvent());
	int[] sentinels = {TServer.AttributeReferenceID, TServer.AttributeCallState, TServer.AttributeLastDigit,
			   TServer.AttributeTimeinSecs, TServer.AttributeThisDN};
	for(int id : sentinels)
	    assertNull(empty.unpack().getAttrib(id));

	TEvent e = new TEvent(TServer.EventRinging);
	e.ReferenceID = 9;
	// Long.MIN_VALUE + 1 sets both the top and the bottom bit, so the round trip checks that the
	// 8-byte packing keeps the sign bit.
	e.ConnID = new TConnectionID(Long.MIN_VALUE + 1);
	e.CallState = 0;
	e.LastCollectedDigit = '#';
	e.ThisDN = "1001";
	e.ThirdPartyTrunk = 4;
	e.CallHistory.FirstTransfer.HomeLocation = "home";
	e.Reasons = new TKVList();
	e.Reasons.addInt("r", 1);
	e.Time.seconds = 100;
	e.Capabilities = new TEventMask();
	e.Capabilities.setBit(TServer.EventNetworkPrivateInfo);
	e.MonitorNextCallType = TServer.MonitorOneCall;
	PackedMsg m = new PackedMsg(TServer.EventRinging);
	ts.EventToMsg(m, e);
	TEvent back = new TEvent();
	back.fill(m);
	assertEquals(TServer.EventRinging, back.Event);
	assertEquals(9, back.ReferenceID);
	assertEquals(e.ConnID.toString(), back.ConnID.toString());
	assertNull(back.PreviousConnID);
	assertEquals(0, back.CallState);
	// Fields that were never set come back as their sentinels: -1, null, and 0 microseconds.
	assertEquals(-1, back.CallType);
	assertEquals('#', back.LastCollectedDigit);
	assertEquals("1001", back.ThisDN);
	assertEquals(4, back.ThirdPartyTrunk);
	assertEquals("home", back.CallHistory.FirstTransfer.HomeLocation);
	assertNull(back.CallHistory.LastTransfer.OrigDN);
	assertEquals(1, back.Reasons.TKVListGetIntValue("r"));
	assertEquals(100, back.Time.seconds);
	assertEquals(0, back.Time.useconds);
	assertTrue(back.Capabilities.testBit(TServer.EventNetworkPrivateInfo));
	assertFalse(back.Capabilities.testBit(TServer.EventRinging));
	assertEquals(TServer.MonitorOneCall, back.MonitorNextCallType);
	// fill keeps the very frame it was given.
	assertSame(m, back.getPackedMsg());
    }
}
