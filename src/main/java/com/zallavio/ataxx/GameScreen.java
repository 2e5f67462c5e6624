package com.zallavio.ataxx;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Game canvas: draws the board, takes keys on human turns, runs AI turns through callSerially and
 * applies moves from the remote peer.
 */
final class GameScreen extends GameCanvas implements Runnable {

	private MIDlet midlet;
	private Board board;
	private AiPlayer firstPlayer, secondPlayer; // AI for player 1 and player 2
	private PeerLink link;

	// player types: 0 human, 1 AI, 2 remote
	private int player1Kind, player2Kind;

	// cellSize : width of the cell in pixels
	// canvasWidth, canvasHeight : width and height of the canvas
	// offsetX, offsetY : starting x and y coordinates where the game board is
	// drawn

	private int cellSize, canvasWidth, canvasHeight, offsetX, offsetY;

	// selection1, selection2 : saved selection of each player
	// -1 if that player has no saved selection

	private int selection1 = -1;
	private int selection2 = -1;

	private boolean gameOver, paused, turnPending;
	// player ids: 1 first player (blue), 2 second player (red)
	private byte currentPlayer;
	private int size;
	private int pendingMove;
	private int runStep;

	// mode = 0 is human against AI
	// mode = 1 is human against remote player
	// mode = 2 is AI against AI

	GameScreen(MIDlet midlet, int mode, PeerLink link, int size) {

		// With false, key events are still delivered to keyPressed and keyRepeated.
		super(false);
		this.midlet = midlet;
		this.link = link;
		this.gameOver = false;
		this.turnPending = false;
		this.paused = false;
		this.size = size;
		board = new Board(size, size);

		switch (mode) {

			case 0:
				player1Kind = 0;
				player2Kind = 1;
				secondPlayer = new AiPlayer(board, (byte) 2);
				board.setSelected(0, 0, true);
				selection1 = 0;
				break;
			case 1:
				if(link.isHost()) {
					player1Kind = 0;
					player2Kind = 2;
					selection1 = 0;
					board.setSelected(0, 0, true);
				} else {
					player1Kind = 2;
					player2Kind = 0;
					selection2 = size - 1;
				}
				break;
			case 2:
				player2Kind = 1;
				player1Kind = 1;
				firstPlayer = new AiPlayer(board, (byte) 1);
				secondPlayer = new AiPlayer(board, (byte) 2);
				break;
			default:
				throw new IllegalArgumentException();
		}

		canvasWidth = getWidth();
		canvasHeight = getHeight();
		// Square cells that fit the shorter side, with the board centred. For example, 176x208
		// with size 7 gives cellSize 25, offsetX 0 and offsetY 16.
		cellSize = (canvasWidth < canvasHeight ? canvasWidth : canvasHeight)/size;
		offsetX = (canvasWidth - cellSize*size)/2;
		offsetY = (canvasHeight - cellSize*size)/2;

		// paint all the cells
		for(int i=0; i<size; i++) {

			for(int j=0; j<size; j++) {

				drawCell(i, j, false);
			}
		}

		// Starts at 2 so that nextTurn switches to player 1 for the first move.
		currentPlayer = 2;

		nextTurn();

		// if we are not host, start receiving moves
		if(link != null && !link.isHost())
			link.receiveMoves(this);
	}

	final void stop() {

		// Setting gameOver makes any run() still queued return without moving.
		gameOver = true;

		if(link != null)
			link.close();
	}

	final void pause() {

		paused = true;
	}

	/**
	 * Queues the AI step that nextTurn deferred while paused. The flag is then cleared so a second
	 * resume does not queue it again.
	 */
	final void resume() {

		// if a turn was pending because the app was paused
		if(turnPending)
			Display.getDisplay(midlet).callSerially(this);

		turnPending = false;
		paused = false;
	}

