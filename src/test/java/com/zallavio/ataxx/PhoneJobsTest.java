/*
 * Drives the single-phone features through the emulated MIDlet: the title screen's commands and
 * drawing, Help, About, Exit, a human move against the computer, and demo games. The demo tests
 * read private game state through Phone to check that pausing, resuming and exiting stop or resume
 * the turn timer.
 */
package com.zallavio.ataxx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Jobs 1 to 8 on one phone, each through the MIDlet as the emulator runs it.
 */
public class PhoneJobsTest {
    /**
     * JUnit makes a new instance for each test, so each test launches its own MIDlet.
     */
    private final Phone phone = new Phone();

    @Test
    public void titleScreenOffersItsCommandsAndNewGameLeadsToTheModeList() {
        assertTrue(phone.softKeys().containsAll(Arrays.asList("New Game", "Exit", "Help", "About")));

        // The title is drawn in blue and red on white.
        Image shot = Image.createImage(176, 176);
        phone.access().getDisplayAccess().paint(shot.getGraphics());
        int[] pixels = new int[176 * 176];
        shot.getRGB(pixels, 0, 176, 0, 0, 176, 176);
        Set<Integer> colours = new HashSet<Integer>();
        for(int pixel : pixels)
            colours.add(pixel & 0xffffff);
        assertTrue(colours.containsAll(Arrays.asList(0xffffff, 0x0000ff, 0xff0000)));

        phone.press("New Game");
        List modes = (List) phone.screen("Choose one");
        assertEquals("Human vs AI", modes.getString(0));
    }

    @Test
    public void helpShowsTheRulesAndBackReturnsToTheTitle() {
        phone.press("Help");
        phone.screen("How to Play");
        phone.press("Back");
        phone.titleScreen();
    }

    @Test
    public void aboutShowsAndBackReturnsToTheTitle() {
        phone.press("About");
        phone.screen("About mAtaxx");
        phone.press("Back");
        phone.titleScreen();
    }

    @Test
    public void exitOnTheTitleEndsTheMidlet() {
        phone.press("Exit");
        // A null context means the MIDlet was destroyed.
        assertNull(MIDletBridge.getMIDletContext(phone.midlet));
    }

    @Test
    public void humanAgainstTheComputer() {
        // Back on the lists goes one screen back.
        phone.press("New Game");
        phone.choose("Choose one", "Human vs AI");
        phone.screen("Grid Size");
        phone.press("Back");
        phone.screen("Choose one");
        phone.press("Back");
        phone.titleScreen();

        GameScreen game = phone.newGame("Human vs AI", "6x6");
        Board board = Phone.board(game);
        assertEquals(6, board.getWidth());
        // Blue (1) starts in two opposite corners and red (2) in the other two.
        assertEquals(1, board.getCell(0, 0));
        assertEquals(1, board.getCell(5, 5));
        assertEquals(2, board.getCell(0, 5));
        assertEquals(2, board.getCell(5, 0));

        // FIRE selects (0,0), then RIGHT and FIRE clone into (0,1).
        phone.key(Canvas.FIRE, Canvas.RIGHT, Canvas.FIRE);
        assertEquals(1, board.getCell(0, 1));
        String moved = Phone.picture(board);

        // The computer answers, and it is the player's turn again.
        Phone.await("the computer's move", () -> Phone.toMove(game) == 1);
        assertTrue(!moved.equals(Phone.picture(board)));
    }

    @Test
    public void demoPlaysItselfToTheEnd() {
        GameScreen game = phone.newGame("AI1 vs AI2 (Demo)", "5x5");
        Alert over = (Alert) phone.screen("Game Over");
        Board board = Phone.board(game);
        // Captures both scores and the verdict, so the scores can be checked against the board's
        // own counts.
        Matcher m = Pattern.compile("AI 1: (\\d+)\nAI 2: (\\d+)\n\n(AI 1 wins!|AI 2 wins!|It's a draw!)")
            .matcher(over.getString());
        assertTrue(over.getString(), m.matches());
        assertEquals(board.countCells((byte) 1), Integer.parseInt(m.group(1)));
        assertEquals(board.countCells((byte) 2), Integer.parseInt(m.group(2)));
        // The game ended because the side to move had no legal move.
        assertTrue(!board.hasMovesFor(Phone.toMove(game)));
    }

    @Test
    public void exitDuringAGameStopsItAndShowsTheTitle() throws InterruptedException {
        GameScreen game = phone.newGame("AI1 vs AI2 (Demo)", "7x7");
        Board board = Phone.board(game);
        // Blue starts with two pieces, so a count above two shows that a clone has been played.
        Phone.await("a first move", () -> board.countCells((byte) 1) > 2);
        phone.press("Exit");
        // Lets the Exit be fully handled before the title check.
        phone.settle();
        phone.titleScreen();

        String before = Phone.picture(board);
        // An unchanged board after 2.5 s shows that no turn runs after Exit.
        Thread.sleep(2500);
        assertEquals(before, Phone.picture(board));
    }

    @Test
    public void pauseKeepsTheGameAndResumePlaysTheDueTurn() throws Exception {
        GameScreen game = phone.newGame("AI1 vs AI2 (Demo)", "7x7");
        Board board = Phone.board(game);
        Phone.await("a first move", () -> board.countCells((byte) 1) > 2);

        phone.access().pauseApp();
        // turnPending set while paused means a due turn was held rather than played.
        Phone.await("a turn falling due", () -> (Boolean) Phone.field(game, "turnPending"));
        String paused = Phone.picture(board);
        Thread.sleep(2500);
        assertEquals(paused, Phone.picture(board));

        // Resuming shows the same game screen and plays the held turn.
        phone.access().startApp();
        assertSame(game, phone.current());
        Phone.await("the due turn", () -> !paused.equals(Phone.picture(board)));
    }
}
