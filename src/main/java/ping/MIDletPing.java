/*
 * Builds the three screens once and keeps them, with itself, in static fields that the screens use
 * to reach each other and the Display. It opens on the server list and saves the servers when
 * destroyed.
 */
package ping;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MIDletPing extends MIDlet {
    public static MIDletPing midlet = null;
	public static ServerList serverList = null;
	public static EditScreen editScreen = null;
	public static ResultScreen resultScreen = null;

	public static void main(String args[]) {
		new MIDletPing();
	}

	public MIDletPing() {


		midlet = this;

		resultScreen = new ResultScreen();
		editScreen = new EditScreen();
		serverList = new ServerList();

		Display.getDisplay(midlet).setCurrent(serverList);
	}

	public static void exitApp() {
		try {
			// destroyApp(true) writes the list to storage before the platform is told the MIDlet
			// ended.
			midlet.destroyApp(true);
			midlet.notifyDestroyed();
			midlet = null;
		}
		catch(Exception e) {}
	}

	protected void pauseApp() {
	}

	protected void startApp() throws MIDletStateChangeException {
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		serverList.saveServers();
	}
    
}
