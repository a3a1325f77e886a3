/*
 * Extends the shared canvas with a shop mode, which overlays the selected item's image and name on
 * the base screen and lets left and right cycle through count items, and a picture mode, which
 * shows one image full screen with only the buttons. Images load from resources the first time
 * they are needed, and hiding the canvas drops back to mode 0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MachineCanvas extends BaseCanvas {

    public static final int MODE_SHOP = 1;
    public static final int MODE_PICTURE = 2;

    public int mode, count, selectedIndex;
    public int[] prices;
    public String[] names;
    public boolean[] bought;
    public Image[] images, selectedImages;

    public final String formatNumber(int n) {
        return Integer.toString(n);
    }

    public final void showShop() {
        try {
            for (int i = 0; i < count; i++) {
                // Stops at the first image that fails to load, leaving it and the later ones null.
                if (selectedImages[i] == null) {
                    selectedImages[i] = Image.createImage("/i" + i + ".png");
                }
            }
        } catch (Exception e) {
        }
        midlet.rowValues = new int[0];
    }

    public final void showPicture() {
        try {
            if (images[selectedIndex] == null) {
                images[selectedIndex] = Image.createImage("/p" + selectedIndex + ".png");
            }
        } catch (Exception e) {
        }
    }

    public void hideNotify() {
        // Resets the mode before the base clears running, so the rebuilt screen starts in neither
        // overlay.
        mode = 0;
        super.hideNotify();
    }

    protected void paint(Graphics g) {
        if (mode == MODE_PICTURE) {
            g.setColor(0);
            g.fillRect(0, 0, 96, 65);
            g.drawImage(images[selectedIndex], 48, 32, Graphics.HCENTER | Graphics.VCENTER);
            drawButtons(g);
            return;
        }
        super.paint(g);
        if (mode == MODE_SHOP) {
            g.drawImage(selectedImages[selectedIndex], 48, 32, Graphics.HCENTER | Graphics.VCENTER);
            drawString(g, names[selectedIndex], midlet.dialogFont, 48, 41, Graphics.HCENTER | Graphics.TOP);
        }
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (mode == MODE_SHOP && (action == LEFT || action == RIGHT)) {
            // Same wrap-around as the menu: LEFT from 0 with 3 items gives 2.
            selectedIndex = (selectedIndex + (action == LEFT ? count - 1 : 1)) % count;
            repaint();
        } else {
            super.keyPressed(keyCode);
        }
    }
}
