package com.ea.game;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Creates the game on the first startApp and resumes it on later calls that follow pauseApp.
 */
public class NBAMIDlet extends MIDlet implements CommandListener {

    private String errorMessage;
    private Display display;
    private GameCanvas gameCanvas;
    private Alert errorAlert;

    public NBAMIDlet() {
        errorMessage = "no error string set";
    }

    // set up the GameCanvas, and let it roll
    public void startApp() {
        // A null display marks the first start; later calls only show the canvas again and resume.
        if (display == null) {
            ResourceManager.init();
            display = Display.getDisplay(this);
            gameCanvas = new GameCanvas(this, display);

            gameCanvas.start(); //start the game
            display.setCurrent(gameCanvas);
        } else if (gameCanvas != null) {
            //resume our game canvas
            display = Display.getDisplay(this);
            display.setCurrent(gameCanvas);
            GameCanvas.resume();
        }
    }

    public void pauseApp() {
        if (gameCanvas != null) {
            // The null check covers a pause that arrives before the canvas exists or after
            // destroyApp.
            GameCanvas.pause();
        }
    }

    // clean up resources and shut down the game
    public void destroyApp(boolean unconditional) {
        // The canvas is stopped before the reference is dropped, so a later pauseApp does nothing.
        if (gameCanvas != null) {
            gameCanvas.stop();
            gameCanvas = null;
        }

        notifyDestroyed();
    }

    //display an error message on the screen
    public final void showError(int error) {
        // Error 0 exits at once; any other code shows an alert and exits when it is dismissed.
        if (error != 0) {
            errorAlert = new Alert("Error (" + error + ")",
                    "Reboot your handset then restart the game. Error:" + error + " " + errorMessage,
                    null, AlertType.ERROR);
            // -2 is Alert.FOREVER, so the alert stays until dismissed and DISMISS_COMMAND reaches
            // commandAction.
            errorAlert.setTimeout(-2);
            errorAlert.setCommandListener(this);
            display.setCurrent(errorAlert);
        } else {
            destroyApp(false);
        }
    }

    //close the MIDlet when the error alert is dismissed
    public void commandAction(Command command, Displayable displayable) {
        if (displayable == errorAlert && // it was our alert
                command == Alert.DISMISS_COMMAND) { // and it was the dismiss command
            destroyApp(false); // destroy the MIDlet
        }
    }
}
