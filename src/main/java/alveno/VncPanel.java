/*
 * Keeps a row of switch buttons for the viewer: one button per remote connection, or one button
 * per remote window once that connection reports windows. updateWindowButtons matches each
 * client's window buttons to its windowStatus map, and a client with no window buttons gets a
 * single connection button instead. Two shared popup menus listen to the buttons and remember
 * which button opened them, so their items act on that client or window. Button clicks change
 * minimized or foreground state through viewer.vc, or send window control codes through the
 * client's rfb. Each add or remove calls pack on viewer.vncFrame.
 */
package alveno;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

//////////////////////////////////////////////////////////////////////
//
// VncPanel - "bottom bar" to hold switch buttons across the bottom of
//            the screen
//
class VncPanel extends JToolBar
{
	private VncViewer viewer; // parent viewer
	/**
	 * Maps each client to its RfbButton; a client has an entry only while it has no window
	 * buttons.
	 */
	private Map rfbButtons;
	/**
	 * Maps each client to an inner Map from Integer window id to WindowButton.
	 */
	private Map wndButtons;
	/**
	 * One popup instance is shared as a mouse listener by every RfbButton; wndPopupMenu is shared
	 * the same way by every WindowButton.
	 */
	private RfbPopupMenu rfbPopupMenu;
	private WndPopupMenu wndPopupMenu;

	//////////////////////////////////////////////////////////////////
	//
	//
	VncPanel (VncViewer v)
	{
		viewer = v;
		// One row with any number of columns, so all buttons share the bar's width equally.
		setLayout (new GridLayout (1, 0));
		rfbButtons = new HashMap();
		wndButtons = new HashMap();
		rfbPopupMenu = new RfbPopupMenu();
		wndPopupMenu = new WndPopupMenu();
	}

	//////////////////////////////////////////////////////////////////
	//
	// Don't like the default behavior with JToolBar - always takes
	// up whole width of frame.
	//
	public Dimension getPreferredSize()
	{
		Dimension size = super.getPreferredSize();

		// Never wider than what the viewer is displaying
		size.width = Math.min (size.width, viewer.vc.getWidth());

		return size;
	}

	//////////////////////////////////////////////////////////////////
	//
	//
	public void addClient (RfbClientThread rfbClient)
	{
		addRfbButton (rfbClient);
	}

	//////////////////////////////////////////////////////////////////
	//
	//
	public void delClient (RfbClientThread rfbClient)
	{
		delRfbButton (rfbClient);
		// Each helper does nothing when it has no entry for the client, so either kind of button,
		// or none, may exist here.
		delWindowButtons (rfbClient);
	}

	//////////////////////////////////////////////////////////////////
	//
	// RfbButton - button for a complete connection
	//
	private class RfbButton extends JButton
		implements ActionListener
	{
		RfbClientThread rfbClient;

		RfbButton (RfbClientThread _rfbClient)
		{
			super (_rfbClient.toString());
			rfbClient = _rfbClient;

			setToolTipText (_rfbClient.toString());

			addActionListener (this);
			// The shared popup catches the right and middle presses, while the ActionListener
			// handles the normal click.
			addMouseListener (rfbPopupMenu);
		}

		/**
		 * Cycles the client: a minimized one is restored and raised, a foreground one is
		 * minimized, and any other is raised, followed by a state broadcast to all clients.
		 */
		public void actionPerformed (ActionEvent evt)
		{
			// Left mouse click handling.  Middle and right mouse already
			// handled by rfbPopupMenu.

			// Check ClientThread.isMinimized, not clientbutton...
			if (rfbClient.isMinimized())
			{
				rfbClient.setMinimized (false);
				viewer.vc.moveToForeground (rfbClient);
			}
			else if (viewer.vc.isForeground (rfbClient))
			{
				rfbClient.setMinimized (true);
			}
			else
			{
				viewer.vc.moveToForeground (rfbClient);
			}

			viewer.vc.sendClientStateUpdateAll();
		}
	}

