/*
 * Starts the viewer through its constructor, as main does, against WindowServer processes launched
 * per test on free ports, and checks two things: the buttons and menus on the bar, and the
 * ClientState and WindowControl lines each server prints. server() launches a process and learns
 * its port, start() turns Servers into host:port arguments, waitFor polls a condition on the event
 * thread, and expect reads a server's output queue. stop() kills every process and disposes the
 * frame.
 */
package alveno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

//////////////////////////////////////////////////////////////////////
//
// The viewer as main() joins it, against stand-in servers run as
// processes. Swing is touched on the event thread alone.
//
public class VncViewerTest
{
	/**
	 * Each process server() launched, so stop() can destroy them all.
	 */
	private ArrayList servers = new ArrayList();
	private VncViewer viewer;

	private static class Server
	{
		Process process;
		int port;
		/**
		 * The server's stdout lines after its port line, filled by a reader thread and consumed by
		 * expect.
		 */
		LinkedBlockingQueue lines = new LinkedBlockingQueue();
	}

	//////////////////////////////////////////////////////////////////
	//
	//
	@Test
	public void startShowsAButtonPerServer() throws Exception
	{
		Server a = server();
		Server b = server();
		start (a, b);
		waitFor (() -> texts().equals (Set.of (name (a), name (b))));
		assertTrue (viewer.vncFrame.isShowing());
	}

	//////////////////////////////////////////////////////////////////
	//
	//
	@Test
	public void leftClickCyclesTheClient() throws Exception
	{
		Server a = server();
		Server b = server();
		start (a);
		waitFor (() -> texts().size() == 1);
		// b joins behind a
		new RfbClientThread (viewer, "localhost", b.port).start();
		waitFor (() -> texts().size() == 2);

		// The server lines trace the cycle: a click on b behind a brings it in front, a click
		// while in front minimizes it, and a third restores it; a is told foreground=0 each time.
		act (() -> button (name (b)).doClick());
		expect (b, "state minimized=0 foreground=1");
		expect (a, "state minimized=0 foreground=0");
		act (() -> button (name (b)).doClick());
		expect (b, "state minimized=1 foreground=1");
		expect (a, "state minimized=0 foreground=0");
		act (() -> button (name (b)).doClick());
		expect (b, "state minimized=0 foreground=1");
	}

	//////////////////////////////////////////////////////////////////
	//
	//
	@Test
	public void connectionMenu() throws Exception
	{
		Server a = server();
		start (a);
		// With no window names the server reports no windows, so the only button is the
		// connection's, named by its desktop name.
		waitFor (() -> menu (name (a)).equals ("Minimize Close"));
		act (() -> choose (name (a), "Minimize"));
		waitFor (() -> menu (name (a)).equals ("Restore Close"));
		act (() -> choose (name (a), "Restore"));
		waitFor (() -> menu (name (a)).equals ("Minimize Close"));
		act (() -> choose (name (a), "Close"));
		// Printed by the server once its read fails after the viewer closes the socket.
		expect (a, "connection ended");
		waitFor (() -> texts().isEmpty());
	}

	//////////////////////////////////////////////////////////////////
	//
	// A server that ends, and one that can't be reached
	//
	@Test
	public void endedConnectionLosesItsButton() throws Exception
	{
		Server a = server();
		Server b = server();
		Server gone = server();
		// Killed before start, so its port refuses the connection and its thread disconnects
		// without leaving a button.
		gone.process.destroy();
		gone.process.waitFor();
		start (a, gone, b);
		waitFor (() -> texts().equals (Set.of (name (a), name (b))));
		// Killing a mid-session makes the viewer's read throw, removing its button.
		a.process.destroy();
		waitFor (() -> texts().equals (Set.of (name (b))));
	}

