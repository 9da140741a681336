/*
 * Checks how a game starts: first through MOGI's own start list and the frame-loop thread that
 * commandAction launches, then frame by frame through Play for the loading bar, the picture reveal
 * and the intro with its skip. current polls the display, because that thread changes the screen
 * asynchronously.
 */
package fenleria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {
    /**
     * Waits up to 100 times 50 ms for a displayable of the type and returns whatever is current
     * then, so a timeout fails on the caller's cast.
     */
    static Displayable current(Class type) throws InterruptedException {
        MOGI midlet = Play.midlet();
        for (int i = 0; i < 100 && !type.isInstance(Display.getDisplay(midlet).getCurrent()); i++) {
            Thread.sleep(50);
        }
        return Display.getDisplay(midlet).getCurrent();
    }

    @Test
    public void startListRunsANewGameAndComesBackAtItsEnd() throws Exception {
        // Removing store "GI" leaves "新游戏" as the list's only entry, at index 0.
        Play.deleteSave();
        MOGI midlet = Play.midlet();
        List list = (List) current(List.class);
        list.setSelectedIndex(0, true);
        assertEquals("新游戏", list.getString(0));
        midlet.commandAction(List.SELECT_COMMAND, list);
        GameCanvas canvas = (GameCanvas) current(GameCanvas.class);
        // Reaching loadProgress 12 and an advancing frameCounter show that MOGI's run thread is
        // driving refresh.
        int frame = GameBase.frameCounter;
        for (int i = 0; i < 100 && canvas.gameState.loadProgress < 12; i++) {
            Thread.sleep(50);
        }
        assertTrue("the frame loop fills the loading bar", canvas.gameState.loadProgress >= 12);
        assertTrue(GameBase.frameCounter > frame);

        SystemTest.saveCutShort();
        // Menu 126 ends run's loop, which shows the start list again. With no whole game saved, it
        // holds one entry.
        canvas.gameState.menuIndex = 126;
        list = (List) current(List.class);
        assertEquals("no whole game saved, so no continue", 1, list.size());
        Play.deleteSave();
    }

    @Test
    public void loadingPictureRevealAndIntroWithSkip() {
        Play play = new Play(true);
        GameData data = play.data;
        // After 10 frames loadProgress is 40. At (85, 273) the red fill shows, while at (125,
        // 273), past its end, the frame's colour shows.
        play.frames(10);
        assertEquals(0, data.stage);
        assertEquals(40, data.loadProgress);
        assertEquals("the loading bar fills from the left", 0xFF0000, play.pixel(85, 273));
        assertEquals("and the frame shows past it", 0x3C281E, play.pixel(125, 273));

        play.frames(12);
        assertEquals(3, data.stage);
        play.frames(20);
        assertTrue(data.revealHeight > 0 && data.revealHeight < 160);
        // Mid reveal, two rows above 160 + revealHeight show the picture, and two rows below are
        // black.
        int band = 160 + data.revealHeight;
        assertEquals("the picture shows between the bands", 0x3C281E, play.pixel(10, band - 2));
        assertEquals(0x000000, play.pixel(10, band + 2));

        while (data.stage != 1) {
            play.frame();
        }
        assertEquals(1, data.introLines.length);
        assertEquals(data.introLines[0], data.lastText);
        int y = data.introY;
        play.frame();
        assertEquals("the intro scrolls up", y - 6, data.introY);
        // frameCounter values 30 and 45 sample the skip hint's blink on and off.
        GameBase.frameCounter = 30;
        play.frame();
        assertEquals("the skip hint blinks on", 1, data.hintShown);
        GameBase.frameCounter = 45;
        play.frame();
        assertEquals("and off", 0, data.hintShown);

        play.press(Play.OK);
        play.frames(3);
        assertEquals(2, data.stage);
        assertEquals(1, data.flowMode);
        assertEquals(3, data.command);
        assertEquals(32, data.storyLines.length);
        assertEquals(data.storyLines[0], data.lastText);
    }
}
