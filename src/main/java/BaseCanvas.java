/*
 * Draws and drives the game's screens on one canvas: dialogType picks what paint shows, and
 * dialogData holds that screen's content, a Gauge while loading and otherwise an Object array
 * whose slot 3 lists the soft-key buttons. The owning midlet fills these fields and watches
 * running, which showNotify sets and hideNotify, a matched button or a spin clears, to know when
 * to rebuild the screen. keyPressed hands soft keys to the midlet's commandAction, moves the menu
 * selection, and on the machine screen spends a coin on a random three-reel spin that adds to
 * collectAmount.
 */
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BaseCanvas extends Canvas {

    public GameMIDlet midlet;
    public String[] strings;
    public boolean running;
    public Object dialogData;
    // dialogType 0 is the loading screen, 1 the menu, 2 the game's own screen, 10 a message box
    public int dialogType, offsetX, offsetY, coins, collectAmount;
    public String reels = "";
    public Command collectCommand = new Command("", Command.SCREEN, 0);

    private Random random = new Random();

    public final String replace(String text, String token, String value) {
        return text.replace(token, value);
    }

    public final int stringWidth(String text) {
        return midlet.dialogFont.stringWidth(text);
    }

    /**
     * Greedy word wrap: lineStart marks where the current line begins in wrapped, so each word is
     * measured against that line only and joined by a space if it fits, else by a newline. E.g.
     * with words a, b, c where "a b" fits but "a b c" does not, the result is "a b\nc" and
     * lineStart becomes 4.
     */
    public final String wrapText(String text, int width) {
        String[] words = text.split(" ");
        String wrapped = words[0];
        int lineStart = 0;
        for (int i = 1; i < words.length; i++) {
            boolean fits = stringWidth(wrapped.substring(lineStart) + " " + words[i]) <= width;
            if (!fits) {
                lineStart = wrapped.length() + 1;
            }
            wrapped += (fits ? " " : "\n") + words[i];
        }
        return wrapped;
    }

    public final int textHeight(String text) {
        // The -1 limit keeps trailing empty lines, so a text ending in a newline counts one more
        // line than drawString draws.
        return text.split("\n", -1).length * midlet.dialogFont.getHeight();
    }

    public final void drawString(Graphics g, String text, Font font, int x, int y, int anchor) {
        g.setColor(midlet.textColor);
        g.setFont(font);
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x, y + i * font.getHeight(), anchor);
        }
    }

    public void showNotify() {
        running = true;
    }

    public void hideNotify() {
        running = false;
    }

    protected void paint(Graphics g) {
        if (dialogType == 0) {
            midlet.drawProgressBar(g, ((Gauge) dialogData).getValue());
            return;
        }
        Object[] data = (Object[]) dialogData;
        if (dialogType == 1) {
            g.setColor(midlet.backgroundColor);
            g.fillRect(0, 0, 96, 65);
            String[] entries = (String[]) data[1];
            // Centres the entries vertically on the 96 by 65 screen; data[2][0] is the selected
            // index, boxed by a rectangle 4 pixels wider than its text.
            int y = (65 - entries.length * midlet.lineHeight) / 2;
            for (int i = 0; i < entries.length; i++) {
                drawString(g, entries[i], midlet.dialogFont, 48, y, Graphics.HCENTER | Graphics.TOP);
                if (i == ((int[]) data[2])[0]) {
                    int width = stringWidth(entries[i]) + 4;
                    g.drawRect(48 - width / 2, y, width, midlet.lineHeight);
                }
                y += midlet.lineHeight;
            }
        } else if (dialogType == 2) {
            midlet.paintScreen(g);
        } else if (dialogType == 10) {
            g.setColor(midlet.backgroundColor);
            g.fillRect(0, 0, 96, 65);
            g.drawImage((Image) data[0], 48, 32, Graphics.HCENTER | Graphics.VCENTER);
            // Dims the image with translucent black before the two texts are drawn on top.
            DirectUtils.getDirectGraphics(g).setARGBColor(0x9F000000);
            g.fillRect(0, 0, 96, 65);
            drawString(g, (String) data[1], midlet.dialogFont, ((int[]) data[4])[4], 0, Graphics.LEFT | Graphics.TOP);
            drawString(g, (String) data[2], midlet.dialogFont, 48, midlet.lineHeight + midlet.lineSpacing,
                    Graphics.HCENTER | Graphics.TOP);
        }
        // Reached for every type but the loading screen, so each of those dialogData arrays must
        // hold a button array in slot 3.
        drawButtons(g);
    }

    public final void drawButtons(Graphics g) {
        Object[][] buttons = (Object[][]) ((Object[]) dialogData)[3];
        for (int i = 0; i < buttons.length; i++) {
            boolean left = ((Integer) buttons[i][2]).intValue() == -6;
            drawString(g, (String) buttons[i][0], midlet.dialogFont, left ? 0 : 96, 65,
                    Graphics.BOTTOM | (left ? Graphics.LEFT : Graphics.RIGHT));
        }
    }

    protected void keyPressed(int keyCode) {
        if (!(dialogData instanceof Object[])) {
            return;
        }
        Object[] data = (Object[]) dialogData;
        Object[][] buttons = (Object[][]) data[3];
        // Buttons come first: a key whose code equals a button's stored code fires that button's
        // command and nothing else.
        for (int i = 0; i < buttons.length; i++) {
            if (((Integer) buttons[i][2]).intValue() == keyCode) {
                midlet.commandAction((Command) buttons[i][1], this);
                return;
            }
        }
        int action = getGameAction(keyCode);
        if (dialogType == 1 && (action == UP || action == DOWN)) {
            int[] selected = (int[]) data[2];
            int count = ((String[]) data[1]).length;
            // Adding count - 1 steps back with wrap-around: with 3 entries, UP from 0 gives (0 +
            // 2) % 3 = 2.
            selected[0] = (selected[0] + (action == UP ? count - 1 : 1)) % count;
            repaint();
        } else if (midlet.state == 2 && action == FIRE && coins > 0) {
            coins--;
            // Each reel picks one of strings[1] to strings[4]; the chosen indexes, not the texts,
            // decide a win.
            int first = random.nextInt(4), second = random.nextInt(4), third = random.nextInt(4);
            reels = strings[1 + first] + " " + strings[1 + second] + " " + strings[1 + third];
            if (first == second && second == third) {
                // three of a kind pays 50, 20, 10 or 5 coins by symbol
                collectAmount += new int[]{50, 20, 10, 5}[first];
            }
            // Ends the midlet's repaint loop so the machine screen is rebuilt with the new reels
            // and a collect button if winnings are due.
            running = false;
        }
    }
}
