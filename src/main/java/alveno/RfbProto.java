package alveno;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

//////////////////////////////////////////////////////////////////////
//
// RfbProto - the socket to one RFB 3.3 server and its messages
//
class RfbProto
{
	static final String versionMsg = "RFB 003.003\n";

	Socket sock;
	DataInputStream is;
	DataOutputStream os;
	int framebufferWidth;
	int framebufferHeight;
	String desktopName;

	//////////////////////////////////////////////////////////////////
	//
	// ServerDataIcon - a window's icon: PNG, GIF or JPEG bytes
	//
	static class ServerDataIcon
	{
		int id;
		byte[] imageData;
	}

	//////////////////////////////////////////////////////////////////
	//
	// Connect, then the handshake up to ServerInit
	//
	RfbProto (String host, int port) throws IOException
	{
		sock = new Socket (host, port);
		is = new DataInputStream (new BufferedInputStream (sock.getInputStream()));
		os = new DataOutputStream (new BufferedOutputStream (sock.getOutputStream()));

		byte[] version = new byte[12];
		is.readFully (version);
		if (! new String (version, "US-ASCII").equals (versionMsg))
		{
			throw new IOException ("not an RFB 3.3 server");
		}
		os.writeBytes (versionMsg);
		os.flush();

		int security = is.readInt();
		if (security != 1)
		{
			throw new IOException ("security type " + security + " not supported");
		}

		// ClientInit: shared
		os.write (1);
		os.flush();

		framebufferWidth = is.readUnsignedShort();
		framebufferHeight = is.readUnsignedShort();
		is.readFully (new byte[16]); // pixel format
		desktopName = readString();
	}

	//////////////////////////////////////////////////////////////////
	//
	// U32 length, then that many bytes of UTF-8
	//
	String readString() throws IOException
	{
		byte[] bytes = new byte[is.readInt()];
		is.readFully (bytes);
		return new String (bytes, "UTF-8");
	}

	//////////////////////////////////////////////////////////////////
	//
	// The rest of a ServerDataIcon message, after its type
	//
	ServerDataIcon readServerDataIcon() throws IOException
	{
		ServerDataIcon icon = new ServerDataIcon();
		icon.id = is.readInt();
		icon.imageData = new byte[is.readInt()];
		is.readFully (icon.imageData);
		return icon;
	}

	//////////////////////////////////////////////////////////////////
	//
	//
	void writeClientState (boolean minimized, boolean foreground) throws IOException
	{
		os.write (241);
		os.write (minimized ? 1 : 0);
		os.write (foreground ? 1 : 0);
		os.flush();
	}

	//////////////////////////////////////////////////////////////////
	//
	// Controls: 2 close, 3 restore, 4 minimize, 5 maximize, 6 bring to front
	//
	void writeWindowControl (int id, int control) throws IOException
	{
		os.write (240);
		os.write (control);
		os.writeInt (id);
		os.flush();
	}

	//////////////////////////////////////////////////////////////////
	//
	//
	void close() throws IOException
	{
		sock.close();
	}
}
