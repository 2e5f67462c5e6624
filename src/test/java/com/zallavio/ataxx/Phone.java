package com.zallavio.ataxx;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Test helper: the MIDlet started in MicroEmulator's headless phone, pressed as the phone's soft
 * keys and keypad would press it.
 */
final class Phone {
    static final long WAIT_MILLIS = 180000;

    final Ataxx midlet;

    Phone() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                                    "com.zallavio.ataxx.Ataxx"});
        midlet = (Ataxx) MIDletBridge.getCurrentMIDlet();
        titleScreen();
    }

    void titleScreen() {
        await("the title screen", () -> current() instanceof SplashCanvas);
    }

    MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits until the screen titled so is current, and returns it. */
    Displayable screen(String title) {
        await("screen " + title, () -> current() != null && title.equals(current().getTitle()));
        return current();
    }

    /** The labels of the soft keys that the current screen offers. */
    java.util.List<String> softKeys() {
        java.util.List<String> labels = new ArrayList<String>();
        for(Enumeration e = access().getDisplayAccess().getCurrentUI().getCommandsUI().elements();
            e.hasMoreElements();)
            labels.add(((CommandUI) e.nextElement()).getCommand().getLabel());
        return labels;
    }

    /** Presses the soft key that the current screen labels so. */
    void press(String label) {
        DisplayAccess display = access().getDisplayAccess();
        int index = softKeys().indexOf(label);
        if(index < 0)
            fail("no soft key " + label + " on " + current());
        CommandUI command = (CommandUI) display.getCurrentUI().getCommandsUI().elementAt(index);
        display.commandAction(command.getCommand(), current());
    }

    /** Picks an entry of the implicit list titled so, as FIRE on it does. */
    void choose(String title, String entry) {
        List list = (List) screen(title);
        for(int i = 0; i < list.size(); i++) {
            if(list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
                access().getDisplayAccess().commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        fail("no entry " + entry + " in " + title);
    }

    /** New Game, then a mode and a grid size: the board opens. */
    GameScreen newGame(String mode, String size) {
        press("New Game");
        choose("Choose one", mode);
        choose("Grid Size", size);
        await("the board", () -> current() instanceof GameScreen);
        return (GameScreen) current();
    }

    /** Presses the keypad keys of game actions, each once the phone has handled the one before. */
    void key(int... gameActions) {
        Canvas canvas = (Canvas) current();
        for(int action : gameActions) {
            access().getDisplayAccess().keyPressed(canvas.getKeyCode(action));
            settle();
        }
    }

    /** Waits until every event queued on the phone so far has been handled. */
    void settle() {
        final boolean[] done = new boolean[1];
        Display.getDisplay(midlet).callSerially(() -> done[0] = true);
        await("the phone's events", () -> done[0]);
    }

    static void await(String what, Condition condition) {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        try {
            while(!condition.holds()) {
                if(System.currentTimeMillis() > end)
                    fail("timed out waiting for " + what);
                Thread.sleep(20);
            }
        } catch(InterruptedException ie) {
            throw new RuntimeException(ie);
        }
    }

    interface Condition {
        boolean holds();
    }

    static Board board(GameScreen game) {
        return (Board) field(game, "board");
    }

    static byte toMove(GameScreen game) {
        return ((Byte) field(game, "currentPlayer")).byteValue();
    }

    /** Lays out a board, a string a row: b is blue, r red and . empty. */
    static void lay(Board board, String... rows) {
        for(int x = 0; x < rows.length; x++)
            for(int y = 0; y < rows[x].length(); y++)
                board.setCell(x, y, (byte) ".br".indexOf(rows[x].charAt(y)));
    }

    /** The board as text, a row a line, in lay's letters. */
    static String picture(Board board) {
        StringBuilder text = new StringBuilder();
        for(int x = 0; x < board.getWidth(); x++) {
            for(int y = 0; y < board.getHeight(); y++)
                text.append(".br".charAt(board.getCell(x, y)));
            text.append('\n');
        }
        return text.toString();
    }

    /** A private field of the game's, such as the game screen's board. */
    static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch(ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