	// for UP/DOWN/LEFT/RIGHT keypad movements we respond to
	// repeated keys as well for better responsiveness
	protected final void keyRepeated(int keyCode) {

		switch (getGameAction(keyCode)) {

			case Canvas.UP:
			case Canvas.DOWN:
			case Canvas.LEFT:
			case Canvas.RIGHT:
				keyPressed(keyCode);
				break;
			default:
		}
	}

	// method that handles user keystrokes for the game
	// arrow keys move the selection by one box, fire selects

	protected final void keyPressed(int keyCode) {

		int gameAction;
		int direction = 0;

		// Keys are ignored while an AI or remote player is to move.
		if(kindOf(currentPlayer) == 1
			|| kindOf(currentPlayer) == 2)
			return;

		gameAction = getGameAction(keyCode);

		// direction: 1 left, 2 right, 3 up, 4 down
		switch (gameAction) {

			case Canvas.UP:
				direction = 3;
				break;
			case Canvas.DOWN:
				direction = 4;
				break;
			case Canvas.LEFT:
				direction = 1;
				break;
			case Canvas.RIGHT:
				direction = 2;
				break;
			case Canvas.FIRE:
				if(!gameOver)
					handleSelect();
				return;
			default:
				return;
		}

		int oldPosition = board.getSelected();
		int movedDirection;

		// moveSelection returns 0 when the selection did not move. Otherwise it returns the
		// direction code, which highlightMove takes as its second argument.
		if((movedDirection = board.moveSelection(direction)) != 0) {

			// repaint the cells to show the new selection
			highlightMove(oldPosition, movedDirection);

			int newSelection = board.getSelected();
			
			// Remembered per player so that nextTurn can restore it.
			if(currentPlayer == 1)
				selection1 = newSelection;
			else
				selection2 = newSelection;
		}
	}

	private void drawCell(int row, int col, boolean commit) {

		// The default disk is 4 px narrower than the cell, leaving a 2 px margin on each side.
		drawCellSized(row, col, commit, cellSize - 4, false);
	}

	// method to paint a single (row, col) cell

	private void drawCellSized(int row, int col, boolean commit, int diskHeight, boolean reverse) {

		int left = col * cellSize + offsetX;
		int top = row * cellSize + offsetY;
		int color = 0xffffff;

		boolean isCursor = board.isCursor(row, col);
		byte cell = board.getCell(row, col);

		// Draws the other player's colour; the second half of the capture animation uses this.
		if(reverse)
			cell = Board.opponentOf(cell);

		if (cell == 1)
			color = isCursor ? 0x000080 : 0x0000ff;
		else if (cell == 2)
			color = isCursor ? 0x800000 : 0xff0000;

		// paint the cell box, and the disk inside
		Graphics g = getGraphics();

		g.setColor(0xffffff);
		g.fillRect(left, top, cellSize, cellSize);
		g.setColor(0x808080);
		g.drawRect(left, top, cellSize, cellSize);

		if (color != 0xffffff) {

			g.setColor(color);
			// Disk width stays cellSize - 4 and only its height shrinks, centred vertically. For
			// example, cellSize 25 and diskHeight 7 give a top offset of 9.
			g.fillArc(left + 2, top + ((cellSize - diskHeight) >> 1), cellSize - 4, diskHeight, 0, 360);
		}

		if(board.isSelected(row, col)) {

			g.setColor(0x000000);
			g.drawRect(left + 1, top + 1, cellSize - 2, cellSize - 2);
		}

		// Callers passing false must flush the area themselves.
		if(commit)
			flushGraphics(left, top, cellSize, cellSize);
	}

	// repaint the cell at position and its neighbour in the given direction
	// direction: 1 left, 2 right, 3 up, 4 down, 0 none

