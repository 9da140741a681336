/*
 * Drives the game's system menu through the Play test helper and checks saving, loading, the sound
 * switch, help paging and the way out. Each test reaches the menu by choosing entry 2 and then
 * entry 3 from the opening menus, which lands on menu index 10. From there, pick 1 saves, pick 2
 * loads, pick 3 opens menu 14 and pick 0 opens menu 5. Saves live in the "GI" record store, which
 * outlives a single Play, so tests that need an empty store call Play.deleteSave first.
 */
package fenleria;

import static fenleria.Play.BACK;
import static fenleria.Play.DOWN;
import static fenleria.Play.OK;
import static fenleria.Play.RIGHT;
import static fenleria.Play.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SystemTest {
    /** The menus of a new game, then investigate's entry 3, the system menu. */
    static Play systemMenu() {
        Play play = Play.menus();
        toSystemMenu(play);
        // Index 10 is the system menu; failing here means the route through the opening menus
        // changed, not the feature under test.
        assertEquals(10, play.data.menuIndex);
        return play;
    }

    static void toSystemMenu(Play play) {
        // The order matters: the second choice is made inside the menu that the first one opens.
        play.choose(2);
        play.choose(3);
    }

    /** A record that ends after its first six fields. */
    static void saveCutShort() throws Exception {
        Play.deleteSave();
        RecordStore store = RecordStore.openRecordStore("GI", true);
        // Six bytes make a record too short to load, so loading must ignore it and keep the
        // running game.
        store.addRecord(new byte[] {1, 0, 0, 2, 1, 2}, 0, 6);
        store.closeRecordStore();
    }

    @Test
    public void savingAndLoading() throws Exception {
        Play.deleteSave();
        Play play = systemMenu();
        GameData data = play.data;
        play.pick(2);
        // With the store deleted, picking load leaves both the menu and the cursor where they
        // were.
        assertEquals("nothing saved, nothing to load", 10, data.menuIndex);
        assertEquals(2, data.cursor);
        saveCutShort();
        play.pick(2);
        assertEquals("a save cut short is not loaded", 10, data.menuIndex);
        // Chapter 17 is still the new game's chapter, so nothing from the short record was
        // applied.
        assertEquals(17, data.chapter);

        play.pick(1);
        assertEquals(2, data.menuIndex);
        assertEquals("back on the investigate tab", 2, data.tab);
        RecordStore store = RecordStore.openRecordStore("GI", false);
        // One record after saving shows the save replaced the short record rather than adding a
        // second one.
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();

        // Playing on gains one prop, which the load below must take away again.
        play.chapter(2, 3).untilMenus();
        assertEquals(1, data.propCount);
        toSystemMenu(play);
        play.pick(2);
        // The save was made while menuIndex was 125, so loading reopens that menu instead of
        // returning to 10.
        assertEquals("saved at a chapter end, so it opens there", 125, data.menuIndex);
        assertEquals(17, data.chapter);
        assertEquals(2, data.storyStep);
        assertFalse(data.propsHeld[0]);
        assertEquals("the props list matches", 0, data.propCount);
        assertEquals(1, data.keywordCount);
        assertEquals(3, data.peopleCount);

        play.chapter(2, 3).untilMenus();
        toSystemMenu(play);
        play.pick(1);
        // A fresh Play keeps nothing in memory, so the props, party, flags and image checked below
        // can only come back from the record store.
        play = systemMenu();
        data = play.data;
        play.pick(2);
        assertEquals(2, data.menuIndex);
        assertEquals(4, data.storyStep);
        assertEquals(1, data.propCount);
        assertEquals("物品一", data.propTexts[0]);
        assertEquals(0, data.partySize);
        assertTrue(data.questionArmed);
        assertNotNull(data.imagePointer);
    }

    @Test
    public void loadingAGameWithABiggerParty() {
        // The save holds a party of four; once the party is down to three, loading must bring back
        // the fourth member and its place name in slot 3.
        Play play = Play.menus().chapter(21, 18).untilMenus();
        toSystemMenu(play);
        play.pick(1);
        play.chapter(18, 6).untilMenus();
        assertEquals(3, play.data.partySize);
        toSystemMenu(play);
        play.pick(2);
        assertEquals(4, play.data.partySize);
        assertEquals("地点八", play.data.placeNames[3]);
        assertEquals(2, play.data.menuIndex);
    }

    @Test
    public void continueFromTheStartList() throws Exception {
        Play play = Play.menus().chapter(2, 3).untilMenus();
        toSystemMenu(play);
        play.pick(1);

        MOGI midlet = Play.midlet();
        List list = (List) StartTest.current(List.class);
        midlet.commandAction(List.SELECT_COMMAND, list);
        ((GameCanvas) StartTest.current(GameCanvas.class)).gameState.menuIndex = 126;
        while (StartTest.current(List.class) == list) {
            Thread.sleep(50);
        }
        list = (List) StartTest.current(List.class);
        // With a save present, the start list has a second entry for continuing.
        assertEquals(2, list.size());
        assertEquals("继续游戏", list.getString(1));
        list.setSelectedIndex(1, true);
        midlet.commandAction(List.SELECT_COMMAND, list);
        GameData data = ((GameCanvas) StartTest.current(GameCanvas.class)).gameState;
        assertEquals(2, data.menuIndex);
        assertEquals(2, data.chapter);
        assertEquals(4, data.storyStep);
        assertTrue(data.propsHeld[0]);
        assertEquals("物品一", data.propTexts[0]);
        // The game is left again so that the display returns to a List before the test ends.
        data.menuIndex = 126;
        StartTest.current(List.class);
    }

    @Test
    public void soundOnAndOffIsKeptForTheNextStart() throws Exception {
        Play play = systemMenu();
        GameData data = play.data;
        MOGI midlet = Play.midlet();
        // Music starts on, so the cursor opens on entry 0 and the first change turns it off.
        midlet.musicPlaying = true;
        play.pick(3);
        assertEquals(14, data.menuIndex);
        play.pick(0);
        assertEquals(16, data.menuIndex);
        assertEquals("the cursor shows the music playing", 0, data.cursor);
        play.press(RIGHT);
        // A new MOGI must still see the setting at startApp, so the choice is kept beyond this
        // midlet.
        play.press(OK);
        assertEquals(14, data.menuIndex);
        assertFalse(midlet.musicPlaying);
        MOGI next = new MOGI();
        next.startApp();
        assertFalse("the next start keeps it off", next.musicPlaying);

        play.pick(0);
        assertEquals(1, data.cursor);
        play.press(RIGHT);
        // BACK also applies the moved cursor, which turns the music on again.
        play.press(BACK);
        assertTrue(midlet.musicPlaying);
        next = new MOGI();
        next.startApp();
        assertTrue(next.musicPlaying);
    }

    @Test
    public void helpScrollsAndWraps() {
        Play play = systemMenu();
        GameData data = play.data;
        play.pick(3);
        play.pick(1);
        assertEquals(17, data.menuIndex);
        assertNotNull(data.imageHelp);
        // UP on page 0 wraps to the last page, and DOWN from the last page wraps to page 0.
        play.press(UP);
        assertEquals(data.helpLast, data.helpPage);
        play.press(DOWN);
        assertEquals(0, data.helpPage);
        play.press(BACK);
        assertEquals(14, data.menuIndex);
        // Leaving help drops its image; the next BACK returns to the system menu with the cursor
        // on entry 3.
        assertNull(data.imageHelp);
        play.press(BACK);
        assertEquals(10, data.menuIndex);
        assertEquals(3, data.cursor);
    }

    @Test
    public void backAndExit() {
        Play play = systemMenu();
        GameData data = play.data;
        play.pick(0);
        assertEquals(5, data.menuIndex);
        // From menu 5, entry 3 followed by pick 4 exits to 126, suspends the game and clears the
        // enabled menus.
        play.choose(3);
        play.pick(4);
        assertEquals(126, data.menuIndex);
        assertTrue(data.suspended);
        assertNull(data.menuEnabled);
    }
}
