package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import lordelin.MIDletApp;

// The game screen: shows the player's attributes, runs the game loop and opens AccountForm.
public class GameCanvas extends Canvas implements Runnable, CommandListener, FormListener {
    private static final Command REGISTER_COMMAND = new Command("\u8054\u7f51\u6ce8\u518c", Command.SCREEN, 1);
    private static final Command LOGIN_COMMAND = new Command("\u767b\u9646\u4e0b\u8f7d", Command.SCREEN, 2);
    private static final Command EXIT_COMMAND = new Command("\u9000\u51fa", Command.EXIT, 3);

    // The player's attributes, as they are uploaded and downloaded.
    private volatile int[] attributes = {1, 100, 10, 10};

    // The thread whose game loop runs; any other loop ends.
    private volatile Thread loop;

    // showNotify calls less hideNotify calls. The display may show the canvas again with a showNotify
    // and a later hideNotify of its own (MicroEmulator does when startApp sets the current screen
    // again), and that hide must not end the loop that startApp starts.
    private int shows;

    public GameCanvas() {
        addCommand(REGISTER_COMMAND);
        addCommand(LOGIN_COMMAND);
        addCommand(EXIT_COMMAND);
        setCommandListener(this);
    }

    public void run() {
        loop = Thread.currentThread();
        while (loop == Thread.currentThread()) {
            repaint();
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
        }
    }

    public synchronized void hideNotify() {
        if (--shows <= 0) {
            loop = null;
        }
    }

    public synchronized void showNotify() {
        shows++;
    }

    public void resume() {
        new Thread(this).start();
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x000000);
        g.drawString("\u5c5e\u6027: " + exportData(), 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public String exportData() {
        int[] values = attributes;
        StringBuffer data = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                data.append(',');
            }
            data.append(values[i]);
        }
        return data.toString();
    }

    public boolean importData(String data) {
        int[] values = new int[attributes.length];
        int count = 0;
        int start = 0;
        for (int end = 0; end <= data.length(); end++) {
            char ch = end < data.length() ? data.charAt(end) : ',';
            if (ch >= '0' && ch <= '9') {
                continue;
            }
            if (ch != ',' || end == start || count == values.length) {
                return false;
            }
            try {
                values[count++] = Integer.parseInt(data.substring(start, end));
            } catch (NumberFormatException e) {
                return false;
            }
            start = end + 1;
        }
        if (count != values.length) {
            return false;
        }
        attributes = values;
        return true;
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == EXIT_COMMAND) {
            MIDletApp.quit();
        } else {
            Display display = Display.getDisplay(MIDletApp.instance);
            AccountForm form = new AccountForm(this, this, display, command == REGISTER_COMMAND ? AccountForm.MODE_REGISTER : AccountForm.MODE_LOGIN);
            form.showInputFields();
            display.setCurrent(form);
        }
    }

    public void onRegisterBack() {
        showGame();
    }

    public void onLoginBack() {
        showGame();
    }

    private void showGame() {
        resume();
        Display.getDisplay(MIDletApp.instance).setCurrent(this);
    }
}
