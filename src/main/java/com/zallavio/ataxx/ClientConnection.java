/*
 * Finds nearby Bluetooth devices, has the app list them, then searches the chosen device for the
 * game's service, connects to it and reads the opponent's moves. The constructor starts a thread
 * whose run begins an inquiry, and deviceDiscovered collects each device found. inquiryCompleted
 * hands the list to the app, and connectTo starts a service search on the chosen entry.
 * servicesDiscovered keeps the first record it gets, and serviceSearchCompleted opens the
 * connection and both streams before calling app.startSearching. receiveMoves reads one four-int
 * move on its own thread and passes it to GameScreen.onRemoteMove.
 */
package com.zallavio.ataxx;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

final class ClientConnection extends PeerLink implements DiscoveryListener, Runnable {

	/**
	 * Filled in discovery order, so its indices are the ones connectTo takes. run creates it
	 * before the inquiry starts, so the callbacks never see null.
	 */
	private Vector devices;
	/**
	 * Reset to null by connectTo before each search, so a record from an earlier device is never
	 * used.
	 */
	private ServiceRecord service;

	ClientConnection(Ataxx app) {

		this.app = app;
		new Thread(this).start();
	}

	public final void deviceDiscovered(RemoteDevice device, DeviceClass bc) {

		devices.addElement(device);
	}

	public final void inquiryCompleted(int discType) {

		// Indices in this list are the ones connectTo expects. A cancelled inquiry shows nothing,
		// since Cancel has already returned to the color list.
		if(discType != DiscoveryListener.INQUIRY_TERMINATED)
			app.showDevices(discType, devices);
	}

	public final void servicesDiscovered(int transID, ServiceRecord[] list) {

		// Only the first record of the first non-empty batch is kept; later records are ignored.
		if(service == null && list.length > 0)
			service = list[0];
	}

	public final void serviceSearchCompleted(int transID, int respCode) {

		// A search that completed without any record also fails here; that case reaches the
		// default message, "Service search error".
		if((respCode != DiscoveryListener.SERVICE_SEARCH_COMPLETED &&
			respCode != DiscoveryListener.SERVICE_SEARCH_TERMINATED) ||
			service == null) {

			String message;

			switch(respCode) {

				case DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE:
					message = "The selected device is not reachable";
					break;
				case DiscoveryListener.SERVICE_SEARCH_NO_RECORDS:
					message = "No Ataxx service found in remote device";
					break;
				default:
					message = "Service search error";
					break;
			}

			app.showError(new Exception(message));
			return;
		}

		try {

			// 0 requests no authentication and no encryption, and false means this end need not be
			// master.
			String url = service.getConnectionURL(0, false);
			connection = (StreamConnection)Connector.open(url);

			input = connection.openDataInputStream();
			output = connection.openDataOutputStream();

		} catch(Exception e) {

			// What was opened before the failure is closed again.
			app.showError(e);
			close();
			return;
		}

		// Reached only once the connection and both streams are open.
		app.startSearching();
	}

	public final void run() {

		devices = new Vector(2, 2);

		try {

			LocalDevice local = LocalDevice.getLocalDevice();
			DiscoveryAgent agent = local.getDiscoveryAgent();

			// Returns at once; devices arrive later through deviceDiscovered and inquiryCompleted
			// on this object.
			agent.startInquiry(DiscoveryAgent.GIAC, this);

		} catch(BluetoothStateException bse) {

			app.showError(bse);
		}
	}

	final void cancelInquiry() {

		try {

			LocalDevice local = LocalDevice.getLocalDevice();
			DiscoveryAgent agent = local.getDiscoveryAgent();

			// If the local device cannot be obtained, the failure is dropped and nothing is shown.
			agent.cancelInquiry(this);

		} catch(BluetoothStateException bse) {}
	}

	final void connectTo(final int selected) {

		// selected must be an index from the list shown by inquiryCompleted.
		final RemoteDevice device = (RemoteDevice) devices.elementAt(selected);
		service = null;

		// The search runs on its own thread, and its results come back through this object's
		// listener methods.
		new Thread() {

			public final void run() {

				UUID u[] = new UUID[1];
				u[0] = new UUID("8A20D92E5B20A34391378CCA729B3BF0", false);

				try {

					LocalDevice local = LocalDevice.getLocalDevice();
					DiscoveryAgent agent = local.getDiscoveryAgent();

					agent.searchServices(null, u, device, ClientConnection.this);

				} catch(BluetoothStateException bse) {

					app.showError(bse);
				}

			}
		}.start();
	}

	final int readInt() {

		// On an IOException the error is shown and 0 is returned.
		int data = 0;
		try {

			data = input.readInt();

		} catch(IOException ioe) {

			app.showError(ioe);
		}

		return data;
	}

	final void receiveMoves(final GameScreen gs) {

		// Each call reads exactly one move, blocking on a new thread; another call is needed for
		// the next move.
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

				// Runs on the reading thread, not the display thread.
				gs.onRemoteMove(moveData);
			}
		}.start();
	}

	/**
	 * Closes what serviceSearchCompleted has opened.
	 */
	final void close() {

		// Set first, so a read that fails because of this close shows no error.
		closed = true;

		try {

			if(input != null)
				input.close();
			if(output != null)
				output.close();
			if(connection != null)
				connection.close();

		} catch(IOException ioe) {

			app.showError(ioe);
		}
	}

	/**
	 * Returning false makes GameScreen give this end the second player.
	 */
	final boolean isHost() { return false; }

}
