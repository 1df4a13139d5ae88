/*
 * Drives the MIDlet in MicroEmulator's window-less phone the way a user does. start launches the
 * MIDlet and waits for the game screen. press finds a soft key of the current screen by its label
 * and passes it to the display's commandAction. The form helpers chain: submit is open followed by
 * enter. Every wait goes through await, which polls every 20 ms and gives up after 20 s. gameLoops
 * counts threads by reading their stacks, not by asking GameCanvas.
 */
package unnamed;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

// Drives the MIDlet in MicroEmulator's window-less phone the way a user does: soft keys and fields.
final class Phone {
    static final String OK = "\u786e\u5b9a";
    static final String BACK = "\u8fd4\u56de";
    static final String REGISTER = "\u8054\u7f51\u6ce8\u518c";
    static final String LOGIN = "\u767b\u9646\u4e0b\u8f7d";

    static GameCanvas start() {
        // The JAD properties come from stubs/local.jad, the same file TransferTest reads
        // Server-Host from.
        Headless.main(new String[] {"--appclassloader", "system", "lordelin.MIDletApp", "--propertiesjad", "stubs/local.jad"});
        // Also waiting for exactly one loop means every test starts with the game loop running.
        await("the game screen", () -> current() instanceof GameCanvas && gameLoops() == 1);
        return (GameCanvas) current();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static void press(String label) {
        // Only the current screen's commands are searched, so a label that screen lacks fails with
        // an AssertionError naming the screen.
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command command = ((CommandUI) commands.elementAt(i)).getCommand();
            if (command.getLabel().equals(label)) {
                display().commandAction(command, current());
                return;
            }
        }
        throw new AssertionError("no soft key " + label + " on " + current());
    }

    // Opens a form from the game screen, types the number and password and presses OK.
    static Form submit(String formCommand, String number, String password) {
        return enter(open(formCommand), number, password);
    }

    static Form open(String formCommand) {
        press(formCommand);
        await("the form", () -> current() instanceof Form);
        return (Form) current();
    }

    /**
     * The form must be showing its input fields: index 0 is the number field and index 1 the
     * password field, and any other item there throws ClassCastException.
     */
    static Form enter(Form form, String number, String password) {
        ((TextField) form.get(0)).setString(number);
        ((TextField) form.get(1)).setString(password);
        press(OK);
        return form;
    }

    // Waits for the form to show the item of that label, and gives its text.
    static String awaitItem(Form form, String label) {
        // Requiring the form to be current means an item on a form that is no longer shown does
        // not count.
        await(label, () -> current() == form && item(form, label) != null);
        return item(form, label).getText();
    }

    private static StringItem item(Form form, String label) {
        for (int i = 0; i < form.size(); i++) {
            // label is compared first because unlabelled items return a null label.
            if (label.equals(form.get(i).getLabel())) {
                // The cast assumes the labelled item is a StringItem, so an item of another type
                // with that label throws.
                return (StringItem) form.get(i);
            }
        }
        return null;
    }

    static Alert awaitAlert() {
        await("an alert", () -> current() instanceof Alert);
        return (Alert) current();
    }

    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before the clock, so a condition that is already true returns
        // without sleeping.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; current: " + current());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // How many threads are inside the game loop.
    static int gameLoops() {
        int loops = 0;
        // A thread counts as long as a GameCanvas.run frame is on its stack. A loop still in its
        // 100 ms sleep therefore counts until it wakes and sees the loop field changed.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(GameCanvas.class.getName()) && frame.getMethodName().equals("run")) {
                    loops++;
                }
            }
        }
        return loops;
    }
}
