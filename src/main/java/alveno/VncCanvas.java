package alveno;

import java.awt.Dimension;
import java.awt.Graphics;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComponent;

//////////////////////////////////////////////////////////////////////
//
// VncCanvas - holds the connected clients, the foreground one first.
//             Remote pixels are not decoded: it paints the foreground
//             client's desktop name, and nothing while it is minimized.
//             Used on the event thread alone.
//
class VncCanvas extends JComponent
{
	private ArrayList clients = new ArrayList();

	//////////////////////////////////////////////////////////////////
	//
	//
	void addClient (RfbClientThread rfbClient)
	{
		clients.add (rfbClient);
		repaint();
	}

	//////////////////////////////////////////////////////////////////
	//
	//
	void removeClient (RfbClientThread rfbClient)
	{
		clients.remove (rfbClient);
		repaint();
	}

	//////////////////////////////////////////////////////////////////
	//
	//
	void moveToForeground (RfbClientThread rfbClient)
	{
		clients.remove (rfbClient);
		clients.add (0, rfbClient);
		repaint();
	}

	//////////////////////////////////////////////////////////////////
	//
	//
	boolean isForeground (RfbClientThread rfbClient)
	{
		return ! clients.isEmpty() && clients.get (0) == rfbClient;
	}

	//////////////////////////////////////////////////////////////////
	//
	// Tell every client's server whether it is minimized and in front
	//
	void sendClientStateUpdateAll()
	{
		Iterator it = clients.iterator();
		while (it.hasNext())
		{
			RfbClientThread rfbClient = (RfbClientThread) it.next();
			try
			{
				rfbClient.rfb.writeClientState (rfbClient.isMinimized(), isForeground (rfbClient));
			}
			catch (IOException e)
			{
				System.out.println ("failed to send client state to " + rfbClient + ": " + e);
			}
		}
	}

	//////////////////////////////////////////////////////////////////
	//
	// The framebuffer size of the foreground client's server
	//
	public Dimension getPreferredSize()
	{
		if (clients.isEmpty())
		{
			return new Dimension();
		}
		RfbProto rfb = ((RfbClientThread) clients.get (0)).rfb;
		return new Dimension (rfb.framebufferWidth, rfb.framebufferHeight);
	}

	//////////////////////////////////////////////////////////////////
	//
	//
	protected void paintComponent (Graphics g)
	{
		if (! clients.isEmpty())
		{
			RfbClientThread rfbClient = (RfbClientThread) clients.get (0);
			if (! rfbClient.isMinimized())
			{
				g.drawString (rfbClient.toString(), 10, 20);
			}
		}
	}
}