	//////////////////////////////////////////////////////////////////
	//
	//
	@Test
	public void barNeverWiderThanTheCanvas() throws Exception
	{
		// Three long names, so the buttons' preferred widths add up to more than 640.
		Server a = server ("A window with a rather long name", "Another window with a long name",
			"A third window with a long name");
		start (a);
		waitFor (() -> texts().size() == 3);
		act (() ->
		{
			int wanted = 0;
			for (Component c : viewer.panel.getComponents())
			{
				wanted += c.getPreferredSize().width;
			}
			assertTrue (wanted > 640);
			assertEquals (640, viewer.vc.getWidth());
			assertEquals (640, viewer.panel.getPreferredSize().width);
		});
	}

	//////////////////////////////////////////////////////////////////
	//
	// Each window closed from its menu
	//
	@Test
	public void barFollowsTheWindowList() throws Exception
	{
		// Windows get ids 1 and 2 in the order named.
		Server a = server ("Editor", "Terminal");
		start (a);
		waitFor (() -> texts().equals (Set.of ("Editor", "Terminal")));
		act (() -> choose ("Editor", "Close"));
		expect (a, "control 2 window 1");
		waitFor (() -> texts().equals (Set.of ("Terminal")));
		act (() -> choose ("Terminal", "Close"));
		expect (a, "control 2 window 2");
		// With no windows left, the bar falls back to the connection's own button.
		waitFor (() -> texts().equals (Set.of (name (a))));
	}

	//////////////////////////////////////////////////////////////////
	//
	//
	@Test
	public void leftClickOnAWindowButton() throws Exception
	{
		Server a = server ("Editor", "Terminal");
		Server b = server();
		start (a, b);
		waitFor (() -> texts().size() == 3);
		// Editor is id 1 and active, so a click minimizes it (control 4), and its client a is told
		// it is in front.
		act (() -> button ("Editor").doClick());
		expect (a, "control 4 window 1");
		expect (a, "state minimized=0 foreground=1");
		expect (b, "state minimized=0 foreground=0");
		waitFor (() -> menu ("Editor").equals ("Restore Maximize Close"));
		act (() -> button ("Editor").doClick());
		// A minimized window's click restores it.
		expect (a, "control 3 window 1");
		act (() -> button ("Terminal").doClick());
		// Restoring made id 1 active on the server, so a click on Terminal brings it to front.
		expect (a, "control 6 window 2");
	}

	//////////////////////////////////////////////////////////////////
	//
	//
	@Test
	public void windowMenu() throws Exception
	{
		Server a = server ("Editor");
		start (a);
		waitFor (() -> menu ("Editor").equals ("Minimize Maximize Close"));
		act (() -> choose ("Editor", "Maximize"));
		expect (a, "control 5 window 1");
		waitFor (() -> menu ("Editor").equals ("Restore Minimize Close"));
		act (() -> choose ("Editor", "Minimize"));
		// The window now has state 6, maximized and minimized.
		expect (a, "control 4 window 1");
		// Minimized and maximized: the minimized menu
		waitFor (() -> menu ("Editor").equals ("Restore Maximize Close"));
		act (() -> choose ("Editor", "Restore"));
		expect (a, "control 3 window 1");
	}

	//////////////////////////////////////////////////////////////////
	//
	// The server's 32x24 icons
	//
	@Test
	public void windowButtonsShowTheirIconsSquare() throws Exception
	{
		Server a = server ("Editor", "Terminal");
		// The option comes before the host; the 32x24 PNG icons must end up 24 by 24.
		start ("-iconsize", "24", a);
		waitFor (() -> iconIs24 ("Editor") && iconIs24 ("Terminal"));
	}

	//////////////////////////////////////////////////////////////////
	//
	//
	@After
	public void stop() throws Exception
	{
		for (Object s : servers)
		{
			((Server) s).process.destroy();
		}
		act (() -> viewer.vncFrame.dispose());
	}

