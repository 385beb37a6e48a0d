package alveno;

import java.awt.BorderLayout;

import javax.swing.JFrame;

//////////////////////////////////////////////////////////////////////
//
// VncViewer - the start: a frame with the canvas and the bar, and one
//             connection per host:port
//
public class VncViewer
{
	JFrame vncFrame;
	VncCanvas vc;
	VncPanel panel;
	Options options;

	//////////////////////////////////////////////////////////////////
	//
	// args: [-iconsize N] host:port ...
	//
	VncViewer (String[] args)
	{
		options = new Options();
		vc = new VncCanvas();
		panel = new VncPanel (this);

		vncFrame = new JFrame ("VncViewer");
		vncFrame.setDefaultCloseOperation (JFrame.EXIT_ON_CLOSE);
		vncFrame.add (vc, BorderLayout.CENTER);
		vncFrame.add (panel, BorderLayout.SOUTH);
		vncFrame.pack();
		vncFrame.setVisible (true);

		for (int i = 0; i < args.length; i++)
		{
			if (args[i].equals ("-iconsize"))
			{
				options.iconSize = Integer.parseInt (args[++i]);
			}
			else
			{
				int colon = args[i].lastIndexOf (':');
				new RfbClientThread (this, args[i].substring (0, colon),
					Integer.parseInt (args[i].substring (colon + 1))).start();
			}
		}
	}

	//////////////////////////////////////////////////////////////////
	//
	//
	public static void main (String[] args)
	{
		new VncViewer (args);
	}

	//////////////////////////////////////////////////////////////////
	//
	// Close a connection and take it out of the canvas and the bar.
	// Does nothing more for a client already gone.
	//
	void disconnect (RfbClientThread rfbClient)
	{
		rfbClient.close();
		vc.removeClient (rfbClient);
		panel.delClient (rfbClient);
	}
}