	//////////////////////////////////////////////////////////////////
	//
	// RfbPopupMenu - popupMenu for RfbButtons
	//
	private class RfbPopupMenu extends JPopupMenu
		implements ActionListener, MouseListener
	{
		private JMenuItem restoreMenuItem;
		private JMenuItem minimizeMenuItem;
		private JMenuItem closeMenuItem;
		/**
		 * Holds the button that last opened the menu; null until the first popup, and set again
		 * before each showing, so menu actions act on that button.
		 */
		private RfbButton rfbButton;

		RfbPopupMenu()
		{
			restoreMenuItem = new JMenuItem ("Restore");
			add (restoreMenuItem);

			minimizeMenuItem = new JMenuItem ("Minimize");
			add (minimizeMenuItem);

			closeMenuItem = new JMenuItem ("Close");
			add (closeMenuItem);

			rfbButton = null;

			restoreMenuItem.addActionListener (this);
			minimizeMenuItem.addActionListener (this);
			closeMenuItem.addActionListener (this);
		}

		public void actionPerformed (ActionEvent e)
		{
			if (e.getSource() == closeMenuItem)
			{
				// Restore and Minimize below only flip the client's flag, without the raise and
				// the broadcast that a button click does.
				viewer.disconnect (rfbButton.rfbClient);
			}
			else if (e.getSource() == restoreMenuItem)
			{
				rfbButton.rfbClient.setMinimized (false);
			}
			else if (e.getSource() == minimizeMenuItem)
			{
				rfbButton.rfbClient.setMinimized (true);
			}
		}

		public void mouseEntered (MouseEvent e)
		{
		}

		public void mouseClicked (MouseEvent e)
		{
		}

		public void mouseExited (MouseEvent e)
		{
		}

		public void mousePressed (MouseEvent e)
		{
			// Both press and release are checked because the platform decides which of the two is
			// the popup trigger.
			maybeShowPopup (e);
		}

		public void mouseReleased (MouseEvent e)
		{
			maybeShowPopup (e);
		}

		private void maybeShowPopup (MouseEvent e)
		{
			if (e.isPopupTrigger())
			{
				// Set enablement state based on the client's minimized state

				rfbButton = (RfbButton) e.getComponent();

				// Exactly one of Restore and Minimize is enabled, matching the client's current
				// flag; Close stays enabled.
				if (rfbButton.rfbClient.isMinimized())
				{
					restoreMenuItem.setEnabled (true);
					minimizeMenuItem.setEnabled (false);
				}
				else
				{
					restoreMenuItem.setEnabled (false);
					minimizeMenuItem.setEnabled (true);
				}

				show (rfbButton, e.getX(), e.getY());
			}
		}

	}

	//////////////////////////////////////////////////////////////////
	//
	//
	private synchronized void addRfbButton (RfbClientThread rfbClient)
	{
		// Ensure a button doesn't already exist for this client
		RfbButton rfbButton =
			(RfbButton) rfbButtons.get (rfbClient);

		// A second add for the same client is ignored, so no duplicate buttons appear.
		if (rfbButton == null)
		{
			rfbButton = new RfbButton (rfbClient);

			add (rfbButton);

			rfbButton.setToolTipText (rfbClient.toString());

			rfbButtons.put (rfbClient, rfbButton);

			// Repacking lets the frame take the toolbar's new preferred size.
			viewer.vncFrame.pack();
		}
	}

	//////////////////////////////////////////////////////////////////
	//
	//
	private synchronized void delRfbButton (RfbClientThread rfbClient)
	{
		RfbButton rfbButton =
			(RfbButton) rfbButtons.get (rfbClient);

		if (rfbButton != null)
		{
			remove (rfbButton);

			// Removing the map entry lets a later addRfbButton create a fresh button.
			rfbButtons.remove (rfbClient);

			viewer.vncFrame.pack();
		}
	}

	//////////////////////////////////////////////////////////////////
	//
	// WindowButton - button for a window on a particular connection
	//
	private class WindowButton extends JButton
		implements ActionListener
	{
		RfbClientThread rfbClient;
		Integer id;

		WindowButton (RfbClientThread _rfbClient, Integer _id)
		{
			rfbClient = _rfbClient;
			id = _id;

			// The id must already be a key in windowStatus, since wstate.name is read without a
			// null check.
			RfbClientThread.WindowInfo wstate =
				(RfbClientThread.WindowInfo) rfbClient.windowStatus.get (id);

			setText (wstate.name);
			setToolTipText (wstate.name);
			setHorizontalAlignment (SwingConstants.LEFT);

			addActionListener (this);
			addMouseListener (wndPopupMenu);
		}

		public void actionPerformed (ActionEvent evt)
		{
			// Display this client at the foreground
			viewer.vc.moveToForeground (rfbClient);

			RfbClientThread.WindowInfo wstate =
				(RfbClientThread.WindowInfo) rfbClient.windowStatus.get (id);

			// Action sequence:
			//   1) If window minimized, restore it
			//   2) Else, if not the active window, move to foreground
			//   3) Else (already in foreground) minimize window
			try
			{
				// State bit 2 is treated as minimized, following the action sequence above; it is
				// tested before the active window check.
				if ((wstate.state & 2) != 0)
				{
					// Restore window and get contents
					rfbClient.rfb.writeWindowControl (id, 3);
				}
				else if (id.intValue() != rfbClient.getActiveWindow())
				{
					// Control 6 is sent only when the id differs from the client's active window.
					rfbClient.rfb.writeWindowControl
						(id, 6);
				}
				else
				{
					// Window already in foreground, send a minimize
					rfbClient.rfb.writeWindowControl (id, 4);
				}
			}
			catch (Exception e)
			{
				// A failed send is only logged; the broadcast below still runs.
				System.out.println ("failed to send window control");
				e.printStackTrace();
			}

			viewer.vc.sendClientStateUpdateAll();
		}
	}

