/*
 * Shows the saved server hostnames under a fixed prompt row at index 0, so real entries start at
 * index 1. The list is loaded from the "Servers" record store when built and written back by
 * saveServers. Commands are matched by label. A ping runs on a PingThread that calls fetchPing: it
 * shows a progress message, reads the whole HTTP response as text and shows it after
 * unescapeResult.
 */
package ping;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class ServerList extends List implements CommandListener {

    String[] servers = new String[0];

    public ServerList() {
        // In an IMPLICIT list, choosing an item fires the select command, which matches no label
        // and falls to the final else, so it pings.
        super("PING", List.IMPLICIT);

		    // Header row at index 0; loops start at 1 and indexes below 1 are rejected.
		    insert(0, "Zvol server:", null);
        addCommand(new Command("PING", Command.OK, 0));
		    addCommand(new Command("Pridej", Command.OK, 0));
		    addCommand(new Command("Edituj", Command.OK, 0));
		    addCommand(new Command("Vymaz", Command.OK, 0));
        addCommand(new Command("Konec", Command.OK, 0));

        setCommandListener(this);

		loadServers();
    }

    public void loadServers() {
        // Starts at 1 so the header row stays.
        for ( int i = 1 ; i < size() ; i++ ) {
            delete(i);
        }

        try {
            RecordStore rs = RecordStore.openRecordStore("Servers", true);
            // saveServers builds a fresh store whose record ids run 1, 2, 3... in list order, so the
            // records are read by id. One record is read per stored server.
            for ( int i = 0 ; i < rs.getNumRecords() ; i++ ) {
				// Bytes are decoded with the default encoding, the same one getBytes uses in
				// saveServers.
				append(new String(rs.getRecord(i + 1)), null);
             }

            rs.closeRecordStore();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void saveServers() {
        try {
            RecordStore.deleteRecordStore("Servers");
            RecordStore rs = RecordStore.openRecordStore("Servers", true);

            // Each entry from index 1 becomes one record, in list order.
            for ( int i = 1 ; i < size() ; i++ ) {
               byte[] data = getString(i).getBytes();
				rs.addRecord(data, 0, data.length);
            }

            rs.closeRecordStore();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

	public void pingSelected() {

		// The alert text depends on size: below 2 means only the header exists.
		if ( getSelectedIndex() == 0 ) {
        final    Alert alert = new Alert("");

           if ( size() < 2)
			  alert.setString("Nejdriv pridej server do seznamu...");
           else
			  alert.setString("Vyber server ze seznamu!");

            alert.setTimeout(3000);
            Display.getDisplay(MIDletPing.midlet).setCurrent(alert, this);

           }


        // Also stops when nothing is selected (-1) or after the header alert.
        if ( getSelectedIndex() < 1 )
            return;

        // fetchPing blocks on network I/O, so it runs on its own thread and the command handler
        // returns at once.
        new PingThread(this, getString(getSelectedIndex())).start();
    }


	public void commandAction(Command c, Displayable d) {
        if (c.getLabel().equals("PING")) {
            pingSelected();
        }
		else if (c.getLabel().equals("Pridej")){
			MIDletPing.editScreen.showAdd("www.");
		}
		else if (c.getLabel().equals("Edituj")){
           MIDletPing.editScreen.showEdit(getString(getSelectedIndex()));
        }
		else if (c.getLabel().equals("Vymaz")){
           if ( getSelectedIndex() < 1 )
             return;
          // Removal is only in memory until saveServers runs at exit.
          delete(getSelectedIndex());
        }
	    else if(c.getLabel().equals("Konec")){
         MIDletPing.exitApp();
        }
		else
            pingSelected();
    }

    public void addServer(String server) {
          append(server, null);
     }
	 
	
    public void updateSelected(String server) {
        if ( getSelectedIndex() < 1 )
            return;

        set(getSelectedIndex(), server, null);
    }


    /**
     * Returns a string with backslashes turned into line breaks; for example "ab\xcd" gives a, b,
     * then a line break for the backslash, skips x, then c, d, so the result is "ab", a line break
     * and "cd".
     */
    public String unescapeResult(String text) {
        String out = "";

       for ( int i = 0 ; i < text.length() ; i++ ) {
            char ch = text.charAt(i);

             // Raw newlines are dropped, so only backslashes produce line breaks.
             if (ch == '\n' || ch == -1)
				continue;
                
         switch (ch) {
         case '\\':  // special handling of backslash: becomes a line break, next char is skipped
				i++;
                out += "\n";
                break;
         default: 
                out += ch;
				break;
            }
        }
        return out;
    }
	
	
	public void showResponse(StringBuffer response){
		MIDletPing.resultScreen.showResult(unescapeResult(response.toString()),"Vysledek");
	}
	

    private void fetchPing(String host) {
        StringBuffer response = new StringBuffer();
		InputStream is = null;
		StreamConnection sc = null;

		// This message stays until showResponse replaces it.
		MIDletPing.resultScreen.showResult("Probiha pripojovani k\n" + host + "\nchvilku strpeni...","Pripojovani");

        try {
            try {
                // The host is appended unchanged; the current time adds a query value that differs
                // on every request.
                String url = "http://wap.pingservice.example/!java/ping/ping.dll?host=" + host + "&rnd=" + System.currentTimeMillis();
                sc = (StreamConnection)Connector.open(url, Connector.READ_WRITE, true);
                is = sc.openInputStream();

                int c;

                // Each byte is cast straight to a char, so multi-byte characters are not decoded.
                while ((c = is.read()) != -1) {
                    response.append((char)c);
                }

                // Shown inside the inner try, so the stream and connection are closed in finally
                // after it.
                showResponse(response);
            }
            finally {
                if (is != null) {
                    is.close();
                }
                if (sc != null) {
                    sc.close();
                }
            }
        }
        catch (Exception e) {
            // Any failure, including one while closing, shows whatever was read so far followed by
            // the error message.
            response.append("\nChyba:" + e.getMessage());
			showResponse(response);
        }
    }

    /**
     * Carries the owning list and host so run can call fetchPing off the command thread.
     */
    private static class PingThread extends Thread {
        private final ServerList owner;
    	
        String host = "";
 
        public PingThread(ServerList owner, String host) {
            this.owner = owner;
			this.host = host;
        }
    
        public void run() {
            owner.fetchPing(host);
        }
    }

}
