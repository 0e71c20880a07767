package Daldario.ComLib;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * A TCP link that carries whole frames: an int length, then that many bytes.
 */
public class CLSocket
{
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;
    private volatile boolean connected;

    public CLSocket(String host, int port)
	throws IOException
    {
	this(new Socket(host, port));
    }

    public CLSocket(Socket socket)
	throws IOException
    {
	this.socket = socket;
	in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
	out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	connected = true;
    }

    /**
     * False once the link is closed or has failed.
     */
    public boolean isConnected()
    {
	return connected;
    }

    public void close()
	throws IOException
    {
	connected = false;
	socket.close();
    }

    /**
     * Sends one frame. Requests and keep-alive polls come from different threads, so a frame is
     * written whole before the next one starts.
     */
    public synchronized void send(byte[] data, int length)
	throws IOException
    {
	try
	{
	    out.writeInt(length);
	    out.write(data, 0, length);
	    out.flush();
	}
	catch(IOException e)
	{
	    connected = false;
	    throw e;
	}
    }

    /**
     * Blocks until one whole frame has arrived and returns what follows its length.
     */
    public byte[] receive()
	throws IOException
    {
	try
	{
	    byte[] data = new byte[in.readInt()];
	    in.readFully(data);
	    return data;
	}
	catch(IOException e)
	{
	    connected = false;
	    throw e;
	}
    }
}