	private Server server (String... names) throws Exception
	{
		// Launches the server source with the running JDK's java, port 0 for a free port, then the
		// window names.
		List command = new ArrayList (List.of (System.getProperty ("java.home") + "/bin/java",
			"stubs/WindowServer.java", "0"));
		command.addAll (List.of (names));
		Server s = new Server();
		// Discarding stderr means an unread error pipe can't stall the process.
		s.process = new ProcessBuilder (command).redirectError (ProcessBuilder.Redirect.DISCARD).start();
		servers.add (s);
		BufferedReader in = new BufferedReader (new InputStreamReader (s.process.getInputStream()));
		// Blocks until the server prints "listening on N", i.e. until it is bound.
		s.port = Integer.parseInt (in.readLine().substring ("listening on ".length()));
		// Forwards the remaining lines until the process's stdout closes.
		new Thread (() -> in.lines().forEach (s.lines::add)).start();
		return s;
	}

	// The viewer as main() starts it, a Server standing for its host:port
	private void start (Object... args)
	{
		String[] strings = new String[args.length];
		for (int i = 0; i < args.length; i++)
		{
			strings[i] = args[i] instanceof Server ? "localhost:" + ((Server) args[i]).port : (String) args[i];
		}
		viewer = new VncViewer (strings);
	}

	private static String name (Server s)
	{
		return "WindowServer:" + s.port;
	}

	// Waits for the server to print a line that starts with the given one, passing over others
	private void expect (Server s, String line) throws Exception
	{
		// One 10-second deadline for all polls; lines that don't match are dropped, so a later
		// expect sees only what follows the match.
		long end = System.currentTimeMillis() + 10000;
		while (true)
		{
			// A zero or negative wait returns at once, giving null when the queue is empty.
			String got = (String) s.lines.poll (end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			if (got == null)
			{
				fail ("server never printed " + line);
			}
			if (got.startsWith (line))
			{
				return;
			}
		}
	}

	private void act (Runnable r) throws Exception
	{
		SwingUtilities.invokeAndWait (r);
	}

	// A condition that throws, as on a button not there yet, is not met
	private void waitFor (BooleanSupplier condition) throws Exception
	{
		// An array so the lambda can hand back its result.
		boolean[] met = new boolean[1];
		// Up to 200 tries 50 ms apart, about 10 seconds.
		for (int i = 0; i < 200 && ! met[0]; i++)
		{
			Thread.sleep (50);
			act (() ->
			{
				try
				{
					// Run on the event thread since it reads Swing components.
					met[0] = condition.getAsBoolean();
				}
				catch (RuntimeException e)
				{
				}
			});
		}
		assertTrue ("timed out", met[0]);
	}

	private Set texts()
	{
		Set texts = new HashSet();
		for (Component c : viewer.panel.getComponents())
		{
			// Every component on the bar is taken to be a JButton.
			texts.add (((JButton) c).getText());
		}
		return texts;
	}

	private JButton button (String text)
	{
		for (Component c : viewer.panel.getComponents())
		{
			if (((JButton) c).getText().equals (text))
			{
				return (JButton) c;
			}
		}
		// Callers then throw NullPointerException, which waitFor counts as unmet.
		return null;
	}

	// A right click on the button, and the menu it shows
	private JPopupMenu popup (String text)
	{
		JButton b = button (text);
		// A button-3 press at (5,5) marked as popup trigger; the menu is then looked for among the
		// button's mouse listeners.
		b.dispatchEvent (new MouseEvent (b, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3));
		for (Object listener : b.getMouseListeners())
		{
			if (listener instanceof JPopupMenu)
			{
				return (JPopupMenu) listener;
			}
		}
		return null;
	}

	// The items enabled in the button's menu
	private String menu (String text)
	{
		String items = "";
		for (Component c : popup (text).getComponents())
		{
			// Enabled items only, space-separated, e.g. "Minimize Close".
			items += c.isEnabled() ? " " + ((JMenuItem) c).getText() : "";
		}
		return items.trim();
	}

	private void choose (String text, String item)
	{
		for (Component c : popup (text).getComponents())
		{
			// Clicks every item with that text, not only the first.
			if (((JMenuItem) c).getText().equals (item))
			{
				((JMenuItem) c).doClick();
			}
		}
	}

	private boolean iconIs24 (String text)
	{
		Icon icon = button (text).getIcon();
		return icon != null && icon.getIconWidth() == 24 && icon.getIconHeight() == 24;
	}
}
