/*
 * Collects a phone number and password, checks them locally, then runs an HTTP exchange on a
 * worker thread that either uploads exported game data (register mode) or downloads data and
 * imports it (login mode). The state field records which screen is showing, and commandAction uses
 * it to decide what OK and Back do; startTransfer sets checkFirst and starts the thread that
 * executes run. Every path through run ends on one of three screens: the result screen, the
 * overwrite prompt, or an error alert that leads back to input. The constructor adds no items or
 * commands, so showInputFields must be called to show the first screen.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import lordelin.MIDletApp;

// Form for managing user account operations (registration, updating progress or signing in to existing account)
public final class AccountForm extends Form implements CommandListener, Runnable {
    /**
     * The state field holds one of these four values. It starts at 0, which matches none of them,
     * until showInputFields sets STATE_INPUT.
     */
    private static final byte STATE_INPUT = 0x01;
    private static final byte STATE_TRANSFER = 0x02;
    private static final byte STATE_RESULT = 0x03;
    private static final byte STATE_PROMPT = 0x04;

    // Mode flags
    static final byte MODE_REGISTER = 0x00; // Register or update progress
    static final byte MODE_LOGIN = 0x01;    // Log in to receive existing progress

    // Validation results
    private static final byte VALIDATE_OK = 0x01;
    /**
     * Each code other than VALIDATE_OK is passed to showError as its code, so it appears in the
     * alert title next to the message.
     */
    private static final byte VALIDATE_BAD_PHONE = 0x02;
    private static final byte VALIDATE_BAD_PASSWORD = 0x03;
    private static final byte VALIDATE_MISSING = 0x04;

    /**
     * Both commands are static and shared by every instance. commandAction removes both before
     * acting, and each screen method adds back the ones that screen needs.
     */
    private static final Command BACK_COMMAND = new Command("\u8fd4\u56de", Command.BACK, 1);
    private static final Command OK_COMMAND = new Command("\u786e\u5b9a", Command.OK, 0);

    /**
     * Used to show error alerts over this form and, after a finished transfer, to switch back to
     * the game canvas.
     */
    private Display display;
    /**
     * Receives Back from the input screen, with a separate callback for each mode.
     */
    private FormListener listener;
    /**
     * Supplies the game state as text for upload, imports downloaded text, and is resumed and
     * shown when the result is confirmed.
     */
    private GameCanvas dataProvider;

    /**
     * The gauge runs from 0 to 100. run moves it through fixed milestones and through byte-based
     * percentages while data is transferred.
     */
    private Gauge progressGauge = new Gauge("\u5b8c\u6210\u8fdb\u5ea6:", false, 100, 0);
    private StringItem networkNotice = new StringItem("\u7f51\u7edc\u8fde\u63a5\u63d0\u793a:", "\u5982\u679c\u5f39\u51fa\u4f7f\u7528\u7f51\u7edc\u95ee\u8be2\u6846\uff0c\u8bf7\u9009\u62e9\u2018\u662f\u2019\u540c\u610f\u63a5\u5165\u7f51\u7edc\uff0c\u63a5\u5165\u65b9\u5f0f\u9009\u62e9\u2018\u79fb\u52a8\u68a6\u7f51\u2019\u3002");
    /**
     * The field accepts at most 11 numeric characters, matching the exact length
     * validateCredentials requires. The password field caps input at 12 characters.
     */
    private TextField phoneField = new TextField("\u8f93\u5165\u624b\u673a\u53f7\u7801:", null, 11, TextField.NUMERIC);
    private TextField passwordField = new TextField("\u8f93\u5165\u9a8c\u8bc1\u5bc6\u7801:(\u4ec5\u9650\u5b57\u6bcd\u548c\u6570\u5b57)", null, 12, TextField.ANY);

    /**
     * Copied from the fields when OK is pressed on the input screen, then read by run on the
     * worker thread to build each request.
     */
    private String phone;
    private String password;

    private byte mode;
    private byte state;
    /**
     * Set by Back during a transfer and polled by the upload and download loops between chunks or
     * bytes. startTransfer resets it to false before each new thread.
     */
    private boolean cancelled;
    /**
     * Result of importData on the last download. Only login mode reads it, to pick the success or
     * failure message.
     */
    private boolean dataImported;
    /**
     * Static and set by startTransfer. It is true when the transfer starts from the input screen,
     * so register mode first asks the check page whether the account exists. It is false when the
     * user confirms the overwrite prompt, which skips that check.
     */
    private static boolean checkFirst;

    /**
     * Static and replaced by each new instance's constructor. run uses it for the check query
     * string and the upload body, and in login mode to collect the downloaded characters.
     */
    public static StringBuffer requestBuffer;

    public AccountForm(GameCanvas canvas, FormListener listener, Display display, byte mode) {
        // The form title depends on the mode, so one class serves both the register and the login
        // screen.
        super(mode == MODE_REGISTER ? "\u8054\u7f51\u6ce8\u518c" : "\u767b\u9646\u4e0b\u8f7d");
        this.dataProvider = canvas;
        this.listener = listener;
        this.display = display;
        this.mode = mode;
        requestBuffer = new StringBuffer();
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable currentForm) {
        // Removing both commands first stops a second press from acting while the next screen is
        // built. The branch below, or the method it calls, adds back whichever commands the next
        // screen needs.
        removeCommand(OK_COMMAND);
        removeCommand(BACK_COMMAND);

        if (command == BACK_COMMAND) {
            if (state == STATE_INPUT) {
                if (mode == MODE_REGISTER) {
                    listener.onRegisterBack();
                } else if (mode == MODE_LOGIN) {
                    listener.onLoginBack();
                }
            } else if (state == STATE_TRANSFER) {
                // Back during a transfer only sets the flag. The transfer loops notice it at the
                // next chunk or byte and end through showError, which returns to the input screen.
                cancelled = true;
            } else if (state == STATE_PROMPT) {
                // Back from the prompt returns to input without starting a transfer.
                showInputFields();
            }
            return;
        }

        if (command == OK_COMMAND) {
            if (state == STATE_INPUT) {
                phone = phoneField.getString();
                password = passwordField.getString();

                // For example, a 10-digit phone with password "abc" yields VALIDATE_BAD_PHONE, and
                // an alert is shown instead of a transfer.
                byte validation = validateCredentials(phone, password);
                switch (validation) {
                    case VALIDATE_OK:
                        // Passing true makes register mode check for an existing account before
                        // uploading.
                        startTransfer(true);
                        break;
                    case VALIDATE_BAD_PASSWORD:
                        showError(validation, "\u5bc6\u7801\u4ec5\u9650\u5b57\u6bcd\u548c\u6570\u5b57\u7ec4\u5408\uff0c\u4e0d\u80fd\u5305\u542b\u7a7a\u683c\u3002");
                        break;
                    case VALIDATE_BAD_PHONE:
                        showError(validation, "\u65e0\u6548\u7684\u624b\u673a\u53f7\u7801\uff0c\u8bf7\u786e\u8ba4\u3002");
                        break;
                    case VALIDATE_MISSING:
                        showError(validation, "\u624b\u673a\u53f7\u7801\u6216\u8005\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a\u3002");
                        break;
                }
                return;
            }

            if (state == STATE_RESULT) {
                // OK on the result screen hands control back to the game canvas, resuming it
                // before it is shown.
                dataProvider.resume();
                display.setCurrent(dataProvider);
                return;
            }

            if (state == STATE_PROMPT) {
                if (mode == MODE_REGISTER) {
                    // In register mode OK on the prompt confirms overwriting, so the upload
                    // restarts without the existence check. In login mode the prompt reports
                    // rejected credentials, and OK just returns to input.
                    startTransfer(false);
                    return;
                }
                showInputFields();
            }
        }
    }

    private final void clearItems() {
        // Deleting from the last index down keeps the remaining indices valid as items are
        // removed.
        for (int i = size() - 1; i >= 0; i--) {
            delete(i);
        }
    }

    /**
     * Ends a transfer: only OK is offered afterward, and pressing it goes back to the canvas.
     */
    private void showUploadResult(String result) {
        state = STATE_RESULT;
        removeCommand(BACK_COMMAND);
        addCommand(OK_COMMAND);
        clearItems();

        // result is null after an upload and holds the downloaded text after a login, so import is
        // attempted only for downloads.
        if (result != null) {
            dataImported = dataProvider.importData(result);
        }

        String message;
        if (mode == MODE_REGISTER) {
            message = "\u8c22\u8c22\u652f\u6301\uff0c\u8bf7\u7262\u8bb0\u5bc6\u7801\uff0c\u5728\u4e0b\u8f7d\u9b54\u529b\u5b9d\u8d1d\u7eed\u4f5c\u540e\u53ef\u4ee5\u7ee7\u7eed\u60a8\u7684\u5192\u9669\u5386\u7a0b.";
        } else {
            // In login mode the message depends on whether importData accepted the text.
            message = dataImported ? "\u8c22\u8c22\u652f\u6301\uff0c\u5c5e\u6027\u5df2\u7ecf\u63a5\u7eed\uff0c\u8bf7\u5f00\u59cb\u65b0\u6e38\u620f\u3002" : "\u5c5e\u6027\u6570\u636e\u4e0d\u6b63\u786e\uff0c\u6e38\u620f\u63a5\u7eed\u5931\u8d25\u3002";
        }

        append(new StringItem("\u4f20\u8f93\u5b8c\u6bd5", message));
    }

    private void showError(int code, String message) {
        // The title joins a fixed prefix with the numeric code, for example 899 for a cancelled
        // upload or an HTTP status such as 404.
        String title = new StringBuffer().append("\u9519\u8befp").append(code).toString();
        Alert alert = new Alert(title, message, null, AlertType.ERROR);
        // The alert is shown over this form and returns to it when dismissed. showInputFields then
        // rebuilds the form as the input screen, so errors raised inside run also end back at
        // input with OK and Back.
        display.setCurrent(alert, this);
        showInputFields();
    }

    private void showResult(String s) {
        showUploadResult(s);
    }

    /**
     * Sets an absolute gauge value; callers pass percentages from 0 to 100.
     */
    private void setProgress(int value) {
        progressGauge.setValue(value);
    }

    private void advanceProgress(int value) {
        progressGauge.setValue(value);
    }

    /**
     * Reached when the first reply character is 'b', either from the register check or from the
     * login request.
     */
    private void showOverwritePrompt() {
        state = STATE_PROMPT;
        removeCommand(BACK_COMMAND);
        addCommand(OK_COMMAND);
        addCommand(BACK_COMMAND);
        clearItems();

        String text;
        if (mode == MODE_REGISTER) {
            text = "\u60a8\u8f93\u5165\u7684\u53f7\u7801\u548c\u5bc6\u7801\u5df2\u5b58\u5728\uff0c\u8fd9\u5c06\u8986\u76d6\u60a8\u7684\u539f\u6709\u6570\u636e\uff0c\u8981\u8986\u76d6\u5417\uff1f ";
        } else {
            text = "\u62b1\u6b49\uff0c\u60a8\u8f93\u5165\u7684\u53f7\u7801\u6216\u5bc6\u7801\u9519\u8bef\uff0c\u8bf7\u786e\u8ba4\u3002";
        }

        append(new StringItem("\u63d0\u793a\u4fe1\u606f:", text));
    }

    /**
     * Runs on the thread from startTransfer. The finally block closes whatever stream or
     * connection the local variables still reference.
     */
    public final void run() {
        HttpConnection connection = null;
        DataInputStream inputStream = null;
        DataOutputStream outputStream = null;

        try {
            switch (mode) {
                // ==================== REGISTER / UPDATE PROGRESS (POST) ====================
                case MODE_REGISTER: {
                    // The shared buffer is cleared before building the check query so no earlier
                    // content leaks into it.
                    requestBuffer.delete(0, requestBuffer.length());

                    if (checkFirst) {
                        // The check request carries the credentials as query parameters appended
                        // to the page address.
                        requestBuffer.append("?Id=").append(phone).append("&Pass=").append(password);
                        String checkUrl = new StringBuffer()
                                .append(serverUrl("mo_2_up_check.php"))
                                .append((Object) requestBuffer)
                                .toString();

                        // At most two tries. A 'b' reply goes to the overwrite prompt, an 'a'
                        // reply leaves the loop to upload, and any other reply is retried once and
                        // then reported as error 333.
                        for (int attempt = 0; attempt < 2; attempt++) {
                            advanceProgress(10);
                            try {
                                // Each try waits six seconds before connecting; an interrupt only
                                // cuts the wait short.
                                Thread.sleep(6000L);
                            } catch (InterruptedException e) {
                            }

                            // The third argument requests timeout exceptions. These surface as
                            // IOException and end in error 1010.
                            connection = (HttpConnection) Connector.open(checkUrl, Connector.READ_WRITE, true);
                            advanceProgress(15);
                            connection.setRequestProperty("X-Online-Host", "www.service-host.example");
                            connection.setRequestMethod(HttpConnection.GET);

                            int responseCode = connection.getResponseCode();
                            advanceProgress(20);

                            // A non-200 status is shown with the status as the code and the
                            // server's reason phrase appended.
                            if (responseCode != HttpConnection.HTTP_OK) {
                                showError(responseCode,
                                        new StringBuffer()
                                                .append("\u6ca1\u6709\u54cd\u5e94\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5\u3002")
                                                .append(connection.getResponseMessage())
                                                .toString());
                                return;
                            }

                            inputStream = connection.openDataInputStream();
                            advanceProgress(25);
                            // Only the first byte of the body is read; it serves as the status
                            // character.
                            char reply = (char) inputStream.read();

                            if (reply == 'b') {
                                showOverwritePrompt();
                                return;
                            }

                            if (reply == 'a') {
                                inputStream.close();
                                connection.close();
                                break;
                            }

                            if (attempt == 1) {
                                showError(333, "\u8fd4\u56de\u4fe1\u606f\u9519\u8bef\uff0c\u8bf7\u91cd\u8bd5\u3002");
                                return;
                            }

                            inputStream.close();
                            connection.close();
                        }
                    }

                    advanceProgress(30);
                    // A null export stops before any upload request is made.
                    String progressData = dataProvider.exportData();
                    advanceProgress(35);

                    if (progressData == null) {
                        showError(-1, "\u4e0a\u4f20\u6570\u636e\u521d\u59cb\u5931\u8d25\uff0c\u8bf7\u9000\u51fa\u6e38\u620f\u518d\u8bd5\u3002");
                        return;
                    }

                    requestBuffer.delete(0, requestBuffer.length());
                    // The body is form-style: Id, Pass, Model and Datas, with each value appended
                    // as it stands.
                    requestBuffer.append("Id=").append(phone)
                            .append("&Pass=").append(password)
                            .append("&Model=").append("21/NokiaN73")
                            .append("&Datas=").append(progressData);
                    advanceProgress(40);

                    for (int attempt = 0; attempt < 2; attempt++) {
                        advanceProgress(45);
                        connection = (HttpConnection) Connector.open(serverUrl("mo_2_up.php"),
                                Connector.READ_WRITE, true);
                        advanceProgress(50);

                        connection.setRequestProperty("X-Online-Host", "www.service-host.example");
                        connection.setRequestMethod(HttpConnection.POST);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        connection.setRequestProperty("Content-Length", String.valueOf(requestBuffer.length()));

                        byte[] data = requestBuffer.toString().getBytes();
                        outputStream = connection.openDataOutputStream();

                        int totalBytes = data.length;
                        int bytesSent = 0;
                        int lastProgress = 0;

                        // Send in 128-byte chunks so the upload can be cancelled
                        while (!cancelled) {
                            int remaining = totalBytes - bytesSent;
                            // For example, 300 bytes go out as chunks of 128, 128 and 44.
                            int chunkSize = remaining > 128 ? 128 : remaining;
                            outputStream.write(data, bytesSent, chunkSize);
                            bytesSent += chunkSize;

                            // The guard skips the division when the body is empty. In that case
                            // bytesSent and totalBytes are both 0 and the loop ends at the next
                            // check.
                            if (bytesSent > 0) {
                                // Maps bytes sent onto 50 to 100. With 300 bytes this gives 50 +
                                // 128*50/300 = 71, then 92, then 100; the gauge is updated only
                                // when the value changes.
                                int progress = 50 + bytesSent * 50 / totalBytes;
                                if (progress != lastProgress) {
                                    lastProgress = progress;
                                    advanceProgress(lastProgress);
                                }
                            }

                            if (bytesSent == totalBytes) {
                                break;
                            }
                        }

                        // Cancelling leaves the loop early. Error 899 then returns to input, and
                        // the finally block closes the connection and streams.
                        if (cancelled) {
                            showError(899, "\u7528\u6237\u53d6\u6d88\u4e0a\u4f20.");
                            return;
                        }

                        inputStream = connection.openDataInputStream();
                        advanceProgress(60);
                        // Only the first reply character is read: 'a' means success, 'b' and 'c'
                        // are rejections reported as 900 and 901, and anything else is retried
                        // once.
                        char reply = (char) inputStream.read();

                        if (reply == 'a') {
                            advanceProgress(100);
                            // Null tells showUploadResult there is nothing to import.
                            showResult(null);
                            break;
                        }

                        if (reply == 'b') {
                            showError(900, "\u4e0a\u4f20\u65f6\u7f51\u7edc\u4e2d\u65ad\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5.");
                            break;
                        }

                        if (reply == 'c') {
                            showError(901, "\u4e0a\u4f20\u7684\u6570\u636e\u957f\u5ea6\u4e0d\u7b26\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5.");
                            break;
                        }

                        // After the first unknown reply the streams and connection are closed and
                        // the whole POST is sent again. A second unknown reply gives error 333.
                        if (attempt == 0) {
                            connection.close();
                            outputStream.close();
                            inputStream.close();
                        } else if (attempt == 1) {
                            showError(333, "\u8fd4\u56de\u4fe1\u606f\u9519\u8bef\uff0c\u8bf7\u91cd\u8bd5\u3002");
                            return;
                        }
                    }

                    break;
                }

                // ==================== LOGIN / DOWNLOAD ====================
                case MODE_LOGIN: {
                    // Login builds its query in a local buffer, leaving requestBuffer free to
                    // collect the downloaded data.
                    StringBuffer loginParams = new StringBuffer();
                    loginParams.append("?Id=").append(phone).append("&Pass=").append(password);
                    String loginUrl = new StringBuffer()
                            .append(serverUrl("mo_2_down.php"))
                            .append((Object) loginParams)
                            .toString();

                    int expectedLength = 0;

                    for (int attempt = 0; attempt < 2; attempt++) {
                        advanceProgress(10);
                        try {
                            Thread.sleep(6000L);
                        } catch (InterruptedException e) {
                        }

                        // Opened read-only, since only a GET is sent.
                        connection = (HttpConnection) Connector.open(loginUrl, Connector.READ, true);
                        connection.setRequestProperty("X-Online-Host", "www.service-host.example");
                        connection.setRequestMethod(HttpConnection.GET);

                        int responseCode = connection.getResponseCode();
                        if (responseCode != HttpConnection.HTTP_OK) {
                            showError(responseCode,
                                    new StringBuffer()
                                            .append("\u6ca1\u6709\u54cd\u5e94,\u8bf7\u7a0d\u5019\u518d\u8bd5")
                                            .append(connection.getResponseMessage())
                                            .toString());
                            return;
                        }

                        // 726 marks an unknown length; otherwise the leading status byte is excluded
                        int contentLength = (int) connection.getLength();
                        // For example, a Content-Length of 201 gives 200 expected data bytes after
                        // the status character.
                        expectedLength = contentLength == -1 ? 726 : contentLength - 1;

                        // Cleared before each try so a retried response does not append to the
                        // previous one.
                        requestBuffer.delete(0, requestBuffer.length());
                        inputStream = connection.openDataInputStream();
                        char reply = (char) inputStream.read();

                        // In login mode a 'b' reply means the credentials were not accepted; the
                        // prompt screen reports this.
                        if (reply == 'b') {
                            showOverwritePrompt();
                            return;
                        }

                        // On 'a' the stream stays open and positioned after the status byte for
                        // the read loop below.
                        if (reply == 'a') {
                            break;
                        }

                        if (attempt == 1) {
                            showError(333, "\u4fe1\u606f\u8fd4\u56de\u9519\u8bef\uff0c\u8bf7\u91cd\u8bd5\u3002");
                            return;
                        }

                        connection.close();
                        inputStream.close();
                    }

                    int lastByte = 0;
                    int totalRead = 0;
                    int previousProgress = 0;

                    while (!cancelled) {
                        // Reading stops at end of stream (-1) or at a zero byte. Each other byte
                        // is appended as one char, so the data is handled as single-byte text.
                        lastByte = inputStream.read();
                        if (lastByte <= 0) {
                            break;
                        }

                        requestBuffer.append((char) lastByte);
                        totalRead++;

                        if (expectedLength > 0) {
                            // Percentage of expected bytes read: 100 of 200 gives 50. When the
                            // length is unknown, progress is measured against 726.
                            int progress = totalRead * 100 / expectedLength;
                            if (progress != previousProgress) {
                                previousProgress = progress;
                                advanceProgress(previousProgress);
                            }
                        }
                    }

                    if (cancelled) {
                        showError(601, "\u7528\u6237\u53d6\u6d88\u4e0b\u8f7d.");
                        return;
                    }

                    // With a known length the byte count must match exactly; otherwise error 102
                    // shows both numbers.
                    if (expectedLength != 726 && totalRead != expectedLength) {
                        StringBuffer msg = new StringBuffer();
                        msg.append("\u6570\u636e\u957f\u5ea6\u4e0d\u7b261").append(totalRead).append("|").append(expectedLength);
                        showError(102, msg.toString());
                        return;
                    }

                    if (expectedLength == 726 && lastByte > 0) {
                        StringBuffer msg = new StringBuffer();
                        msg.append("\u6570\u636e\u957f\u5ea6\u4e0d\u7b262").append(totalRead).append("|").append(lastByte);
                        showError(103, msg.toString());
                        return;
                    }

                    // The collected text goes to showResult, which imports it and picks the
                    // message from the outcome.
                    showResult(requestBuffer.toString());
                    break;
                }
            }
        } catch (SecurityException e) {
            // Connector.open throws SecurityException when network access is not permitted; this
            // path reports error 1020.
            showError(1020, "\u7f51\u7edc\u8fde\u7ed3\u88ab\u53d6\u6d88. ");
        } catch (ConnectionNotFoundException e) {
            // ConnectionNotFoundException is a subclass of IOException, so it must be caught first
            // to keep its own code 1000.
            showError(1000, new StringBuffer().append("\u7f51\u7edc\u4f20\u8f93\u4e2d\u65ad,\u8bf7\u7a0d\u540e\u518d\u8bd5: ").append(e.getMessage()).toString());
        } catch (IOException e) {
            showError(1010, new StringBuffer().append("\u7f51\u7edc\u8fde\u63a5\u65e0\u6cd5\u53d6\u5f97,\u8bf7\u786e\u8ba4\u8bbe\u7f6e\u6b63\u786e\u518d\u8bd5\uff1a ").append(e.getMessage()).toString());
        } finally {
            // These references may point at streams already closed inside a retry loop. Close
            // errors are ignored so that each close is still attempted.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    // The page's address at the gateway named by the Server-Host attribute, else at the phone's gateway.
    private static String serverUrl(String page) {
        // getAppProperty reads the attribute from the application descriptor or manifest; null
        // means it is not set.
        String host = MIDletApp.instance.getAppProperty("Server-Host");
        return "http://" + (host == null ? "10.0.0.172" : host) + "/Mambo451/" + page;
    }

    /**
     * checkExisting is stored in the static checkFirst because run takes no arguments.
     */
    private void startTransfer(boolean checkExisting) {
        checkFirst = checkExisting;
        state = STATE_TRANSFER;
        // Only Back is added, so during a transfer the user can cancel but not confirm.
        addCommand(BACK_COMMAND);
        cancelled = false;
        clearItems();
        append(networkNotice);
        append(progressGauge);
        setProgress(0);
        // Each call starts a new thread running run on this form.
        new Thread(this).start();
    }

    /**
     * Public so the owner can show the first screen. It is also called after every error and after
     * Back from the prompt.
     */
    public final void showInputFields() {
        state = STATE_INPUT;
        addCommand(OK_COMMAND);
        addCommand(BACK_COMMAND);
        clearItems();
        append(phoneField);
        append(passwordField);
    }

    private static byte validateCredentials(String phone, String password) {
        // The empty check comes first, so an empty phone with a bad password reports missing
        // fields rather than a bad phone.
        if (phone.length() == 0 || password.length() == 0) {
            return VALIDATE_MISSING;
        }

        // Only the length is checked here; the field's NUMERIC constraint restricts input to
        // digits.
        if (phone.length() != 11) {
            return VALIDATE_BAD_PHONE;
        }

        for (int i = 0; i < password.length(); i++) {
            char ch = password.charAt(i);
            // Only ASCII letters and digits pass: "abc 12" fails at the space, while "Abc123"
            // passes.
            if ((ch < '0' || ch > '9') && (ch < 'a' || ch > 'z') && (ch < 'A' || ch > 'Z')) {
                return VALIDATE_BAD_PASSWORD;
            }
        }

        return VALIDATE_OK;
    }
}
