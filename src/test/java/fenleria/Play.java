package fenleria;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts fenleria.MOGI in MicroEmulator's Headless host (240 by 320) and plays one game on a
 * GameCanvas made as the MIDlet makes it: keys go in through keyPressed, and each frame is the
 * MIDlet loop's refresh() with the screen painted into an image the tests can read.
 */
final class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, BACK = -7, KEY_1 = 49;
    private static MOGI midlet;

    final GameCanvas canvas;
    final GameData data;
    final Image screen;

    static synchronized MOGI midlet() {
        if (midlet == null) {
            Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
                "fenleria.MOGI"});
            midlet = (MOGI) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    static void deleteSave() {
        try {
            RecordStore.deleteRecordStore("GI");
        } catch (Exception e) {
            // there was none
        }
    }

    Play(boolean newGame) {
        canvas = new GameCanvas(newGame, midlet());
        data = canvas.gameState;
        screen = Image.createImage(240, 320);
    }

    void frame() {
        canvas.refresh();
        canvas.paint(screen.getGraphics());
        GameBase.frameCounter++;
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** A key held for one frame. */
    void press(int keyCode) {
        canvas.keyPressed(keyCode);
        frame();
        canvas.keyReleased(keyCode);
    }

    void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    int pixel(int x, int y) {
        return rgb(screen, x, y);
    }

    static int rgb(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Whether anything but the colour shows in the area of the screen, such as a text. */
    boolean marked(int colour, int x, int y, int width, int height) {
        int[] rgb = new int[width * height];
        screen.getRGB(rgb, 0, width, x, y, width, height);
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) != colour) {
                return true;
            }
        }
        return false;
    }

    /** A new game to its first story line: the loading screen, the picture, the intro skipped. */
    static Play story() {
        Play play = new Play(true);
        while (play.data.stage != 1) {
            play.frame();
        }
        play.press(OK);
        play.frames(3);
        return play;
    }

    /** One frame of the script, with OK on a dialogue line that waits for it. */
    void step() {
        if (data.command == 3 && !data.commandDone) {
            press(OK);
        } else {
            frame();
        }
    }

    /** Pages through the dialogue with OK until the script hands over to the menus. */
    Play untilMenus() {
        for (int i = 0; i < 5000 && data.flowMode != 0; i++) {
            step();
        }
        return this;
    }

    /** The first menus: the story up to the first chapter end, then its entry 0. */
    static Play menus() {
        Play play = story().untilMenus();
        play.press(OK);
        return play;
    }

    /** Plays the story of another chapter step, the way entry 1 of the chapter-end menu does. */
    Play chapter(int chapter, int storyStep) {
        data.flowMode = 0;
        data.menuIndex = 125;
        data.cursor = 1;
        data.chapter = (byte) chapter;
        data.storyStep = (byte) storyStep;
        canvas.keyPressed(OK);
        canvas.keyReleased(OK);
        return this;
    }

    /** Moves the cursor of menu 2 or 5 (LEFT, RIGHT) to an entry and confirms it. */
    void choose(int entry) {
        press(RIGHT, (entry - data.tab + 4) % 4);
        press(OK);
    }

    /** Moves a list cursor (UP, DOWN) to an entry and confirms it. */
    void pick(int entry) {
        press(entry < data.cursor ? UP : DOWN, Math.abs(entry - data.cursor));
        press(OK);
    }
}
