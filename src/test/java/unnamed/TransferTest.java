/*
 * Tests AccountForm's uploads and downloads against a local server process, and leaves the display
 * code to GameTest. Once for the class, startServer writes a temporary accounts file and runs
 * stubs/ServerStandIn.java on the port named by Server-Host in stubs/local.jad. It then waits
 * until that port accepts connections, and stopServer kills the process after all tests. Before
 * each test the MIDlet is started again. The accounts file is shared, so one test's upload stays
 * visible to the tests that follow.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Jobs 4 to 7: AccountForm against the stand-in of the game's server, started as the README starts it.
public class TransferTest {
    private static final String DONE = "\u4f20\u8f93\u5b8c\u6bd5";
    private static final String PROMPT = "\u63d0\u793a\u4fe1\u606f:";
    private static File accounts;
    private static Process server;
    private GameCanvas canvas;

    @BeforeClass
    public static void startServer() throws Exception {
        Properties jad = new Properties();
        jad.load(new FileInputStream("stubs/local.jad"));
        // Server-Host must have the form host:port. host[0] is used to connect and host[1] is
        // passed as the port.
        String[] host = jad.getProperty("Server-Host").split(":");
        accounts = File.createTempFile("accounts", ".txt");
        // Each line holds a number, a password and data, separated by tabs. The second account's
        // data is refused by importData, and the third is the one the overwrite test replaces.
        Files.write(accounts.toPath(), Arrays.asList("01390000000\tkept1\t5,500,50,5", "01390000001\tbroken\tnot,data", "01390000003\tkept3\t3,3,3,3"));
        server = new ProcessBuilder("java", "stubs/ServerStandIn.java", host[1], accounts.getPath())
                .redirectErrorStream(true).redirectOutput(new File("target/stand-in.log")).start();
        Phone.await("the stand-in", () -> {
            try (Socket socket = new Socket(host[0], Integer.parseInt(host[1]))) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        // If another program already held the port, the connect would succeed. The server would
        // then fail to bind and exit, and this check catches that.
        assertTrue("the stand-in took the port", server.isAlive());
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void startGame() {
        canvas = Phone.start();
    }

    private static List<String> lines(File file) throws Exception {
        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    }

    private void okResumesTheGame() {
        Phone.press(Phone.OK);
        // After a finished transfer, OK must lead back to the canvas with exactly one running
        // loop.
        Phone.await("the game screen", () -> Phone.current() == canvas && Phone.gameLoops() == 1);
    }

    @Test
    public void registerUploadsTheExportedData() throws Exception {
        Form form = Phone.submit(Phone.REGISTER, "01380013800", "new1");
        Phone.await("the gauge", () -> form.size() == 2 && form.get(1) instanceof Gauge);
        Gauge gauge = (Gauge) form.get(1);
        assertTrue(Phone.awaitItem(form, DONE).startsWith("\u8c22\u8c22\u652f\u6301"));
        assertEquals(100, gauge.getValue());
        // The stored line must equal the number, the password and exportData's text, which shows
        // the upload sends exportData.
        assertTrue(lines(accounts).contains("01380013800\tnew1\t" + canvas.exportData()));
        okResumesTheGame();
    }

    @Test
    public void registerOverAStoredAccountAsksFirst() throws Exception {
        // This number and password are already in the file, so the check asks before overwriting.
        Form form = Phone.submit(Phone.REGISTER, "01390000003", "kept3");
        assertTrue(Phone.awaitItem(form, PROMPT).startsWith("\u60a8\u8f93\u5165"));
        // Back from the prompt must return to the input fields, still filled in. OK then submits
        // again, and OK on the repeated prompt uploads.
        Phone.press(Phone.BACK);
        assertTrue(form.get(0) instanceof TextField);
        Phone.press(Phone.OK);
        Phone.awaitItem(form, PROMPT);
        Phone.press(Phone.OK);
        Phone.awaitItem(form, DONE);
        assertTrue(lines(accounts).contains("01390000003\tkept3\t" + canvas.exportData()));
        okResumesTheGame();
    }

    @Test
    public void loginBringsTheStoredAttributes() {
        Form form = Phone.submit(Phone.LOGIN, "01390000000", "kept1");
        assertEquals("\u8c22\u8c22\u652f\u6301\uff0c\u5c5e\u6027\u5df2\u7ecf\u63a5\u7eed\uff0c\u8bf7\u5f00\u59cb\u65b0\u6e38\u620f\u3002", Phone.awaitItem(form, DONE));
        okResumesTheGame();
        // The attributes must be the stored data of the first account.
        assertEquals("5,500,50,5", canvas.exportData());
    }

    @Test
    public void loginRefusesAWrongPasswordAndWrongData() {
        // The number exists but this password does not match, so the account is not found and the
        // login is refused.
        Form form = Phone.submit(Phone.LOGIN, "01390000001", "wrong");
        assertTrue(Phone.awaitItem(form, PROMPT).startsWith("\u62b1\u6b49"));
        Phone.press(Phone.OK);
        assertTrue(form.get(0) instanceof TextField);

        // The password is right this time, but the stored data "not,data" has letters, so
        // importData refuses it and the attributes keep their starting values.
        Phone.enter(form, "01390000001", "broken");
        assertEquals("\u5c5e\u6027\u6570\u636e\u4e0d\u6b63\u786e\uff0c\u6e38\u620f\u63a5\u7eed\u5931\u8d25\u3002", Phone.awaitItem(form, DONE));
        okResumesTheGame();
        assertEquals("1,100,10,10", canvas.exportData());
    }

    @Test
    public void fieldChecksSendNothing() {
        Form form = Phone.open(Phone.REGISTER);
        // Each row gives a number, a password and the digit the alert title must end with. The
        // rows are an empty number, a number of ten digits where the valid ones have eleven, and a
        // password containing a space.
        String[][] cases = {{"", "abc", "4"}, {"0138001380", "abc", "2"}, {"01380013800", "ab c", "3"}};
        for (String[] typed : cases) {
            Phone.enter(form, typed[0], typed[1]);
            assertEquals("\u9519\u8befp" + typed[2], Phone.awaitAlert().getTitle());
            // The alert's key is labelled plain "OK", not Phone.OK.
            Phone.press("OK");
            Phone.await("the fields", () -> Phone.current() == form && form.get(0) instanceof TextField);
        }
    }

    @Test
    public void backDuringATransferCancelsIt() {
        // The third column is the end of the expected cancel text for each direction. The register
        // number is not in the file, so the upload check passes and the upload starts.
        String[][] transfers = {{Phone.REGISTER, "01390000002", "\u4e0a\u4f20."}, {Phone.LOGIN, "01390000000", "\u4e0b\u8f7d."}};
        for (String[] transfer : transfers) {
            Form form = Phone.submit(transfer[0], transfer[1], "kept1");
            // Back is pressed straight after OK so that it arrives while the transfer is still
            // running.
            Phone.press(Phone.BACK);
            assertEquals("\u7528\u6237\u53d6\u6d88" + transfer[2], Phone.awaitAlert().getString());
            Phone.press("OK");
            Phone.await("the fields", () -> Phone.current() == form);
            // The second Back leaves the fields through onRegisterBack or onLoginBack, which
            // return to the canvas.
            Phone.press(Phone.BACK);
            Phone.await("the game screen", () -> Phone.current() == canvas);
        }
    }
}
