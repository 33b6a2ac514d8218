/*
 * A plain stand-in of the applet host that browsers used to provide (they no longer run applets).
 * It is no part of the product: it only lets the product's applets run from the command line.
 */
package applethost;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Runs an applet in a frame: {@code java applethost.AppletHost <applet class> [name=value ...]}.
 * The name=value arguments are the applet's parameters (width and height also size the frame).
 * The document and code base are the current directory. URLs the applet asks to show are logged
 * to standard error; javascript: URLs are only logged, others are also opened in the desktop
 * browser when there is one.
 */
public class AppletHost implements AppletStub, AppletContext {
	private final Map<String, String> params = new HashMap<String, String>();
	private final Map<String, InputStream> streams = new HashMap<String, InputStream>();
	private Applet applet;
	private boolean active;

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("usage: java applethost.AppletHost <applet class> [name=value ...]");
			System.exit(2);
		}
		// lets the applet build javascript: URLs, which the JDK has no handler for
		URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
			public URLStreamHandler createURLStreamHandler(String protocol) {
				if (!"javascript".equals(protocol)) {
					return null;
				}
				return new URLStreamHandler() {
					protected URLConnection openConnection(URL u) throws IOException {
						throw new IOException("javascript: URLs cannot be opened");
					}
				};
			}
		});
		final AppletHost host = new AppletHost();
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			if (eq > 0) {
				host.params.put(args[i].substring(0, eq).toLowerCase(), args[i].substring(eq + 1));
			}
		}
		final Applet applet = (Applet) Class.forName(args[0]).newInstance();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				host.show(applet);
			}
		});
	}

	private void show(final Applet a) {
		applet = a;
		a.setStub(this);
		final JFrame frame = new JFrame(a.getClass().getName());
		frame.getContentPane().add(a);
		frame.setSize(size("width", 900), size("height", 700));
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				active = false;
				a.stop();
				a.destroy();
				System.exit(0);
			}
		});
		a.init();
		frame.setVisible(true);
		active = true;
		a.start();
	}

	private int size(String name, int dflt) {
		try {
			return Integer.parseInt(params.get(name));
		} catch (Exception e) {
			return dflt;
		}
	}

	// AppletStub

	public boolean isActive() {
		return active;
	}

	public URL getDocumentBase() {
		return getCodeBase();
	}

	public URL getCodeBase() {
		try {
			return new File(".").getAbsoluteFile().toURI().toURL();
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public String getParameter(String name) {
		return params.get(name.toLowerCase());
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
		applet.setSize(width, height);
	}

	// AppletContext

	public AudioClip getAudioClip(URL url) {
		return Applet.newAudioClip(url);
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		return name != null && name.equals(getParameter("name")) ? applet : null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singletonList(applet));
	}

	public void showDocument(URL url) {
		showDocument(url, "_self");
	}

	public void showDocument(URL url, String target) {
		System.err.println("showDocument(" + target + "): " + url);
		if (!"javascript".equals(url.getProtocol()) && Desktop.isDesktopSupported()
				&& Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			try {
				Desktop.getDesktop().browse(url.toURI());
			} catch (Exception e) {
				System.err.println("cannot open " + url + ": " + e);
			}
		}
	}

	public void showStatus(String status) {
		System.err.println("status: " + status);
	}

	public void setStream(String key, InputStream stream) throws IOException {
		streams.put(key, stream);
	}

	public InputStream getStream(String key) {
		return streams.get(key);
	}

	public Iterator<String> getStreamKeys() {
		return streams.keySet().iterator();
	}
}
