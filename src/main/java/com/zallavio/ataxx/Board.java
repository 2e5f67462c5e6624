/*
 * Holds the game grid as bytes, where 0 is an empty cell and 1 and 2 are the two players' pieces,
 * together with the selection and cursor positions. Both positions are stored as one int, x *
 * width + y, and -1 means none. hasMovesFor checks whether a player can still move, and
 * moveSelection steps the encoded selection. The static helpers give the distance that separates
 * copy moves from jumps and the opposing player.
 */
package com.zallavio.ataxx;

/**
 * A class describing the game board's state and some algorithms used
 * for the game.
 */
final class Board {
    /**
     * Indexed as cells[x][y], with x below width and y below height.
     */
    private byte[][] cells;

    private int width; // Board width
    private int height; // Board height

    /**
     * Both use the encoding x * width + y. For example, on a 5 wide board (2, 3) is stored as 13.
     */
    private int selected; // Selected position
    private int cursor; // Cursor position

    Board(int width, int height) {
        this.width = width;
        this.height = height;

        initBoard();
    }

    final byte getCell(int x, int y) {
        return cells[x][y];
    }

    final void setCell(int x, int y, byte val) {
        cells[x][y] = val;
    }

    final int getWidth() {
        return width;
    }

    final int getHeight() {
        return height;
    }

    final int getSelected() {
        return selected;
    }

    final int getCursor() {
        return cursor;
    }

    final boolean isSelected(int x, int y) {
        return (selected == x * width + y);
    }

    final boolean isCursor(int x, int y) {
        return (cursor == x * width + y);
    }

    /**
     * Returns true as soon as any empty cell lies in the 5 by 5 square around one of the player's
     * pieces, which covers every copy and jump target. The piece's own cell is never empty, so it
     * never counts.
     */
    final boolean hasMovesFor(byte player) {
        for(int x = 0; x < width; x++) {
            for(int y = 0; y < height; y++) {
                if(cells[x][y] != player)
                    continue;

                for(int i = x - 2; i <= x + 2; i++) {
                    for(int j = y - 2; j <= y + 2; j++) {
                        if(i >= 0 && j >= 0 && i < width && j < height)
                            if(cells[i][j] == 0)
                                return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Counts the cells equal to val, so 0 counts empty cells.
     */
    final int countCells(byte val) {
        int count = 0;

        for(int i = 0; i < width; i++)
            for(int j = 0; j < height; j++)
                if(cells[i][j] == val)
                    count++;

        return count;
    }

    /**
     * When on is false, x and y are ignored and the selection becomes -1.
     */
    final void setSelected(int x, int y, boolean on) {
        selected = on ? x * width + y : -1;
    }

    final void setCursor(int x, int y, boolean on) {
        cursor = on ? x * width + y : -1;
    }

    // Directions 1 and 2 step by one within a row, 3 and 4 step by a
    // whole row. Returns 0 when the step would leave the board.
    final int moveSelection(int direction) {
        // Rows and columns both work on the encoded value. For example, on width 5, selected 10
        // with direction 1 is refused because 10 % 5 == 0, which keeps the step from wrapping to
        // the previous row.
        int pos = selected + getDirectionInt(direction);

        if(pos < 0 || pos >= width * height)
            return 0;
        if(direction == 1 && (selected % width == 0))
            return 0;
        if(direction == 2 && (selected % width == width - 1))
            return 0;

        selected = pos;
        return direction;
    }

    // Larger of the horizontal and vertical distances between two cells
    static int chebyshevDistance(int firstX, int firstY,
                                 int secondX, int secondY) {
        // For example, (1, 1) and (3, 2) give distances 2 and 1, so the result is 2, which counts
        // as a jump.
        int xdist = firstX - secondX > 0 ? firstX - secondX
                                         : secondX - firstX;
        int ydist = firstY - secondY > 0 ? firstY - secondY
                                         : secondY - firstY;

        return xdist > ydist ? xdist : ydist;
    }

    /**
     * Any value other than 1 or 2 maps to 0, the empty cell.
     */
    static byte opponentOf(byte player) {
        if(player == 1)
            return 2;
        else if(player == 2)
            return 1;
        else
            return 0;
    }

    /**
     * These are offsets in the encoded position, so a row step is a whole width. Unknown
     * directions give 0.
     */
    private int getDirectionInt(int direction) {
        switch(direction) {
            case 1: return -1;
            case 2: return 1;
            case 3: return -width;
            case 4: return width;
        }

        return 0;
    }

    // Clears the board and places the starting pieces in the corners
    private void initBoard() {
        cells = new byte[width][height];

        for(int x = 0; x < width; x++)
            for(int y = 0; y < height; y++)
                cells[x][y] = 0;

        // Player 1 takes the (0,0) and far corners, and player 2 takes the other two.
        cells[0][0] = cells[width - 1][height - 1] = 1;
        cells[0][height - 1] = cells[width - 1][0] = 2;

        // No selection and no cursor at the start.
        selected = -1;
        cursor = -1;
    }
}