	private void highlightMove(int position, int direction) {

		// Positions are encoded as row*size + col. For example, size 7 and position 17 give row 2,
		// col 3.
		int row = position/size;
		int col = position%size;

		drawCell(row, col, false);

		// cleanX/cleanY are the x/y of the flushed rectangle. For a left or up move, the origin
		// moves back one cell so the rectangle covers both cells.
		int cleanX = offsetX + (col*cellSize);
		int cleanY = offsetY + (row*cellSize);
		int cleanWidth = cellSize;
		int cleanHeight = cellSize;

		switch(direction) {

			case 1:
				col--;
				cleanX -= cellSize;
				cleanWidth += cellSize;
				break;
			case 2:
				col++;
				cleanWidth += cellSize;
				break;
			case 3:
				row--;
				cleanY -= cellSize;
				cleanHeight += cellSize;
				break;
			case 4:
				row++;
				cleanHeight += cellSize;
				break;
		}

		if(direction != 0)
			drawCell(row, col, false);

        flushGraphics(cleanX, cleanY, cleanWidth, cleanHeight);
	}

	private void showGameOver() {

		int firstCount = board.countCells((byte) 1);
		int secondCount = board.countCells((byte) 2);

		String title = "Game Over";
		String body = "";

		if(link != null) {

			body = "You: " + (link.isHost() ? firstCount : secondCount) + "\n"
					+ "Opponent: " + (link.isHost() ? secondCount : firstCount) + "\n\n";
		} else
			body = playerName((byte) 1) + ": "+firstCount +"\n" +
					playerName((byte) 2) + ": "+secondCount +"\n\n";

		if(firstCount == secondCount)
			body += "It's a draw!";
		else {

			if(link != null) {

				boolean youWon;
				if(link.isHost())
					youWon = firstCount > secondCount;
				else
					youWon = firstCount < secondCount;

				body += "You " + (youWon ? "win!" : "lose!");
			} else
				body += (firstCount > secondCount ? playerName((byte) 1) : playerName((byte) 2)) + " wins!";
		}

		Alert a = new Alert(title, body, null, AlertType.INFO);
		a.setTimeout(Alert.FOREVER);
		Display.getDisplay(midlet).setCurrent(a, this);
	}

	 // use "cheap colours" to indicate the chain reaction
	 // by repainting that area to convert from one player to other
	 // color 1: blue, color 2: red

	private void animateCaptures(int row, int col) {

		// area around (row, col) to repaint
		boolean changed = false;
		int top = row-1;
		int bottom = row+1;
		int left = col-1;
		int right = col+1;

		// With size at least 2, a cell cannot touch both opposite edges, so one clamp per axis is
		// enough.
		if (top < 0)
			top = 0;
		else if (bottom >= size)
			bottom = size-1;

		if (left < 0)
			left = 0;
		else if (right >= size)
			right = size-1;

		// For example, a corner cell (0,0) gives a 2x2-cell area.
		int animX = offsetX + left * cellSize;
		int animY = offsetY + top * cellSize;
		int animWidth = ((right - left) + 1) * cellSize;
		int animHeight = ((bottom - top) + 1) * cellSize;

		// sleep for 0.2seconds for some animation effects
		try { Thread.sleep(200); } catch(InterruptedException ice) {}

		// Frames t=7..5 shrink the old colour by 1.5, 2 and 3. Frames t=4..1 regrow the new colour
		// by 3, 2, 1.5 and 1, ending at full size.
		float sizes[] = new float[4];
		sizes[0] = 1.0f;
		sizes[1] = 1.5f;
		sizes[2] = 2.0f;
		sizes[3] = 3.0f;

		// animate over a fairly long time
		for(int t=7; t>0; t--) {

			// convert all opponent pieces to that of the player
			// by toggling the colour
			for(int i=top; i<=bottom; i++) {

				for(int j=left; j<=right; j++) {

					// see if we need to paint this cell at all
					if(board.getCell(i, j) == Board.opponentOf(currentPlayer)) {

						if(t > 4)
							drawCellSized(i, j, false, (int)((cellSize - 4)/sizes[8-t]), false);
						else
							drawCellSized(i, j, false, (int)((cellSize - 4)/sizes[t-1]), true);

						// The board changes only on the last frame, so earlier frames still find
						// the cell as the opponent's and keep repainting it.
						if(t == 1)
							board.setCell(i, j, currentPlayer);

						changed = true;
					}
				}
			}

			// With no opponent pieces near the target, returns after the first pass without
			// flushing or further sleeps.
			if(!changed)
				return;

			flushGraphics(animX, animY, animWidth, animHeight);

			try { Thread.sleep(50); } catch(InterruptedException ice) {}
		}
	}

