/*
 * JUnit tests that start the ping MIDlet with the headless emulator and drive its list, edit and
 * result screens by firing each screen's own commands. The class setup starts a separate JVM
 * running PingService on a free loopback port and waits until it accepts connections. Before each
 * test, the HTTP proxy properties are pointed at that port, so the MIDlet's requests reach the
 * service, and then the MIDlet is started. The tests share the static screens and the MIDlet
 * instance that MIDletPing exposes. Each wait first lets the display run its queued work through
 * callSerially, so the screen read afterwards reflects the earlier presses.
 */
package ping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import org.microemu.app.Headless;

/** Starts the MIDlet as the phone does and drives its screens through their own commands. */
public class MIDletPingTest {

    /**
     * The ping service process, shared by all tests and destroyed once they finish.
     */
    static Process pingService;
    /**
     * Kept as text because it is used both as a system property value and as a process argument;
     * it is parsed wherever a socket needs it.
     */
    static String servicePort;

    /**
     * The server list of the running MIDlet; it is reassigned whenever a test restarts the MIDlet.
     */
    ServerList list;

    @BeforeClass
    public static void startPingService() throws Exception {
        // The phone's file record store lives under user.home: each run starts with none.
        System.setProperty("user.home", Files.createTempDirectory("ping").toString());
        // Binding port 0 lets the system choose an unused port; the socket closes on return so the
        // service can bind it.
        servicePort = String.valueOf(freePort());
        // Runs the current JVM's java binary on the source file directly and shares this process's
        // console output.
        pingService = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/PingService.java", servicePort).inheritIO().start();
        // Waits at most 300 × 100 ms = 30 s for the service; if it never answers, the loop just
        // ends and the tests fail later.
        for (int i = 0; i < 300; i++) {
            // A connection that opens and closes at once proves the service is listening.
            try (Socket s = new Socket("127.0.0.1", Integer.parseInt(servicePort))) {
                break;
            }
            catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopPingService() {
        pingService.destroy();
    }

    @Before
    public void start() {
        // Set before every start, so a test that changes the proxy port affects only itself.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", servicePort);
        // Tests begin with a fresh list that holds only the header row.
        list = startMIDlet("memory");
    }

    @After
    public void exit() {
        // Skips shutdown when MIDletPing holds no MIDlet instance.
        if (MIDletPing.midlet != null) {
            MIDletPing.exitApp();
        }
    }

    static ServerList startMIDlet(String recordStore) {
        Headless.main(new String[] {"--rms", recordStore, "--usesystemclassloader", "ping.MIDletPing"});
        // Read right after Headless.main, so the MIDlet must have set its list during startup.
        return MIDletPing.serverList;
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Presses a command once the display has handled what was asked of it before, as a user would. */
    static void press(Displayable screen, String label) throws Exception {
        // Lets earlier screen changes take effect before the target screen's commands are read.
        current();
        // The command list is read through reflection with access checks off.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector<?>) commands.invoke(screen)) {
            // The first command whose label matches exactly receives the event, as if the user
            // chose it.
            if (((Command) command).getLabel().equals(label)) {
                ((CommandListener) screen).commandAction((Command) command, screen);
                return;
            }
        }
        // An unknown label fails the test.
        throw new AssertionError("no command " + label);
    }

    /** The screen shown once the display has handled what was asked of it so far. */
    static Displayable current() throws Exception {
        CountDownLatch handled = new CountDownLatch(1);
        // The display runs this task only after the work queued before it, so the count-down marks
        // that point.
        Display.getDisplay(MIDletPing.midlet).callSerially(handled::countDown);
        // A display that does not get there within 5 s fails the test.
        assertTrue(handled.await(5, TimeUnit.SECONDS));
        return Display.getDisplay(MIDletPing.midlet).getCurrent();
    }

    /** Presses a command that pings and waits for the ping thread to put its reply on the result screen. */
    static String ping(Displayable screen, String label) throws Exception {
        // Clearing the title means the loop below ends only when this ping sets it again, not on a
        // title left by an earlier ping.
        MIDletPing.resultScreen.setTitle("");
        press(screen, label);
        // Polls for up to 30 s, in 100 ms steps, for the ping thread to finish.
        for (int i = 0; i < 300 && !"Vysledek".equals(MIDletPing.resultScreen.getTitle()); i++) {
            Thread.sleep(100);
        }
        assertEquals("Vysledek", MIDletPing.resultScreen.getTitle());
        return ((StringItem) MIDletPing.resultScreen.get(0)).getText();
    }

    /**
     * Index 0 is the header row, so a list with two servers gives three entries.
     */
    List<String> entries() {
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            entries.add(list.getString(i));
        }
        return entries;
    }

    /**
     * Each server goes through the edit screen's first field and is saved, which appends it to the
     * list.
     */
    void add(String... servers) throws Exception {
        for (String server : servers) {
            press(list, "Pridej");
            ((TextField) MIDletPing.editScreen.get(0)).setString(server);
            press(MIDletPing.editScreen, "Ulozit");
        }
    }

    @Test
    public void startShowsHeaderRow() throws Exception {
        assertSame(list, current());
        assertEquals("PING", list.getTitle());
        assertEquals(Arrays.asList("Zvol server:"), entries());
    }

    @Test
    public void addAppendsTypedServerAndStornoKeepsList() throws Exception {
        press(list, "Pridej");
        TextField field = (TextField) MIDletPing.editScreen.get(0);
        assertSame(MIDletPing.editScreen, current());
        assertEquals("Novy server:", field.getLabel());
        assertEquals("www.", field.getString());
        field.setString("www.example.org");
        press(MIDletPing.editScreen, "Ulozit");
        assertSame(list, current());

        press(list, "Pridej");
        press(MIDletPing.editScreen, "Storno");
        assertSame(list, current());
        assertEquals(Arrays.asList("Zvol server:", "www.example.org"), entries());
    }

    @Test
    public void editReplacesSelectedEntryButNotHeader() throws Exception {
        add("alpha", "beta");
        // Index 2 is "beta", after the header and "alpha".
        list.setSelectedIndex(2, true);
        press(list, "Edituj");
        TextField field = (TextField) MIDletPing.editScreen.get(0);
        assertEquals("Editace serveru:", field.getLabel());
        assertEquals("beta", field.getString());
        field.setString("gamma");
        press(MIDletPing.editScreen, "Ulozit");

        // With the header selected, the text saved below must leave the list unchanged.
        list.setSelectedIndex(0, true);
        press(list, "Edituj");
        // Uses the same field object as before, so the edit screen must reuse its text field.
        field.setString("delta");
        press(MIDletPing.editScreen, "Ulozit");
        assertEquals(Arrays.asList("Zvol server:", "alpha", "gamma"), entries());
    }

    @Test
    public void deleteRemovesSelectedEntryButNotHeader() throws Exception {
        add("alpha", "beta");
        list.setSelectedIndex(1, true);
        // Deletes "alpha"; the delete on index 0 below must keep the header.
        press(list, "Vymaz");
        list.setSelectedIndex(0, true);
        press(list, "Vymaz");
        assertEquals(Arrays.asList("Zvol server:", "beta"), entries());
    }

    @Test
    public void exitSavesListAndRestartLoadsItInOrder() throws Exception {
        press(list, "Konec");
        list = startMIDlet("file");
        add("alpha", "beta", "gamma", "delta");
        List<String> saved = Arrays.asList("Zvol server:", "alpha", "beta", "gamma", "delta");
        // Two restarts check that saving a list that was just loaded keeps the same entries in the
        // same order.
        for (int start = 0; start < 2; start++) {
            press(list, "Konec");
            list = startMIDlet("file");
            assertEquals(saved, entries());
        }
    }

    @Test
    public void pingShowsServiceReplyInLines() throws Exception {
        add("localhost");
        list.setSelectedIndex(1, true);
        String result = ping(list, "PING");
        assertSame(MIDletPing.resultScreen, current());
        assertTrue(result, result.matches("Ping localhost \\[127.0.0.1\\](\n\\d: odpoved za \\d+ ms){4}\nOdpovedelo 4 z 4"));
    }

    @Test
    public void pingOnHeaderRowAlertsWithoutRequest() throws Exception {
        // Clearing the title lets the last assertion show that no ping ran.
        MIDletPing.resultScreen.setTitle("");
        press(list, "PING");
        assertEquals("Nejdriv pridej server do seznamu...", ((Alert) current()).getString());

        add("localhost");
        list.setSelectedIndex(0, true);
        press(list, "PING");
        assertEquals("Vyber server ze seznamu!", ((Alert) current()).getString());
        assertEquals("", MIDletPing.resultScreen.getTitle());
    }

    @Test
    public void unreachableServiceShowsError() throws Exception {
        // Nothing listens on this newly freed port, so the request fails and the MIDlet shows its
        // error text.
        System.setProperty("http.proxyPort", String.valueOf(freePort()));
        add("localhost");
        list.setSelectedIndex(1, true);
        String result = ping(list, "PING");
        assertTrue(result, result.startsWith("Chyba:"));
    }

    @Test
    public void resultScreenRepeatsPingAndGoesBack() throws Exception {
        add("localhost");
        list.setSelectedIndex(1, true);
        ping(list, "PING");
        // Repeating from the result screen pings the same server again.
        assertTrue(ping(MIDletPing.resultScreen, "Opakovat").endsWith("Odpovedelo 4 z 4"));
        press(MIDletPing.resultScreen, "Zpet");
        assertSame(list, current());
    }
}
