/*
 * A plain stand-in for the telephony server, for tests and tries of TLib; it is not
 * the real server and switches no calls. It answers each request to its sender only, with one
 * event that holds a copy of the request's attributes, and distributes user events to every
 * client. Start it as:
 *   StandInServer PORT [--role primary|backup] [--peer HOST:PORT] [--session N] [--xcaps TEXT]
 * A line on standard input holding a message id sends that event to every client.
 */
package standin;

import Daldario.ComLib.CLSocket;
import Daldario.ComLib.Pack.ListenThreadExt;
import Daldario.ComLib.Pack.Msg;
import Daldario.ComLib.Pack.PackedMsgLib;
import Daldario.ComLib.TKV.TKVList;
import Daldario.TLib.TEventMask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.Vector;

public class StandInServer extends Thread
{
    /** Pairs of request id and the id of the event that answers it; any other gets EventACK. */
    private static final int[] ANSWERS = {
	0, 95, 1, 93, 2, 92, 3, 53, 4, 54, 5, 55, 6, 56, 8, 73, 9, 74, 10, 75, 11, 76, 12, 77, 13, 78,
	14, 61, 15, 61, 20, 61, 23, 61, 16, 64, 17, 65, 110, 65, 18, 66, 19, 67, 21, 69, 120, 69,
	22, 70, 24, 68, 25, 68, 26, 68, 27, 68, 30, 85, 31, 85, 32, 85, 33, 85, 34, 88, 35, 89,
	36, 72, 37, 114, 38, 114, 39, 114, 113, 114, 40, 79, 41, 80, 42, 81, 43, 82, 44, 83, 45, 84,
	46, 90, 47, 91, 97, 98, 104, 106, 105, 107, 108, 109, 111, 112, 121, 122, 123, 125, 124, 126,
	127, 128, 129, 128, 130, 131, 136, 137, 139, 141, 140, 142, 143, 145, 144, 146, 149, 150,
	171, 178, 172, 178, 173, 178, 174, 178, 175, 178, 176, 178, 177, 179};
    private static final int EVENT_ACK = 138;

    private ServerSocket listener;
    private Vector clients = new Vector();
    /** Every request received, in order of arrival. */
    public final Vector received = new Vector();
    private int role = -1;
    private String peer = null;
    private int session = 0;
    private String xcaps = null;
    private long lastConnID = 0;

    public StandInServer(String[] args)
	throws Exception
    {
	for(int i=1; i<args.length; i+=2)
	{
	    if(args[i].equals("--role") && (args[i+1].equals("primary") || args[i+1].equals("backup")))
		role = args[i+1].equals("primary")? 0: 1;
	    else if(args[i].equals("--peer") && args[i+1].indexOf(':') > 0)
		peer = args[i+1];
	    else if(args[i].equals("--session"))
		session = Integer.parseInt(args[i+1]);
	    else if(args[i].equals("--xcaps"))
		xcaps = args[i+1];
	    else
		throw new IllegalArgumentException("Unknown option "+args[i]);
	}
	listener = new ServerSocket();
	listener.setReuseAddress(true);
	listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])));
	setDaemon(true);
    }

    public int getPort()
    {
	return listener.getLocalPort();
    }

    public void run()
    {
	try
	{
	    while(true)
	    {
		Client c = new Client(new CLSocket(listener.accept()));
		clients.addElement(c);
		c.start();
	    }
	}
	catch(Exception e)
	{
	}
    }

    /**
     * Closes the listener and every client link, as a server that goes away.
     */
    public void kill()
    {
	try
	{
	    listener.close();
	    join(1000);	// the port is free only once the accepting thread has let go of it
	}
	catch(Exception e)
	{
	}
	Vector all = (Vector)clients.clone();
	for(int i=0; i<all.size(); ++i)
	    ((Client)all.elementAt(i)).disconnect();
    }

    /**
     * Sends the event with this id, and no attributes, to every client.
     */
    public void sendEvent(int msgId)
    {
	sendAll(new PackedMsgLib(msgId));
    }

    private void sendAll(PackedMsgLib event)
    {
	Vector all = (Vector)clients.clone();
	for(int i=0; i<all.size(); ++i)
	    ((Client)all.elementAt(i)).send(event);
    }

    private void answer(Client c, PackedMsgLib request)
    {
	received.addElement(request);
	Msg m = request.unpack();
	int id = request.getMsgId();
	PackedMsgLib event = (PackedMsgLib)request.dup();
	if(id == 48 || id == 49)
	{
	    event.setMsgId((id == 48)? 96: m.getIntAttribValue(58));
	    sendAll(event);
	    return;
	}
	if(id == 7)
	    c.mask = new TEventMask(m.getBinaryAttribValue(45));
	int answer = EVENT_ACK;
	for(int i=0; i<ANSWERS.length; i+=2)
	{
	    if(ANSWERS[i] == id)
		answer = ANSWERS[i+1];
	}
	event.setMsgId(answer);
	if(answer == 61)
	{
	    event.deleteAttrib(9);
	    if(id == 20 || id == 23)
		event.AddBinaryAttrib(10, m.getBinaryAttribValue(9));
	    event.AddBinaryAttrib(9, ByteBuffer.allocate(8).putLong(++lastConnID).array());
	}
	if(id == 0)
	{
	    if(role >= 0)
		event.AddIntAttrib(95, role);
	    if(session > 0)
	    {
		event.deleteAttrib(108);
		event.AddIntAttrib(108, session);
	    }
	    if(peer != null)
	    {
		TKVList other = new TKVList();
		other.addString("host-0", peer.substring(0, peer.lastIndexOf(':')));
		other.addInt("port-0", Integer.parseInt(peer.substring(peer.lastIndexOf(':') + 1)));
		event.AddKVListAttrib(51, other);
	    }
	}
	if(id == 1)
	{
	    event.AddStringAttrib(61, "stand-in");
	    if(xcaps != null)
		event.AddStringAttrib(135, xcaps);
	}
	c.send(event);
    }

    private class Client extends ListenThreadExt
    {
	TEventMask mask = null;

	Client(CLSocket socket)
	{
	    super(socket);
	}

	void send(PackedMsgLib event)
	{
	    if(mask == null || mask.testBit(event.getMsgId()))
	    {
		try { event.SendToSocket(socket); } catch(Exception e) {}
	    }
	}

	protected Object msg_to_event(PackedMsgLib msg)
	{
	    return msg;
	}

	protected void dispatch_function(Object request)
	{
	    answer(this, (PackedMsgLib)request);
	}

	protected void link_lost()
	{
	    clients.removeElement(this);
	}
    }

    public static void main(String[] args)
	throws Exception
    {
	StandInServer server;
	try
	{
	    server = new StandInServer(args);
	}
	catch(Exception e)
	{
	    System.err.println("usage: StandInServer PORT [--role primary|backup] [--peer HOST:PORT]"
			       +" [--session N] [--xcaps TEXT]  ("+e+")");
	    System.exit(2);
	    return;
	}
	server.start();
	System.out.println("stand-in server listening on port "+server.getPort());
	BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
	String line;
	while((line = in.readLine()) != null)
	{
	    try
	    {
		server.sendEvent(Integer.parseInt(line.trim()));
		System.out.println("sent event "+line.trim()+" to every client");
	    }
	    catch(NumberFormatException e)
	    {
		System.out.println("not a message id: "+line);
	    }
	}
	server.join();
    }
}