	// go to the next turn: switch players, restore the player's selection
	// and end the game if the player has no moves

	private void nextTurn() {

		currentPlayer = Board.opponentOf(currentPlayer);

		// repaint the selection
		int oldSelection = board.getSelected();
		int newSelection = currentPlayer == 1 ? selection1 : selection2;

		// A player with no saved selection has the board selection flag cleared.
		if(newSelection == -1)
			board.setSelected(oldSelection / size, oldSelection % size, false);
		else {
			board.setSelected(newSelection / size, newSelection % size, true);
			highlightMove(newSelection, 0);
		}

		if(oldSelection != -1)
			highlightMove(oldSelection, 0);

		// The SELECT command is offered only on a human turn.
		if(kindOf(currentPlayer) == 0)
			addCommand(List.SELECT_COMMAND);
		else
			removeCommand(List.SELECT_COMMAND);

		// check out if there are no possible moves for this player
		// if yes game is over, end the game

		if(!board.hasMovesFor(currentPlayer)) {

			// The game ends when the player to move has no moves; the link is closed before the
			// result is shown.
			gameOver = true;

			if(link != null)
				link.close();

			showGameOver();
			return;
		}

		// if AI's turn, do the necessary steps
		if(kindOf(currentPlayer) == 1) {

			// Each AI turn starts run() at the choose-move step.
			runStep = 0;

			// While paused, the AI step is left for resume() to queue.
			if(paused) {

				turnPending = true;
				return;
			}

			Display.getDisplay(midlet).callSerially(this);
		}
	}

	// perform AI processing and move
	public final void run() {

		if(gameOver)
			return;

		synchronized(board) {

			// Two serially queued steps return to the event thread between showing the chosen
			// piece and moving it.
			switch(runStep) {

				case 0:
					AiPlayer aip = playerFor(currentPlayer);
					long startTime = System.currentTimeMillis();
					pendingMove = aip.chooseMove();
					long endTime = System.currentTimeMillis();

					// sleep for 0.5seconds for visible effect
					if(endTime - startTime < 500) {
						try {
							Thread.sleep(500 - endTime + startTime);
						} catch(InterruptedException ice) {}
					}

					// Packed move: bits 0-7 from row, 8-15 from col, 16-23 to row, 24-31 to col.
					// For example, (1,2)->(3,4) is 0x04030201.
					selectCell(pendingMove & 0xff, (pendingMove & 0xff00) >> 8);
					runStep++;

					// continues below in the next step
					Display.getDisplay(midlet).callSerially(this);
					break;

				case 1:
					// sleep for 0.5seconds for visible effect
					try {
						Thread.sleep(500);
					} catch(InterruptedException ice) {}

					applyMove((pendingMove & 0x00ff),
							(pendingMove & 0xff00) >> 8,
							(pendingMove & 0x00ff0000) >> 16,
							(pendingMove & 0xff000000) >> 24);

					// For AI against AI, this queues the other AI's first step.
					nextTurn();
			}
		}
	}

	/**
	 * Called on the link's reading thread. Rejected moves start another read. After a valid move,
	 * the local player's turn begins.
	 */
	final void onRemoteMove(final int moveData[]) {

		// ignore moves that are outside the board or not legal,
		// and wait for the next move from the remote player
		if(moveData == null || moveData.length < 4
			|| !isLegalMove(moveData[0], moveData[1], moveData[2], moveData[3])) {

			if(!gameOver && link != null)
				link.receiveMoves(this);
			return;
		}

		selectCell(moveData[0], moveData[1]);

		// sleep for 0.5seconds for visible effect
		try {
			Thread.sleep(500);
		} catch(InterruptedException ice) {}

		applyMove(moveData[0], moveData[1], moveData[2], moveData[3]);

		nextTurn();
	}

