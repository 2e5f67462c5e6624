package com.zallavio.ataxx;

import java.util.Random;

/**
 * A class used for computerized players.
 */
final class AiPlayer {
    private Board board;
    private byte player;
    private int width, height;

    private int[] moves;
    private byte[][] visited, visitedOpp;
    private byte[][] simBoard, scratch;

    private int[] rowOffsets;
    private int[] colOffsets;
    private int bestScore;

    /**
     * Constructs an AiPlayer for a particular player in the game board.
     */
    AiPlayer(Board board, byte player) {
        this.board = board;
        this.player  = player;
        width = this.board.getWidth();
        height = this.board.getHeight();

        // A copy is kept once for each empty cell, but a jump once for each source, so every cell
        // can add up to 16 tied moves.
        moves = new int[width * height * 16];

        visited = new byte[width][height];
        visitedOpp = new byte[width][height];
        simBoard = new byte[width][height];
        scratch = new byte[width][height];

        // First 8 neighbours, then surrounding points of 2nd distance
        rowOffsets = new int[]
                    {-1, -1, -1, 0, 0, 1, 1, 1,
                     -2, -2, -2, -2, -2, -1, -1, 0, 0, 1, 1, 2, 2, 2, 2, 2};
        // Paired with rowOffsets index by index. Indices 0 to 7 are at distance one, and 8 to 23
        // are the 16 cells of the distance-two ring.
        colOffsets = new int[]
                    {-1,  0,  1, -1, 1, -1,  0,  1,
                     -2, -1,  0,  1, 2, -2,  2, -2, 2, -2, 2, -2, -1, 0, 1, 2};
    }

