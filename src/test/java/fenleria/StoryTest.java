/*
 * Plays the story script through Play and checks dialogue paging, portraits and name boxes, fades,
 * gains, chapter moves, endings, and that every story file loads. Play.chapter jumps to a chapter
 * and step through entry 1 of the chapter-end menu. step presses OK only on a dialogue line that
 * waits, and untilMenus runs until flowMode is 0. STEPS pairs each chapter with a story step; the
 * last test loads each pair and matches speakers to lines.
 */
package fenleria;

import static fenleria.Play.OK;
import static fenleria.Play.rgb;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StoryTest {
    @Test
    public void dialoguePagesLineByLineWithPortraitsAndNameBoxes() {
        Play play = Play.story();
        GameData data = play.data;
        assertEquals(0, data.lineIndex);
        assertEquals("speaker 18 has no name box", 18, data.speakers[0]);
        int scene = play.pixel(33, 210);
        assertEquals(rgb(data.imageScene, 1, 189), scene);
        assertEquals("the long first line takes two pages", 2, data.pageCount);

        play.press(OK);
        assertEquals(0, data.lineIndex);
        assertEquals(2, data.page);
        play.press(OK);
        assertEquals(1, data.lineIndex);
        assertEquals(1, data.page);
        assertEquals(data.storyLines[1], data.lastText);
        assertEquals(0, data.speakers[1]);
        // Speaker 0 shows a name box at (33, 210) and a portrait at (200, 105). Speaker 15 keeps
        // the name box, but portraitImages[0] is released, so the scene shows where the portrait
        // was.
        assertEquals("name box", rgb(data.portraitImages[1], 1, 1), play.pixel(33, 210));
        assertEquals("portrait", rgb(data.portraitImages[0], 80, 4), play.pixel(200, 105));
        assertTrue(scene != play.pixel(33, 210));

        play.press(OK);
        assertEquals("speaker 15 has a name box and no portrait", 15, data.speakers[2]);
        assertNull(data.portraitImages[0]);
        assertEquals(rgb(data.portraitImages[1], 1, 1), play.pixel(33, 210));
        assertEquals(rgb(data.imageScene, 168, 84), play.pixel(200, 105));
    }

    @Test
    public void anOkAfterADialogueClosesLeavesTheNextWhole() {
        Play play = Play.story().chapter(8, 27);
        GameData data = play.data;
        do {
            play.step();
        } while (!(data.command == 3 && data.commandDone));
        assertEquals(41, data.lineIndex);
        play.press(OK);
        while (data.command != 3) {
            play.frame();
        }
        play.frames(3);
        assertEquals(42, data.lineIndex);
        assertEquals(1, data.page);
    }

    @Test
    public void gainsFadeAndBlankViewOnTheWayToTheChapterEnd() {
        Play play = Play.story();
        GameData data = play.data;
        int densest = 0;
        int blank = -1;
        // Up to 5000 steps reach the chapter end. During command 9 the fade's top byte (fade >>>
        // 24) is tracked and must peak at 14; during command 10 the view's pixel at (120, 120)
        // must be black.
        for (int i = 0; i < 5000 && data.flowMode != 0; i++) {
            play.step();
            if (data.command == 9) {
                densest = Math.max(densest, data.fade >>> 24);
            }
            if (data.command == 10) {
                blank = play.pixel(120, 120);
            }
        }
        assertEquals("the fade thickens to a solid fill", 14, densest);
        assertEquals("the view blanked", 0x000000, blank);
        assertEquals("people 0, 15 and 1 gained", 3, data.peopleCount);
        assertEquals("人物一", data.peopleTexts[0]);
        assertEquals("人物二", data.peopleTexts[1]);
        assertEquals(1, data.keywordCount);
        assertArrayEquals(new String[] {"线索一"}, data.keywordNames);
    }

    @Test
    public void partyPicturesAndFreeTalkPartner() {
        // Chapter 18, step 6 forms a party of three, with places whose scenes are 19, 3 and 20,
        // and enables the places entry.
        Play play = Play.story().chapter(18, 6);
        play.untilMenus();
        GameData data = play.data;
        assertEquals(3, data.partySize);
        assertArrayEquals(new String[] {"地点一", "地点二", "地点三"}, data.placeNames);
        assertArrayEquals(new byte[] {19, 3, 20}, data.placeScenes);
        assertTrue(data.menuEnabled[1]);

        play.chapter(8, 31);
        Image scene = data.imageScene;
        // The first frame of chapter 8, step 31 swaps imageScene for the NPC picture.
        play.frame();
        assertNotSame("the NPC picture replaces the scene", scene, data.imageScene);
        assertEquals(rgb(data.imageScene, 88, 99), play.pixel(120, 120));
        play.untilMenus();
        assertEquals("two regions to point at", 2, data.regionCount);
        assertTrue(data.regionEnabled[0] && data.regionEnabled[1] && data.menuEnabled[3]);

        // Chapter 7, step 42 picks partner 6 and free-talk file 0. The partner's portrait loads
        // 128 wide, i.e. 88 + 40.
        play.chapter(7, 42).untilMenus();
        assertEquals("the free-talk partner", 6, data.talkPartner);
        assertEquals(0, data.freeTalkFile);
        assertTrue(data.menuEnabled[0]);
        assertEquals(88, data.portraitImages[0].getWidth() - 40);
    }

    @Test
    public void chapterMovesAndTheChapterEndMenu() {
        Play play = Play.story();
        GameData data = play.data;
        // OK is held down line by line while chapter is 16, until command 7 moves to chapter 1
        // with its 63 lines.
        while (data.chapter == 16) {
            play.press(OK);
        }
        assertEquals("command 7 moves to chapter 1", 1, data.chapter);
        assertEquals(63, data.storyLines.length);

        // The chapter end shows menu 125 at chapter 17. marked proves the entry area holds more
        // than the menu image's corner colour, such as text.
        play.untilMenus();
        assertEquals(125, data.menuIndex);
        assertEquals(17, data.chapter);
        assertEquals("its two entries", rgb(data.menuImages[5], 0, 0), play.pixel(55, 159));
        assertTrue(play.marked(rgb(data.menuImages[5], 0, 0), 54, 158, 131, 25));
        play.press(OK);
        assertEquals("entry 0 opens the menus", 2, data.menuIndex);
        play.press(Play.BACK);
        assertEquals("and back returns", 125, data.menuIndex);
        // Entry 1 loads the next chapter's 25 lines and clears chapterEnd.
        play.pick(1);
        play.frames(3);
        assertEquals("entry 1 goes on with the next chapter", 1, data.flowMode);
        assertEquals(25, data.storyLines.length);
        assertFalse(data.chapterEnd);
    }

    @Test
    public void missesChooseTheEndingThatShowsAndClearsTheGame() {
        // Two runs from chapter 12, step 83, with misses 0 and 9. path records each new storyStep:
        // 0 misses give " 83 84 86", and 9 (above 8) give " 83 85 87".
        for (int misses = 0; misses <= 9; misses += 9) {
            Play play = Play.story();
            GameData data = play.data;
            data.misses = (byte) misses;
            play.chapter(12, 83);
            boolean shown = false;
            String path = "";
            for (int i = 0; i < 5000 && data.menuIndex != 126; i++) {
                play.step();
                if (!path.endsWith(" " + data.storyStep)) {
                    path += " " + data.storyStep;
                }
                // Set once a command-22 frame shows black at (40, 30) and something drawn in the
                // 36 by 16 area at (102, 117).
                shown |= data.command == 22 && play.pixel(40, 30) == 0 && play.marked(0, 102, 117, 36, 16);
            }
            assertEquals(misses > 8 ? " 83 85 87" : " 83 84 86", path);
            assertTrue("全剧完 shows", shown);
            // The ending suspends the game and clears the script and menuEnabled.
            assertTrue(data.suspended);
            assertNull(data.script);
            assertNull(data.menuEnabled);
        }
    }

    /** Chapter and story step of every story file, as the scripts, answers and places reach them. */
    static final int[] STEPS = {
            1, 1, 2, 3, 2, 4, 3, 5, 3, 9, 3, 10, 4, 15, 5, 16, 5, 24, 5, 74, 5, 80, 6, 17,
            7, 21, 7, 22, 7, 26, 7, 36, 7, 37, 7, 42, 7, 43, 7, 44, 7, 45, 7, 46, 7, 63, 7,
            64, 7, 65, 7, 66, 7, 67, 7, 68, 7, 69, 7, 70, 7, 72, 7, 73, 7, 75, 7, 76, 7, 77,
            7, 78, 7, 79, 8, 27, 8, 28, 8, 29, 8, 30, 8, 32, 8, 33, 8, 34, 8, 35, 8, 49, 8,
            51, 8, 52, 8, 53, 9, 23, 9, 40, 9, 41, 10, 19, 10, 20, 10, 25, 10, 58, 10, 59,
            10, 60, 11, 81, 12, 82, 12, 83, 12, 84, 12, 85, 13, 47, 13, 48, 13, 54, 13, 55,
            13, 56, 13, 57, 14, 86, 16, 0, 16, 87, 17, 2, 18, 6, 18, 14, 19, 7, 19, 8, 20,
            11, 20, 12, 20, 13, 21, 18, 21, 38, 21, 39, 21, 61, 21, 62};

    @Test
    public void everyStoryStepFindsItsFileWithALineForEachSpeaker() {
        Play play = Play.story();
        GameData data = play.data;
        // Each chapter and step in STEPS must load as many speakers as lines; a failure names the
        // pair as chapter/step.
        for (int i = 0; i < STEPS.length; i += 2) {
            play.chapter(STEPS[i], STEPS[i + 1]);
            assertEquals(STEPS[i] + "/" + STEPS[i + 1], data.speakers.length, data.storyLines.length);
        }
    }
}
