/*
 * Runs the game headless in MicroEmulator with an in-memory record store and checks it through the
 * canvas: keys go straight to keyPressed, and waitFor polls until the state loop has rebuilt the
 * expected state. The helpers chain menu choices, soft keys (-6 left, -7 right), credit readings
 * and spins; the tests cover start-up, saving on exit and on back, the pay table, collecting, and
 * buying a picture, whose screens they expect as states 12 to 14.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Each test starts the MIDlet afresh, with empty record stores, and drives it by its keys.
public class CokeFruitMachineTest {

    CokeFruitMachine game;
    MachineCanvas canvas;

    @Before
    public void start() throws Exception {
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "CokeFruitMachine"});
        game = (CokeFruitMachine) MIDletBridge.getCurrentMIDlet();
        canvas = (MachineCanvas) game.screen;
        waitFor(1);
    }

    // ends the MIDlet as Exit does, so that starting the next one does not save this one's progress
    @After
    public void exit() {
        game.destroyApp(true);
        game.notifyDestroyed();
    }

    // waits until the state loop shows the given state
    void waitFor(int state) throws Exception {
        // Polls every 10 ms for about 3 seconds at most; both the state and a running canvas are
        // needed, since running is set only after the dialog is rebuilt.
        for (int i = 0; i < 300 && !(game.state == state && canvas.running); i++) {
            Thread.sleep(10);
        }
        assertEquals(state, game.state);
        assertTrue(canvas.running);
    }

    void press(int keyCode, int state) throws Exception {
        canvas.keyPressed(keyCode);
        waitFor(state);
    }

    Object dialog(int index) {
        return ((Object[]) canvas.dialogData)[index];
    }

    void choose(String entry, int state) throws Exception {
        // The menu selection starts at 0 on every rebuild, so i DOWN presses land on entry i.
        for (int i = 0; !((String[]) dialog(1))[i].equals(entry); i++) {
            canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        }
        press(-6, state);
    }

    int credits() throws Exception {
        // Expects the Pictures screen to show "Credits: " followed by a number in slot 1.
        choose("Pictures", 12);
        String line = (String) dialog(1);
        press(-7, 1);
        return Integer.parseInt(line.substring("Credits: ".length()));
    }

    // one spin with one coin, checked against the pay table; returns what it paid
    int spin() {
        // A single coin means a second FIRE cannot spin, and checks that the spin used it.
        canvas.coins = 1;
        int before = canvas.collectAmount;
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        assertEquals(0, canvas.coins);
        String[] reels = canvas.reels.split(" ");
        // The list must follow the order of strings[1] to strings[4], since BaseCanvas pays by
        // reel index: Cola pays 50, Bell 5.
        int pays = new int[]{50, 20, 10, 5}[Arrays.asList("Cola", "Lemon", "Cherry", "Bell").indexOf(reels[0])];
        assertEquals(reels[0].equals(reels[1]) && reels[1].equals(reels[2]) ? pays : 0, canvas.collectAmount - before);
        return canvas.collectAmount - before;
    }

    int winSomething() throws Exception {
        choose("New game", 2);
        while (spin() == 0) {
        }
        waitFor(2);
        // shown anew, so that the last spin is on screen
        canvas.hideNotify();
        waitFor(2);
        return canvas.collectAmount;
    }

    @Test
    public void startLoadsTheCatalogueAndShowsTheMenu() {
        assertArrayEquals(new int[]{10, 25, 50}, canvas.prices);
        assertArrayEquals(new String[]{"New game", "Pictures"}, (String[]) dialog(1));
    }

    @Test
    public void exitSavesProgressForTheNextStart() throws Exception {
        // Expects Exit to write coins and winnings to "PictureMachine" and loadResources to
        // restore coins and bought flags.
        canvas.collectAmount = 15;
        game.commandAction(canvas.collectCommand, canvas);
        canvas.coins = 7;
        canvas.bought[1] = true;
        canvas.keyPressed(-7);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(game.loadRecord("PictureMachine")));
        assertEquals(7, saved.readInt());
        assertEquals(15, saved.readInt());
        canvas.images = null;
        canvas.coins = 0;
        game.loadResources(null);
        assertEquals(7, canvas.coins);
        assertTrue(canvas.bought[1]);
        assertFalse(canvas.bought[0]);
    }

    @Test
    public void spinSpendsACoinAndPaysThreeOfAKind() throws Exception {
        choose("New game", 2);
        assertEquals(20, canvas.coins);
        Set<String> paidFor = new HashSet<String>();
        // Four different winning reel lines can only be the four symbols, so every pay is seen.
        while (paidFor.size() < 4) {
            if (spin() > 0) {
                paidFor.add(canvas.reels);
            }
        }
        // With no coins left, FIRE spins no more.
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        assertEquals(0, canvas.coins);
        canvas.hideNotify();
        waitFor(2);
        // Winnings are due, so the rebuilt screen highlights row 1.
        assertEquals(1, game.highlightedRow);
    }

    @Test
    public void collectTurnsWinningsIntoCredits() throws Exception {
        int won = winSomething();
        press(-6, 2);
        assertEquals(1, ((Object[]) dialog(3)).length);
        press(-7, 1);
        assertEquals(won, credits());
    }

    @Test
    public void backSavesTheMachineAndContinueRestoresIt() throws Exception {
        choose("New game", 2);
        // A spin from 20 coins leaves 19, which back must save and Continue restore.
        press(canvas.getKeyCode(Canvas.FIRE), 2);
        int won = canvas.collectAmount;
        press(-7, 1);
        // Saving puts Continue at index 1 of the menu.
        assertArrayEquals(new String[]{"New game", "Continue", "Pictures"}, (String[]) dialog(1));
        choose("Continue", 2);
        assertEquals(19, canvas.coins);
        assertEquals(won, canvas.collectAmount);
    }

    @Test
    public void buyingTakesThePriceAndShowsThePicture() throws Exception {
        choose("Pictures", 12);
        press(-6, 13);
        // no credits yet: the dialog offers Back alone
        assertEquals("It costs 10 credits.", ((String) dialog(2)).replace('\n', ' '));
        assertEquals(1, ((Object[]) dialog(3)).length);
        press(-7, 12);
        press(-7, 1);
        // Wins and collects until at least the 10-credit price is held.
        while (credits() < 10) {
            winSomething();
            press(-6, 2);
            press(-7, 1);
        }
        int credits = credits();
        choose("Pictures", 12);
        press(-6, 13);
        assertEquals("Buy for 10 credits?", ((String) dialog(2)).replace('\n', ' '));
        press(-6, 14);
        assertEquals(MachineCanvas.MODE_PICTURE, canvas.mode);
        assertTrue(canvas.bought[0]);
        press(-7, 12);
        // bought: Select shows the picture with no dialog
        press(-6, 14);
        press(-7, 12);
        press(-7, 1);
        assertEquals(credits - 10, credits());
    }
}
