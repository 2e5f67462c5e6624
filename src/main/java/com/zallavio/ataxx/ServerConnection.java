/*
 * Hosts a game: makes the local device discoverable, offers a serial port service and waits on its
 * own thread for one client. Once the connection and both streams are open it calls
 * app.startHosting. Moves are then read one at a time by receiveMoves and handed to
 * GameScreen.onRemoteMove, and close ends the link or the wait for a client.
 */
package com.zallavio.ataxx;

import java.io.IOException;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnectionNotifier;

final class ServerConnection extends PeerLink implements Runnable {

	private StreamConnectionNotifier notifier;

	ServerConnection(Ataxx app) {

		this.app = app;
		this.input = null;
		this.output = null;
		// The thread is needed because acceptAndOpen blocks until a client connects.
		new Thread(this).start();
	}

	public final void run() {

		try {

			LocalDevice local = LocalDevice.getLocalDevice();
			local.setDiscoverable(DiscoveryAgent.GIAC);

			notifier = (StreamConnectionNotifier)Connector.open("btspp://localhost:8A20D92E5B20A34391378CCA729B3BF0;authenticate=false;encrypt=false");
			// Blocks here; a close during the wait ends it with an exception that the closed flag
			// keeps silent.
			connection = notifier.acceptAndOpen();

			input = connection.openDataInputStream();
			output = connection.openDataOutputStream();

		} catch(Exception e) {

			// What was opened before the failure is closed again.
			if(!closed) {
				app.showError(e);
				// Runs only when the notifier was opened, since close uses it.
				if(notifier != null)
					close();
			}
			return;
		}
		
		app.startHosting();
	}

	final void sendInt(final int data) {

		try {

			output.writeInt(data);
			output.flush();

		} catch(IOException ioe) {

			app.showError(ioe);
		}
	}

	final void receiveMoves(final GameScreen gs) {

		new Thread() {

			public final void run() {

				final int moveData [] = new int[4];
				try {
					moveData [0] = input.readInt();
					moveData [1] = input.readInt();
					moveData [2] = input.readInt();
					moveData [3] = input.readInt();
				} catch(IOException ioe) {
					// A link that the other phone ended is closed here too.
					if(!closed) {
						app.showError(ioe);
						close();
					}
					return;
				}

				gs.onRemoteMove(moveData);
			}
		}.start();
	}

	final void close() {

		closed = true;

		try {

			if(input != null) {

				input.close();
				// Clearing each field makes a second close skip what is already closed.
				input = null;
			}

			if(output != null) {

				output.close();
				output = null;
			}

			if(connection != null) {

				connection.close();
				connection = null;
			}

			notifier.close();

		} catch(IOException ioe) {

			app.showError(ioe);
		}

	}

	/**
	 * Returning true makes GameScreen give the host the first player.
	 */
	final boolean isHost() { return true; }

}