	//////////////////////////////////////////////////////////////////
	//
	// WndPopupMenu - popupMenu for Windows
	//
	private class WndPopupMenu extends JPopupMenu
		implements ActionListener, MouseListener
	{
		private JMenuItem restoreMenuItem;
		private JMenuItem minimizeMenuItem;
		private JMenuItem maximizeMenuItem;
		private JMenuItem closeMenuItem;
		private WindowButton wndButton;

		WndPopupMenu()
		{
			restoreMenuItem = new JMenuItem ("Restore");
			add (restoreMenuItem);

			minimizeMenuItem = new JMenuItem ("Minimize");
			add (minimizeMenuItem);

			maximizeMenuItem = new JMenuItem ("Maximize");
			add (maximizeMenuItem);

			closeMenuItem = new JMenuItem ("Close");
			add (closeMenuItem);

			wndButton = null;

			restoreMenuItem.addActionListener (this);
			minimizeMenuItem.addActionListener (this);
			maximizeMenuItem.addActionListener (this);
			closeMenuItem.addActionListener (this);
		}

		public void actionPerformed (ActionEvent e)
		{
			// -1 marks an unknown source, and no control is sent then; the items map to 2 Close, 3
			// Restore, 4 Minimize, 5 Maximize.
			int control = -1;

			if (e.getSource() == closeMenuItem)
			{
				control = 2;
			}
			else if (e.getSource() == restoreMenuItem)
			{
				control = 3;
			}
			else if (e.getSource() == minimizeMenuItem)
			{
				control = 4;
			}
			else if (e.getSource() == maximizeMenuItem)
			{
				control = 5;
			}

			if (control != -1)
			{
				try
				{
					// wndButton is the button that last opened this menu, set in maybeShowPopup.
					wndButton.rfbClient.rfb.writeWindowControl (wndButton.id, control);
				}
				catch (Exception ex)
				{
					System.out.println ("failed to send window control");
					ex.printStackTrace();
				}
			}
		}

		public void mouseEntered (MouseEvent e)
		{
		}

		public void mouseClicked (MouseEvent e)
		{
		}

		public void mouseExited (MouseEvent e)
		{
		}

		public void mousePressed (MouseEvent e)
		{
			maybeShowPopup (e);
		}

		public void mouseReleased (MouseEvent e)
		{
			maybeShowPopup (e);
		}

		private void maybeShowPopup (MouseEvent e)
		{
			if (e.isPopupTrigger())
			{
				// Set enablement state based on windowStatus

				wndButton = (WindowButton) e.getComponent();

				RfbClientThread.WindowInfo wstate =
					(RfbClientThread.WindowInfo) wndButton.rfbClient.windowStatus.get (wndButton.id);

				// Bit 2 is tested first, so a state with both bits 2 and 4 set enables Restore and
				// Maximize.
				if ((wstate.state & 2) != 0)
				{
					restoreMenuItem.setEnabled (true);
					minimizeMenuItem.setEnabled (false);
					maximizeMenuItem.setEnabled (true);
				}
				else if ((wstate.state & 4) != 0)
				{
					restoreMenuItem.setEnabled (true);
					minimizeMenuItem.setEnabled (true);
					maximizeMenuItem.setEnabled (false);
				}
				else
				{
					// Neither bit set leaves Restore as the only disabled item.
					restoreMenuItem.setEnabled (false);
					minimizeMenuItem.setEnabled (true);
					maximizeMenuItem.setEnabled (true);
				}

				show (wndButton, e.getX(), e.getY());
			}
		}
	}

	//////////////////////////////////////////////////////////////////
	//
	//
	private synchronized void addWindowButton (RfbClientThread rfbClient, Integer id)
	{
		// Called only from updateWindowButtons, which creates the inner map beforehand, so the
		// branch below finds the map already there.
		WindowButton wndButton = new WindowButton (rfbClient, id);

		add (wndButton);

		viewer.vncFrame.pack();

		Map clientButtons =
			(Map) wndButtons.get (rfbClient);

		if (clientButtons == null)
		{
			clientButtons = new HashMap();
			wndButtons.put (rfbClient, clientButtons);

			// Get rid of rfbButton (assuming one exists)
			delRfbButton (rfbClient);
		}

		// Putting into the shared inner map makes the new button visible to the clientButtons.get
		// in updateWindowButtons right after this call.
		clientButtons.put (id, wndButton);
	}

