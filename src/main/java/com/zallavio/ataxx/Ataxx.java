/*
 * Runs the app's screen flow from a single commandAction dispatcher that first checks which screen
 * raised a command and then which command it was. The usual path is main menu, then mode list,
 * then grid list, then the game canvas. The Bluetooth mode adds a color list: Blue picks a grid
 * size and hosts, while Red searches for devices and connects. The connection objects are handed
 * this MIDlet, and startHosting, startSearching, showDevices and showError move the screens
 * forward once a link exists. The state field lets startApp tell a first launch from a resume
 * after pauseApp.
 */
package com.zallavio.ataxx;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet class that controls all the high-level app functions.
 */
public final class Ataxx extends MIDlet implements CommandListener {
    /**
     * The one Display for this MIDlet; every screen change goes through setCurrent on it.
     */
    private Display display;

    // Menu stuff
    private SplashCanvas mainMenu;
    private List modeList;
    private List gridList;
    private List colorList;
    /**
     * Rebuilt by each showDevices call, so its indices follow the order of the Vector it was
     * filled from.
     */
    private List deviceList;
    private Form helpForm;
    private Form bluetoothHelpForm;
    private Form aboutForm;
    /**
     * The waiting and search forms are rebuilt each time they are shown, and commandAction matches
     * them by reference.
     */
    private Form waitingForm;
    private Form searchForm;

    // Game canvas
    private GameScreen gameCanvas;

    // Bluetooth connections
    private ClientConnection bluetoothClient;
    /**
     * Stays null until Blue picks a grid size in Bluetooth mode.
     */
    private ServerConnection bluetoothHost;

    // App state
    private int state;
    /**
     * Index in modeList: 0 is Human vs AI, 1 is Bluetooth, 2 is the demo. It is passed unchanged
     * to GameScreen.
     */
    private int gameMode;
    /**
     * Either 5, 6 or 7, taken from the grid list, or on the Red side read from the host.
     */
    private int gridSize;

