/*
 * Runs a shop of pictures bought with credits. loadResources reads item prices from a bundled
 * resource and restores coins, credits and bought flags from the "PictureMachine" record;
 * destroyApp writes those same values back in the same order. commandAction moves a state value
 * among 12 (the shop), 13 (a purchase prompt), 14 (a picture view) and 1. refreshDialog builds the
 * dialog data for the current state and passes other states to the superclass. paintScreen and
 * drawProgressBar draw onto a fixed 96x65 area.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class CokeFruitMachine extends GameMIDlet {

    private MachineCanvas slotState;

    private Command selectCommand = new Command("", Command.SCREEN, 0);
    private Command exitCommand = new Command("", Command.SCREEN, 0);
    private Command buyCommand = new Command("", Command.SCREEN, 0);
    private Command closeCommand = new Command("", Command.SCREEN, 0);
    private Command okCommand = new Command("", Command.SCREEN, 0);
    /**
     * Spendable balance, kept apart from the canvas's coins. Collected amounts raise it, purchases
     * lower it, and it is saved right after coins.
     */
    private int credits;

    public CokeFruitMachine() {
        super(new MachineCanvas(), true, true,
                new int[]{0xFFFFFF, 0});
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        textColor = 0xFFFFFF;
    }

    public final void loadResources(Gauge gauge) {
        int i;
        slotState = (MachineCanvas) screen;
        try {
            DataInputStream stream;
            // Loading runs only while the canvas has no images, so state already held in memory is
            // never replaced by the stored copy.
            if (slotState.images == null) {
                stream = new DataInputStream(getClass().getResourceAsStream("/p.pmc"));
                // Resource layout is one signed byte holding the item count, followed by one int
                // price per item.
                slotState.count = stream.readByte();
                slotState.images = new Image[slotState.count];
                slotState.selectedImages = new Image[slotState.count];
                slotState.prices = new int[slotState.count];
                slotState.names = new String[slotState.count];
                slotState.bought = new boolean[slotState.count];
                for (i = 0; i < slotState.count; i++) {
                    slotState.prices[i] = stream.readInt();
                    slotState.names[i] = slotState.formatNumber(slotState.prices[i]);
                }
                stream.close();
                // This layout must match destroyApp: coins int, credits int, then one boolean per
                // item. If reading fails, the empty catch swallows the error and any value not yet
                // read keeps its default of zero or false.
                stream = new DataInputStream(new ByteArrayInputStream(loadRecord("PictureMachine")));
                slotState.coins = stream.readInt();
                credits = stream.readInt();
                for (i = 0; i < slotState.bought.length; i++) {
                    slotState.bought[i] = stream.readBoolean();
                }
                stream.close();
            }
        } catch (Exception e) {
        }
        // 2 if the record store "s" already exists, otherwise 1
        i = 1;
        try {
            // Opening without creating throws when the store is absent, so i then stays 1.
            RecordStore.openRecordStore("s", false).closeRecordStore();
            i = 2;
        } catch (Exception e) {
        }
        backCommand = updateCommand(backCommand, screen.strings[37], i);
    }

    public final void destroyApp(boolean unconditional) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(slotState.coins);
            out.writeInt(credits);
            // One flag is written per item, matching the boolean loop on load. Any error is
            // ignored so shutdown still reaches the superclass.
            for (int i = 0; i < slotState.count; i++) {
                out.writeBoolean(slotState.bought[i]);
            }
            saveRecord("PictureMachine", bytes.toByteArray());
            out.close();
        } catch (Exception e) {
        }
        super.destroyApp(unconditional);
    }

    public final void commandAction(Command c, Displayable d) {
        // Leaves the shop either when the menu entry at the selected index (index 1 of dialogData
        // holds the labels, the first slot of the int array at index 2 holds the index) equals
        // strings[37], or when the prompt's close button is pressed.
        if ((c == menuSelectCommand &&
                ((String[]) ((Object[]) ((BaseCanvas) d).dialogData)[1])[((int[]) ((Object[]) ((BaseCanvas) d).dialogData)[2])[0]]
                        .equals(screen.strings[37]))
                || c == closeCommand) {
            state = 12;
            screen.running = false;
        } else if (c == okCommand) {
            state = 12;
            slotState.hideNotify();
        } else if (c == selectCommand) {
            // Items already bought go straight to the picture view; the others open the purchase
            // prompt.
            if (slotState.bought[slotState.selectedIndex]) {
                state = 14;
            } else {
                state = 13;
            }
            slotState.hideNotify();
        } else if (c == exitCommand) {
            state = 1;
            slotState.hideNotify();
        } else if (c == buyCommand) {
            // No balance check is made here, because the buy button is only offered in state 13
            // when credits cover the price.
            credits -= slotState.prices[slotState.selectedIndex];
            slotState.bought[slotState.selectedIndex] = true;
            state = 14;
            screen.running = false;
        } else if (c == screen.collectCommand) {
            // Collected winnings are added to credits before the superclass handles the command.
            credits += screen.collectAmount;
            super.commandAction(c, d);
        } else {
            super.commandAction(c, d);
        }
    }

    public final void refreshDialog() {
        if (state == 12) {
            String message = screen.replace(screen.strings[35],
                    screen.strings[0],
                    slotState.formatNumber(credits));
            int textWidth = screen.stringWidth(message);
            // Centres the message on the 96-pixel width; for example, a 60-pixel message starts at
            // x 18. A message wider than 96 gives a negative start, so it is pinned to 0 and the
            // last int becomes -1 to flag the overflow.
            int textX = (96 - textWidth) / 2;
            boolean overflow = false;
            if (textX < 0) {
                textX = 0;
                overflow = true;
            }
            slotState.showShop();
            slotState.mode = MachineCanvas.MODE_SHOP;
            slotState.dialogData = new Object[]{
                    title,
                    message,
                    new int[]{0, textWidth, textX, overflow ? -1 : 0},
                    new Object[][]{createLeftButton(labels[38], selectCommand), createRightButton(labels[0], exitCommand)}
            };
            screen.dialogType = 2;
            screen.repaint();
            screen.showNotify();
        } else if (state == 13) {
            String message = screen.replace(screen.strings[35],
                    screen.strings[0],
                    slotState.formatNumber(credits));
            int textWidth = screen.stringWidth(message);
            int textX = (96 - textWidth) / 2;
            boolean overflow = false;
            if (textX < 0) {
                textX = 0;
                overflow = true;
            }
            // The same affordability test decides both this text and whether the buy button
            // appears.
            String priceTemplate = (credits >= slotState.prices[slotState.selectedIndex] ? screen.strings[38] : screen.strings[39]);
            // Wraps the price text to 91 pixels, leaving a small margin inside the 96-pixel width.
            String priceText = screen.wrapText(
                    screen.replace(priceTemplate,
                            screen.strings[0],
                            slotState.formatNumber(slotState.prices[slotState.selectedIndex])),
                    91);
            screen.dialogType = 10;
            // This int array puts the wrapped price text's height ahead of the width, start and
            // overflow values, so its layout differs from the shop's array.
            screen.dialogData = new Object[]{
                    title,
                    message,
                    priceText,
                    credits >= slotState.prices[slotState.selectedIndex] ? new Object[][]{
                            createLeftButton(labels[41], buyCommand),
                            createRightButton(labels[0], closeCommand)
                    } : new Object[][]{createRightButton(labels[0], closeCommand)},
                    new int[]{0, screen.textHeight(priceText), 0, textWidth, textX, overflow ? -1 : 0}
            };
            screen.showNotify();
        } else if (state == 14) {
            slotState.showPicture();
            slotState.mode = MachineCanvas.MODE_PICTURE;
            screen.dialogType = 2;
            // Only an OK button on the right; the first three slots stay empty.
            screen.dialogData = new Object[]{
                    null,
                    null,
                    null,
                    new Object[][]{createRightButton(labels[0], okCommand)}
            };
            screen.repaint();
            screen.showNotify();
        } else {
            super.refreshDialog();
        }
    }

    public final void drawProgressBar(Graphics g, int progress) {
        g.setColor(0);
        g.fillRect(0, 0, 96, 65);
        int progressWidth = 91;
        // Uses 8-bit fixed point. For example, progress 50 gives (50<<8)/100 = 128, and 91*128 >>
        // 8 = 45 pixels.
        int barWidth = (progressWidth * ((progress << 8) / 100)) >> 8;
        // gradient from red to black
        int srcR = 255;
        int srcG = 0;
        int srcB = 0;
        int dstR = 0;
        int dstG = 0;
        int dstB = 0;
        for (int x = 0; x < barWidth; x++) {
            // Colour follows position across the full 91-pixel bar, not the filled part. At x 45
            // the ratio is 11520/91 = 126, so red is 255 + (-255*126 >> 8) = 129.
            int ratio = (x << 8) / progressWidth;
            g.setColor(srcR + ((dstR - srcR) * ratio >> 8),
                    srcG + ((dstG - srcG) * ratio >> 8),
                    srcB + ((dstB - srcB) * ratio >> 8));
            g.drawLine(2 + x, 29, 2 + x, 35);
        }
    }

    public final void paintScreen(Graphics g) {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, 96, 65);
        if (((Object[]) screen.dialogData)[0] != null) {
            // The anchor centres the image at the middle of the 96x65
            // screen.
            g.drawImage((Image) ((Object[]) screen.dialogData)[0], 48, 32, Graphics.HCENTER | Graphics.VCENTER);
        }
        // Draws black at alpha 0x9F, about 62% opacity, over the picture so the text stays
        // readable.
        DirectUtils.getDirectGraphics(g).setARGBColor(0x9F000000);
        g.fillRect(0, 0, 96, 65);
        // The message x adds the stored start (slot 2) and the value in slot 0 to the screen's
        // horizontal offset.
        screen.drawString(g,
                (String) ((Object[]) screen.dialogData)[1],
                dialogFont,
                screen.offsetX + ((int[]) ((Object[]) screen.dialogData)[2])[2] +
                        (((int[]) ((Object[]) screen.dialogData)[2])[0]),
                screen.offsetY,
                Graphics.LEFT | Graphics.TOP);
        // Centres the block of rows vertically. For example, 3 rows of height 10 with spacing 2
        // start at (65 - 30 - 4) / 2 = 15.
        int y = screen.offsetY + (65 - lineHeight * (rowValues.length) - lineSpacing * (rowValues.length - 1)) / 2;
        for (int row = 0; row < rowValues.length; row++) {
            // the highlighted row blinks while the screen is not scrolled
            if (row != highlightedRow || screen.offsetX == 0 && screen.offsetY == 0 && blinkPhase == 1) {
                // Labels are centred at x 24 and values at x 72, each 24 pixels in from an edge.
                screen.drawString(g,
                        rowLabels[row],
                        dialogFont,
                        screen.offsetX + 24,
                        y,
                        Graphics.HCENTER | Graphics.TOP);
                screen.drawString(g,
                        ((MachineCanvas) screen).formatNumber(rowValues[row]),
                        dialogFont,
                        screen.offsetX + (96 - (24)),
                        y,
                        Graphics.HCENTER | Graphics.TOP);
            }
            y += lineHeight + lineSpacing;
        }
        // The phase only flips while the screen is at rest, so the highlighted row shows on every
        // other paint and stays hidden while the screen is offset.
        if (screen.offsetX == 0 && screen.offsetY == 0) {
            blinkPhase ^= 1;
        }
    }
}
