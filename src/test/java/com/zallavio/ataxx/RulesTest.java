package com.zallavio.ataxx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The rules that a game on one phone rests on, played through the keypad of the MIDlet's board.
 */
public class RulesTest {
    private final Phone phone = new Phone();

    private void keys(int... gameActions) {
        for(int action : gameActions)
            phone.key(action);
    }

    @Test
    public void selectionStopsAtTheBoardsEdges() {
        Board board = Phone.board(phone.newGame("Human vs AI", "5x5"));
        keys(Canvas.LEFT, Canvas.UP);
        assertEquals(0, board.getSelected());
        keys(Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT);
        assertEquals(4, board.getSelected());
        keys(Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.RIGHT);
        assertEquals(24, board.getSelected());
        keys(Canvas.LEFT, Canvas.LEFT, Canvas.LEFT, Canvas.LEFT, Canvas.LEFT);
        assertEquals(20, board.getSelected());
    }

    // Each of these moves fills the board, so the game ends on it and the computer makes none.

    @Test
    public void aCloneKeepsItsSource() {
        GameScreen game = phone.newGame("Human vs AI", "5x5");
        Phone.lay(Phone.board(game), ".bbbb", "bbbbb", "bbbbb", "bbbbb", "rrrrr");
        keys(Canvas.RIGHT, Canvas.FIRE, Canvas.LEFT, Canvas.FIRE);
        phone.screen("Game Over");
        assertEquals("bbbbb\nbbbbb\nbbbbb\nbbbbb\nrrrrr\n", Phone.picture(Phone.board(game)));
    }

    @Test
    public void aJumpEmptiesItsSource() {
        GameScreen game = phone.newGame("Human vs AI", "5x5");
        Phone.lay(Phone.board(game), "bb.bb", "bbbbb", "bbbbb", "rrbbb", "rrrrr");
        keys(Canvas.FIRE, Canvas.RIGHT, Canvas.RIGHT, Canvas.FIRE);
        phone.screen("Game Over");
        assertEquals(".bbbb\nbbbbb\nbbbbb\nrrbbb\nrrrrr\n", Phone.picture(Phone.board(game)));
    }

    @Test
    public void aMoveThreeStepsAwayOrOntoAPieceChangesNothing() {
        GameScreen game = phone.newGame("Human vs AI", "5x5");
        Board board = Phone.board(game);
        board.setCell(1, 1, (byte) 2);
        String start = Phone.picture(board);
        keys(Canvas.FIRE, Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.FIRE);
        keys(Canvas.LEFT, Canvas.LEFT, Canvas.DOWN, Canvas.FIRE);
        assertEquals(start, Phone.picture(board));
        assertEquals(1, Phone.toMove(game));
    }

    @Test
    public void aCaptureTurnsOnlyTheOpponentsNeighboursAndTheWinnerIsNamed() {
        GameScreen game = phone.newGame("Human vs AI", "5x5");
        Phone.lay(Phone.board(game), "b.rbb", "brbbb", "bbbbb", "bbbbr", "bbbrr");
        keys(Canvas.DOWN, Canvas.FIRE, Canvas.UP, Canvas.RIGHT, Canvas.FIRE);
        Alert over = (Alert) phone.screen("Game Over");
        assertEquals("bbbbb\nbbbbb\nbbbbb\nbbbbr\nbbbrr\n", Phone.picture(Phone.board(game)));
        assertEquals("Human: 22\nAI: 3\n\nHuman wins!", over.getString());
    }

    @Test
    public void equalCountsAreADraw() {
        GameScreen game = phone.newGame("Human vs AI", "6x6");
        Phone.lay(Phone.board(game), "b.bbbb", "bbbbbb", "bbbbbb", "rrrrrr", "rrrrrr", "rrrrrr");
        keys(Canvas.FIRE, Canvas.RIGHT, Canvas.FIRE);
        Alert over = (Alert) phone.screen("Game Over");
        assertEquals("Human: 18\nAI: 18\n\nIt's a draw!", over.getString());
    }

    @Test
    public void theComputerPlaysALegalMoveAndTakesTheMostWhereOneClearlyDoes() {
        Board board = new Board(5, 5);
        AiPlayer computer = new AiPlayer(board, (byte) 2);
        for(int i = 0; i < 20; i++) {
            int move = computer.chooseMove();
            int fr = move & 0xff, fc = (move >> 8) & 0xff, tr = (move >> 16) & 0xff, tc = move >>> 24;
            assertEquals(2, board.getCell(fr, fc));
            assertEquals(0, board.getCell(tr, tc));
            int distance = Board.chebyshevDistance(fr, fc, tr, tc);
            assertTrue(distance == 1 || distance == 2);
        }

        // From (0,4) to (1,3) turns all three blue pieces of the middle column.
        Phone.lay(board, "..b.r", "..b..", "..b..", ".....", "b....");
        for(int i = 0; i < 20; i++)
            assertEquals(0 | 4 << 8 | 1 << 16 | 3 << 24, computer.chooseMove());
    }
}
