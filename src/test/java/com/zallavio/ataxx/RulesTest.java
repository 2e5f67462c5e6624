package com.zallavio.ataxx;

import static javax.microedition.lcdui.Canvas.DOWN;
import static javax.microedition.lcdui.Canvas.FIRE;
import static javax.microedition.lcdui.Canvas.LEFT;
import static javax.microedition.lcdui.Canvas.RIGHT;
import static javax.microedition.lcdui.Canvas.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/**
 * The rules that a game on one phone rests on, played through the keypad of the MIDlet's board.
 */
public class RulesTest {
    private Phone phone = new Phone();

    @Test
    public void selectionStopsAtTheBoardsEdges() {
        Board board = Phone.board(phone.newGame("Human vs AI", "5x5"));
        phone.key(LEFT, UP);
        assertEquals(0, board.getSelected());
        phone.key(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals(4, board.getSelected());
        phone.key(DOWN, DOWN, DOWN, DOWN, DOWN, RIGHT);
        assertEquals(24, board.getSelected());
        phone.key(LEFT, LEFT, LEFT, LEFT, LEFT);
        assertEquals(20, board.getSelected());
    }

    /**
     * A Human vs AI game on a new phone, laid out and then played by the keys to its end: the
     * board, then the Game Over text.
     */
    private String playToTheEnd(String size, String[] layout, int... gameActions) {
        phone = new Phone();
        GameScreen game = phone.newGame("Human vs AI", size);
        Phone.lay(Phone.board(game), layout);
        phone.key(gameActions);
        Alert over = (Alert) phone.screen("Game Over");
        return Phone.picture(Phone.board(game)) + over.getString();
    }

    // Each of these moves fills the board or leaves red without a move, so the game ends on it.

    @Test
    public void aCloneKeepsItsSourceAndAJumpEmptiesIt() {
        assertEquals("bbbbb\nbbbbb\nbbbbb\nbbbbb\nrrrrr\nHuman: 20\nAI: 5\n\nHuman wins!",
                     playToTheEnd("5x5", new String[] {".bbbb", "bbbbb", "bbbbb", "bbbbb", "rrrrr"},
                                  RIGHT, FIRE, LEFT, FIRE));
        assertEquals(".bbbb\nbbbbb\nbbbbb\nrrbbb\nrrrrr\nHuman: 17\nAI: 7\n\nHuman wins!",
                     playToTheEnd("5x5", new String[] {"bb.bb", "bbbbb", "bbbbb", "rrbbb", "rrrrr"},
                                  FIRE, RIGHT, RIGHT, FIRE));
    }

    @Test
    public void aMoveThreeStepsAwayOrOntoAPieceChangesNothing() {
        GameScreen game = phone.newGame("Human vs AI", "5x5");
        Board board = Phone.board(game);
        board.setCell(1, 1, (byte) 2);
        String start = Phone.picture(board);
        phone.key(FIRE, RIGHT, RIGHT, RIGHT, FIRE);
        phone.key(LEFT, LEFT, DOWN, FIRE);
        assertEquals(start, Phone.picture(board));
        assertEquals(1, Phone.toMove(game));
    }

    @Test
    public void aCaptureTurnsOnlyTheOpponentsNeighboursAndTheEndNamesTheWinnerOrADraw() {
        assertEquals("bbbbb\nbbbbb\nbbbbb\nbbbbr\nbbbrr\nHuman: 22\nAI: 3\n\nHuman wins!",
                     playToTheEnd("5x5", new String[] {"b.rbb", "brbbb", "bbbbb", "bbbbr", "bbbrr"},
                                  DOWN, FIRE, UP, RIGHT, FIRE));
        assertEquals("bbbbbb\nbbbbbb\nbbbbbb\nrrrrrr\nrrrrrr\nrrrrrr\nHuman: 18\nAI: 18\n\nIt's a draw!",
                     playToTheEnd("6x6", new String[] {"b.bbbb", "bbbbbb", "bbbbbb",
                                                       "rrrrrr", "rrrrrr", "rrrrrr"},
                                  FIRE, RIGHT, FIRE));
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

        // Blue cannot answer any of red's 54 moves, more than the 49 cells, so they all tie.
        board = new Board(7, 7);
        Phone.lay(board, "brrrr..", "rrrrr..", "rrrrr..", "rrrrr..", "rrrrr..", ".......", ".......");
        int move = new AiPlayer(board, (byte) 2).chooseMove();
        assertEquals(0, board.getCell((move >> 16) & 0xff, move >>> 24));
    }
}
