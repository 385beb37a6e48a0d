/*
 * Runs one server connection on its own thread: the constructor only records where to connect, and
 * run() opens the RfbProto handshake, registers this client with the canvas and the bar on the
 * event thread, then reads server messages until one fails. Each message is parsed on this thread
 * and handed to the event thread with invokeLater, so windowStatus and activeWindow change only
 * there and the bar reads them there. Any exception, including a failed connect, ends the loop and
 * queues viewer.disconnect.
 */
package alveno;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

//////////////////////////////////////////////////////////////////////
//
// RfbClientThread - one connection: opens it, joins the canvas and the
//                   bar, then reads server messages until it ends.
//                   What the bar reads is changed on the event thread.
//
class RfbClientThread extends Thread
{
	VncViewer viewer;
	String host;
	int port;
	RfbProto rfb;
	Options options;
	/**
	 * readWindowStatus swaps in a new map for each WindowStatus message, on the event thread, so
	 * readers there see one message's windows whole.
	 */
	Map windowStatus = new HashMap(); // window id (Integer) -> WindowInfo
	/**
	 * Window id the server reported as active in the latest WindowStatus, set in the same
	 * event-thread task as windowStatus.
	 */
	private int activeWindow;
	/**
	 * Changed through setMinimized, read by the canvas when it paints and when it sends every
	 * client's state.
	 */
	private boolean minimized;

	//////////////////////////////////////////////////////////////////
	//
	// WindowInfo - a remote window; state 2 is minimized, 4 maximized
	//
	static class WindowInfo
	{
		String name;
		/**
		 * Raw int from WindowStatus; the values combine as bits, e.g. the shown WindowServer
		 * reports 6 for a maximized window later minimized.
		 */
		int state;
	}

	//////////////////////////////////////////////////////////////////
	//
	//
	RfbClientThread (VncViewer v, String _host, int _port)
	{
		viewer = v;
		host = _host;
		port = _port;
		options = v.options;
	}

	//////////////////////////////////////////////////////////////////
	//
	//
	public void run()
	{
		try
		{
			rfb = new RfbProto (host, port);
			// invokeAndWait so both components know this client before any invokeLater task from
			// the loop below can run, and only after rfb is set and the handshake passed.
			SwingUtilities.invokeAndWait (() ->
			{
				viewer.vc.addClient (this);
				viewer.panel.addClient (this);
			});

			while (true)
			{
				// Each message is one type byte, and its reader consumes the rest, so the stream
				// stays aligned only if every reader reads exactly its message.
				int type = rfb.is.readUnsignedByte();
				if (type == 240)
				{
					readWindowStatus();
				}
				else if (type == 241)
				{
					RfbProto.ServerDataIcon icon = rfb.readServerDataIcon();
					SwingUtilities.invokeLater (() -> viewer.panel.setWindowIcon (this, icon.id, icon));
				}
				else
				{
					// An unknown type's length can't be known, so it can't be skipped; throwing
					// ends the connection.
					throw new IOException ("unknown message type " + type);
				}
			}
		}
		catch (Exception e)
		{
			System.out.println ("connection to " + host + ":" + port + " ended: " + e);
			// Queued behind any earlier update tasks; also reached when the constructor failed,
			// leaving rfb null.
			SwingUtilities.invokeLater (() -> viewer.disconnect (this));
		}
	}

	//////////////////////////////////////////////////////////////////
	//
	// The rest of a WindowStatus message, after its type
	//
	private void readWindowStatus() throws IOException
	{
		// After the type: U16 count, S32 active id, then per window an S32 id, an S32 state and a
		// length-prefixed string.
		int count = rfb.is.readUnsignedShort();
		int active = rfb.is.readInt();
		// LinkedHashMap keeps the server's order; a repeated id keeps its first place but takes
		// the later entry.
		Map status = new LinkedHashMap();
		for (int i = 0; i < count; i++)
		{
			Integer id = rfb.is.readInt();
			WindowInfo wstate = new WindowInfo();
			wstate.state = rfb.is.readInt();
			wstate.name = rfb.readString();
			status.put (id, wstate);
		}

		SwingUtilities.invokeLater (() ->
		{
			windowStatus = status;
			activeWindow = active;
			viewer.panel.updateWindowButtons (this);
		});
	}

	//////////////////////////////////////////////////////////////////
	//
	//
	int getActiveWindow()
	{
		return activeWindow;
	}

	//////////////////////////////////////////////////////////////////
	//
	//
	boolean isMinimized()
	{
		return minimized;
	}

	//////////////////////////////////////////////////////////////////
	//
	//
	void setMinimized (boolean m)
	{
		minimized = m;
		// Repaint because the canvas draws nothing for a minimized foreground client.
		viewer.vc.repaint();
	}

	//////////////////////////////////////////////////////////////////
	//
	//
	void close()
	{
		try
		{
			// rfb stays null when the connection or handshake failed.
			if (rfb != null)
			{
				// Closing the socket makes the blocked read in run throw, ending its loop.
				rfb.close();
			}
		}
		catch (IOException e)
		{
		}
	}

	//////////////////////////////////////////////////////////////////
	//
	// The desktop name
	//
	public String toString()
	{
		return rfb.desktopName;
	}
}
