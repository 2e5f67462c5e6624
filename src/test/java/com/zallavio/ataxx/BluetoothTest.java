/*
 * Runs the MIDlet's Bluetooth game against a scripted peer phone, and each test starts on the
 * colour list reached through New Game and Over Bluetooth. The MIDlet works on the test thread's
 * emulated device, and peer() starts a second device on a thread of its own. The peer's steps
 * speak the game's link protocol in ints: the host's grid size first, then each move as from row,
 * from column, to row, to column. Results cross threads through small arrays and peerFailure, and
 * they are read only after finish() has joined the peer and rethrown any error it hit.
 */
package com.zallavio.ataxx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Jobs 9 to 12: the MIDlet on one emulated Bluetooth device and, where a job needs the other
 * phone, the test's own peer on a second one, through BlueCove's in-process emulator.
 */
public class BluetoothTest {
    /**
     * The Red peer searches for a service with this UUID, and the Blue peer registers its service
     * URL with the same hex digits.
     */
    private static final UUID GAME = new UUID("8A20D92E5B20A34391378CCA729B3BF0", false);

    private Phone phone;
    /**
     * Volatile because the peer thread writes it and the test thread reads it in finish().
     */
    private volatile Throwable peerFailure;

    @Before
    public void start() throws Exception {
        // The MIDlet's threads use the device of this one; each peer has a device of its own.
        EmulatorTestsHelper.startInProcessServer();
        // With thread-local emulation, each thread that starts its own stack becomes a separate
        // device, which lets the MIDlet and a peer discover each other.
        EmulatorTestsHelper.useThreadLocalEmulator();
        // Makes threads that the MIDlet starts later share this thread's device, so its discovery
        // and connections happen on the same device as the test thread.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        phone = new Phone();
        // Every test begins on the "Choose a color" list.
        phone.press("New Game");
        phone.choose("Choose one", "Over Bluetooth");
    }

    @After
    public void stop() {
        // Tears down the emulated devices so that no service or discoverable peer carries into the
        // next test.
        EmulatorTestsHelper.stopInProcessServer();
    }

    interface Steps {
        void run() throws Exception;
    }