	//////////////////////////////////////////////////////////////////
	//
	//
	private synchronized void delWindowButton (RfbClientThread rfbClient, Integer id)
	{
		Map clientButtons =
			(Map) wndButtons.get (rfbClient);

		if (clientButtons != null)
		{
			// Ids come from this client's existing button keys, so the lookup finds a button.
			WindowButton wndButton = (WindowButton) clientButtons.get (id);

			remove (wndButton);

			clientButtons.remove (id);

			viewer.vncFrame.pack();
		}
	}

	//////////////////////////////////////////////////////////////////
	//
	//
	private synchronized void delWindowButtons (RfbClientThread rfbClient)
	{
		Map clientButtons =
			(Map) wndButtons.get (rfbClient);

		if (clientButtons != null)
		{
			Collection values = clientButtons.values();

			Iterator it = values.iterator();
			while (it.hasNext())
			{
				// Each window button is taken off the toolbar before the map is cleared, so none
				// is left on screen.
				remove ((WindowButton) it.next());
			}

			clientButtons.clear();

			// Dropping the entry lets updateWindowButtons start with a new empty map if the client
			// comes back.
			wndButtons.remove (rfbClient);

			viewer.vncFrame.pack();
		}
	}

	//////////////////////////////////////////////////////////////////
	//
	// Main routine for updating button matrix
	//
	synchronized void updateWindowButtons (RfbClientThread client)
	{
		// Synchronized like the other helpers, so reshaping the maps from several threads happens
		// one call at a time.
		Map windowStatus = client.windowStatus;

		Map clientButtons =
			(Map) wndButtons.get (client);

		if (clientButtons == null)
		{
			clientButtons = new HashMap();
			wndButtons.put (client, clientButtons);
		}

		// idList is a live view of clientButtons' keys, so it follows every add and delete made
		// below.
		Set idList = clientButtons.keySet();
		Set newIdList = windowStatus.keySet();

		// Get rid of window buttons no longer in the list
		ArrayList deleteList = new ArrayList();
		Iterator it = idList.iterator();
		while (it.hasNext())
		{
			Integer id = (Integer) it.next();

			if (! newIdList.contains (id))
			{
				deleteList.add (id);
			}
		}
		Iterator it1 = deleteList.iterator();
		while (it1.hasNext())
		{
			delWindowButton (client, (Integer) it1.next());
		}

		// New window buttons added, update others as needed
		Iterator it2 = newIdList.iterator();
		while (it2.hasNext())
		{
			Integer id = (Integer) it2.next();

			if (! idList.contains (id))
			{
				// No button exists for this window, create one
				addWindowButton (client, id);
			}

			RfbClientThread.WindowInfo wstate =
				(RfbClientThread.WindowInfo) windowStatus.get (id);

			// Never null here, since any missing button was just created and stored by
			// addWindowButton.
			WindowButton wndButton = (WindowButton) clientButtons.get (id);

			wndButton.setText (wstate.name);
			wndButton.setToolTipText (wstate.name);

		}

		// With no window buttons left, the connection button comes back; otherwise any connection
		// button is removed.
		if (clientButtons.keySet().isEmpty())
		{
			// Add rfbButton
			addRfbButton (client);
		}
		else
			delRfbButton (client);
	}

	//////////////////////////////////////////////////////////////////
	//
	// Update window button with the given icon
	//
	synchronized void setWindowIcon (RfbClientThread rfbClient, int id, RfbProto.ServerDataIcon icondata)
	{
		Map clientButtons =
			(Map) wndButtons.get (rfbClient);

		// Icons that arrive for an unknown client or window are logged and dropped.
		if (clientButtons == null)
		{
			System.out.println ("setWindowIcon: no buttons for client " + rfbClient);
			return;
		}

		// The int id is boxed to an Integer to match the map's keys.
		WindowButton wndButton = (WindowButton) clientButtons.get (new Integer (id));

		if (wndButton == null)
		{
			System.out.println ("setWindowIcon: no button for id " + id);
			return;
		}

		// The raw imageData bytes are decoded through ImageIcon, then scaled to a square; with an
		// icon size of 16 any source image becomes 16x16, whatever its aspect ratio.
		Image image = new ImageIcon (icondata.imageData).getImage();
		int iconSize = rfbClient.options.getIconSize();
		Icon icon = new ImageIcon (image.getScaledInstance (iconSize, iconSize, Image.SCALE_SMOOTH));
		System.out.println ("setIcon: icon " + icon.getIconWidth() + "x" + icon.getIconHeight());
		wndButton.setIcon (icon);
	}
}