	// check that a move stays on the board and is legal for the current player
	private boolean isLegalMove(int fr, int fc, int tr, int tc) {

		if(fr < 0 || fr >= size || fc < 0 || fc >= size
			|| tr < 0 || tr >= size || tc < 0 || tc >= size)
			return false;

		// The source must hold a current-player piece and the target must be empty. Distance 1
		// clones and 2 jumps.
		if(board.getCell(fr, fc) != currentPlayer || board.getCell(tr, tc) != 0)
			return false;

		int distance = Board.chebyshevDistance(fr, fc, tr, tc);
		return distance == 1 || distance == 2;
	}

	// apply a move to the board and refresh the display
	private boolean applyMove(int fr, int fc, int tr, int tc) {

		// Distance 1 keeps the source piece and distance 2 empties it. Any other distance changes
		// nothing and returns false.
		switch(Board.chebyshevDistance(fr, fc, tr, tc)) {

			case 1:
				break;
			case 2:
				board.setCell(fr, fc, (byte) 0);
				break;
			default:
				return false;
		}

		// clear the cursor and place the piece
		board.setCursor(fr, fc, false);
		board.setCell(tr , tc, currentPlayer);

		drawCell(fr, fc, true);
		drawCell(tr , tc, true);

		animateCaptures(tr , tc);

		return true;
	}

	 // method called when user selects in response to prompt
	 // if the selection is valid and move can be made, performs the move
	 // and switches to the other player

	private void handleSelect() {

		// Cursor is the chosen source piece and selected is the highlighted target; -1 means none.
		int oldPos = board.getCursor();
		int newPos = board.getSelected();

		int fr = oldPos / size;
		int fc = oldPos % size;
		int tr = newPos / size;
		int tc = newPos % size;

		byte cellAt = board.getCell(tr, tc);

		// An empty target tries a move. A cell holding the player's own piece becomes the new
		// source.
		if(cellAt == 0) {

			// if user has not selected the player completely just return
			if(oldPos == -1)
				return;

			// if calculated delta values are not correct, then return
			if(!applyMove(fr, fc, tr, tc))
				return;

			// inform the remote player if we have connected the game
			if(link != null)
				link.sendMove(fr, fc, tr, tc);

			// move to the next turn and see if the game is over
			nextTurn();

			// if the game goes on, wait for the opponent's move
			if(!gameOver && link != null) {

				// The opponent's move is read only after this player's move has been sent and the
				// game is not over.
				link.receiveMoves(this);
			}

		} else if(cellAt == currentPlayer && oldPos != newPos)
			selectCell(tr, tc);
	}

	// mark the location (row, col) as the player's selection
	// and remove the player's previous selection

	private void selectCell(int row, int col) {

		// The old cursor cell is repainted after the new one is set, which removes its mark.
		int oldPos = board.getCursor();
		board.setCursor(row, col, true);
		drawCell(row, col, true);

		if(oldPos != -1)
			highlightMove(oldPos, 0);
	}

	private int kindOf(byte player) {

		// Any id other than 1 counts as player 2.
		return player == 1 ? player1Kind : player2Kind;
	}

	private String playerName(byte player) {

		String ret;

		if(player == 1)
			ret = player1Kind == 1 ? "AI" : "Human";
		else
			ret = player2Kind == 1 ? "AI" : "Human";

		// Numbers are added only when both sides are the same kind, e.g. "AI 1" and "AI 2". A
		// remote player is shown as "Human".
		if(player1Kind == player2Kind)
			ret += player == 1 ? " 1" : " 2";

		return ret;
	}

	private AiPlayer playerFor(byte player) {

		// Returns null for non-AI players; run() asks only on AI turns.
		if(kindOf(player) == 1)
			return player == 1 ? firstPlayer : secondPlayer;
		else
			return null;
	}
}