    /** The other phone, on a device of its own. */
    private Thread peer(Steps steps) throws Exception {
        // The lambda catches every Throwable, because an exception on the peer thread would
        // otherwise be lost and would not fail the test.
        return EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                steps.run();
            } catch(Throwable t) {
                peerFailure = t;
            }
        });
    }

    /**
     * Waits at most WAIT_MILLIS. A peer failure is rethrown before the liveness check, so the test
     * reports the peer's real cause rather than a bare timeout.
     */
    private void finish(Thread peer) throws Throwable {
        peer.join(Phone.WAIT_MILLIS);
        if(peerFailure != null)
            throw peerFailure;
        assertTrue("the peer is done", !peer.isAlive());
    }

    /**
     * Each value goes out as a 4-byte int, and the flush makes the peer's readInt see it at once
     * instead of waiting on a buffer.
     */
    private static void send(DataOutputStream out, int... values) throws IOException {
        for(int value : values)
            out.writeInt(value);
        out.flush();
    }

    private String text(Displayable form) {
        // Expects the form's first item to be a StringItem, as the waiting screen's is.
        return ((StringItem) ((Form) form).get(0)).getText();
    }

    @Test
    public void blueHostsAndMovesGoBothWaysAndExitClosesTheLink() throws Throwable {
        phone.choose("Choose a color", "Blue Player");
        phone.choose("Grid Size", "6x6");
        Phone.await("the waiting screen", () -> phone.current() instanceof Form
                    && "Waiting for Red Player to connect...".equals(text(phone.current())));

        // One-element and small arrays let the lambda fill results, since it can only capture
        // effectively final locals. The join in finish() makes those writes visible here.
        final int[] read = new int[5];
        final boolean[] linkClosed = new boolean[1];
        Thread red = peer(() -> {
            // Blue may still be opening its service when the first search runs.
            String url = null;
            // selectService returns null while no matching service is found, so the search repeats
            // up to five times.
            for(int i = 0; url == null && i < 5; i++)
                url = LocalDevice.getLocalDevice().getDiscoveryAgent()
                    .selectService(GAME, ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            StreamConnection link = (StreamConnection) Connector.open(url);
            DataInputStream in = link.openDataInputStream();
            DataOutputStream out = link.openDataOutputStream();
            // The first five ints are Blue's grid size (6) and then Blue's first move.
            for(int i = 0; i < 5; i++)
                read[i] = in.readInt();
            // A move off the board and one three steps away are ignored; the next is applied.
            send(out, 0, 5, 6, 5);
            send(out, 0, 5, 0, 2);
            send(out, 0, 5, 1, 4);
            // After Blue's Exit the link closes, so this read fails with an IOException rather
            // than returning a value.
            try {
                in.readInt();
            } catch(IOException closed) {
                linkClosed[0] = true;
            }
        });

        Phone.await("the board", () -> phone.current() instanceof GameScreen);
        GameScreen game = (GameScreen) phone.current();
        // FIRE selects (0,0), RIGHT and DOWN move to (1,1), and FIRE clones there. That is the
        // move read back later as 0,0,1,1.
        phone.key(Canvas.FIRE, Canvas.RIGHT, Canvas.DOWN, Canvas.FIRE);
        // The legal third move, from (0,5) to (1,4), shows up as red (2) at (1,4).
        Phone.await("Red's move", () -> Phone.board(game).getCell(1, 4) == 2);
        Phone.await("Blue's turn", () -> Phone.toMove(game) == 1);
        assertEquals("b....r\n.b..r.\n......\n......\n......\nr....b\n",
                     Phone.picture(Phone.board(game)));

        phone.press("Exit");
        // Gives the MIDlet time to close the link and return to the splash canvas.
        Thread.sleep(1000);
        assertTrue(phone.current() instanceof SplashCanvas);
        finish(red);
        assertEquals(6, read[0]);
        assertEquals("0011", "" + read[1] + read[2] + read[3] + read[4]);
        assertTrue(linkClosed[0]);
    }

    @Test
    public void redFindsBlueTakesItsGridSizeAndMovesGoBothWaysAndCanPlayAgainOnceBlueLeaves()
        throws Throwable {
        final String[] blueName = new String[1];
        final int[] read = new int[4];
        Thread blue = peer(() -> {
            LocalDevice local = LocalDevice.getLocalDevice();
            blueName[0] = local.getFriendlyName();
            // GIAC makes the peer discoverable, so the MIDlet's device search lists it.
            local.setDiscoverable(DiscoveryAgent.GIAC);
            StreamConnectionNotifier service = (StreamConnectionNotifier)
                Connector.open("btspp://localhost:8A20D92E5B20A34391378CCA729B3BF0");
            StreamConnection link = service.acceptAndOpen();
            DataInputStream in = link.openDataInputStream();
            DataOutputStream out = link.openDataOutputStream();
            // The host's message: a 7x7 grid, then Blue's clone from (0,0) to (1,1).
            send(out, 7, 0, 0, 1, 1);
            for(int i = 0; i < 4; i++)
                read[i] = in.readInt();
            // Blue leaves in the middle of the game, then hosts a new one until Red exits it.
            in.close();
            out.close();
            link.close();
            link = service.acceptAndOpen();
            in = link.openDataInputStream();
            // The second game only sends its grid size, 5, so Red's new board is 5 wide.
            send(link.openDataOutputStream(), 5);
            // Blocks until Red's Exit closes the link.
            in.read();
            link.close();
            service.close();
        });

        phone.choose("Choose a color", "Red Player");
        List devices = (List) phone.screen("Select a device:");
        // Only the peer is listed, not the MIDlet's own device.
        assertEquals(1, devices.size());
        assertEquals(blueName[0], devices.getString(0));
        phone.choose("Select a device:", blueName[0]);

        Phone.await("the board", () -> phone.current() instanceof GameScreen);
        GameScreen game = (GameScreen) phone.current();
        assertEquals(7, Phone.board(game).getWidth());
        Phone.await("Blue's move and Red's turn", () -> Phone.toMove(game) == 2);
        assertEquals(1, Phone.board(game).getCell(1, 1));
        // Red's move from (0,6) to (1,5), which Blue reads as 0,6,1,5.
        phone.key(Canvas.FIRE, Canvas.LEFT, Canvas.DOWN, Canvas.FIRE);
        phone.screen("Error");
        phone.press("OK");
        assertEquals("0615", "" + read[0] + read[1] + read[2] + read[3]);

        phone.choose("Choose a color", "Red Player");
        phone.choose("Select a device:", blueName[0]);
        Phone.await("the new board", () -> phone.current() instanceof GameScreen
                    && Phone.board((GameScreen) phone.current()).getWidth() == 5);
        phone.press("Exit");
        finish(blue);
    }

    @Test
    public void searchesThatFindNoGameAndCancelsReturnToTheColourList() throws Throwable {
        phone.choose("Choose a color", "Red Player");
        // No peer is running, so the search ends with this alert.
        Alert none = (Alert) phone.screen("Device Search");
        assertEquals("No devices found", none.getString());
        phone.press("OK");
        phone.screen("Choose a color");

        // Cancel while searching: nothing more is shown when the search ends.
        phone.choose("Choose a color", "Red Player");
        Thread.sleep(500);
        phone.press("Cancel");
        // Waits past the end of the cancelled search to check that no alert replaces the list.
        Thread.sleep(3000);
        assertEquals("Choose a color", phone.current().getTitle());

        // Cancel while waiting for Red: no error is shown for the wait that it ends.
        phone.choose("Choose a color", "Blue Player");
        phone.choose("Grid Size", "5x5");
        Thread.sleep(500);
        phone.press("Cancel");
        Thread.sleep(1000);
        assertEquals("Choose a color", phone.current().getTitle());

        // A device without the game's service.
        Thread other = peer(() -> LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC));
        finish(other);
        phone.choose("Choose a color", "Red Player");
        List devices = (List) phone.screen("Select a device:");
        phone.choose("Select a device:", devices.getString(0));
        Alert error = (Alert) phone.screen("Error");
        assertEquals("java.lang.Exception: No Ataxx service found in remote device", error.getString());
        phone.press("OK");
        phone.screen("Choose a color");
    }

    @Test
    public void bluetoothHelpAndBackToTheColourList() {
        phone.screen("Choose a color");
        phone.press("Help");
        phone.screen("Bluetooth Help");
        phone.press("Back");
        phone.screen("Choose a color");
    }
}
