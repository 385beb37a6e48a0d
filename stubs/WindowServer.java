// Stand-in for a VNC server that reports its windows, which can't be had here.
// A small RFB 3.3 server with a 640x480 framebuffer that sends no pixels. It keeps the windows
// named on its command line (ids 1, 2, ... in that order, the first one active), reports them
// with WindowStatus and an icon each, applies the WindowControls it receives, and prints a line
// for each WindowControl and ClientState. Started with no window names it reports no windows.
//
// java stubs/WindowServer.java PORT [window names ...]    (PORT 0 takes a free one)

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class WindowServer
{
	static Map names = new LinkedHashMap(); // window id -> name
	static Map states = new LinkedHashMap(); // window id -> state: 2 minimized, 4 maximized
	static int active = 1;

	//////////////////////////////////////////////////////////////////
	//
	// Serves one connection after another
	//
	public static void main (String[] args) throws IOException
	{
		for (int i = 1; i < args.length; i++)
		{
			names.put (i, args[i]);
			states.put (i, 0);
		}
		ServerSocket server = new ServerSocket (Integer.parseInt (args[0]));
		System.out.println ("listening on " + server.getLocalPort());

		while (true)
		{
			try (Socket sock = server.accept())
			{
				serve (sock, server.getLocalPort(), args.length > 1);
			}
			catch (IOException e)
			{
				System.out.println ("connection ended: " + e);
			}
		}
	}

	//////////////////////////////////////////////////////////////////
	//
	//
	static void serve (Socket sock, int port, boolean reportWindows) throws IOException
	{
		DataInputStream is = new DataInputStream (sock.getInputStream());
		DataOutputStream os = new DataOutputStream (new BufferedOutputStream (sock.getOutputStream()));

		os.writeBytes ("RFB 003.003\n");
		os.flush();
		is.readFully (new byte[12]);
		os.writeInt (1); // security: None
		os.flush();
		is.readUnsignedByte(); // ClientInit

		os.writeShort (640);
		os.writeShort (480);
		// 32 bits a pixel, depth 24, little-endian, true colour, maxima 255, shifts 16 8 0
		os.write (new byte[] {32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 16, 8, 0, 0, 0, 0});
		writeString (os, "WindowServer:" + port);

		if (reportWindows)
		{
			writeWindowStatus (os);
			for (Object id : names.keySet())
			{
				writeIcon (os, (Integer) id);
			}
		}
		os.flush();

		while (true)
		{
			int type = is.readUnsignedByte();
			if (type == 241)
			{
				System.out.println ("state minimized=" + is.readUnsignedByte()
					+ " foreground=" + is.readUnsignedByte());
			}
			else if (type == 240)
			{
				int control = is.readUnsignedByte();
				int id = is.readInt();
				System.out.println ("control " + control + " window " + id);
				windowControl (id, control);
				writeWindowStatus (os);
				os.flush();
			}
			else
			{
				throw new IOException ("unknown message type " + type);
			}
		}
	}

	//////////////////////////////////////////////////////////////////
	//
	// 2 close, 3 restore, 4 minimize, 5 maximize, 6 bring to front
	//
	static void windowControl (int id, int control)
	{
		Integer state = (Integer) states.get (id);
		if (state == null)
		{
			return;
		}
		if (control == 2)
		{
			names.remove (id);
			states.remove (id);
			if (active == id)
			{
				active = 0;
			}
			return;
		}
		if (control == 3)
		{
			state &= ~6;
		}
		else if (control == 4)
		{
			state |= 2;
			if (active == id)
			{
				active = 0;
			}
		}
		else if (control == 5)
		{
			state = (state & ~2) | 4;
		}
		states.put (id, state);
		if (control != 4)
		{
			active = id;
		}
	}

	//////////////////////////////////////////////////////////////////
	//
	//
	static void writeWindowStatus (DataOutputStream os) throws IOException
	{
		os.write (240);
		os.writeShort (names.size());
		os.writeInt (active);
		for (Object id : names.keySet())
		{
			os.writeInt ((Integer) id);
			os.writeInt ((Integer) states.get (id));
			writeString (os, (String) names.get (id));
		}
	}

	//////////////////////////////////////////////////////////////////
	//
	// A 32x24 PNG in a colour of the window's own
	//
	static void writeIcon (DataOutputStream os, int id) throws IOException
	{
		BufferedImage image = new BufferedImage (32, 24, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor (Color.getHSBColor (id * 0.3f, 0.8f, 0.9f));
		g.fillRect (0, 0, 32, 24);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write (image, "png", png);

		os.write (241);
		os.writeInt (id);
		os.writeInt (png.size());
		png.writeTo (os);
	}

	//////////////////////////////////////////////////////////////////
	//
	//
	static void writeString (DataOutputStream os, String s) throws IOException
	{
		byte[] bytes = s.getBytes ("UTF-8");
		os.writeInt (bytes.length);
		os.write (bytes);
	}
}