    // Commands
    private Command backCommand = new Command("Back", Command.BACK, 2);
    private Command exitCommand = new Command("Exit", Command.EXIT, 4);
    private Command helpCommand = new Command("Help", Command.HELP, 3);
    private Command aboutCommand = new Command("About", Command.HELP, 5);
    private Command newGameCommand = new Command("New Game",
            Command.OK, 1);
    private Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);

    /**
     * Lifecycle markers that startApp and pauseApp use to tell a first start from a resume.
     */
    private static final int STATE_INITIAL = 0x00;
    private static final int STATE_RUNNING = 0x01;
    private static final int STATE_PAUSED  = 0x02;

    /**
     * Sets up the main menu and the game mode and grid size lists.
     */
    public Ataxx() {
        state = STATE_INITIAL;

        display = Display.getDisplay(this);
        mainMenu = new SplashCanvas();

        mainMenu.addCommand(newGameCommand);
        mainMenu.addCommand(exitCommand);
        mainMenu.addCommand(helpCommand);
        mainMenu.addCommand(aboutCommand);
        mainMenu.setCommandListener(this);

        modeList = new List("Choose one", Choice.IMPLICIT,
                    new String[]{"Human vs AI",
                                 "Over Bluetooth",
                                 "AI1 vs AI2 (Demo)"}, null);
        modeList.addCommand(backCommand);
        modeList.setCommandListener(this);

        gridList = new List("Grid Size", Choice.IMPLICIT,
                    new String[]{"5x5","6x6","7x7"}, null);
        gridList.addCommand(backCommand);
        gridList.setCommandListener(this);
    }

    /**
     * Called by the J2ME framework to indicate that the MIDlet should
     * start running.
     */
    protected final void startApp() {
        // startApp runs at first launch and again after each pause. Only the first run shows the
        // menu, and only a paused app with a game resumes it.
        if(state == STATE_INITIAL)
            display.setCurrent(mainMenu);
        else if(state == STATE_PAUSED && gameCanvas != null)
            gameCanvas.resume();


        // Set after the checks above so that the next pause and start pair is seen as a resume.
        state = STATE_RUNNING;
    }

    /**
     * Called by the J2ME framework to indicate that the MIDlet should
     * pause.
     */
    protected final void pauseApp() {
        // The state is recorded even with no game, so a later startApp does not show the menu
        // again.
        state = STATE_PAUSED;

        if(gameCanvas != null)
            gameCanvas.pause();
    }

    /**
     * Called by the J2ME framework to indicate that the MIDlet should
     * prepare to be destroyed or exited.
     */
    protected final void destroyApp(boolean unconditional) {
    }

    /**
     * Called by the J2ME framework to signal command events, such as
     * the pressing of a button.
     */
    public final void commandAction(Command c, Displayable d) {
        if(d == gameCanvas) {
            // A select command on the game screen is fed to the canvas as a FIRE key press, so
            // both inputs act the same way.
            if(c == List.SELECT_COMMAND)
                gameCanvas.keyPressed(gameCanvas.getKeyCode(Canvas.FIRE));
            else if(c == exitCommand) {
                // The game is stopped before the menu is shown, but gameCanvas keeps its
                // reference.
                gameCanvas.stop();
                display.setCurrent(mainMenu);
            }
        }
        else if(d == mainMenu) {
            if(c == newGameCommand)
                display.setCurrent(modeList);
            else if(c == exitCommand) {
                // destroyApp is empty here, so notifyDestroyed is what ends the MIDlet.
                destroyApp(false);
                notifyDestroyed();
            }
            else if(c == helpCommand) {
                // Built on demand. The Back handler sets it to null, so each visit gets a new
                // form.
                if(helpForm == null)
                    helpForm = createHelpForm();
                display.setCurrent(helpForm);
            }
            else if(c == aboutCommand) {
                if(aboutForm == null)
                    aboutForm = createAboutForm();
                display.setCurrent(aboutForm);
            }
        }
        else if(d == modeList) {
            if(c == List.SELECT_COMMAND) {
                gameMode = modeList.getSelectedIndex();

                // Bluetooth mode asks for a color first, because only the Blue side picks the grid
                // size.
                if(gameMode == 1) {
                    // Created once and kept, because the Back, Cancel, error and no-device paths
                    // all return to it.
                    if(colorList == null) {
                        colorList = new List("Choose a color",
                            Choice.IMPLICIT, new String[]{"Blue Player",
                            "Red Player"}, null);
                        colorList.addCommand(backCommand);
                        colorList.addCommand(helpCommand);
                        colorList.setCommandListener(this);
                    }

                    display.setCurrent(colorList);
                }
                else
                    display.setCurrent(gridList);
            }
            else if(c == backCommand)
                display.setCurrent(mainMenu);
        }
        else if(d == colorList) {
            if(c == List.SELECT_COMMAND) {
                // Index 0 (Blue) goes on to pick a grid size and host. Index 1 (Red) starts a
                // device search and later takes the grid size from the host.
                switch(colorList.getSelectedIndex()) {
                    case 0:
                        display.setCurrent(gridList);
                        break;
                    case 1:
                        // The search form is shown before the client is created, so the progress
                        // gauge is visible during the inquiry.
                        searchForm = createSearchForm();
                        display.setCurrent(searchForm);

                        bluetoothClient = new ClientConnection(this);
                        break;
                }
            }
            else if(c == backCommand)
                display.setCurrent(modeList);
            else if(c == helpCommand) {
                bluetoothHelpForm = createBluetoothHelpForm();
                display.setCurrent(bluetoothHelpForm);
            }
        }
        else if(d == gridList) {
            if(c == List.SELECT_COMMAND) {
                // Maps list index to side length. For example, "6x6" at index 1 gives 1 + 5 = 6.
                gridSize = gridList.getSelectedIndex() + 5;

                // Local modes start at once with no peer. Bluetooth Blue waits for Red on a new
                // ServerConnection.
                if(gameMode != 1)
                    startGame(null);
                else {
                    waitingForm = createWaitingForm();
                    display.setCurrent(waitingForm);

                    bluetoothHost = new ServerConnection(this);
                }
            }
            else if(c == backCommand)
                display.setCurrent(modeList);
        }
        else if(d == deviceList) {
            if(c == List.SELECT_COMMAND) {
                // Removing the select command stops further picks from this list, so connectTo
                // runs once for it.
                deviceList.removeCommand(List.SELECT_COMMAND);
                // The index matches the device order because showDevices appended names in Vector
                // order.
                bluetoothClient.connectTo(deviceList.getSelectedIndex());
            }
            else if(c == backCommand)
                display.setCurrent(colorList);
        }
        else if(d == waitingForm) {
            if(c == cancelCommand) {
                // Closing the host before leaving drops the pending wait for Red.
                bluetoothHost.close();
                display.setCurrent(colorList);
            }
        }
        else if(d == searchForm) {
            if(c == cancelCommand) {
                // Stops the device inquiry before going back to the color choice.
                bluetoothClient.cancelInquiry();
                display.setCurrent(colorList);
            }
        }
        else if(d == helpForm) {
            if(c == backCommand) {
                display.setCurrent(mainMenu);
                // Dropping the form lets the next Help press build a new one.
                helpForm = null;
            }
        }
        else if(d == aboutForm) {
            if(c == backCommand) {
                display.setCurrent(mainMenu);
                aboutForm = null;
            }
        }
        else if(d == bluetoothHelpForm) {
            if(c == backCommand) {
                display.setCurrent(colorList);
                bluetoothHelpForm = null;
            }
        }
    }

    /**
     * Sends the grid size to the peer before the game starts, because the Red side reads it in
     * startSearching to size its own board.
     */
    final void startHosting() {
        bluetoothHost.sendInt(gridSize);
        startGame(bluetoothHost);
    }

    final void startSearching() {
        // The size must be read before startGame, because GameScreen is built with it.
        gridSize = bluetoothClient.readInt();
        startGame(bluetoothClient);
    }

    /**
     * The alert has no timeout and stays until dismissed. After it, the display returns to the
     * color list.
     */
    final void showError(Exception e) {
        Alert alert = new Alert("Error", e.toString(), null,
                                    AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);

        display.setCurrent(alert, colorList);
    }

    /**
     * Shows a pick list when the inquiry did not fail and found at least one device. Otherwise it
     * shows an info alert and returns to the color list.
     */
    final void showDevices(int reporttype, Vector deviceList) {
        if(reporttype != DiscoveryListener.INQUIRY_ERROR &&
           !deviceList.isEmpty()) {
            // Replaces any list left from an earlier search. The parameter of the same name
            // shadows this field, hence the explicit this.
            this.deviceList = new List("Select a device:", Choice.IMPLICIT);
            this.deviceList.addCommand(backCommand);
            this.deviceList.setCommandListener(this);

            for(int i = 0; i < deviceList.size(); i++) {
                RemoteDevice device =
                    (RemoteDevice)deviceList.elementAt(i);
                String name = null;

                try {
                    // Passing false uses a name already known where possible instead of forcing a
                    // new query. Failures and missing names both fall back to a placeholder.
                    name = device.getFriendlyName(false);
                } catch(IOException ioe) { }
                if(name == null)
                    name = "<Unnamed device>";

                this.deviceList.append(name, null);
            }

            display.setCurrent(this.deviceList);
        }
        else {
            // No timeout is set here, so the alert uses the default and then shows the color list.
            Alert alert = new Alert("Device Search", "No devices found",
                                        null, AlertType.INFO);

            display.setCurrent(alert, colorList);
        }
    }

    /**
     * A null peer means a local game. Otherwise the peer is the host or client link.
     */
    private void startGame(PeerLink peer) {
        gameCanvas = new GameScreen(this, gameMode, peer, gridSize);
        gameCanvas.addCommand(exitCommand);
        gameCanvas.setCommandListener(this);
        display.setCurrent(gameCanvas);
    }

    /**
     * Gives the rules and key controls. Back returns to the main menu.
     */
    private Form createHelpForm() {
        Form form = new Form("How to Play");
        form.append(new StringItem(null,
                        "At the start each player has two pieces. "
                       +"Players take turns moving their pieces. "
                       +"A player can select his/her piece and place it "
                       +"in a cell that is either 1 step or 2 steps away "
                       +"in any direction.\n\n"
                       +"If the new location is 1 step away, a new piece "
                       +"is placed. If it's 2 steps away, the piece is moved."
                       +"\n\n"
                       +"In any case, all opponent's pieces present in the "
                       +"neighbouring 8 cells of the new location will "
                       +"be converted to the player's color."
                       +"\n\n"
                       +"When no more moves are possible, the player with the "
                       +"most pieces wins."
                       +"\n\n"
                       +"Controls:\n"
                       +"Use the FIRE key to select a piece, use the arrow "
                       +"keys to move the selection, and move the piece "
                       +"using the FIRE key."
                       ));
        form.addCommand(backCommand);
        form.setCommandListener(this);

        return form;
    }

    /**
     * Built on every Help press from the color list. Back returns to that list.
     */
    private Form createBluetoothHelpForm() {
        Form form = new Form("Bluetooth Help");
        form.append(new StringItem(null,
                        "One of the players should select \"Blue Player\" "
                      + "and proceed to select the grid size."
                      + "\n\n"
                      + "Now the other player should select \"Red Player\". "
                      + "After the device search is complete, select the "
                      + "Blue Player's device from the list."
                      + "\n\n"
                      + "The Blue Player starts the game."
                       ));
        form.append(new StringItem("Note:", "On some devices, bluetooth should "
                      + "be switched on manually before starting the game."));
        form.addCommand(backCommand);
        form.setCommandListener(this);

        return form;
    }

    /**
     * Back returns to the main menu and drops this form.
     */
    private Form createAboutForm() {
        Form form = new Form("About mAtaxx");
        form.append(new StringItem(null,
                        "mAtaxx v.2.0\n"
                       +"Copyright (c) 2007 Sam Sample\n"
                       +"mAtaxx is freeware\n"
                       +"\n"
                       +"Send bug reports to bugs@mataxx.example."
                       ));
        form.addCommand(backCommand);
        form.setCommandListener(this);

        return form;
    }

    /**
     * The only command is Cancel, which closes the host and returns to the color list.
     */
    private Form createWaitingForm() {
        Form form = new Form(null);
        form.append(new StringItem(null,
                                   "Waiting for Red Player to connect..."));
        form.addCommand(cancelCommand);
        form.setCommandListener(this);

        return form;
    }

    /* Construct the Form that will be used for
     * searching for the host. */
    private Form createSearchForm() {
        // The gauge runs with no end value while the inquiry lasts. Cancel stops the inquiry.
        Form form = new Form(null);
        form.append(new Gauge("Searching for devices...", false,
                              Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
        form.addCommand(cancelCommand);
        form.setCommandListener(this);

        return form;
    }
}