    /**
     * Returns the coordinates (encoded into an int) for the most advantageous
     * move. Among equally good moves one is chosen randomly.
     */
    final int chooseMove() {
        int index = 0;
        // Scores are piece differences bounded by the cell count, at most 49 on a 7x7 board.
        // Starting at -50 means the first move evaluated is always kept.
        bestScore = -50;

        // visited marks destinations already scored by a copy. It is cleared on every call.
        for(int i = 0; i < width; i++)
            for(int j = 0; j < height; j++)
                visited[i][j] = 0;

        // Copies (pass 0) are scored before jumps (pass 1). A jump into a cell that a copy already
        // reaches is therefore rejected by the visited check.
        for(int i = 0; i < 2; i++) {
            for(int a = 0; a < width; a++) {
                for(int b = 0; b < height; b++) {
                    if(board.getCell(a, b) != player)
                        continue;

                    // The first pass tries the 8 neighbours, the second
                    // the cells two steps away.
                    for(int m = i == 0 ? 0 : 8;
                        m < (i == 0 ? 8 : 24); m++) {
                        int x = a + rowOffsets[m],
                            y = b + colOffsets[m];

                        if(x >= 0 && y >= 0 && x < width && y < height) {
                            if(board.getCell(x, y) == 0 &&
                                    visited[x][y] != 1) {
                                // Copying into a cell gives the same result
                                // from any neighbour, so evaluate it once.
                                if(Math.abs(a - x) < 2 && Math.abs(b - y) < 2)
                                    visited[x][y] = 1;

                                // A move's score is the worst piece difference the opponent can
                                // force with one reply.
                                int score = minOpponentReply(a, b, x, y);

                                // Record moves that are more advantageous than
                                // all others found. Do this by resetting 'index'
                                // to 0 and rewriting the position.
                                if(score >= bestScore) {
                                    if(score > bestScore)
                                        index = 0;
                                    bestScore = score;

                                    // Packs source x, source y, destination x and destination y
                                    // into one byte each. Example: from (1,2) to (3,2) gives 1 |
                                    // 2<<8 | 3<<16 | 2<<24.
                                    moves[index] = a; moves[index] |= b << 8;
                                    moves[index] |= x << 16; moves[index] |= y << 24;
                                    index++;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Choose a position among the moves with the same level of
        // advantage.
        Random rand = new Random();

        // index counts the tied best moves. Call this only when the player has a move: with none,
        // index is 0 and the modulo throws ArithmeticException.
        return moves[(rand.nextInt() >>> 1) % index];
    }

    /**
     * Calculates the worst possible difference between remaining pieces
     * as a step in the process of assessing the move.
     */
    private int minOpponentReply(int srcX, int srcY, int destX, int destY) {
        // visitedOpp plays the same role for the opponent's replies and is cleared for each
        // candidate move.
        for(int i = 0; i < width; i++)
            for(int j = 0; j < height; j++)
                visitedOpp[i][j] = 0;

        // The move is tried on a copy, so the real board is left untouched.
        for(int i = 0; i < width; i++)
            for(int j = 0; j < height; j++)
                simBoard[i][j] = board.getCell(i, j); // Copy data

        // if the move was at distance of two, clear the source point
        if(Board.chebyshevDistance(srcX, srcY, destX, destY) == 2)
            simBoard[srcX][srcY] = 0;
        // Set the destination point
        simBoard[destX][destY] = player;

        // Change opponent's tiles in neighbouring points
        for(int i = destX - 1; i <= destX + 1; i++)
            for(int j = destY - 1; j <= destY + 1; j++)
                if(i >= 0 && j >= 0 && i < width && j < height)
                    if(simBoard[i][j] == Board.opponentOf(player))
                        simBoard[i][j] = player;

        // Make all possible moves and save the most
        // disadvantageous score.
        int worstScore = 50;
        // worstScore starts at 50, above any real difference. If the opponent has no reply, 50 is
        // returned, ranking the move above all others.
        for(int i = 0; i < 2; i++) {
            for(int a = 0; a < width; a++) {
                for(int b = 0; b < height; b++) {
                    if(simBoard[a][b] != Board.opponentOf(player))
                        continue;

                    for(int m = i == 0 ? 0 : 8;
                        m < (i == 0 ? 8 : 24); m++) {
                        int x = a + rowOffsets[m],
                            y = b + colOffsets[m];

                        if(x >= 0 && y >= 0 && x < width && y < height) {
                            if(simBoard[x][y] == 0 &&
                                        visitedOpp[x][y] != 1) {
                                // Again, set when within distance of one
                                if(Math.abs(a - x) < 2 && Math.abs(b - y) < 2)
                                    visitedOpp[x][y] = 1;

                                // bestScore holds the best score chooseMove has kept so far.
                                // Once worstScore drops below it, the candidate can no longer be
                                // recorded, though ties still can. The search then returns early
                                // with that bound.
                                int score = evaluateAfterMove(a, b, x, y);

                                if(score < worstScore)
                                    worstScore = score;

                                // Stop early: this move can no longer beat
                                // the best one found so far.
                                if(worstScore < bestScore)
                                    return worstScore;
                            }
                        }
                    }
                }
            }
        }

        return worstScore;
    }

    /**
     * Get the potential difference in pieces that will be obtained through
     * a move.
     */
    private int evaluateAfterMove(int srcX, int srcY, int destX, int destY) {
        // Copies from simBoard, which already holds the AI's candidate move, so the reply is
        // applied on top of it.
        for(int i = 0; i < width; i++)
            for(int j = 0; j < height; j++)
                scratch[i][j] = simBoard[i][j]; // Copy data

        // if the move was at distance of two, clear the source point
        if(Board.chebyshevDistance(srcX, srcY, destX, destY) == 2)
            scratch[srcX][srcY] = 0;
        // Set the destination point
        byte opponent = Board.opponentOf(player);
        // Here the opponent moves, so its piece lands and the AI's neighbouring pieces are
        // converted.
        scratch[destX][destY] = opponent;

        // Change the player's tiles in neighbouring points
        for(int i = destX - 1; i <= destX + 1; i++)
            for(int j = destY - 1; j <= destY + 1; j++)
                if(i >= 0 && j >= 0 && i < width && j < height)
                    if(scratch[i][j] == player)
                        scratch[i][j] = opponent;

        int playerPieces = 0;
        int opponentPieces = 0;

        for(int i = 0; i < width; i++) {
            for(int j = 0; j < height; j++) {
                if(scratch[i][j] == player)
                    playerPieces++;
                else if(scratch[i][j] == opponent)
                    opponentPieces++;
            }
        }

        // A positive result favours the AI. Example: 10 AI pieces against 7 opponent pieces gives
        // 3.
        return playerPieces - opponentPieces;
    }
}
