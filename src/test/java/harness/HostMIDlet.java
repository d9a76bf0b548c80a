package harness;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** An empty MIDlet: it only gives tests of the game's lower layer a MIDlet class loader and a display to run in. */
public class HostMIDlet extends MIDlet {
    protected void startApp() {
        // Creates this MIDlet's Display, so that callSerially and key events have one to go
        // through.
        Display.getDisplay(this);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
