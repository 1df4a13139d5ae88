/*
 * Tests the game screen with the MIDlet started in MicroEmulator's window-less phone. Before each
 * test, Phone.start launches the MIDlet again and stores its GameCanvas in canvas. Tests then
 * paint the canvas, pause and start the MIDlet, press soft keys and feed importData. Loop checks
 * use Phone.gameLoops, which counts threads inside GameCanvas.run, so they test the loop and shows
 * handling in GameCanvas.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import lordelin.MIDletApp;

// Jobs 1, 2, 3 and 8: the MIDlet started in MicroEmulator's window-less phone.
public class GameTest {
    private GameCanvas canvas;

    @Before
    public void startGame() {
        canvas = Phone.start();
    }

    @Test
    public void startShowsTheAttributesOnAClearedScreen() {
        final List<String> drawn = new ArrayList<String>();
        // setColor is ignored, and the other two calls record what was drawn. paint fills the
        // whole screen before drawing the text, so the list must hold exactly those two entries in
        // that order.
        canvas.paint(new Graphics() {
            public void setColor(int rgb) {
            }

            public void fillRect(int x, int y, int width, int height) {
                drawn.add("cleared " + width + "x" + height);
            }

            public void drawString(String text, int x, int y, int anchor) {
                drawn.add(text);
            }
        });
        // The expected text is the exportData output of the starting attributes {1, 100, 10, 10},
        // joined by commas.
        assertEquals("[cleared " + canvas.getWidth() + "x" + canvas.getHeight() + ", \u5c5e\u6027: 1,100,10,10]", drawn.toString());
    }

    @Test
    public void pauseEndsTheLoopAndResumeRunsOneAgain() throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        access.pauseApp();
        // The test waits rather than asserting at once, because a loop only sees the cleared loop
        // field after its current 100 ms sleep.
        Phone.await("the loop to end", () -> Phone.gameLoops() == 0);
        access.startApp();
        // The pause gives a second loop time to start, so a duplicate would be counted instead of
        // slipping past.
        Thread.sleep(500);
        assertEquals(1, Phone.gameLoops());
        assertSame(canvas, Phone.current());
    }

    @Test
    public void exitQuits() {
        // The label is the same escape sequence as EXIT_COMMAND in GameCanvas.
        Phone.press("\u9000\u51fa");
        assertNull(MIDletApp.instance);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MIDletApp);
        Phone.await("the loop to end", () -> Phone.gameLoops() == 0);
    }

    @Test
    public void backFromEitherFormResumesTheGame() throws Exception {
        // Both forms run on the same canvas in turn. Each pass must end with exactly one loop, or
        // the next pass would start from a different state.
        for (String form : new String[] {Phone.REGISTER, Phone.LOGIN}) {
            Phone.open(form);
            Phone.await("the loop to end behind the form", () -> Phone.gameLoops() == 0);
            Phone.press(Phone.BACK);
            // Back reaches showGame, which starts a new thread through resume before it sets the
            // canvas current.
            Phone.await("the game screen", () -> Phone.current() == canvas);
            Thread.sleep(300);
            assertEquals(1, Phone.gameLoops());
        }
    }

    @Test
    public void importDataTakesOnlyTheExportedForm() {
        assertTrue(canvas.importData("2,250,30,4"));
        assertEquals("2,250,30,4", canvas.exportData());
        // The refused inputs fail as follows. An empty string ends at once on the final comma that
        // importData adds, because end == start. "1,2,3" and "1,2,3,4,5" break the count of four.
        // ",," and a trailing comma each give an empty field. '-', 'x' and a space are neither
        // digits nor commas. 99999999999 is over the int range, so parseInt throws.
        String[] refused = {"", "1,2,3", "1,2,3,4,5", "1,2,,4", "1,2,3,4,", "1,-2,3,4", "1,2,3,4x", "1, 2,3,4", "1,2,3,99999999999"};
        for (String data : refused) {
            assertFalse(data, canvas.importData(data));
            // attributes is replaced only after four numbers parse, so each refusal leaves the
            // previous import in place.
            assertEquals(data, "2,250,30,4", canvas.exportData());
        }
    }
}
