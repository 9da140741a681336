/*
 * Drives menu 2 (four tabs) and menu 5 (investigate) through Play, which builds a GameCanvas in
 * the headless emulator, holds each key for one frame and paints every frame into an image. Each
 * test reaches its point either from a new game's first menus (Play.menus) or by jumping to a
 * chapter and story step with Play.chapter and paging on with untilMenus. Assertions read
 * GameData's shared fields and compare screen pixels with pixels of the loaded images. question()
 * is the shared setup for the presenting tests: it stops in menu 5 with a question armed.
 */
package fenleria;

import static fenleria.Play.BACK;
import static fenleria.Play.DOWN;
import static fenleria.Play.KEY_1;
import static fenleria.Play.LEFT;
import static fenleria.Play.OK;
import static fenleria.Play.RIGHT;
import static fenleria.Play.UP;
import static fenleria.Play.rgb;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenusTest {
    @Test
    public void tabsWrapAndOpenOnlyWhenAllowed() {
        Play play = Play.menus();
        GameData data = play.data;
        assertEquals(2, data.menuIndex);
        // The tabs form a ring of four: LEFT from tab 0 wraps to 3, and RIGHT from 3 wraps back to
        // 0.
        play.press(LEFT);
        assertEquals(3, data.tab);
        play.press(RIGHT);
        assertEquals(0, data.tab);
        // choose presses RIGHT (entry - tab + 4) % 4 times, so each pass counts from the tab the
        // last pass left; e.g. from tab 2 to entry 3 takes one press. Only menuEnabled[2] is set
        // here, so only entry 2 opens menu 5.
        for (int tab = 0; tab < 4; tab++) {
            play.choose(tab);
            assertEquals("only investigate is open yet", tab == 2 ? 5 : 2, data.menuIndex);
            // BACK must return to menu 2 with the tab still on 2; otherwise the next choose(3)
            // would count its presses from the wrong tab.
            if (tab == 2) {
                assertEquals(1, data.tabRow);
                play.press(BACK);
                assertEquals("back on the tab it came from", 2, data.tab);
            }
        }
    }

    @Test
    public void freeTalkWithThePartner() {
        // Chapter 7, step 42 sets the free-talk partner and file (see StoryTest), which opens
        // entry 0.
        Play play = Play.story().chapter(7, 42).untilMenus();
        GameData data = play.data;
        play.choose(0);
        assertEquals(29, data.menuIndex);
        assertEquals(data.freeTalkLines[0], data.lastText);
        assertTrue(data.lastText.startsWith("闲谈文件零"));
        assertEquals("the partner's portrait", rgb(data.portraitImages[0], 80, 4), play.pixel(200, 105));
        // OK is pressed at most five times, so a free talk that never ends fails the assertions
        // instead of hanging. Leaving menu 29 must also release freeTalkLines.
        for (int i = 0; i < 5 && data.menuIndex == 29; i++) {
            play.press(OK);
        }
        assertEquals(2, data.menuIndex);
        assertNull(data.freeTalkLines);
    }

    @Test
    public void goingToThePartysPlaces() {
        Play play = Play.story().chapter(21, 18).untilMenus();
        GameData data = play.data;
        assertArrayEquals(new String[] {"地点四", "地点六", "地点七", "地点八"}, data.placeNames);
        play.choose(1);
        assertEquals(4, data.menuIndex);
        // Chapter 21, step 18 gives four places, so UP from cursor 0 wraps to the last one, 3.
        play.press(UP);
        assertEquals("the cursor wraps", 3, data.cursor);
        // From cursor 3, pick(1) presses UP twice and then OK. The extra frame lets the move take
        // effect before menu 26 is checked.
        play.pick(1);
        play.frame();
        assertEquals("nobody here", 26, data.menuIndex);
        assertEquals(rgb(data.imageScene, 5, 5), play.pixel(40, 30));
        assertEquals(rgb(data.portraitImages[1], 1, 1), play.pixel(33, 210));
        play.press(OK);
        assertEquals(4, data.menuIndex);

        // Entry 0 starts chapter 10 with its 18-line story and clears the places entry,
        // menuEnabled[1].
        play.pick(0);
        play.frame();
        assertEquals("entry 0 starts its chapter", 1, data.flowMode);
        assertEquals(10, data.chapter);
        assertEquals(18, data.storyLines.length);
        assertFalse(data.menuEnabled[1]);
    }

    @Test
    public void investigatingPeoplePropsAndKeywords() {
        Play play = Play.menus();
        GameData data = play.data;
        play.choose(2);
        // No prop is held yet, so choosing the props entry keeps menu 5 open.
        play.choose(1);
        assertEquals("no prop held, so no prop list", 5, data.menuIndex);

        // Chapter 13, step 54 supplies people, props 10 to 12 and one keyword.
        play.chapter(13, 54).untilMenus();
        play.choose(2);
        play.choose(0);
        assertEquals(7, data.menuIndex);
        assertEquals(rgb(data.imagePerson, 0, 0), play.pixel(110, 50));
        // In menu 7, DOWN switches to the description view (selected 3), and BACK from there
        // returns to the list, not menu 5. UP then BACK leaves.
        play.press(DOWN);
        assertEquals("the description view", 3, data.selected);
        play.press(BACK);
        assertEquals(7, data.menuIndex);
        play.press(UP);
        play.press(BACK);
        assertEquals(5, data.menuIndex);

        play.choose(1);
        assertEquals(8, data.menuIndex);
        assertArrayEquals(new byte[] {10, 11, 12}, data.propIds);
        // Across three props the cursor wraps from 0 to 2, and RIGHT wraps it back to 0. KEY_1
        // (code 49) then opens the detail of propIds[0], prop 10.
        play.press(LEFT);
        assertEquals("the cursor wraps", 2, data.cursor);
        play.press(RIGHT);
        play.press(KEY_1);
        assertEquals("prop 10's detail", 19, data.menuIndex);
        // Ten frames pass before the text box's pixel is read. BACK must then release
        // imageTextBox.
        play.frames(10);
        assertEquals(rgb(data.imageTextBox, 0, 0), play.pixel(70, 100));
        play.press(BACK);
        assertEquals(8, data.menuIndex);
        assertNull(data.imageTextBox);
        // From the description view BACK stays in menu 8; UP returns to the summary view, where
        // BACK leaves.
        play.press(DOWN);
        play.press(BACK);
        assertEquals("back only from the summary view", 8, data.menuIndex);
        play.press(UP);
        play.press(BACK);
        assertEquals(5, data.menuIndex);

        play.choose(2);
        assertEquals(9, data.menuIndex);
        assertArrayEquals(new String[] {"线索一"}, data.keywordNames);
        play.press(BACK);
        assertEquals(5, data.menuIndex);
    }

    /**
     * Chapter 2, step 3 arms the question, with attempt icons drawn from imagePointer. Choosing
     * entry 2 then opens menu 5, so callers can choose a list.
     */
    static Play question() {
        Play play = Play.menus().chapter(2, 3).untilMenus();
        assertTrue(play.data.questionArmed);
        assertEquals("the attempt icons", rgb(play.data.imagePointer, 0, 0), play.pixel(90, 265));
        play.choose(2);
        return play;
    }

    @Test
    public void presentingTheRightPropPlaysItsEvent() {
        Play play = Play.menus();
        play.choose(2);
        // With no question armed, OK in the people list stays in menu 7.
        play.choose(0);
        play.press(OK);
        assertEquals("no question, nothing to present", 7, play.data.menuIndex);

        play = question();
        GameData data = play.data;
        // OK on prop 0 opens confirm menu 18. RIGHT then OK picks cancel, which must return to
        // list 8 with the cursor on 0.
        play.choose(1);
        play.press(OK);
        assertEquals(18, data.menuIndex);
        play.press(RIGHT);
        play.press(OK);
        play.frame();
        assertEquals("cancel returns to the list", 8, data.menuIndex);
        assertEquals(0, data.cursor);
        // Two OKs present prop 0. The frame then runs its event: story step 4's 16 lines,
        // questionArmed cleared and attemptsLeft still 3.
        play.press(OK);
        play.press(OK);
        play.frame();
        assertEquals(1, data.flowMode);
        assertFalse(data.questionArmed);
        assertEquals("the event of story step 4", 16, data.storyLines.length);
        assertEquals(3, data.attemptsLeft);
    }

    @Test
    public void threeWrongPresentationsEndTheGame() {
        Play play = question();
        GameData data = play.data;
        // People entry 0 is a wrong answer here. Each round is OK into menu 20, OK to confirm and
        // a frame, and it costs one attempt: at 2 and 1 menu 23 shows, at 0 menu 24.
        play.choose(0);
        for (int left = 2; left >= 0; left--) {
            play.press(OK);
            assertEquals(20, data.menuIndex);
            play.press(OK);
            play.frame();
            assertEquals(left, data.attemptsLeft);
            assertEquals(left > 0 ? 23 : 24, data.menuIndex);
        }
        // OK in menu 24 sets menu 126, which ends MOGI's frame loop. menuEnabled is dropped as
        // well.
        play.press(OK);
        assertEquals(126, data.menuIndex);
        assertNull(data.menuEnabled);
    }

    @Test
    public void pointingPicksEachOptionOnce() {
        // Chapter 8, step 31 sets two regions and enables the pointer entry.
        Play play = Play.story().chapter(8, 31).untilMenus();
        GameData data = play.data;
        play.choose(3);
        assertEquals(27, data.menuIndex);
        // Forty LEFT presses pin pointerX at 24, the view's left limit. 24 RIGHT presses then 11
        // UP presses land on region 0 and set hovering.
        play.press(LEFT, 40);
        assertEquals("the pointer stays in the view", 24, data.pointerX);
        play.press(RIGHT, 24);
        play.press(OK);
        assertEquals("off a region, OK picks nothing", 27, data.menuIndex);
        play.press(UP, 11);
        assertTrue(data.hovering);
        // pointerFrame cycles through 3 values, so e.g. 2 goes to 0.
        int frame = data.pointerFrame;
        play.frame();
        assertEquals("the pointer cycles its frames", (frame + 1) % 3, data.pointerFrame);
        // Picking region 0 moves to story step 32 and disables it. untilMenus then plays on until
        // command 17 brings the menus back at step 33.
        play.press(OK);
        play.frame();
        assertEquals(32, data.storyStep);
        assertFalse(data.regionEnabled[0]);
        play.untilMenus();
        assertEquals("command 17 returns for the other option", 33, data.storyStep);
        // Region 0's spot now shows the plain scene, while region 1's image still shows.
        assertEquals("option 0 is gone", rgb(data.imageScene, 108, 39), play.pixel(140, 60));
        assertEquals("option 1 is left", rgb(data.regionImages[1], 0, 0), play.pixel(103, 80));

        // One LEFT and ten UP presses put the pointer on region 1.
        play.choose(3);
        play.press(LEFT);
        play.press(UP, 10);
        play.press(OK);
        play.frame();
        assertFalse(data.regionEnabled[1]);
        // At most 500 steps, so a stalled story fails the assertion. With both regions taken, the
        // story reaches step 34 and its 19 lines.
        for (int i = 0; i < 500 && data.storyStep == 33; i++) {
            play.step();
        }
        assertEquals("after both, the story goes on", 34, data.storyStep);
        assertEquals(19, data.storyLines.length);
    }
}
