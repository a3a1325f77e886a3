/*
 * Runs the game's life cycle and its state loop, leaving resource loading and drawing to a
 * subclass through the abstract methods. startApp puts a loading Gauge on the canvas and starts
 * run, which loads texts and the title image, builds the start menu and then loops: refreshDialog
 * builds the dialog for the current state and sets the canvas running, repaints follow every 300
 * ms until something clears running, and the loop rebuilds. commandAction changes state and clears
 * running for the next pass; with saves on, coins and winnings go to the record store "s" on
 * menuCommand and come back when Continue is picked.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class GameMIDlet extends MIDlet implements CommandListener, Runnable {

    public BaseCanvas screen;
    // 0 ends the state loop, 1 is the menu, 2 the machine
    public int state;
    public Font font, dialogFont;
    public int textColor, backgroundColor;
    public Image title;
    public String[] labels;
    public Command backCommand, menuSelectCommand = new Command("", Command.SCREEN, 0);
    public String[] rowLabels;
    public int[] rowValues;
    public int highlightedRow, blinkPhase, lineHeight, lineSpacing;

    private boolean saves;
    private Thread thread;
    private Vector menu = new Vector();
    private Command continueCommand;
    private Command exitCommand = new Command("", Command.SCREEN, 0);
    private Command menuCommand = new Command("", Command.SCREEN, 0);

    /**
     * Links the canvas back to this midlet, which it reads for fonts, colours and commands;
     * colors[0] is the text colour, colors[1] the background.
     */
    public GameMIDlet(BaseCanvas screen, boolean fullScreen, boolean saves, int[] colors) {
        this.screen = screen;
        screen.midlet = this;
        screen.setFullScreenMode(fullScreen);
        this.saves = saves;
        textColor = colors[0];
        backgroundColor = colors[1];
    }

    public abstract void loadResources(Gauge gauge);

    public abstract void drawProgressBar(Graphics g, int progress);

    public abstract void paintScreen(Graphics g);

    public void startApp() {
        // Runs only once: a later startApp, as after pauseApp, keeps the thread already running.
        if (thread == null) {
            // there before the screen is first painted
            screen.dialogData = new Gauge(null, false, 100, 0);
            Display.getDisplay(this).setCurrent(screen);
            (thread = new Thread(this)).start();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // State 0 stops the outer loop and a cleared running stops the inner one, so run returns.
        state = 0;
        screen.running = false;
    }

    public void run() {
        try {
            Gauge gauge = (Gauge) screen.dialogData;
            labels = readLines("/labels.txt");
            screen.strings = readLines("/strings.txt");
            title = Image.createImage("/title.png");
            gauge.setValue(50);
            screen.repaint();
            dialogFont = font;
            lineHeight = font.getHeight();
            lineSpacing = 2;
            // The first menu entry goes at index 0; Continue goes at index 1 only when a save with
            // data exists.
            updateCommand(null, labels[2], 0);
            if (saves && loadRecord("s").length > 0) {
                continueCommand = updateCommand(null, labels[3], 1);
            }
            loadResources(gauge);
            gauge.setValue(100);
            state = 1;
            // The inner loop repaints every 300 ms while running; clearing running by a command, a
            // spin, hideNotify or destroyApp hands control back to refreshDialog.
            while (state != 0) {
                refreshDialog();
                while (screen.running) {
                    screen.repaint();
                    Thread.sleep(300);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole resource byte by byte, decodes it as UTF-8 and splits at \n, so a line
     * ending in \r keeps that character.
     */
    private String[] readLines(String name) throws IOException {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(name));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            out.write(b);
        }
        in.close();
        return new String(out.toByteArray(), "UTF-8").split("\n");
    }

    /**
     * Opens without creating, so an absent store throws and yields an empty array; callers treat
     * length 0 as no save. Only record 1 is used.
     */
    public final byte[] loadRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * Creates the store if needed and keeps a single record: the first save adds record 1, later
     * ones overwrite it. Failures are ignored.
     */
    public final void saveRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Replaces old with a new command at index, so repeated saves keep a single Continue at index
     * 1; a null old removes nothing. index must not exceed the menu size.
     */
    public final Command updateCommand(Command old, String label, int index) {
        menu.removeElement(old);
        Command c = new Command(label, Command.SCREEN, index);
        menu.insertElementAt(c, index);
        return c;
    }

    public final Object[] createLeftButton(String label, Command c) {
        // -6 is the key code keyPressed matches and drawButtons places on the left;
        // createRightButton uses -7 for the right.
        return new Object[]{label, c, new Integer(-6)};
    }

    public final Object[] createRightButton(String label, Command c) {
        return new Object[]{label, c, new Integer(-7)};
    }

    public void refreshDialog() {
        if (state == 1) {
            // Menu labels follow the command list in order, and a fresh int[]{0} resets the
            // selection to the first entry on each rebuild.
            String[] entries = new String[menu.size()];
            for (int i = 0; i < entries.length; i++) {
                entries[i] = ((Command) menu.elementAt(i)).getLabel();
            }
            screen.dialogType = 1;
            screen.dialogData = new Object[]{title, entries, new int[]{0},
                    new Object[][]{createLeftButton(labels[38], menuSelectCommand), createRightButton(labels[1], exitCommand)}};
        } else if (state == 2) {
            Object[] back = createRightButton(labels[0], menuCommand);
            screen.dialogType = 2;
            // The collect button appears only while collectAmount is above zero; the back button
            // is always present.
            screen.dialogData = new Object[]{title, screen.reels, new int[4], screen.collectAmount > 0
                    ? new Object[][]{createLeftButton(labels[6], screen.collectCommand), back} : new Object[][]{back}};
            rowLabels = new String[]{labels[4], labels[5]};
            rowValues = new int[]{screen.coins, screen.collectAmount};
            // Row 1, the winnings, is highlighted when there is something to collect, otherwise
            // none is.
            highlightedRow = screen.collectAmount > 0 ? 1 : -1;
        }
        screen.repaint();
        // Sets running so the inner loop of run starts repainting this dialog.
        screen.showNotify();
    }

    public void commandAction(Command c, Displayable d) {
        try {
            if (c == menuSelectCommand) {
                state = 2;
                screen.coins = 20;
                screen.collectAmount = 0;
                // Slot 2 of the menu dialog holds the selected index; picking Continue reads coins
                // and then winnings, in the order the menuCommand branch writes them.
                if (menu.elementAt(((int[]) ((Object[]) screen.dialogData)[2])[0]) == continueCommand) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(loadRecord("s")));
                    screen.coins = in.readInt();
                    screen.collectAmount = in.readInt();
                }
            } else if (c == exitCommand) {
                destroyApp(true);
                notifyDestroyed();
            } else if (c == menuCommand) {
                state = 1;
                if (saves) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(bytes);
                    out.writeInt(screen.coins);
                    out.writeInt(screen.collectAmount);
                    saveRecord("s", bytes.toByteArray());
                    continueCommand = updateCommand(continueCommand, labels[3], 1);
                }
            } else if (c == screen.collectCommand) {
                screen.collectAmount = 0;
            }
        } catch (IOException e) {
        }
        // Every command ends the current repaint loop so run rebuilds the dialog for the possibly
        // new state.
        screen.running = false;
    }
}
