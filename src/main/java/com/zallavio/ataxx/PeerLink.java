package com.zallavio.ataxx;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.StreamConnection;

/**
 * Shared move transport for both ends; subclasses set app, the connection and its two streams.
 */
abstract class PeerLink {
	protected Ataxx app;
	protected DataInputStream input;
	protected DataOutputStream output;
	protected StreamConnection connection;
	// Set by close, so that the read or the wait for a client that the close ends shows no error.
	protected boolean closed;

	/**
	 * Four ints in the order from row, from col, to row, to col, which is the order receiveMoves
	 * reads them.
	 */
	final void sendMove(final int fr, final int fc, final int tr, final int tc) {

		try {

			output.writeInt(fr);
			output.writeInt(fc);
			output.writeInt(tr);
			output.writeInt(tc);
			output.flush();

		} catch(IOException ioe) {

			app.showError(ioe);
		}
	}

	abstract void receiveMoves(final GameScreen gs);
	abstract void close();
	abstract boolean isHost();
}
