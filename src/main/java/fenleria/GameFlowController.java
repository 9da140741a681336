/*
 * Runs the game's screen flow on one shared GameData object. update advances a timed loading
 * count, a reveal, a scrolling intro, and then either per-frame menu work or a small opcode
 * interpreter over the int array script. handleInput turns the current key into cursor moves and
 * confirm, back or key-1 actions for the same menus. loadStory picks, by chapter and storyStep, a
 * talk file plus the script and its parallel speakers and expressions tables, then loads the scene
 * images. Callers that start a new script, such as opcode 7, beginChapter and playEvent, call
 * clearResources first, and that also rewinds commandPos. Progress is kept as one fixed-layout
 * record in store "GI", written by saveGame and read back in the same order by loadGame, and
 * startGame must run before the per-frame calls.
 */
package fenleria;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

/**
 * loadResource, loadImage, loadStrings, closeResource, frameCounter and the gameSaved flag are
 * inherited, not declared here. Everything else the game tracks is read from and written to the
 * GameData passed in.
 */
public final class GameFlowController extends BaseScreen {
    /**
     * Every method here works on this one GameData. A flag left set by one method, such as
     * suspended, inputLocked or commandDone, changes what the next update or handleInput call
     * does.
     */
    private GameData state;
    /**
     * Used only for sound. musicPlaying picks the starting cursor of menu 16, and
     * toggleSoundOption flips it and calls play, stop and apply.
     */
    private MOGI midlet;

    /**
     * Only keeps the two references. Nothing is loaded until startGame runs, so update and
     * handleInput must not be called before it.
     */
    public GameFlowController(GameData state, MOGI midlet) {
        this.state = state;
        this.midlet = midlet;
    }

    // Closes the story file that loadStrings left open.
    private void closeStoryFile() {
        closeResource();
    }

    // gameSaved tells whether record 1 of store "GI" holds a saved game.
    private void checkSavedGame() {
        // Called only by the load entry of menu 10 (cursor 2), which attempts a load only when
        // this leaves gameSaved true.
        gameSaved = savedGame();
    }

    // Whether record 1 of store "GI" holds a whole game as saveGame writes it: 100 bytes, and two
    // more for each member of the party, whose count is byte 10.
    static boolean savedGame() {
        RecordStore recordStore = null;
        try {
            // With create set to false, a missing store throws instead of being made, and the
            // catch turns that into false.
            recordStore = RecordStore.openRecordStore("GI", false);
            byte[] record = recordStore.getRecord(1);
            // The fixed part adds up to 100 bytes: 18 single fields, 16 peopleGained flags, 16
            // pairs of prop flags, 14 pairs of keyword flags, then 4 menuEnabled and 2
            // regionEnabled flags. partySize sits at byte 10 and gameSaved at byte 0, so a party
            // of 3 needs a record of exactly 106 bytes.
            return record[0] != 0 && record.length == 100 + 2 * record[10];
        } catch (Exception e) {
            // Any failure counts as no save. That includes a record shorter than 11 bytes, where
            // record[0] or record[10] throws ArrayIndexOutOfBoundsException.
            return false;
        } finally {
            // Runs after the comparison's return and after the catch alike, so the store is closed
            // whichever way the check ends. recordStore is still null when the open itself failed.
            closeStore(recordStore);
        }
    }

    // Closes a record store that may be open, as when a save or load fails.
    private static void closeStore(RecordStore recordStore) {
        try {
            // A null store throws NullPointerException here, and the catch swallows it the same
            // way as a close of a store that is not open. Callers can therefore pass the variable
            // whatever state the open left it in.
            recordStore.closeRecordStore();
        } catch (Exception e) {
            // it was not open
        }
    }

    // Reloads the lists and pictures that the flags restored by loadGame call for.
    private void loadStageAssets() {
        // Called from the load entry of menu 10 after loadGame and loadStory. The prop, people and
        // keyword lists and the icon are rebuilt from propsHeld, peopleGained, keywordsGained and
        // iconShown, which loadGame has just restored.
        loadProps();
        loadPeopleInfo();
        loadKeyWords();
        loadIconImage();
    }

    // Drops the references to images and tables so they can be collected.
    private void clearState() {
        // Used before menu 126 opens: by entry 4 of menu 10, by menu 24 and by opcode 22. Each of
        // them sets suspended first, so update stops touching these fields. Unlike clearResources
        // it also drops the list tables and the gained, held and answer arrays, so those must be
        // set again before loadProps, loadPeopleInfo or loadKeyWords can run.
        state.imageFrame = null;
        state.imageScene = null;
        state.imagePointer = null;
        state.imageProps = null;
        state.imageTextBox = null;
        state.imagePerson = null;
        // Only the slots are nulled and the menuImages array itself is kept. It must hold at
        // least 11 entries, or this loop throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 11; i++) {
            state.menuImages[i] = null;
        }
        // soundImages, portraitImages and regionImages must each hold at least 2 entries. Only their
        // first two slots are cleared.
        for (int i = 0; i < 2; i++) {
            state.soundImages[i] = null;
            state.portraitImages[i] = null;
            state.regionImages[i] = null;
        }
        // The text lists go next. storyLines and script are what opcodes 2 and 3 and the fetch in
        // update index, so no script may run after this until a new loadStory sets them.
        state.chapterTitles = null;
        state.lastText = null;
        state.skipHint = null;
        state.menuLabels = null;
        state.propTexts = null;
        state.peopleTexts = null;
        state.dialogLines = null;
        state.freeTalkLines = null;
        state.storyLines = null;
        state.keywordNames = null;
        state.menuOptions = null;
        state.placeNames = null;
        state.menuEnabled = null;
        state.script = null;
        state.speakers = null;
        state.expressions = null;
        // The gained and answer arrays are dropped along with the rest. Anything that indexes peopleAnswers, propsHeld,
        // propAnswers or peopleGained before they are set again will throw.
        state.peopleGained = null;
        state.personPictures = null;
        state.peopleIds = null;
        state.peopleAnswers = null;
        state.propsHeld = null;
        state.propSprites = null;
        state.propIds = null;
        state.propAnswers = null;
        state.keywordsGained = null;
        state.keywordAnswers = null;
        state.keywordIds = null;
        // partySize keeps its value while partyMembers and placeScenes become null, so the count
        // no longer matches these arrays until opcode 13 or beginChapter sets both again.
        state.partyMembers = null;
        state.placeScenes = null;
        state.regions = null;
    }

    // Loads the talk script of the given scene and its per-line tables for the current story step.
    private void loadStory(byte chapterId) {
        // The case picks the talk folder from chapterId, and inside it storyStep picks the story
        // step. Nothing is cleared before the switch. A chapterId with no case, or a storyStep
        // with no branch, leaves storyLines, script, speakers and expressions exactly as they
        // were.
        switch (chapterId) {
            // Chapter 8 reads the canting folder and covers steps 27 to 35 and 49 to 53. The picks
            // of menu 28 come back here through switchMode(8), and opcode 17 reloads this case for
            // steps 34 and 53.
            case 8:
                if (state.storyStep == 27) {
                    // The path is the folder name plus storyStep in decimal, with no padding and
                    // no separator. storyStep 27 gives "/talk/canting/story_string27", and 7 in
                    // case 19 gives "/talk/luolanroom/story_string7".
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/canting/story_string")
                                    .append(state.storyStep).toString(), 0);
                    // Every branch that loads a script calls closeStoryFile right after storyLines is
                    // replaced and before script and the per-line tables are assigned. New
                    // branches keep the same order.
                    closeStoryFile();
                    state.script = new int[] {
                            2, 0, 42, 3, 5, 0, 5, 2, 42, 18, 3, 15, 3, 2, 60, 5,
                            3, 15, 4, 2, 65, 5, 3, 4, 11, 8 };
                    // speakers and expressions are parallel tables with one entry per line. In
                    // every branch both have the same length (70 here), so an edit to one must be
                    // matched in the other.
                    state.speakers = new int[] {
                            18, 15, 15, 7, 0, 15, 2, 7, 7, 2,
                            9, 7, 9, 10, 7, 10, 7, 6, 15, 2,
                            7, 6, 2, 6, 2, 7, 2, 6, 2, 15,
                            6, 2, 7, 2, 7, 7, 7, 5, 0, 7,
                            7, 18, 0, 15, 0, 15, 7, 7, 0, 9,
                            1, 10, 1, 1, 15, 0, 7, 7, 0, 1,
                            7, 7, 5, 15, 7, 2, 9, 10, 1, 18 };
                    // Across all branches expressions holds only 0, 1, 2, 3 or 5, and entry i goes
                    // with speakers[i].
                    state.expressions = new byte[] {
                            5, 5, 5, 5, 1, 5, 5, 0, 0, 0,
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 0, 5, 0, 5, 5, 5, 0, 5,
                            5, 5, 5, 5, 5, 0, 5, 5, 1, 0,
                            5, 5, 2, 5, 0, 5, 5, 5, 1, 5,
                            3, 5, 5, 5, 5, 5, 5, 5, 1, 3,
                            0, 5, 5, 5, 5, 0, 5, 5, 2, 5 };
                } else if (state.storyStep == 28) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/canting/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    state.script = new int[] {
                            2, 0, 16, 3, 4, 12, 8, 2, 6 };
                    state.speakers = new int[] {
                            18, 2, 9, 1, 5, 5, 15, 6, 5, 0, 15, 0, 15, 15,
                            5, 15 };
                    state.expressions = new byte[] {
                            5, 0, 5, 2, 0, 5, 5, 0, 0, 1, 5, 1, 5, 5, 0,
                            5 };
                } else if (state.storyStep == 29) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/canting/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Same shape as step 28, with six lines and propAnswers[1] armed. A correct
                    // prop at the following step 30 plays chapter 8 once more and reaches the next
                    // branch.
                    state.script = new int[] {
                            2, 0, 6, 3, 4, 12, 8, 1, 6 };
                    state.speakers = new int[] {
                            5, 15, 5, 1, 15, 5 };
                    state.expressions = new byte[] {
                            0, 5, 5, 3, 5, 5 };
                } else if (state.storyStep == 30) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/canting/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Ends with 7 8, which keeps chapter 8, moves storyStep to 31 and reloads this
                    // case after clearResources has nulled storyLines, speakers and expressions.
                    // The step-31 script 15 4, 16, 14, 6 reads no line. It loads scene image 4,
                    // sets up the two regions, enables entry 3 of menu 2 and returns to the menus
                    // at step 32.
                    state.script = new int[] {
                            2, 0, 23, 3, 4, 7, 8 };
                    state.speakers = new int[] {
                            5, 5, 15, 15, 5, 15, 5, 15, 5, 15, 5, 0, 5, 2,
                            1, 0, 15, 1, 15, 0, 1, 15, 15 };
                    state.expressions = new byte[] {
                            0, 5, 5, 5, 0, 5, 5, 5, 5, 5, 5, 0, 5, 0, 5,
                            5, 5, 3, 5, 0, 5, 5, 5 };
                } else if (state.storyStep == 31) {
                    // This branch sets only script. storyLines, speakers and expressions keep
                    // whatever an earlier call left in them, and closeStoryFile is not called. The
                    // branches for storyStep 50 and 71 do the same.
                    state.script = new int[] {
                            15, 4, 16, 14, 6 };
                } else if (state.storyStep == 32) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/canting/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Two lines, then 5 2 11 marks keywordsGained[11]. Opcode 17 then either
                    // returns to the menus for the other pick or, after both picks, moves on to
                    // step 34.
                    state.script = new int[] {
                            2, 0, 2, 3, 4, 5, 2, 11, 17 };
                    state.speakers = new int[] {
                            15, 15 };
                    state.expressions = new byte[] {
                            5, 5 };
                } else if (state.storyStep == 33) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/canting/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    state.script = new int[] {
                            2, 0, 3, 3, 5, 0, 6, 2, 3, 2, 3, 4, 17 };
                    state.speakers = new int[] {
                            15, 15, 18, 15, 15 };
                    state.expressions = new byte[] {
                            5, 5, 5, 5, 5 };
                } else if (state.storyStep == 34) {
                    // picksMade is reset to 0 only in this branch and the one for 53, and before
                    // the strings load. All other branches leave it as it was.
                    state.picksMade = 0;
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/canting/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    state.script = new int[] {
                            2, 0, 19, 3, 4, 12, 9, 2, 6 };
                    state.speakers = new int[] {
                            5, 2, 5, 10, 5, 10, 5, 5, 2, 9, 5, 15, 6, 5,
                            6, 5, 15, 6, 15 };
                    state.expressions = new byte[] {
                            5, 0, 0, 5, 5, 5, 5, 5, 0, 5, 5, 5, 0, 5, 0,
                            5, 5, 5, 5 };
                } else if (state.storyStep == 35) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/canting/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    state.script = new int[] {
                            2, 0, 27, 3, 5, 1, 3, 2, 27, 6, 3, 4, 7, 7 };
                    state.speakers = new int[] {
                            5, 6, 0, 15, 0, 15, 5, 5, 6, 15,
                            2, 6, 9, 10, 15, 5, 15, 0, 15, 6,
                            5, 15, 15, 5, 6, 5, 18, 3, 5, 3,
                            15, 5, 15 };
                    state.expressions = new byte[] {
                            5, 5, 1, 5, 1, 5, 5, 5, 0, 5,
                            0, 5, 5, 5, 5, 5, 5, 1, 5, 5,
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 5 };
                } else if (state.storyStep == 49) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/canting/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    state.script = new int[] {
                            2, 0, 16, 3, 5, 0, 9, 2, 16, 5, 3, 4, 7, 8 };
                    state.speakers = new int[] {
                            15, 15, 5, 15, 5, 15, 5, 15, 5, 15, 15, 5, 15,
                            5, 5, 18, 5, 15, 5, 15, 15 };
                    state.expressions = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 5, 5, 5 };
                } else if (state.storyStep == 50) {
                    // As with storyStep 31, only script is replaced. The arrays are the same
                    // values, but each call builds a new one.
                    state.script = new int[] {
                            15, 4, 16, 14, 6 };
                } else if (state.storyStep == 51) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/canting/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // One line, then opcode 17 chooses between returning to the menus for option
                    // 52 and, after both picks, moving to step 53.
                    state.script = new int[] {
                            2, 0, 1, 3, 4, 17 };
                    state.speakers = new int[] {
                            15 };
                    state.expressions = new byte[] {
                            5 };
                } else if (state.storyStep == 52) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/canting/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Marks keywordsGained[13] after four lines, then opcode 17 decides as at step
                    // 51.
                    state.script = new int[] {
                            2, 0, 4, 3, 4, 5, 2, 13, 17 };
                    state.speakers = new int[] {
                            15, 15, 15, 18 };
                    state.expressions = new byte[] {
                            5, 5, 5, 5 };
                } else if (state.storyStep == 53) {
                    state.picksMade = 0;
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/canting/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Two lines, then 7 13 opens chapter 13 at step 54.
                    state.script = new int[] {
                            2, 0, 2, 3, 4, 7, 13 };
                    state.speakers = new int[] {
                            15, 15 };
                    state.expressions = new byte[] {
                            5, 5 };
                }
                break;
            case 6:
                // Case 6 has no storyStep check. Any index that reaches it loads the file named
                // by that index, but always gets the same script, speakers and expressions below.
                // Cases 17 and 4 behave the same way.
                state.storyLines = loadStrings(
                        new StringBuffer("/talk/bieshunei/story_string").append(
                                state.storyStep).toString(), 0);
                closeStoryFile();
                state.script = new int[] {
                        2, 0, 47, 3, 4, 7, 21 };
                state.speakers = new int[] {
                        18, 18, 0, 15, 15, 4, 15, 0, 4, 15,
                        0, 6, 4, 0, 4, 0, 1, 4, 1, 1,
                        4, 0, 15, 4, 15, 4, 15, 4, 15, 15,
                        4, 18, 0, 0, 1, 15, 0, 15, 0, 0,
                        1, 0, 1, 0, 6, 0, 15 };
                state.expressions = new byte[] {
                        5, 5, 0, 5, 5, 1, 5, 1, 0, 5,
                        0, 0, 1, 0, 0, 1, 5, 0, 0, 5,
                        5, 1, 5, 1, 5, 1, 5, 1, 5, 5,
                        1, 5, 2, 5, 5, 5, 5, 5, 1, 0,
                        3, 5, 5, 2, 5, 2, 5 };
                break;
            case 9:
                if (state.storyStep == 23) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/chufang/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    state.script = new int[] {
                            2, 0, 14, 3, 5, 2, 10, 2, 14, 2, 3, 13, 3, 3, 5,
                            6, 4, 6 };
                    state.speakers = new int[] {
                            15, 8, 15, 8, 15, 8, 15, 8, 15, 15, 8, 15, 8,
                            18, 15, 8 };
                    state.expressions = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
                } else if (state.storyStep == 40) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/chufang/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Arms keywordAnswers[10] after 16 lines. In menu 22 a correct keyword at step
                    // 41 plays chapter 9, which loads the step-41 branch.
                    state.script = new int[] {
                            2, 0, 16, 3, 4, 12, 9, 10, 6 };
                    state.speakers = new int[] {
                            8, 15, 8, 8, 15, 8, 15, 8, 15, 8, 8, 15, 8, 8,
                            15, 8 };
                    state.expressions = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
                } else if (state.storyStep == 41) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/chufang/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // After 20 lines the lines are dropped. Then 13 3 8 5 9 sets a party of
                    // members 8, 5 and 9, 5 0 8 marks propsHeld[8], and 6 returns to the menus at
                    // step 42.
                    state.script = new int[] {
                            2, 0, 20, 3, 4, 13, 3, 8, 5, 9, 5, 0, 8, 6 };
                    state.speakers = new int[] {
                            8, 8, 15, 8, 8, 15, 8, 15, 15, 8, 15, 8, 8, 18,
                            15, 8, 15, 8, 15, 8 };
                    state.expressions = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 5, 5 };
                }
                break;
            case 19:
                // Reached from menu 25 at step 7 with cursor 0, through beginChapter(19).
                if (state.storyStep == 7) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/luolanroom/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Arms keywordAnswers[2] and ends at step 8. A correct keyword there plays
                    // chapter 19 again, which lands in the else branch below because only step 7
                    // has its own branch.
                    state.script = new int[] {
                            2, 0, 20, 3, 4, 12, 9, 2, 6 };
                    state.speakers = new int[] {
                            0, 15, 0, 0, 15, 0, 15, 0, 15, 0, 15, 0, 15, 0,
                            15, 0, 15, 0, 15, 0 };
                    state.expressions = new byte[] {
                            1, 5, 0, 5, 5, 5, 5, 0, 5, 0, 5, 1, 5, 0, 5, 5,
                            5, 0, 5, 5 };
                } else {
                    // Every storyStep other than 7 lands here. So case 19 always loads a script,
                    // and all those indices share the tables below.
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/luolanroom/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Five lines, then 13 2 1 2 sets a party of members 1 and 2, and 6 returns to
                    // the menus.
                    state.script = new int[] {
                            2, 0, 5, 3, 4, 13, 2, 1, 2, 6 };
                    state.speakers = new int[] {
                            0, 15, 0, 15, 0 };
                    state.expressions = new byte[] {
                            5, 5, 0, 5, 5 };
                }
                break;
            case 20:
                // Reached from menu 25 at step 11 for any cursor, and again by events at steps 12
                // and 13.
                if (state.storyStep == 11) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/chuanzhangshi/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    state.script = new int[] {
                            2, 0, 6, 3, 5, 2, 5, 2, 6, 10, 3, 4, 12, 8, 2, 6 };
                    state.speakers = new int[] {
                            6, 15, 15, 15, 6, 18, 15, 6, 15, 6, 15, 6, 15,
                            6, 15, 15 };
                    state.expressions = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
                } else if (state.storyStep == 12) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/chuanzhangshi/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    state.script = new int[] {
                            2, 0, 8, 3, 5, 1, 4, 2, 8, 5, 3, 5, 2, 6, 2, 13, 20,
                            3, 5, 2, 7, 2, 33, 21, 3, 5, 0, 3, 4, 12, 9, 3, 6 };
                    state.speakers = new int[] {
                            6, 15, 6, 15, 6, 15, 6, 18, 15, 6, 15, 6, 18, 15,
                            6, 15, 6, 6, 15, 6, 15, 6, 15, 6, 15, 6, 15, 6, 6,
                            15, 6, 6, 18, 15, 6, 15, 6, 15, 6, 15, 6, 15, 6, 6,
                            15, 6, 6, 6, 18, 15, 6, 15, 6, 15 };
                    state.expressions = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 5, 5, 0, 5, 5, 5, 5, 5,
                            5, 5, 5, 5 };
                } else if (state.storyStep == 13) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/chuanzhangshi/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Nine lines, keywordsGained[8], then 11 18 ends the chapter with 18 as the
                    // next one and opens menu 125.
                    state.script = new int[] {
                            2, 0, 9, 3, 4, 5, 2, 8, 11, 18 };
                    state.speakers = new int[] {
                            6, 15, 6, 15, 6, 6, 15, 18, 18 };
                    state.expressions = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5 };
                }
                break;
            case 21:
                // Reached from step 17 of chapter 6, from step 37 of chapter 7 and from step 60 of
                // chapter 10, each through opcode 7 with operand 21, and again by a correct prop
                // at step 39.
                if (state.storyStep == 18) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/xujunroom/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Five lines, then 13 4 3 5 6 7 sets a party of members 3, 5, 6 and 7 before
                    // the script ends at step 19.
                    state.script = new int[] {
                            2, 0, 5, 3, 13, 4, 3, 5, 6, 7, 4, 6 };
                    state.speakers = new int[] {
                            18, 15, 15, 15, 15 };
                    state.expressions = new byte[] {
                            5, 5, 5, 5, 5 };
                } else if (state.storyStep == 38) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/xujunroom/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Arms propAnswers[5] after ten lines. In menu 22 a correct prop at step 39
                    // plays chapter 21 and reaches the step-39 branch.
                    state.script = new int[] {
                            2, 0, 10, 3, 4, 12, 8, 5, 6 };
                    state.speakers = new int[] {
                            15, 15, 15, 15, 15, 15, 15, 15, 15, 15 };
                    state.expressions = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
                } else if (state.storyStep == 39) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/xujunroom/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // 18 lines, then a party of members 7, 5, 8 and 9. The script ends at step 40,
                    // where menu 25 starts chapter 9 for cursor 0.
                    state.script = new int[] {
                            2, 0, 18, 3, 13, 4, 7, 5, 8, 9, 4, 6 };
                    state.speakers = new int[] {
                            15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15,
                            15, 15, 15, 15, 15, 15 };
                    state.expressions = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5 };
                } else if (state.storyStep == 61) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/xujunroom/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // 13 lines, then 11 21 ends the chapter with 21 named again as the next one,
                    // at step 62.
                    state.script = new int[] {
                            2, 0, 13, 3, 4, 11, 21 };
                    state.speakers = new int[] {
                            15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15,
                            15 };
                    state.expressions = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
                } else if (state.storyStep == 62) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/xujunroom/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Six lines, then 7 7 opens chapter 7 at step 63, the start of the event chain
                    // there.
                    state.script = new int[] {
                            2, 0, 6, 3, 4, 7, 7 };
                    state.speakers = new int[] {
                            15, 15, 15, 15, 15, 15 };
                    state.expressions = new byte[] {
                            5, 5, 5, 5, 5, 5 };
                }
                break;
            case 16:
                // Step 0 is reached from startStory and step 87 from opcode 20.
                if (state.storyStep == 0) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/jiaoshi/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    state.script = new int[] {
                            0, 1, 2, 0, 32, 3, 5, 1, 0, 5, 1, 15, 4, 7, 1 };
                    state.speakers = new int[] {
                            18, 0, 15, 0, 15, 0, 15, 0, 15, 0,
                            15, 0, 18, 18, 18, 0, 15, 0, 15, 0,
                            15, 0, 15, 0, 15, 0, 0, 0, 0, 0,
                            16, 0 };
                    state.expressions = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 0,
                            5, 0, 5, 5, 5, 1, 5, 0, 5, 1,
                            5, 2, 5, 0, 5, 1, 5, 2, 2, 1,
                            5, 0 };
                } else if (state.storyStep == 87) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/jiaoshi/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Reached from step 85 by opcode 20. After four lines, 9 runs the eight-frame
                    // fade, and 22 waits ten frames, clears state and opens menu 126.
                    state.script = new int[] {
                            2, 0, 4, 3, 4, 9, 22 };
                    state.speakers = new int[] {
                            18, 15, 16, 15 };
                    state.expressions = new byte[] {
                            5, 5, 5, 5 };
                }
                break;
            case 18:
                if (state.storyStep == 6) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/chuancang/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Three lines, then 13 3 0 1 2 sets a party of members 0, 1 and 2 before
                    // returning to the menus at step 7.
                    state.script = new int[] {
                            2, 0, 3, 3, 13, 3, 0, 1, 2, 4, 6 };
                    state.speakers = new int[] {
                            18, 15, 15 };
                    state.expressions = new byte[] {
                            5, 5, 5 };
                } else if (state.storyStep == 14) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/chuancang/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Nine lines, then 7 4 opens chapter 4 at step 15. Case 4 has no step check
                    // and ends with 7 5, which leads to step 16 of chapter 5.
                    state.script = new int[] {
                            2, 0, 9, 3, 4, 7, 4 };
                    state.speakers = new int[] {
                            18, 15, 15, 0, 15, 0, 15, 15, 0 };
                    state.expressions = new byte[] {
                            5, 5, 5, 0, 5, 2, 5, 5, 5 };
                }
                break;
            case 14:
                if (state.storyStep == 86) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/haitan/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Reached from step 84 by opcode 20. It ends like step 87, with the fade and
                    // then opcode 22.
                    state.script = new int[] {
                            2, 0, 53, 3, 4, 9, 22 };
                    state.speakers = new int[] {
                            18, 1, 1, 1, 1, 0, 1, 15, 1, 0,
                            1, 15, 0, 0, 0, 15, 1, 15, 0, 15,
                            0, 15, 0, 15, 15, 0, 1, 0, 0, 15,
                            1, 15, 15, 15, 15, 0, 1, 1, 1, 1,
                            15, 1, 0, 1, 15, 15, 15, 0, 1, 15,
                            0, 1, 18 };
                    state.expressions = new byte[] {
                            5, 5, 5, 5, 3, 5, 5, 5, 5, 5,
                            5, 5, 1, 0, 0, 5, 0, 5, 0, 5,
                            1, 5, 1, 5, 5, 1, 5, 5, 5, 5,
                            5, 5, 5, 5, 5, 1, 5, 5, 5, 5,
                            5, 5, 5, 2, 5, 5, 5, 5, 5, 5,
                            5, 5, 5 };
                }
                break;
            case 10:
                if (state.storyStep == 19) {
                    // Only this branch also shows the icon, sets up regions, regionCount and the icon image, and
                    // loads the resource pack. All of that happens before the talk script is read.
                    state.iconShown = true;
                    // regions holds a single row whose third value follows viewX as it is at
                    // this moment. viewX 16 gives { 18, 8, 108, 158 }, so viewX has to be
                    // set before this call.
                    state.regions = new int[][] {
                            { 18, 8, state.viewX + 92, 158 } };
                    state.regionCount = 1;
                    loadResource("/game_other_res");
                    // loadImage(2) is reached only after loadResource has returned, and the
                    // string load comes after both.
                    state.imageIcon = loadImage(2);
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/fangjian/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // 18 lines, then 14 enables entry 3 of menu 2 before 6 returns to the menus at
                    // step 20. There, menu 28 calls switchMode(10) whatever region was picked,
                    // which loads the step-20 branch below.
                    state.script = new int[] {
                            2, 0, 18, 3, 4, 14, 6 };
                    state.speakers = new int[] {
                            15, 15, 0, 15, 0, 15, 15, 0, 15, 0, 15, 0, 15, 0,
                            15, 0, 15, 15 };
                    state.expressions = new byte[] {
                            5, 5, 0, 5, 0, 5, 5, 1, 5, 0, 5, 0, 5, 0, 5, 0, 5, 5 };
                } else if (state.storyStep == 20) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/fangjian/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Seven lines, then propsHeld[4] and a party of members 3, 5, 6 and 7. The
                    // script ends at step 21, where menu 25 starts chapter 7 only for cursor 1,
                    // member 5, whose scene entry is 7.
                    state.script = new int[] {
                            2, 0, 7, 3, 5, 0, 4, 13, 4, 3, 5, 6, 7, 4, 6 };
                    state.speakers = new int[] {
                            15, 15, 15, 15, 15, 15, 18 };
                    state.expressions = new byte[] {
                            5, 5, 5, 5, 5, 5, 5 };
                } else if (state.storyStep == 25) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/fangjian/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Six lines, then 7 7 opens chapter 7 at step 26, the longest branch there.
                    state.script = new int[] {
                            2, 0, 6, 3, 4, 7, 7 };
                    state.speakers = new int[] {
                            1, 15, 1, 15, 1, 15 };
                    state.expressions = new byte[] {
                            3, 5, 5, 5, 5, 5 };
                } else if (state.storyStep == 58) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/fangjian/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Arms peopleAnswers[11], and 18 2 3 sets talk partner 2 with free talk file
                    // 3. A correct person at step 59 plays chapter 10 again.
                    state.script = new int[] {
                            2, 0, 25, 3, 4, 12, 7, 11, 18, 2, 3, 6 };
                    state.speakers = new int[] {
                            1, 15, 1, 15, 9, 1, 9, 10, 15, 9, 10, 11, 15, 11,
                            15, 13, 1, 3, 1, 15, 15, 2, 15, 2, 15 };
                    state.expressions = new byte[] {
                            5, 5, 5, 5, 5, 3, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 5, 5, 5, 0, 5, 0, 0 };
                } else if (state.storyStep == 59) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/fangjian/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Arms propAnswers[5] and keeps talk partner 2 with file 3. In menu 22 a
                    // correct prop at step 60 plays chapter 10 and reaches the step-60 branch.
                    state.script = new int[] {
                            2, 0, 14, 3, 4, 12, 8, 5, 18, 2, 3, 6 };
                    state.speakers = new int[] {
                            2, 15, 2, 15, 2, 2, 15, 2, 15, 15, 2, 15, 2, 15 };
                    state.expressions = new byte[] {
                            5, 5, 5, 5, 0, 5, 5, 0, 5, 5, 5, 5, 5, 5 };
                } else if (state.storyStep == 60) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/fangjian/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // 14 lines, then 7 21 opens chapter 21 at step 61.
                    state.script = new int[] {
                            2, 0, 14, 3, 4, 7, 21 };
                    state.speakers = new int[] {
                            15, 2, 15, 2, 15, 15, 2, 15, 15, 15, 2, 15, 2, 15 };
                    state.expressions = new byte[] {
                            5, 0, 5, 0, 5, 5, 5, 5, 5, 5, 5, 5, 0, 5 };
                }
                break;
            case 13:
                if (state.storyStep == 47) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/shufang/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Arms propAnswers[7], and 18 3 2 sets talk partner 3 with free talk file 2. A
                    // correct prop at step 48 plays chapter 13 again.
                    state.script = new int[] {
                            2, 0, 10, 3, 4, 12, 8, 7, 18, 3, 2, 6 };
                    state.speakers = new int[] {
                            15, 3, 15, 3, 15, 3, 15, 3, 15, 3 };
                    state.expressions = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
                } else if (state.storyStep == 48) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/shufang/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Ten lines, keywordsGained[12], then 7 8 opens chapter 8 at step 49.
                    state.script = new int[] {
                            2, 0, 10, 3, 4, 5, 2, 12, 7, 8 };
                    state.speakers = new int[] {
                            3, 15, 3, 15, 3, 15, 3, 15, 3, 18 };
                    state.expressions = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
                } else if (state.storyStep == 54) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/shufang/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    state.script = new int[] {
                            2, 0, 12, 3, 5, 0, 10, 2, 12, 11, 3, 5, 0, 11, 2,
                            23, 5, 3, 5, 0, 12, 2, 28, 6, 3, 4, 12, 8, 10, 6 };
                    state.speakers = new int[] {
                            15, 5, 15, 5, 15, 5, 15, 15, 15, 15, 15, 18, 15,
                            15, 15, 15, 15, 15, 15, 15, 15, 15, 18, 15, 15, 15,
                            15, 18, 15, 15, 5, 15, 5, 15 };
                    state.expressions = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5 };
                } else if (state.storyStep == 55) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/shufang/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // 32 lines, then propAnswers[12] is armed. A correct prop at step 56 plays
                    // chapter 13 and reaches the next branch.
                    state.script = new int[] {
                            2, 0, 32, 3, 12, 8, 12, 6 };
                    state.speakers = new int[] {
                            5, 15, 5, 15, 5, 15, 5, 15, 5, 5, 5, 15, 5, 15, 5,
                            15, 5, 15, 5, 15, 15, 5, 5, 15, 15, 5, 5, 15, 5,
                            15, 5, 15 };
                    state.expressions = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
                } else if (state.storyStep == 56) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/shufang/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Arms propAnswers[11]. A correct prop at step 57 plays chapter 13 once more.
                    state.script = new int[] {
                            2, 0, 8, 3, 4, 12, 8, 11, 6 };
                    state.speakers = new int[] {
                            5, 15, 5, 15, 5, 15, 5, 15 };
                    state.expressions = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5 };
                } else if (state.storyStep == 57) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/shufang/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Seven lines, then 7 10 opens chapter 10 at step 58.
                    state.script = new int[] {
                            2, 0, 7, 3, 4, 7, 10 };
                    state.speakers = new int[] {
                            15, 5, 15, 5, 5, 15, 15 };
                    state.expressions = new byte[] {
                            5, 5, 5, 5, 5, 5, 5 };
                }
                break;
            case 17:
                state.storyLines = loadStrings(
                        new StringBuffer("/talk/xujunhome/story_string").append(
                                state.storyStep).toString(), 0);
                closeStoryFile();
                // Reached from menu 125 after step 1 of chapter 1 ended with 11 17, so storyStep
                // is 2 here. It ends with 7 2, opening chapter 2 at step 3.
                state.script = new int[] {
                        2, 0, 25, 3, 4, 7, 2 };
                state.speakers = new int[] {
                        18, 18, 15, 18, 15, 18, 15, 15, 18, 18,
                        15, 15, 15, 0, 15, 0, 15, 0, 15, 0,
                        15, 0, 15, 0, 15 };
                state.expressions = new byte[] {
                        5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                        5, 5, 5, 0, 5, 0, 5, 0, 5, 0,
                        5, 0, 5, 0, 5 };
                break;
            case 12:
                if (state.storyStep == 82) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/baoku/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Reached from step 81 of chapter 11. It arms propAnswers[11], and a correct
                    // prop at step 83 plays chapter 12 again.
                    state.script = new int[] {
                            2, 0, 21, 3, 4, 12, 8, 11, 6 };
                    state.speakers = new int[] {
                            18, 15, 1, 15, 1, 15, 1, 1, 1, 15, 1, 15, 1, 15,
                            5, 1, 1, 1, 15, 1, 15 };
                    state.expressions = new byte[] {
                            5, 5, 1, 5, 1, 5, 1, 1, 1, 5, 1, 5, 1, 5, 5, 1,
                            1, 1, 5, 3, 5 };
                } else if (state.storyStep == 83) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/baoku/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // 21 lines, then opcode 19 chooses step 84 or 85 from misses and reloads this
                    // case for it.
                    state.script = new int[] {
                            2, 0, 21, 3, 4, 19 };
                    state.speakers = new int[] {
                            18, 15, 15, 1, 15, 1, 15, 15, 15, 1, 15, 1, 15, 15,
                            1, 15, 18, 1, 15, 15, 18 };
                    state.expressions = new byte[] {
                            5, 5, 5, 1, 5, 1, 5, 5, 5, 1, 5, 1, 5, 5, 1, 5, 5,
                            1, 5, 5, 5 };
                } else if (state.storyStep == 84) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/baoku/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Ten lines, then the fade of opcode 9, and opcode 20 turns step 84 into step
                    // 86 of chapter 14.
                    state.script = new int[] {
                            2, 0, 10, 3, 4, 9, 20 };
                    state.speakers = new int[] {
                            15, 15, 0, 15, 15, 0, 15, 15, 15, 15 };
                    state.expressions = new byte[] {
                            5, 5, 2, 5, 5, 5, 5, 5, 5, 5 };
                } else if (state.storyStep == 85) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/baoku/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Two lines, the fade, and opcode 20 turns step 85 into step 87 of chapter 16.
                    state.script = new int[] {
                            2, 0, 2, 3, 4, 9, 20 };
                    state.speakers = new int[] {
                            15, 15 };
                    state.expressions = new byte[] {
                            5, 5 };
                }
                break;
            case 11:
                if (state.storyStep == 81) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/huangliangdi/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Reached from step 80 of chapter 5. It shows 24 lines, then 7 12 opens
                    // chapter 12 at step 82.
                    state.script = new int[] {
                            2, 0, 24, 3, 4, 7, 12 };
                    state.speakers = new int[] {
                            18, 15, 5, 0, 15, 1, 1, 15, 1, 1, 1, 15, 1, 1, 15,
                            1, 15, 1, 5, 1, 15, 1, 1, 1 };
                    state.expressions = new byte[] {
                            5, 5, 5, 0, 5, 1, 1, 5, 1, 2, 2, 5, 1, 2, 5, 1, 5,
                            1, 5, 1, 5, 1, 1, 1 };
                }
                break;
            case 3:
                if (state.storyStep == 5) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/jiaban/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Reached from step 4 of chapter 2 through 7 3. It shows 35 lines, then 7 18
                    // opens chapter 18 at step 6.
                    state.script = new int[] {
                            2, 0, 35, 3, 4, 7, 18 };
                    state.speakers = new int[] {
                            18, 1, 0, 1, 0, 1, 0, 1, 0, 15,
                            0, 1, 15, 15, 1, 0, 0, 1, 15, 0,
                            15, 0, 0, 15, 0, 15, 1, 0, 15, 1,
                            0, 15, 0, 0, 15 };
                    state.expressions = new byte[] {
                            5, 5, 1, 5, 1, 5, 1, 0, 0, 5,
                            0, 0, 5, 5, 3, 1, 0, 5, 5, 1,
                            5, 1, 1, 5, 0, 5, 0, 0, 5, 0,
                            2, 5, 2, 5, 5 };
                } else if (state.storyStep == 9) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/jiaban/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    state.script = new int[] {
                            2, 0, 6, 3, 5, 1, 8, 2, 6, 29, 3, 4, 12, 9, 1, 6 };
                    state.speakers = new int[] {
                            1, 15, 1, 15, 1, 18, 15, 1, 15, 1, 15, 1, 15, 1,
                            15, 1, 15, 1, 15, 1, 15, 15, 1, 1, 15, 1, 15, 1,
                            15, 1, 15, 1, 15, 1, 15 };
                    state.expressions = new byte[] {
                            5, 5, 0, 5, 5, 5, 5, 0, 5, 2,
                            5, 5, 5, 5, 5, 3, 5, 5, 5, 5,
                            5, 5, 5, 5, 5, 0, 5, 2, 5, 3,
                            5, 5, 5, 5, 5 };
                } else if (state.storyStep == 10) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/jiaban/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    state.script = new int[] {
                            2, 0, 7, 3, 5, 0, 1, 2, 7, 42,
                            3, 5, 1, 7, 5, 1, 2, 5, 1, 9,
                            5, 1, 10, 5, 1, 11, 2, 49, 3, 3,
                            5, 2, 3, 2, 52, 3, 3, 5, 2, 4,
                            2, 55, 13, 3, 5, 0, 2, 2, 68, 6,
                            3, 4, 13, 1, 2, 6 };
                    state.speakers = new int[] {
                            15, 1, 15, 1, 15, 1, 18, 18, 15, 1, 15, 1, 15, 1,
                            15, 1, 15, 1, 15, 1, 15, 15, 1, 15, 1, 15, 1, 15,
                            1, 15, 1, 1, 15, 15, 1, 15, 15, 1, 15, 1, 15, 1,
                            15, 1, 18, 18, 18, 18, 18, 15, 1, 18, 15, 1, 18,
                            15, 1, 15, 1, 15, 1, 1, 15, 1, 15, 1, 1, 18, 15,
                            1, 15, 1, 15, 15 };
                    state.expressions = new byte[] {
                            5, 2, 5, 5, 5, 3, 5, 5, 5, 5,
                            5, 5, 5, 2, 5, 0, 5, 3, 5, 0,
                            5, 5, 5, 5, 3, 5, 3, 5, 3, 5,
                            5, 3, 5, 5, 3, 5, 5, 5, 5, 3,
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 5, 2, 5, 5, 5, 5, 3, 5,
                            5, 3, 5, 5, 5, 5, 5, 5, 5, 0,
                            5, 5, 5, 5 };
                }
                break;
            case 2:
                if (state.storyStep == 3) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/matou/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    state.script = new int[] {
                            2, 0, 27, 3, 5, 2, 1, 2, 27, 23, 3, 5, 0, 0, 2, 50,
                            12, 3, 4, 12, 8, 0, 6 };
                    state.speakers = new int[] {
                            18, 15, 15, 0, 15, 15, 0, 15, 15, 0,
                            15, 15, 15, 15, 0, 0, 15, 0, 15, 0,
                            15, 0, 15, 0, 15, 0, 18, 15, 0, 15,
                            0, 15, 0, 15, 0, 15, 0, 15, 0, 15,
                            0, 0, 15, 0, 15, 18, 15, 0, 0, 18,
                            15, 0, 15, 18, 6, 15, 6, 0, 6, 0,
                            6, 0 };
                    state.expressions = new byte[] {
                            5, 5, 5, 5, 5, 5, 1, 5, 5, 2,
                            5, 5, 5, 5, 5, 5, 5, 1, 5, 5,
                            5, 5, 5, 5, 5, 5, 5, 5, 1, 5,
                            0, 5, 5, 5, 5, 1, 5, 5, 1, 5,
                            5, 2, 5, 0, 5, 5, 5, 5, 5, 5,
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 1,
                            5, 0 };
                } else if (state.storyStep == 4) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/matou/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    state.script = new int[] {
                            2, 0, 7, 3, 5, 1, 6, 2, 7, 5, 3, 5, 2, 2, 2, 12, 4,
                            3, 4, 7, 3 };
                    state.speakers = new int[] {
                            0, 6, 6, 0, 15, 6, 18, 15, 6, 0, 6, 18, 6, 15, 0,
                            15 };
                    state.expressions = new byte[] {
                            1, 5, 5, 5, 5, 5, 5, 5, 5, 2, 5, 5, 5, 5, 1, 5 };
                }
                break;
            case 1:
                if (state.storyStep == 1) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/tiantai/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    state.script = new int[] {
                            2, 0, 11, 3, 5, 1, 1, 2, 11, 42, 3, 5, 2, 0, 2, 53,
                            9, 3, 9, 10, 2, 62, 1, 3, 4, 11, 17 };
                    state.speakers = new int[] {
                            18, 15, 15, 15, 17, 15, 17, 15, 1, 15,
                            18, 15, 1, 15, 0, 15, 0, 1, 15, 0,
                            1, 15, 0, 1, 0, 0, 1, 15, 0, 15,
                            1, 15, 15, 0, 15, 0, 15, 0, 15, 0,
                            15, 0, 0, 15, 0, 15, 0, 15, 15, 0,
                            15, 0, 18, 15, 18, 0, 15, 0, 0, 15,
                            0, 15, 18 };
                    state.expressions = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 3, 5, 5, 5, 5, 5, 5, 2,
                            5, 5, 2, 3, 2, 5, 5, 5, 0, 5,
                            5, 5, 5, 0, 5, 5, 5, 2, 5, 5,
                            5, 2, 2, 5, 5, 5, 5, 5, 5, 0,
                            5, 5, 5, 5, 5, 5, 5, 2, 5, 5,
                            1, 5, 5 };
                }
                break;
            case 4:
                state.storyLines = loadStrings(
                        new StringBuffer("/talk/daoshang/story_string").append(
                                state.storyStep).toString(), 0);
                closeStoryFile();
                // Reached from step 14 of chapter 18 at step 15. It shows 19 lines, then 7 5 opens
                // chapter 5 at step 16.
                state.script = new int[] {
                        2, 0, 19, 3, 4, 7, 5 };
                state.speakers = new int[] {
                        18, 0, 1, 6, 0, 0, 15, 6, 15, 6, 0, 15, 0, 15, 0,
                        15, 1, 6, 0 };
                state.expressions = new byte[] {
                        5, 1, 5, 5, 2, 0, 5, 5, 5, 5, 2, 5, 2, 5, 0, 5, 0,
                        5, 0 };
                break;
            case 5:
                if (state.storyStep == 16) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/bieshuwai/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    state.script = new int[] {
                            2, 0, 11, 3, 5, 2, 9, 2, 11, 29, 3, 5, 1, 12, 2,
                            40, 15, 3, 4, 7, 6 };
                    state.speakers = new int[] {
                            18, 0, 15, 15, 1, 15, 6, 15, 6, 6,
                            18, 15, 0, 15, 0, 15, 0, 6, 0, 12,
                            0, 0, 0, 12, 0, 12, 0, 12, 0, 12,
                            0, 12, 0, 15, 0, 15, 6, 0, 6, 18,
                            15, 6, 0, 15, 1, 15, 1, 6, 0, 1,
                            6, 0, 6, 0, 15 };
                    state.expressions = new byte[] {
                            5, 1, 5, 5, 0, 5, 5, 5, 5, 5,
                            5, 5, 2, 5, 0, 5, 0, 5, 1, 5,
                            1, 5, 5, 5, 0, 5, 1, 5, 0, 5,
                            0, 5, 0, 5, 0, 5, 5, 1, 5, 5,
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 2, 5, 5, 5 };
                } else if (state.storyStep == 24) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/bieshuwai/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // 13 lines, then 13 5 4 3 5 6 7 sets a party of five: 4, 3, 5, 6 and 7. At
                    // step 25, menu 25 starts chapter 10 only for cursor 0, member 4, whose scene
                    // entry is 10.
                    state.script = new int[] {
                            2, 0, 13, 3, 13, 5, 4, 3, 5, 6, 7, 4, 6 };
                    state.speakers = new int[] {
                            15, 15, 12, 15, 12, 15, 15, 12, 15, 12, 15, 15,
                            15 };
                    state.expressions = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
                } else if (state.storyStep == 74) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/bieshuwai/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Reached from step 73 of chapter 7 through 7 5. It shows three lines, then 7
                    // 7 returns to chapter 7 at step 75.
                    state.script = new int[] {
                            2, 0, 3, 3, 4, 7, 7 };
                    state.speakers = new int[] {
                            0, 15, 1 };
                    state.expressions = new byte[] {
                            5, 5, 5 };
                } else if (state.storyStep == 80) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/bieshuwai/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Reached from step 79 of chapter 7. It shows eight lines, then 7 11 opens
                    // chapter 11 at step 81.
                    state.script = new int[] {
                            2, 0, 8, 3, 4, 7, 11 };
                    state.speakers = new int[] {
                            5, 15, 15, 5, 15, 15, 15, 5 };
                    state.expressions = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5 };
                }
                break;
            case 7:
                // Indices 74 and 80 are handled in case 5, not here. A storyStep that reaches a
                // case without its branch loads nothing.
                if (state.storyStep == 21) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    state.script = new int[] {
                            2, 0, 28, 3, 5, 1, 13, 2, 28, 30, 3, 4, 12, 9, 7, 6 };
                    state.speakers = new int[] {
                            4, 15, 4, 15, 4, 15, 4, 15, 4, 15, 4, 15, 4, 4,
                            15, 15, 15, 11, 15, 11, 13, 11, 15, 11, 13, 15, 13,
                            18, 13, 15, 11, 15, 13, 15, 15, 13, 13, 11, 15, 13,
                            15, 13, 15, 13, 13, 15, 13, 15, 13, 15, 13, 15, 13,
                            15, 13, 15, 13, 15 };
                    state.expressions = new byte[] {
                            1, 5, 1, 5, 5, 5, 5, 5, 1, 5,
                            0, 5, 1, 0, 5, 5, 5, 5, 5, 5,
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 5, 5, 5, 5, 5, 5 };
                } else if (state.storyStep == 22) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Five lines, then a party of 3, 5, 6 and 7. At step 23, menu 25 starts
                    // chapter 9 only for cursor 3, member 7, whose scene entry is 9.
                    state.script = new int[] {
                            2, 0, 5, 3, 13, 4, 3, 5, 6, 7, 4, 6 };
                    state.speakers = new int[] {
                            13, 13, 15, 13, 13 };
                    state.expressions = new byte[] {
                            5, 5, 5, 5, 5 };
                } else if (state.storyStep == 26) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    state.script = new int[] {
                            2, 0, 145, 3, 5, 1, 5, 2, 145, 25, 3, 4, 7, 8 };
                    // These are the longest per-line tables in this method, with 170 entries in
                    // speakers and 170 in expressions.
                    state.speakers = new int[] {
                            1, 2, 1, 2, 1, 2, 2, 15, 2, 15,
                            2, 15, 2, 15, 2, 15, 15, 2, 2, 15,
                            15, 2, 15, 1, 15, 1, 15, 1, 15, 1,
                            15, 1, 15, 9, 1, 9, 10, 15, 9, 10,
                            15, 15, 1, 9, 10, 15, 10, 9, 1, 15,
                            15, 9, 10, 15, 9, 10, 1, 9, 10, 9,
                            10, 15, 15, 0, 15, 0, 15, 15, 15, 15,
                            9, 10, 15, 9, 15, 0, 15, 0, 15, 15,
                            10, 0, 10, 0, 10, 15, 9, 7, 18, 7,
                            9, 10, 1, 7, 1, 7, 1, 7, 7, 9,
                            1, 1, 7, 7, 1, 7, 1, 7, 15, 0,
                            15, 7, 7, 0, 15, 15, 15, 7, 0, 7,
                            1, 7, 15, 1, 10, 7, 2, 7, 2, 7,
                            7, 2, 7, 15, 15, 7, 15, 0, 5, 7,
                            15, 15, 0, 9, 18, 10, 1, 15, 7, 5,
                            15, 5, 15, 5, 6, 7, 9, 10, 7, 5,
                            15, 0, 15, 15, 1, 15, 1, 15, 1, 0 };
                    state.expressions = new byte[] {
                            3, 5, 3, 0, 2, 0, 5, 5, 5, 5,
                            5, 5, 5, 5, 5, 5, 5, 5, 0, 5,
                            5, 0, 5, 0, 5, 5, 5, 5, 5, 5,
                            5, 0, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 5, 5, 5, 5, 5, 5, 3, 5,
                            5, 5, 5, 5, 5, 5, 3, 5, 5, 5,
                            5, 5, 5, 2, 5, 0, 5, 5, 5, 5,
                            5, 5, 5, 5, 5, 0, 5, 2, 5, 5,
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 5, 0, 5, 0, 5, 5, 5, 5,
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 0, 1, 5, 5, 5, 5, 1, 5,
                            5, 0, 5, 5, 5, 0, 5, 0, 5, 0,
                            5, 5, 0, 5, 5, 5, 5, 1, 5, 5,
                            5, 5, 1, 5, 5, 5, 3, 5, 5, 5,
                            5, 5, 5, 5, 5, 5, 5, 5, 0, 5,
                            5, 0, 5, 5, 3, 5, 3, 5, 5, 5 };
                } else if (state.storyStep == 36) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // 55 lines, then keywordAnswers[10] is armed. A correct keyword at step 37
                    // plays chapter 7 and reaches the next branch.
                    state.script = new int[] {
                            2, 0, 55, 3, 4, 12, 9, 10, 6 };
                    state.speakers = new int[] {
                            18, 2, 5, 10, 12, 13, 13, 5, 13, 11, 15, 13, 5,
                            13, 5, 13, 12, 13, 5, 5, 15, 5, 15, 5, 13, 13,
                            5, 5, 15, 5, 15, 5, 15, 5, 15, 5, 5, 15, 5, 15,
                            5, 15, 6, 15, 5, 15, 5, 15, 5, 1, 15, 1, 5, 15,
                            5 };
                    state.expressions = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 3, 5, 3, 5, 5, 5 };
                } else if (state.storyStep == 37) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    state.script = new int[] {
                            2, 0, 70, 3, 5, 0, 7, 2, 70, 15, 3, 7, 21 };
                    state.speakers = new int[] {
                            15, 1, 10, 9, 12, 5, 15, 1, 2, 9,
                            2, 10, 1, 2, 1, 11, 15, 2, 5, 9,
                            3, 1, 11, 13, 11, 5, 5, 13, 5, 15,
                            15, 5, 15, 5, 0, 15, 0, 15, 15, 0,
                            4, 15, 4, 0, 4, 0, 4, 4, 15, 4,
                            0, 4, 0, 0, 4, 0, 0, 15, 4, 0,
                            15, 0, 0, 15, 0, 0, 0, 15, 0, 18,
                            15, 1, 0, 1, 0, 15, 9, 1, 1, 0,
                            0, 15, 0, 15, 0 };
                    state.expressions = new byte[] {
                            5, 3, 5, 5, 5, 5, 5, 3, 0, 5,
                            0, 5, 2, 0, 2, 5, 5, 0, 5, 5,
                            5, 2, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 5, 5, 0, 5, 2, 5, 5, 0,
                            0, 5, 0, 0, 1, 0, 0, 0, 5, 5,
                            0, 0, 0, 0, 0, 0, 0, 5, 0, 0,
                            5, 0, 1, 5, 1, 1, 1, 5, 5, 5,
                            5, 3, 1, 3, 1, 5, 5, 5, 5, 5,
                            1, 5, 5, 5, 5 };
                } else if (state.storyStep == 42) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Steps 42 to 46 chain through menu 22. Step 42 arms propAnswers[5], and a
                    // correct prop at 43 loads the step-43 branch, which arms propAnswers[6]. In
                    // the same way step 44 arms propAnswers[4] and step 45 arms propAnswers[7].
                    // The step-46 branch then sets a party and the script ends at step 47. 18 6 0
                    // sets talk partner 6 with free talk file 0.
                    state.script = new int[] {
                            2, 0, 16, 3, 4, 12, 8, 5, 18, 6, 0, 6 };
                    state.speakers = new int[] {
                            6, 15, 6, 15, 6, 15, 6, 15, 6, 15, 6, 6, 15, 6,
                            15, 6 };
                    state.expressions = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5 };
                } else if (state.storyStep == 43) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Arms propAnswers[6]. A correct prop at step 44 continues the chain into the
                    // next branch.
                    state.script = new int[] {
                            2, 0, 6, 3, 4, 12, 8, 6, 18, 6, 0, 6 };
                    state.speakers = new int[] {
                            6, 15, 6, 15, 6, 6 };
                    state.expressions = new byte[] {
                            5, 5, 5, 5, 5, 5 };
                } else if (state.storyStep == 44) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Arms propAnswers[4] after four lines. A correct prop at step 45 continues
                    // the chain.
                    state.script = new int[] {
                            2, 0, 4, 3, 4, 12, 8, 4, 18, 6, 0, 6 };
                    state.speakers = new int[] {
                            6, 15, 6, 15 };
                    state.expressions = new byte[] {
                            5, 5, 5, 5 };
                } else if (state.storyStep == 45) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Arms propAnswers[7]. A correct prop at step 46 loads the last branch of this
                    // chain.
                    state.script = new int[] {
                            2, 0, 16, 3, 4, 12, 8, 7, 18, 6, 0, 6 };
                    state.speakers = new int[] {
                            6, 6, 15, 6, 6, 15, 6, 15, 6, 15, 6, 15, 6, 15,
                            6, 15, 6 };
                    state.expressions = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5 };
                } else if (state.storyStep == 46) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // 13 lines, then a party of members 5, 9 and 8, and 18 6 1 sets talk partner 6
                    // with file 1. At step 47, menu 25 starts chapter 13 only for cursor 1.
                    state.script = new int[] {
                            2, 0, 13, 3, 4, 13, 3, 5, 9, 8, 18, 6, 1, 6 };
                    state.speakers = new int[] {
                            15, 6, 15, 6, 15, 6, 15, 6, 15, 6, 15, 6, 6 };
                    state.expressions = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
                } else if (state.storyStep == 63) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Steps 63 to 73 form one chain. Each script shows its lines, arms one answer
                    // with opcode 12 and ends with 6. The correct answer at the next step then
                    // plays chapter 7 again through menu 22, which loads that step's branch. Here
                    // keywordAnswers[13] is armed, and a correct keyword at step 64 continues.
                    state.script = new int[] {
                            2, 0, 13, 3, 4, 12, 9, 13, 6 };
                    state.speakers = new int[] {
                            18, 0, 9, 15, 2, 6, 9, 10, 1, 15, 15, 10, 15 };
                    state.expressions = new byte[] {
                            5, 1, 5, 5, 0, 5, 5, 5, 5, 5, 5, 5, 5 };
                } else if (state.storyStep == 64) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Arms propAnswers[7]. A correct prop at step 65 continues the chain.
                    state.script = new int[] {
                            2, 0, 7, 3, 4, 12, 8, 7, 6 };
                    state.speakers = new int[] {
                            15, 0, 9, 15, 0, 10, 15 };
                    state.expressions = new byte[] {
                            5, 1, 5, 5, 1, 5, 5 };
                } else if (state.storyStep == 65) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Arms propAnswers[9]. A correct prop at step 66 continues the chain.
                    state.script = new int[] {
                            2, 0, 4, 3, 4, 12, 8, 9, 6 };
                    state.speakers = new int[] {
                            2, 10, 0, 15 };
                    state.expressions = new byte[] {
                            0, 5, 1, 5 };
                } else if (state.storyStep == 66) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Arms keywordAnswers[12]. A correct keyword at step 67 continues the chain.
                    state.script = new int[] {
                            2, 0, 17, 3, 4, 12, 9, 12, 6 };
                    state.speakers = new int[] {
                            15, 0, 15, 9, 10, 9, 15, 6, 15, 6, 15, 6, 15, 6,
                            10, 2, 15 };
                    state.expressions = new byte[] {
                            5, 0, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 0, 5, 0,
                            5 };
                } else if (state.storyStep == 67) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Arms peopleAnswers[1]. A correct person at step 68 continues the chain.
                    state.script = new int[] {
                            2, 0, 12, 3, 4, 12, 7, 1, 6 };
                    state.speakers = new int[] {
                            15, 3, 15, 2, 15, 2, 15, 2, 10, 15, 9, 15 };
                    state.expressions = new byte[] {
                            5, 5, 5, 5, 5, 0, 5, 5, 5, 5, 5, 5 };
                } else if (state.storyStep == 68) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Arms peopleAnswers[13]. A correct person at step 69 continues the chain.
                    state.script = new int[] {
                            2, 0, 19, 3, 4, 12, 7, 13, 6 };
                    state.speakers = new int[] {
                            1, 9, 6, 0, 15, 15, 15, 0, 15, 15, 1, 9, 10, 9,
                            15, 0, 15, 6, 15 };
                    state.expressions = new byte[] {
                            3, 5, 5, 0, 5, 5, 5, 1, 5, 5, 5, 5, 5, 5, 5, 1,
                            5, 5, 5 };
                } else if (state.storyStep == 69) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Arms keywordAnswers[7]. A correct keyword at step 70 continues the chain.
                    state.script = new int[] {
                            2, 0, 19, 3, 4, 12, 9, 7, 6 };
                    state.speakers = new int[] {
                            13, 15, 15, 1, 9, 1, 9, 1, 9, 15, 1, 1, 15, 1,
                            15, 6, 15, 6, 15 };
                    state.expressions = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 5 };
                } else if (state.storyStep == 70) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Arms keywordAnswers[0]. A correct keyword at step 71 reaches the short
                    // step-71 script, which arms keywordAnswers[5] and leads on to step 72.
                    state.script = new int[] {
                            2, 0, 10, 3, 4, 12, 9, 0, 6 };
                    state.speakers = new int[] {
                            15, 6, 15, 1, 15, 1, 0, 15, 1, 15 };
                    state.expressions = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
                } else if (state.storyStep == 71) {
                    // Only script is replaced, with a four-value array. The script, dialog and
                    // per-line tables stay from before.
                    state.script = new int[] {
                            12, 9, 5, 6 };
                } else if (state.storyStep == 72) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Arms keywordAnswers[9]. A correct keyword at step 73 loads the last branch
                    // of the chain.
                    state.script = new int[] {
                            2, 0, 18, 3, 4, 12, 9, 9, 6 };
                    state.speakers = new int[] {
                            6, 15, 0, 15, 6, 15, 6, 15, 1, 15, 1, 1, 6, 15,
                            1, 15, 0, 15 };
                    state.expressions = new byte[] {
                            5, 5, 1, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            0, 5 };
                } else if (state.storyStep == 73) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Six lines, then 7 5 opens chapter 5 at step 74, whose script returns to
                    // chapter 7 at step 75.
                    state.script = new int[] {
                            2, 0, 6, 3, 4, 7, 5 };
                    state.speakers = new int[] {
                            0, 15, 6, 15, 1, 15 };
                    state.expressions = new byte[] {
                            1, 5, 5, 5, 3, 5 };
                } else if (state.storyStep == 75) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Steps 75 to 79 chain the same way as 63 to 73. Here propAnswers[10] is
                    // armed, and a correct prop at step 76 continues.
                    state.script = new int[] {
                            2, 0, 37, 3, 4, 12, 8, 10, 6 };
                    state.speakers = new int[] {
                            15, 15, 15, 1, 15, 1, 15, 1, 15, 1, 15, 1, 15,
                            15, 10, 10, 15, 10, 15, 9, 15, 15, 6, 15, 15, 1,
                            15, 9, 10, 15, 9, 10, 15, 2, 9, 10, 15 };
                    state.expressions = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 5, 5, 5 };
                } else if (state.storyStep == 76) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Arms propAnswers[11]. A correct prop at step 77 continues the chain.
                    state.script = new int[] {
                            2, 0, 28, 3, 4, 12, 8, 11, 6 };
                    state.speakers = new int[] {
                            9, 10, 9, 15, 9, 10, 15, 9, 1, 15, 0, 1, 15, 1,
                            6, 9, 10, 9, 10, 9, 10, 15, 15, 15, 10, 15, 9,
                            15 };
                    state.expressions = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
                } else if (state.storyStep == 77) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    state.script = new int[] {
                            2, 0, 28, 3, 5, 0, 13, 5, 0, 14, 5, 0, 15, 2, 28,
                            6, 3, 4, 12, 8, 15, 6 };
                    state.speakers = new int[] {
                            10, 9, 15, 10, 9, 2, 9, 2, 9, 15, 1, 15, 1, 15,
                            1, 15, 1, 15, 5, 15, 5, 5, 1, 15, 15, 18, 18, 18,
                            15, 5, 15, 1, 15, 15 };
                    state.expressions = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 1, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5 };
                } else if (state.storyStep == 78) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Arms propAnswers[9]. A correct prop at step 79 loads the last branch.
                    state.script = new int[] {
                            2, 0, 6, 3, 4, 12, 8, 9, 6 };
                    state.speakers = new int[] {
                            15, 5, 1, 15, 1, 15 };
                    state.expressions = new byte[] {
                            5, 5, 5, 5, 5, 5 };
                } else if (state.storyStep == 79) {
                    state.storyLines = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.storyStep).toString(), 0);
                    closeStoryFile();
                    // Twelve lines, then 7 5 opens chapter 5 at step 80.
                    state.script = new int[] {
                            2, 0, 12, 3, 4, 7, 5 };
                    state.speakers = new int[] {
                            15, 15, 0, 6, 18, 9, 5, 15, 1, 6, 15, 6 };
                    state.expressions = new byte[] {
                            5, 5, 0, 0, 5, 5, 5, 5, 1, 5, 5, 5 };
                }
                break;
        }
        // loadBackground, loadNpcImage and loadRegionImages run for every chapterId, including ids
        // with no case and storyStep values with no branch. So a scene still opens even when none
        // of the talk tables above were replaced.
        loadBackground(chapterId);
        // Runs after loadBackground, so at step 28 with npcShown set the background just loaded is
        // replaced by picture 4.
        loadNpcImage();
        loadRegionImages();
        // Both flags are cleared on every call. A caller that ran clearResources, which sets them,
        // is therefore unlocked once the scene has loaded.
        state.suspended = false;
        state.inputLocked = false;
    }

    /*
     * Each image load sits between a loadResource call and closeResource for the same file, so the
     * image is taken from the file opened just before it.
     */
    private void loadIconImage() {
        // Only runs while iconShown is set. It replaces any existing regions, unlike
        // loadRegionImages, which keeps one that is already set.
        if (state.iconShown) {
            state.regions = null;
            // The same single row that loadStory builds at step 19, computed from the viewX
            // current at this call.
            state.regions = new int[][]{{18, 8, state.viewX + 92, 158}};
            state.regionCount = 1;
            state.imageIcon = null;
            loadResource("/game_other_res");
            state.imageIcon = loadImage(2);
            closeResource();
        }
    }

    private void loadNpcImage() {
        // Picture 4 is loaded only for step 28 while npcShown is set.
        if (state.npcShown && state.storyStep == 28) {
            // imageScene holds the background from loadBackground, so this overwrites it with
            // picture 4 of "/game_other_res".
            state.imageScene = null;
            loadResource("/game_other_res");
            state.imageScene = loadImage(4);
            closeResource();
        }
    }

    private void loadRegionImages() {
        // Steps 32 and 33 use images 5 and 6 (index + 5). Steps 51 and 52 use images 5 and 7
        // ((index << 1) + 5). Any other step loads nothing.
        if ((state.storyStep == 32) || (state.storyStep == 33)) {
            // regions is built only when null. clearResources nulls it, so after a chapter switch
            // the rows use the current viewX.
            if (state.regions == null) {
                state.regions = new int[][]{{29, 29, state.viewX + 100, 56}, {32, 12, state.viewX + 70, 79}};
            }

            loadResource("/game_other_res");
            for (int index = 0; index < 2; index++) {
                // clearResources empties regionImages. A region already picked in menu 28 has
                // regionEnabled false, so it does not get its image back.
                if (state.regionEnabled[index] && state.regionImages[index] == null) {
                    state.regionImages[index] = loadImage(index + 5);
                }
            }

            // Loaded while the same file is still open, so picture 4 replaces the scene without a
            // second loadResource.
            if (state.npcShown) {
                state.imageScene = null;
                state.imageScene = loadImage(4);
            }

            closeResource();
        } else {
            if ((state.storyStep != 51) && (state.storyStep != 52)) {
                return;
            }

            // The second row differs from steps 32 and 33. It matches the row that opcode 16
            // builds at step 50.
            if (state.regions == null) {
                state.regions = new int[][]{{29, 29, state.viewX + 100, 56}, {34, 19, state.viewX + 32, 168}};
            }

            loadResource("/game_other_res");
            for (int index = 0; index < 2; index++) {
                if (state.regionEnabled[index] && state.regionImages[index] == null) {
                    // (index << 1) + 5 gives 5 for index 0 and 7 for index 1, the same pair opcode
                    // 16 loads at step 50.
                    state.regionImages[index] = loadImage((index << 1) + 5);
                }
            }

            if (state.npcShown) {
                state.imageScene = null;
                state.imageScene = loadImage(4);
            }

            closeResource();
        }
    }

    private void clearResources() {
        // Sets both locks, so update returns at once and handleInput ignores confirm and back in
        // the menus. Every call of this method in this class is followed by loadStory, which
        // clears both at its end.
        state.suspended = true;
        state.inputLocked = true;
        state.imageScene = null;
        // Party data, the people, prop and keyword lists and all flag arrays are kept. Only images
        // and the current talk data are dropped.
        for (int index = 0; index < 2; index++) {
            state.portraitImages[index] = null;
            state.regionImages[index] = null;
        }
        // Menu images go too. openMainMenu, opcode 11 and the load entry of menu 10 reload them
        // when menus are shown again.
        for (int index = 0; index < 11; index++) {
            state.menuImages[index] = null;
        }
        state.imageIcon = null;
        state.imagePointer = null;
        state.chapterTitles = null;
        state.lastText = null;
        state.storyLines = null;
        state.script = null;
        state.expressions = null;
        state.speakers = null;
        state.regions = null;
        // A collection is requested right after the references are dropped, before the following
        // loadStory loads replacements.
        System.gc();

        // commandPos returns to 0 only here, so the next script loaded by loadStory is read from
        // its first opcode.
        state.commandPos = 0;
    }

    public final void startGame(boolean newGame) {
        state.inputLocked = true;
        // The frame image is loaded from "/bg" on both paths, before the new-game or loaded-game
        // split.
        loadResource("/bg");
        state.imageFrame = loadImage(0);
        closeResource();

        // A new game loads no menu or story data. It only resets the chapter, stage and menu
        // fields.
        if (!newGame) {
            // Restores the fields written by saveGame. loadStory below then uses the restored
            // chapter and storyStep to pick the script.
            loadGame();

            // loadStory clears both suspended and inputLocked at its end, so the list loads after
            // it run with both already false. The final assignments at the end of this method
            // leave them false as well.
            state.suspended = true;
            loadResource("/game_menu");
            for (int index = 0; index < 11; index++) {
                state.menuImages[index] = loadImage(index);
            }
            closeResource();

            // inputLocked is set again just before loadStory, so confirm and back stay ignored
            // until the story tables are in place.
            state.inputLocked = true;
            state.chapterTitles = null;
            state.skipHint = null;
            state.page = 1;
            // The restored chapter selects the case and the restored storyStep the branch.
            loadStory(state.chapter);
            loadProps();
            loadPeopleInfo();
            loadKeyWords();
            loadMoveStrings();
            loadIconImage();
            state.inputLocked = false;
        } else {
            // Stage 0 starts the loading count in update. Chapter 16 is set here, and startStory
            // later sets storyStep 0 for the opening branch.
            state.stage = 0;
            state.chapter = 16;
            // -1 matches neither 0 nor 1, so no menu or script code reacts. Stage 3 then sets
            // flowMode to 0, and startStory sets it to 1.
            state.flowMode = -1;
            state.menuIndex = 0;
            // commandDone true makes the first script frame after startStory fetch an opcode.
            state.commandDone = true;
        }

        state.suspended = false;
    }

    private void startStory() {
        // Reached from stage 1 when the intro has scrolled out or the confirm key is pressed.
        // Chapter 16 with storyStep 0 is the branch that opens a new game.
        state.chapter = 16;
        state.storyStep = 0;
        state.suspended = true;
        state.inputLocked = true;
        state.stage = 2;
        state.flowMode = 1;
        state.chapterTitles = null;
        state.skipHint = null;
        state.page = 1;
        // commandDone is not touched here. The new-game path of startGame left it true, so the
        // first script frame fetches an opcode.
        loadStory(state.chapter);
        state.inputLocked = false;
    }

    /**
     * Only menu images that are still null are loaded.
     */
    private void openMainMenu() {
        // Called when a script returns to the menus (opcodes 6 and 17) and from entry 0 of menu
        // 125. Menu images emptied by clearResources are filled again here.
        loadResource("/game_menu");
        for (int index = 0; index < 11; index++) {
            if (state.menuImages[index] == null) {
                state.menuImages[index] = loadImage(index);
            }
        }
        closeResource();

        // Opens menu 2 with the tab cursor on entry 0 of 0 to 3, and tabRow 0.
        state.tab = 0;
        state.tabLast = 3;
        state.tabRow = 0;
        state.menuIndex = 2;
    }

    private void measureStringWidth(String text) {
        // Adds up the font width of every character into textWidth. An empty string gives 0.
        state.textWidth = 0;
        int len = text.length();
        for (int index = 0; index < len; index++) {
            final char ch = text.charAt(index);
            // state.font must be set before menu 7 opens, as wrapText also requires.
            state.textWidth += state.font.charWidth(ch);
        }
    }

    private void loadKeyWords() {
        // Unlike loadPeopleInfo and loadProps, a zero count does not return early. keywordCount
        // becomes 0, both arrays are empty and the string file is still read.
        state.keywordNames = null;
        state.keywordIds = null;

        int counter = 0;
        byte count = 0;
        for (int i = 0; i < 14; i++) {
            if (state.keywordsGained[i]) {
                count = (byte) (count + 1);
            }
        }

        state.keywordCount = count;
        state.keywordNames = new String[count];
        state.keywordIds = new byte[count];

        // keyWords is indexed by keyword number 0 to 13, so section 0 of "/keyWord" must hold at
        // least 14 strings.
        final String[] keyWords = loadStrings("/keyWord", 0);
        closeResource();
        for (int index = 0; index < 14; index++) {
            if (state.keywordsGained[index]) {
                state.keywordNames[counter] = keyWords[index];
                // keywordIds maps each packed position back to its keyword index. For example,
                // keywordsGained 2 and 7 give keywordIds {2, 7}.
                state.keywordIds[counter] = (byte) index;
                counter++;
            }
        }
        System.gc();
    }

    private void loadPeopleInfo() {
        int counter = 0;
        int i = 0;
        int j = 0;
        byte count = 0;

        state.peopleTexts = null;
        state.peopleIds = null;
        state.personPictures = null;
        // One row per person 0 to 15. Column 2 is the image index that menu 7 passes to loadImage
        // from "/people_res", and the first two columns are copied along with it.
        final int[][] PICTURES = {
            {
                16, 16, 0
            }, {
                16, 16, 1
            }, {
                25, 29, 2
            }, {
                19, 16, 3
            }, {
                16, 16, 4
            }, {
                26, 23, 5
            }, {
                25, 20, 6
            }, {
                32, 0, 7
            }, {
                17, 64, 8
            }, {
                19, 16, 9
            },
            {
                24, 24, 10
            },
            {
                9, 18, 11
            },
            {
                27, 20, 12
            },
            {
                16, 24, 13
            },
            {
                16, 16, 14
            },
            {
                0, 0, 15
            }
        };
        // The count stays within 0 to 16, so the byte cannot overflow.
        for (i = 0; i < 16; i++) {
            if (state.peopleGained[i]) {
                count = (byte) (count + 1);
            }
        }

        // With no people gained, the method returns before setting peopleCount, leaving peopleIds,
        // peopleTexts and personPictures null.
        if (count == 0) {
            return;
        }

        state.peopleCount = count;
        state.peopleIds = new byte[count];
        // Two texts are kept per person gained, one from each of the two /people_info sections.
        state.peopleTexts = new String[count << 1];
        state.personPictures = new int[count][3];
        // Copies rows in person order. For example, peopleGained 2 and 9 give peopleIds {2, 9} and
        // personPictures {{25, 29, 2}, {19, 16, 9}}.
        for (counter = 0, i = 0; i < 16; i++) {
            if (state.peopleGained[i]) {
                for (int j1 = 0; j1 < 3; j1++) {
                    // The third value in each PICTURES row equals that row's index.
                    state.personPictures[counter][j1] = PICTURES[i][j1];
                }

                state.peopleIds[counter] = (byte) i;
                counter++;
            }
        }

        // Texts are filled from the start of peopleTexts again.
        counter = 0;
        i = 0;
        while (i < 2) {
            // Section i fills entries i*count up to i*count+count-1. For example, 3 people gained
            // put section 0 in entries 0..2 and section 1 in entries 3..5.
            final String[] strs = loadStrings("/people_info", i);
            closeResource();
            for (j = 0; j < 16; j++) {
                if (state.peopleGained[j]) {
                    state.peopleTexts[counter] = strs[j];
                    counter++;
                }
            }
            i++;
        }

        // counter is now 2*count, so this is the section 1 text for the last person gained.
        setTextLength(state.peopleTexts[counter - 1]);
        System.gc();
    }

    private void loadProps() {
        state.propTexts = null;
        state.propSprites = null;
        state.propIds = null;
        // Four values per prop kind, copied for every prop that is held.
        final int[][] propDefaults = {{0, 0, 33, 33}, {33, 0, 35, 23}, {68, 0, 36, 18}, {104, 0, 36, 33},
                                      {0, 33, 27, 27}, {33, 23, 18, 20}, {0, 33, 27, 27}, {52, 23, 22, 24},
                                      {76, 22, 28, 30}, {141, 20, 14, 26}, {155, 36, 38, 37}, {141, 0, 35, 18},
                                      {104, 34, 34, 28}, {67, 53, 21, 19}, {33, 43, 14, 26}, {48, 48, 17, 25}
                                     };
        int written = 0;
        int section = 0;
        int index = 0;
        byte present = 0;

        // The count stays within 0 to 16, so the byte and present << 1 stay small.
        for (int kind = 0; kind < 16; kind++) {
            if (state.propsHeld[kind]) {
                present = (byte) (present + 1);
            }
        }

        // With nothing held, propCount becomes 0 and the method returns; propTexts,
        // propSprites and propIds stay null.
        state.propCount = present;
        if (present == 0) {
            return;
        }

        state.propTexts = new String[present << 1];
        state.propSprites = new int[present][4];
        state.propIds = new byte[present];

        // Rows are copied in kind order. For example, propsHeld 2 and 5 give propIds {2, 5} and
        // propSprites {{68, 0, 36, 18}, {33, 23, 18, 20}}.
        for (int kind = 0; kind < 16; kind++) {
            if (state.propsHeld[kind]) {
                state.propIds[index] = (byte) kind;
                for (int field = 0; field < 4; field++) {
                    state.propSprites[index][field] = propDefaults[kind][field];
                }
                index++;
            }
        }

        // Section 0 fills entries 0 to present - 1 and section 1 the next present entries. So menu
        // 8 finds the section 1 text of its cursor at propCount + cursor.
        while (section < 2) {
            final String[] names = loadStrings("/prop", section);
            closeResource();
            for (int kind = 0; kind < 16; kind++) {
                if (state.propsHeld[kind]) {
                    state.propTexts[written] = names[kind];
                    written++;
                }
            }
            section++;
        }

        // written is now 2 * present, so this takes the section 1 text of the last held prop.
        setTextLength(state.propTexts[written - 1]);
        System.gc();
    }

    private void loadMoveStrings() {
        state.placeNames = null;
        state.placeScenes = null;

        // Section 0 of "/move_string" is indexed by member number, so it must hold at least 11
        // strings.
        final String[] strs = loadStrings("/move_string", 0);
        closeResource();

        // partyMembers values index both strs and SCENES, so they must be 0..10. partySize
        // sets how many are read.
        final byte[] SCENES = {19, 3, 20, 10, 10, 7, 5, 9, 8, 13, 10};
        state.placeNames = new String[state.partySize];
        state.placeScenes = new byte[state.partySize];

        // For example, party {3, 5, 6, 7} gives placeScenes {10, 7, 5, 9} and placeNames from
        // strs[3], strs[5], strs[6] and strs[7]. With partySize 0 both arrays are empty.
        for (int i = 0; i < state.partySize; i++) {
            state.placeNames[i] = strs[state.partyMembers[i]];
            state.placeScenes[i] = SCENES[state.partyMembers[i]];
        }
    }

    /*
     * Per-frame flow. Stages 0 and 3 count up, stage 1 scrolls intro text, and stage 2 runs menus
     * (flowMode 0) or the command list in script (flowMode 1).
     */
    /**
     * Called once per frame. It does nothing while suspended is set.
     */
    public final void update() {
        if (state.suspended) {
            return;
        }
        // Stages run 0, 3, 1, 2 for a new game: stage 0 follows startGame, stage 0 moves on to 3,
        // 3 moves on to 1, and startStory sets 2. A loaded game resumes whatever stage was saved.
        switch (state.stage) {
        case 0:
            // From 0, loadProgress climbs 4 per frame to 84 in 21 frames, and the next frame
            // switches to stage 3.
            if (state.loadProgress < 81) {
                state.loadProgress += 4;
            } else {
                state.stage = 3;
            }
            return;
        case 1:
            // The text scrolls left 6 pixels per frame from 229, the value set in stage 3. For
            // example, with lineCount * viewX at 40, startStory runs after 45 frames, when introY
            // reaches -41.
            state.introY -= 6;
            // %10 is tested first, so a multiple of 30 sets hintShown to 1. Other multiples of 15 set
            // it to 0, and all other values leave it unchanged.
            if ((frameCounter % 10) == 0) {
                state.hintShown = 1;
            } else if ((frameCounter % 15) == 0) {
                state.hintShown = 0;
            }
            // lineCount here is what the stage-3 wrap of the intro text left. The scroll ends
            // later for a longer intro.
            if (state.introY < (-(state.lineCount * state.viewX))) {
                startStory();
            }
            return;
        case 3:
            // From 0, revealHeight reaches 162 after 54 frames, and the next frame sets up the intro
            // text.
            if (state.revealHeight < 160) {
                state.revealHeight += 3;
            } else {
                state.page = 1;
                state.textStartX = 32;
                state.introY = 229;
                state.introWidth = 176;
                state.introHeight = 208;
                // Only string 0 of section 0 is wrapped. Its lines run from x 38 until x reaches
                // 164, since startX is 32 and maxWidth 176.
                state.introLines = loadStrings("/intro", 0);
                closeResource();
                // introWidth is 176, the value just assigned.
                wrapText(state.introLines[0], 32, state.introWidth);
                state.stage = 1;
                state.menuIndex = 1;
                state.flowMode = 0;
                state.inputLocked = false;
            }
            return;

        case 2:
            // Only menus 22 and 25 to 29 do per-frame work here. Every other menuIndex passes
            // straight to the return and waits for handleInput.
            if (state.flowMode == 0) {
                switch (state.menuIndex) {
                case 22:
                    // Answer check for the entry armed by command 12. submitMenu 18 matches
                    // propAnswers (target 8), 20 matches peopleAnswers (target 7) and 21 matches keywordAnswers
                    // (target 9), each looked up through its own table at chosenEntry. cursor 0 checks an
                    // answer, and cursor 1 opens the list menu.
                    switch (state.submitMenu) {
                    case 18:
                        if (state.cursor == 0) {
                            // With nothing armed, cursor 0 sends the player back to the confirm
                            // menu the check came from, 18, 20 or 21.
                            if (!state.questionArmed) {
                                state.menuIndex = state.submitMenu;
                            } else if (state.propAnswers[state.propIds[state.chosenEntry]]) {
                                state.questionArmed = false;
                                state.propAnswers[state.propIds[state.chosenEntry]] = false;
                                state.menuEnabled[0] = false;
                                // The step picks the chapter whose script follows a correct pick,
                                // and loadStory then picks that chapter's branch for this same
                                // storyStep; step 43, for example, plays chapter 7. A step not
                                // listed leaves menu 22 open with nothing armed, so on the next
                                // frame cursor 0 goes back to menu 18.
                                switch (state.storyStep) {
                                case 4:
                                    playEvent((byte) 2);
                                    break;
                                case 12:
                                    playEvent((byte) 20);
                                    break;
                                case 29:
                                    playEvent((byte) 8);
                                    break;
                                case 30:
                                    playEvent((byte) 8);
                                    break;
                                case 39:
                                    playEvent((byte) 21);
                                    break;
                                case 43:
                                    playEvent((byte) 7);
                                    break;
                                case 44:
                                    playEvent((byte) 7);
                                    break;
                                case 45:
                                    playEvent((byte) 7);
                                    break;
                                case 46:
                                    playEvent((byte) 7);
                                    break;
                                case 48:
                                    playEvent((byte) 13);
                                    break;
                                case 55:
                                    playEvent((byte) 13);
                                    break;
                                case 56:
                                    playEvent((byte) 13);
                                    break;
                                case 57:
                                    playEvent((byte) 13);
                                    break;
                                case 60:
                                    playEvent((byte) 10);
                                    break;
                                case 65:
                                    playEvent((byte) 7);
                                    break;
                                case 66:
                                    playEvent((byte) 7);
                                    break;
                                case 76:
                                    playEvent((byte) 7);
                                    break;
                                case 77:
                                    playEvent((byte) 7);
                                    break;
                                case 78:
                                    playEvent((byte) 7);
                                    break;
                                case 79:
                                    playEvent((byte) 7);
                                    break;
                                case 83:
                                    playEvent((byte) 12);
                                    break;
                                default:
                                    break;
                                }
                            } else {
                                // Wrong pick. Command 12 sets attemptsLeft to 3, so three misses
                                // give 2 (menu 23), then 1 (menu 23), then 0 (menu 24). misses
                                // is not reset here, and command 19 reads it.
                                state.attemptsLeft--;
                                state.misses++;
                                if (state.attemptsLeft == 0) {
                                    state.menuIndex = 24;
                                } else {
                                    state.menuIndex = 23;
                                }
                            }
                        } else if (state.cursor == 1) {
                            // After this cursor holds chosenEntry, no longer 0 or 1. cursorLast gets the list
                            // size minus one; for example, propCount 5 gives 4.
                            state.cursor = state.chosenEntry;
                            state.cursorLast = state.propCount - 1;
                            state.menuIndex = 8;
                        }
                        break;

                    case 20:
                        if (state.cursor == 0) {
                            if (!state.questionArmed) {
                                state.menuIndex = state.submitMenu;
                            } else if (state.peopleAnswers[state.peopleIds[state.chosenEntry]]) {
                                state.questionArmed = false;
                                state.peopleAnswers[state.peopleIds[state.chosenEntry]] = false;
                                state.menuEnabled[0] = false;
                                switch (state.storyStep) {
                                case 59:
                                    playEvent((byte) 10);
                                    break;
                                case 68:
                                    playEvent((byte) 7);
                                    break;
                                case 69:
                                    playEvent((byte) 7);
                                    break;
                                default:
                                    break;
                                }
                            } else {
                                state.attemptsLeft--;
                                state.misses++;
                                if (state.attemptsLeft == 0) {
                                    state.menuIndex = 24;
                                } else {
                                    state.menuIndex = 23;
                                }
                            }
                        } else if (state.cursor == 1) {
                            state.cursor = state.chosenEntry;
                            state.cursorLast = state.peopleCount - 1;
                            state.menuIndex = 7;
                        }
                        break;

                    case 21:
                        if (state.cursor == 0) {
                            if (!state.questionArmed) {
                                state.menuIndex = state.submitMenu;
                            } else if (state.keywordAnswers[state.keywordIds[state.chosenEntry]]) {
                                state.questionArmed = false;
                                state.keywordAnswers[state.keywordIds[state.chosenEntry]] = false;
                                state.menuEnabled[0] = false;
                                switch (state.storyStep) {
                                case 8:
                                    playEvent((byte) 19);
                                    break;
                                case 10:
                                    playEvent((byte) 3);
                                    break;
                                case 11:
                                    playEvent((byte) 20);
                                    break;
                                case 13:
                                    playEvent((byte) 20);
                                    break;
                                case 22:
                                    playEvent((byte) 7);
                                    break;
                                case 35:
                                    playEvent((byte) 8);
                                    break;
                                case 37:
                                    playEvent((byte) 7);
                                    break;
                                case 41:
                                    playEvent((byte) 9);
                                    break;
                                case 60:
                                    playEvent((byte) 10);
                                    break;
                                case 64:
                                    playEvent((byte) 7);
                                    break;
                                case 67:
                                    playEvent((byte) 7);
                                    break;
                                case 70:
                                    playEvent((byte) 7);
                                    break;
                                case 71:
                                    playEvent((byte) 7);
                                    break;
                                case 72:
                                    playEvent((byte) 7);
                                    break;
                                case 73:
                                    playEvent((byte) 7);
                                    break;
                                default:
                                    break;
                                }
                            } else {
                                state.attemptsLeft--;
                                state.misses++;
                                if (state.attemptsLeft == 0) {
                                    state.menuIndex = 24;
                                } else {
                                    state.menuIndex = 23;
                                }
                            }
                        } else if (state.cursor == 1) {
                            state.cursor = state.chosenEntry;
                            state.cursorLast = state.keywordCount - 1;
                            state.menuIndex = 9;
                        }
                        break;
                    default:
                        break;
                    }
                    break;

                case 25:
                    // portraitImages[1] is loaded only when it is missing, so an image already
                    // loaded, for example by command 18, is reused. Each listed storyStep starts
                    // its chapter for one cursor value only; 11 always starts chapter 20. Indexes
                    // not listed only show the text.
                    state.dialogLines = new String[] { "貌似没有人嘛,算了,还是去别的地方吧" };
                    // dialogDone false lets menu 26 page through this line. advanceDialogue later
                    // sets it and moves menu 26 on to menu 4.
                    state.dialogDone = false;
                    resetTextPaging();
                    wrapText(state.dialogLines[0], 20, 200);
                    if (state.portraitImages[1] == null) {
                        loadResource("/people_res");
                        state.portraitImages[1] = loadImage(15);
                        closeResource();
                    }
                    resetTextPaging();
                    // For example, at step 21 the party {3, 5, 6, 7} gives placeScenes {10, 7, 5,
                    // 9}. Cursor 1, scene 7, begins chapter 7, while the other members show the
                    // fixed line over backgrounds 10, 5 or 9.
                    switch (state.storyStep) {
                    case 7:
                        if (state.cursor == 0) {
                            beginChapter((byte) 19, (byte) 1);
                        } else {
                            enterSelectedScene();
                        }
                        break;
                    case 19:
                        if (state.cursor == 0) {
                            beginChapter((byte) 10, (byte) 1);
                        } else {
                            enterSelectedScene();
                        }
                        break;
                    case 9:
                        if (state.cursor == 0) {
                            beginChapter((byte) 3, (byte) 1);
                        } else {
                            enterSelectedScene();
                        }
                        break;
                    case 21:
                        if (state.cursor == 1) {
                            beginChapter((byte) 7, (byte) 1);
                        } else {
                            enterSelectedScene();
                        }
                        break;
                    case 11:
                        // No cursor check. Step 11 always begins chapter 20, whose step-11 branch
                        // exists in loadStory.
                        beginChapter((byte) 20, (byte) 1);
                        break;
                    case 23:
                        if (state.cursor == 3) {
                            beginChapter((byte) 9, (byte) 1);
                        } else {
                            enterSelectedScene();
                        }
                        break;
                    case 24:
                        if (state.cursor == 2) {
                            beginChapter((byte) 5, (byte) 1);
                        } else {
                            enterSelectedScene();
                        }
                        break;
                    case 47:
                        if (state.cursor == 1) {
                            beginChapter((byte) 13, (byte) 1);
                        } else {
                            enterSelectedScene();
                        }
                        break;
                    case 42:
                        if (state.cursor == 1) {
                            beginChapter((byte) 7, (byte) 1);
                        } else {
                            enterSelectedScene();
                        }
                        break;
                    case 40:
                        if (state.cursor == 0) {
                            beginChapter((byte) 9, (byte) 1);
                        } else {
                            enterSelectedScene();
                        }
                        break;
                    case 25:
                        if (state.cursor == 0) {
                            beginChapter((byte) 10, (byte) 1);
                        } else {
                            enterSelectedScene();
                        }
                        break;
                    }
                    break;

                // Applies the pick from menu 27, where pickedRegion is the index of the hovered
                // region. Clearing regionEnabled[i] removes that region from the hit test unless observing
                // is set, so each option can be taken only once. At 33 and 52 only option 1 is
                // left, so pickedRegion is not checked. picksMade++ feeds command 17.
                case 28:
                    switch (state.storyStep) {
                    case 51:
                        switch (state.pickedRegion) {
                        case 0:
                            state.storyStep = 51;
                            state.regionEnabled[0] = false;
                            state.picksMade++;
                            switchMode((byte) 8);
                            break;
                        case 1:
                            state.storyStep = 52;
                            state.regionEnabled[1] = false;
                            state.picksMade++;
                            switchMode((byte) 8);
                            break;
                        }
                        break;
                    case 32:
                        switch (state.pickedRegion) {
                        case 0:
                            state.storyStep = 32;
                            state.regionEnabled[0] = false;
                            state.picksMade++;
                            switchMode((byte) 8);
                            break;
                        case 1:
                            state.storyStep = 33;
                            state.regionEnabled[1] = false;
                            state.picksMade++;
                            switchMode((byte) 8);
                            break;
                        }
                        break;
                    case 33:
                        state.storyStep = 33;
                        state.regionEnabled[1] = false;
                        state.picksMade++;
                        switchMode((byte) 8);
                        break;
                    case 52:
                        state.storyStep = 52;
                        state.regionEnabled[1] = false;
                        state.picksMade++;
                        switchMode((byte) 8);
                        break;
                    case 20:
                        // Step 20 ignores pickedRegion and loads chapter 10, whose step-20 branch
                        // sets a party.
                        switchMode((byte) 10);
                        break;
                    }
                    break;

                case 26:
                    // Menu 26 pages the fixed line set by menu 25. When it ends, advanceDialogue
                    // clears dialogLines and opens menu 4.
                    advanceDialogue(state.dialogLines);
                    break;

                case 29:
                    // Menu 29 pages the free talk text loaded from menu 3. When it ends, menu 2
                    // returns with four entries.
                    advanceDialogue(state.freeTalkLines);
                    break;

                case 27:
                    // move the pointer with the pressed direction key
                    switch (GameData.gameAction) {
                    case Canvas.UP:
                        // Each bound is checked before the 4-pixel step, so the pointer can stop up to
                        // 3 pixels past it. pointerY stays between 18 and 225, and pointerX between
                        // viewX - 11 and viewX + 163.
                        if (state.pointerY > 21) {
                            state.pointerY -= 4;
                        }
                        break;
                    case Canvas.DOWN:
                        if ((state.pointerY + 14) < 236) {
                            state.pointerY += 4;
                        }
                        break;
                    case Canvas.RIGHT:
                        if ((state.pointerX + 16) < state.viewX + 176) {
                            state.pointerX += 4;
                        }
                        break;
                    case Canvas.LEFT:
                        if (state.pointerX > state.viewX - 8) {
                            state.pointerX -= 4;
                        }
                        break;
                    }

                    for (int i = 0; i < state.regionCount; i++) {
                        // Only enabled regions are tested, unless observing is set. hovering is
                        // rewritten only for tested regions, so with none enabled it keeps last
                        // frame's value.
                        if ((state.observing || state.regionEnabled[i])) {
                            int pointX = state.pointerX + 16;
                            int pointY = state.pointerY + 3;
                            int rectX = state.regions[i][2];
                            int rectY = state.regions[i][3];
                            int rectW = state.regions[i][0];
                            int rectH = state.regions[i][1];

                            // regions rows are {width, height, x, y}. The hit point is (pointerX +
                            // 16, pointerY + 3), and both edges count. For example, row {29, 29,
                            // viewX + 100, 56} is hit for pointerX from viewX + 84 to viewX +
                            // 113 and pointerY from 53 to 82.
                            if ((pointX >= rectX) && (pointX <= rectX + rectW) && (pointY >= rectY)
                                    && (pointY <= rectY + rectH)) {
                                state.hovering = true;
                            } else {
                                state.hovering = false;
                            }

                            // The first hit wins: pickedRegion takes its index and the loop
                            // stops. While the pointer stays on a region, pointerFrame cycles 0, 1, 2,
                            // 0. Leaving all regions resets it to 0.
                            if (state.hovering) {
                                state.pickedRegion = (byte) i;
                                if (state.pointerFrame < 2) {
                                    state.pointerFrame++;
                                    break;
                                }
                                state.pointerFrame = 0;
                                break;
                            }
                        }
                    }

                    if (!state.hovering) {
                        state.pointerFrame = 0;
                    }
                    break;
                }
                return;
            }
            if (state.flowMode == 1) {
                // fetch the next script command once the previous one has finished
                boolean fetchNext = true;
                // The loop body runs once per frame, because fetchNext is cleared before anything
                // could set it again. A new opcode is read only while commandDone is true, and
                // reading it clears commandDone. Each command must therefore set commandDone itself
                // once it has finished.
                while (fetchNext) {
                    fetchNext = false;
                    if (state.commandDone) {
                        // The paths that null script to go back to the menus (opcodes 6 and 17)
                        // also set commandDone false and flowMode 0, so this read is skipped until
                        // a new script is loaded.
                        state.command = state.script[state.commandPos++];
                        state.commandDone = false;
                    }
                }

                // Script opcodes. Each case takes exactly its own operands from script with
                // commandPos++, so the script data must match these counts. Opcodes 12, 2, 5 and
                // 18 take two operands. Opcodes 7, 11 and 15 take one. Opcode 13 takes a count
                // followed by that many values, and the rest take none. A case that returns
                // without setting commandDone runs again next frame with the same opcode. An opcode
                // with no case does nothing and is also repeated.
                switch (state.command) {
                case 12:
                    // Two operands follow opcode 12: which answer array to use, then the entry in
                    // it.
                    int target = state.script[state.commandPos++];
                    int index = state.script[state.commandPos++];

                    switch (target) {
                    case 7:
                        state.peopleAnswers[index] = true;
                        break;
                    case 8:
                        state.propAnswers[index] = true;
                        break;
                    case 9:
                        state.keywordAnswers[index] = true;
                        break;
                    }

                    // Arms one entry for menu 22: target 7 sets peopleAnswers, 8 sets propAnswers and 9
                    // sets keywordAnswers. Any other target arms nothing but still sets questionArmed and three
                    // attempts.
                    loadResource("/c");
                    // Image 0 of "/c" is the same pointer image that menus 6 and 10 load, and
                    // loadGame reloads it when a save had questionArmed set.
                    state.imagePointer = loadImage(0);
                    closeResource();
                    state.attemptsLeft = 3;
                    state.questionArmed = true;
                    state.commandDone = true;
                    return;

                case 0:
                    // Opcodes 0 and 1 take no operands and finish at once. The new-game script of
                    // chapter 16 starts with them.
                    state.commandDone = true;
                    return;

                case 1:
                    state.commandDone = true;
                    return;

                case 6:
                    // Ends the script and returns to the menus with commandDone false, so no opcode
                    // is fetched until commandDone is set again.
                    state.script = null;
                    openMainMenu();
                    // Moving storyStep on here means the next loadStory, from a menu choice or an
                    // answer event, picks the following branch. For example, step 28 ends here,
                    // and a correct prop then loads step 29.
                    state.storyStep++;
                    state.flowMode = 0;
                    state.commandDone = false;
                    return;

                // lineEnd is the start line plus the count. For example, operands 4 and 3 give
                // lineIndex 4 and lineEnd 7.
                case 2:
                    state.page = 1;
                    state.lineCount = 1;
                    state.lineIndex = state.script[state.commandPos++];
                    state.lineEnd = state.script[state.commandPos++] + state.lineIndex;
                    state.dialogDone = false;
                    // wrapText sets pageCount for line lineIndex, and loadPortrait reads
                    // speakers[lineIndex]. So storyLines and speakers must both reach the block's
                    // last index, lineEnd - 1.
                    wrapText(state.storyLines[state.lineIndex], 20, 200);
                    loadPortrait(state.lineIndex);
                    state.commandDone = true;
                    return;

                case 4:
                    // storyLines becomes null. Commands 2 and 3 index it, so it must be set again
                    // before either runs after this.
                    state.storyLines = null;
                    state.speakers = null;
                    state.expressions = null;
                    state.commandDone = true;
                    return;

                case 10:
                    // In this class sceneHidden is cleared again only by entry 1 of menu 125, and
                    // loadGame restores it from a save.
                    state.sceneHidden = true;
                    state.commandDone = true;
                    return;

                case 13:
                    state.partyMembers = null;
                    // The count operand is narrowed to a byte. For example, 13, 4, 3, 5, 6, 7
                    // gives partySize 4 and members 3, 5, 6 and 7, leaving commandPos just after
                    // the 7.
                    state.partySize = (byte) state.script[state.commandPos++];
                    state.partyMembers = new byte[state.partySize];
                    for (int k = 0; k < state.partySize; k++) {
                        state.partyMembers[k] = (byte) state.script[state.commandPos++];
                    }
                    // menuEnabled[1] opens entry 1 of menu 2, which leads to menu 4 with
                    // cursorLast at partySize - 1.
                    state.menuEnabled[1] = true;
                    loadMoveStrings();
                    state.commandDone = true;
                    return;

                case 3:
                    // Re-runs each frame until dialogDone is set, then clears it so the next
                    // dialogue starts closed.
                    advanceDialogue(state.storyLines);
                    if (state.dialogDone) {
                        state.dialogDone = false;
                        state.commandDone = true;
                        return;
                    }
                    break;

                case 5:
                    // For example, 5, 0, 5 marks propsHeld[5] and rebuilds the prop lists, so
                    // propCount rises by one when that prop was not held before.
                    int listType = state.script[state.commandPos++];
                    int entry = state.script[state.commandPos++];
                    // listType 0 marks propsHeld, 1 marks peopleGained and 2 marks keywordsGained, each
                    // followed by the reload of its own list. Any other value marks nothing but
                    // still finishes.
                    switch (listType) {
                    case 2:
                        state.keywordsGained[entry] = true;
                        loadKeyWords();
                        break;
                    case 0:
                        state.propsHeld[entry] = true;
                        loadProps();
                        break;
                    case 1:
                        state.peopleGained[entry] = true;
                        loadPeopleInfo();
                        break;
                    }
                    state.commandDone = true;
                    return;

                case 7:
                    // The chapter operand must be read here, before script is set to null.
                    state.chapter = (byte) state.script[state.commandPos++];
                    state.script = null;
                    state.storyStep++;
                    // clearResources sets commandPos to 0 and loadStory replaces script, so the
                    // new chapter's script is read from its start on the next frame.
                    clearResources();
                    loadStory(state.chapter);
                    state.commandDone = true;
                    return;

                case 9:
                    // commandFrames 0 marks the first frame of this command. fade takes the
                    // previous fadeStep shifted left by 24. Over 8 frames it goes 0, 2 << 24, up
                    // to 14 << 24, while fadeStep reaches 16. Resetting commandFrames lets the next
                    // command 9 start from zero.
                    if (state.commandFrames == 0) {
                        state.fade = 0;
                        state.enemyAtk = 0;
                        state.fadeStep = 0;
                    }
                    state.commandFrames++;
                    state.fade = state.fadeStep << 24;
                    state.fadeStep += 2;
                    if (state.fadeStep > 15) {
                        state.commandDone = true;
                        state.commandFrames = 0;
                        return;
                    }
                    break;

                case 11:
                    // Only the next chapter is stored. Entry 1 of menu 125 later loads it at the
                    // increased storyStep; for example, step 1 of chapter 1 ends with 11, 17 and
                    // leads to chapter 17 at step 2.
                    int nextChapter = state.script[state.commandPos++];
                    state.cursor = 0;
                    state.cursorLast = 1;
                    loadResource("/game_menu");
                    // nextChapter is read before the 11 menu images (0 to 10) are loaded.
                    for (int g = 0; g < 11; g++) {
                        state.menuImages[g] = loadImage(g);
                    }
                    closeResource();
                    state.chapter = (byte) nextChapter;
                    state.storyStep++;
                    state.flowMode = 0;
                    state.menuIndex = 125;
                    // chapterEnd makes back on menu 2 return to menu 125. It is also saved, so
                    // loadGame reopens menu 125.
                    state.chapterEnd = true;
                    state.commandDone = false;
                    return;

                case 15:
                    // The index operand is read first. suspended is set only for the duration of the
                    // load and cleared again in the same call.
                    byte imageIndex = (byte) state.script[state.commandPos++];
                    state.suspended = true;
                    state.imageScene = null;
                    loadResource("/game_other_res");
                    // Replaces the background that loadBackground set with an image from
                    // "/game_other_res". Step 27's script uses 15 3 and 15 4 between its dialogue
                    // blocks.
                    state.imageScene = loadImage(imageIndex);
                    closeResource();
                    state.suspended = false;
                    state.commandDone = true;
                    return;

                case 14:
                    // Enables entry 3 of menu 2, which opens menu 6 and the pointer of menu 27.
                    // switchMode clears it again.
                    state.menuEnabled[3] = true;
                    state.commandDone = true;
                    return;

                case 16:
                    // Each row is {width, height, x, y}, as menu 27 reads it. regionCount is set to 2
                    // for every storyStep, but only 31 and 50 get fresh regions here.
                    if (state.storyStep == 31) {
                        state.regions = new int[][] { { 29, 29, state.viewX + 100, 56 },
                                { 33, 12, state.viewX + 70, 79 } };
                        loadResource("/game_other_res");
                        for (int q = 0; q < 2; q++) {
                            // Both regions are enabled afresh at these steps, so each can be
                            // picked once in menu 28.
                            state.regionEnabled[q] = true;
                            state.regionImages[q] = loadImage(q + 5);
                        }
                        closeResource();
                    } else if (state.storyStep == 50) {
                        state.regions = new int[][] { { 29, 29, state.viewX + 100, 56 },
                                { 34, 19, state.viewX + 32, 168 } };
                        loadResource("/game_other_res");
                        for (int r = 0; r < 2; r++) {
                            state.regionEnabled[r] = true;
                        }
                        state.regionImages[0] = loadImage(5);
                        state.regionImages[1] = loadImage(7);
                        closeResource();
                    }
                    state.regionCount = 2;
                    // npcShown makes loadNpcImage and loadRegionImages put picture 4 over the
                    // scene on later loadStory calls.
                    state.npcShown = true;
                    state.commandDone = true;
                    return;

                case 18:
                    state.freeTalkLines = null;
                    state.talkPartner = (byte) state.script[state.commandPos++];
                    state.freeTalkFile = (byte) state.script[state.commandPos++];
                    // menuEnabled[0] opens menu 3, the free talk, from menu 2, and loadGame checks
                    // it to restore these portraits. freeTalkFile is the number appended to
                    // "/free_talk/free_talk_string".
                    state.menuEnabled[0] = true;
                    // The old portrait images are released and a collection is requested before the
                    // replacements load, so both sets are not held at once. portraitImages[1] is
                    // always image 15.
                    for (int t = 0; t < 2; t++) {
                        state.portraitImages[t] = null;
                    }
                    System.gc();
                    loadResource("/people_res");
                    state.portraitImages[1] = loadImage(15);
                    state.portraitImages[0] = loadImage(state.talkPartner);
                    closeResource();
                    state.commandDone = true;
                    return;

                // Two-choice branch. picksMade counts the picks made in menu 28. With one pick so
                // far (picksMade 1), control returns to the menu on the other option: 32 goes to
                // 33, 33 to 32, 51 to 52 and 52 to 51. After the second pick the story moves on
                // with chapter 8 at 34 or 53. Both orders end there; for example, picking 33 first
                // then 32 gives 33, 32, 34.
                case 17:
                    switch (state.storyStep) {
                    case 32:
                        if (state.picksMade == 1) {
                            state.script = null;
                            openMainMenu();
                            state.storyStep++;
                            state.flowMode = 0;
                            state.menuEnabled[3] = true;
                            state.commandDone = false;
                        } else {
                            state.chapter = 8;
                            state.script = null;
                            state.storyStep = 34;
                            clearResources();
                            loadStory(state.chapter);
                            state.commandDone = true;
                        }
                        return;
                    case 33:
                        if (state.picksMade == 1) {
                            state.script = null;
                            openMainMenu();
                            state.storyStep = 32;
                            state.flowMode = 0;
                            state.menuEnabled[3] = true;
                            state.commandDone = false;
                        } else {
                            state.chapter = 8;
                            state.script = null;
                            state.storyStep++;
                            clearResources();
                            loadStory(state.chapter);
                            state.commandDone = true;
                        }
                        return;
                    case 51:
                        if (state.picksMade == 1) {
                            state.script = null;
                            openMainMenu();
                            state.storyStep++;
                            state.flowMode = 0;
                            state.menuEnabled[3] = true;
                            state.commandDone = false;
                        } else {
                            state.chapter = 8;
                            state.script = null;
                            state.storyStep = 53;
                            clearResources();
                            loadStory(state.chapter);
                            state.commandDone = true;
                        }
                        return;
                    case 52:
                        if (state.picksMade == 1) {
                            state.script = null;
                            openMainMenu();
                            state.storyStep = 51;
                            state.flowMode = 0;
                            state.menuEnabled[3] = true;
                            state.commandDone = false;
                        } else {
                            state.chapter = 8;
                            state.script = null;
                            state.storyStep++;
                            clearResources();
                            loadStory(state.chapter);
                            state.commandDone = true;
                        }
                        return;
                    }
                    return;

                case 19:
                    // More than 8 misses choose 85; otherwise 84 is chosen.
                    if (state.misses > 8) {
                        // misses counts every wrong answer in menu 22. This class only increments
                        // it and restores it from a save, so it covers the whole game so far: 9 or
                        // more plays step 85, and 8 or fewer plays step 84.
                        state.storyStep = 85;
                    } else {
                        state.storyStep = 84;
                    }
                    // Both outcomes load chapter 12, whose branches for 84 and 85 end with the
                    // fade and opcode 20.
                    state.chapter = 12;
                    clearResources();
                    loadStory(state.chapter);
                    state.commandDone = true;
                    return;

                case 20:
                    // 84 becomes 86 with chapter 14, and 85 becomes 87 with chapter 16. Any other
                    // storyStep keeps its chapter, which is loaded again.
                    switch (state.storyStep) {
                    case 84:
                        state.storyStep = 86;
                        state.chapter = 14;
                        break;
                    case 85:
                        state.storyStep = 87;
                        state.chapter = 16;
                        break;
                    }

                    clearResources();
                    loadStory(state.chapter);
                    state.commandDone = true;
                    return;

                case 22:
                    // Shares commandFrames with command 9 as a frame counter. From 0 it waits 10
                    // frames, and on the 11th it clears state, opens menu 126 and sets suspended.
                    // While suspended stays set, update() returns at once.
                    if (state.commandFrames < 10) {
                        state.commandFrames++;
                    } else {
                        state.commandFrames = 0;
                        // suspended stays set after this, and update returns before reaching any
                        // code that could clear it.
                        state.suspended = true;
                        clearState();
                        state.menuIndex = 126;
                    }
                    return;
                }
                return;
            }
        }
    }

    /**
     * Starts a chapter with an empty party. partySize 0 with null partyMembers and placeScenes
     * means saveGame writes no party entries. clearResources runs before loadStory, so the old
     * assets are released first.
     */
    private void beginChapter(byte chapter, byte extra) {
        // commandDone true lets the first frame in flowMode 1 fetch the first opcode of the script
        // loaded below.
        state.commandDone = true;
        // Closes entry 1 of menu 2 until an opcode 13 sets a new party.
        state.menuEnabled[1] = false;
        clearResources();
        state.dialogLines = null;
        state.partySize = 0;
        state.placeNames = null;
        state.partyMembers = null;
        state.placeScenes = null;
        state.flowMode = 1;
        state.chapter = chapter;
        loadStory(state.chapter);
    }

    /**
     * page returns to page 1, lineIndex to line 0, and lineEnd to one line in total.
     */
    private void resetTextPaging() {
        state.page = 1;
        state.lineCount = 1;
        state.lineIndex = 0;
        state.lineEnd = 1;
    }

    /**
     * placeScenes[cursor] picks the background, so cursor must be below the party size. Menu 26
     * follows, and its dialogue ends at menu 4.
     */
    private void enterSelectedScene() {
        state.suspended = true;
        state.inputLocked = true;
        // Values above 16 go through loadBackground's mapping. For example, a placeScenes value of
        // 19 shows image 10.
        loadBackground(state.placeScenes[state.cursor]);
        state.menuIndex = 26;
        state.suspended = false;
        state.inputLocked = false;
    }

    private void switchMode(byte newChapter) {
        // -1 means no region is picked. Menu 27 sets it again on its next hit.
        state.pickedRegion = -1;
        state.pointerShown = false;
        state.iconShown = false;
        state.observing = false;
        // Closes entry 3 of menu 2 until opcode 14 opens it again.
        state.menuEnabled[3] = false;
        state.pointerFrame = 0;
        clearResources();
        state.chapter = newChapter;
        loadStory(state.chapter);
        state.flowMode = 1;
        state.commandDone = true;
    }

    /**
     * speakers[index] selects the portrait. Below 15, that image goes into slot 0 and image 15
     * into slot 1. From 15 to 17, only image 15 is loaded, into slot 1. At 18 and above nothing is
     * loaded and slot 1 keeps its old image.
     */
    private void loadPortrait(int index) {
        // Slot 0 is always emptied first, so a speaker of 15 or more shows nothing in slot 0.
        state.portraitImages[0] = null;
        System.gc();
        // For example, speaker 6 loads image 6 into slot 0 and image 15 into slot 1. Speaker 15
        // loads only image 15, and speaker 18 loads nothing.
        if (state.speakers[index] < 18) {
            state.portraitImages[1] = null;
            System.gc();
            loadResource("/people_res");
            state.portraitImages[1] = loadImage(15);
            if (state.speakers[index] < 15) {
                state.portraitImages[0] = loadImage(state.speakers[index]);
            }
            closeResource();
        }
    }

    /**
     * Acts only when a confirm press has set confirmPressed, and clears it, so each press advances at
     * most one step. page counts pages of the current line (1..pageCount) and lineIndex indexes lines
     * (0..lineEnd - 1).
     */
    private void advanceDialogue(String[] lines) {
        if (state.confirmPressed) {
            state.confirmPressed = false;
            if (state.lineIndex == state.lineEnd - 1) {
                if (state.page != state.pageCount) {
                    state.page++;
                    return;
                }
                state.dialogDone = true;
                // In flowMode 1, dialogDone is left for opcode 3 to clear. In the menus it is
                // handled here, by menuIndex.
                if (state.flowMode == 0) {
                    switch (state.menuIndex) {
                        case 26:
                            state.dialogLines = null;
                            state.menuIndex = 4;
                            break;
                        case 29:
                            state.freeTalkLines = null;
                            state.freeTalking = false;
                            state.tab = 0;
                            // tabLast 3 gives menu 2 its four entries, 0 to 3.
                            state.tabLast = 3;
                            state.tabRow = 0;
                            state.menuIndex = 2;
                            break;
                        default:
                            break;
                    }
                    // Only the menu path resets paging. In a script, the next opcode 2 resets it
                    // itself.
                    resetTextPaging();
                }
                return;
            }
            // On the last page of an earlier line, move to the next line at page 1. Its portrait
            // is chosen by speakers[lineIndex], so lines and speakers must both reach that index.
            if (state.page >= state.pageCount) {
                // Both slots are dropped, then loadPortrait reloads what speakers[lineIndex] asks
                // for.
                for (int i = 0; i < 2; i++) {
                    state.portraitImages[i] = null;
                }
                state.lineIndex++;
                state.page = 1;
                state.lineCount = 1;
                wrapText(lines[state.lineIndex], 20, 200);
                loadPortrait(state.lineIndex);
                return;
            }
            state.page++;
        }
    }

    /**
     * Values up to 16 load the background image with the same index. Values 17 to 21 map onto the
     * shared images 14, 3 and 10. Any higher value leaves imageScene null.
     */
    private void loadBackground(byte background) {
        state.imageScene = null;
        // For example, chapter 20 shows image 3, the same as 18, while chapter 8 shows image 8.
        if (background > 16) {
            switch (background) {
                case 17:
                    loadResource("/bg");
                    state.imageScene = loadImage(14);
                    closeResource();
                    return;
                case 18:
                case 20:
                    loadResource("/bg");
                    state.imageScene = loadImage(3);
                    closeResource();
                    return;
                case 19:
                case 21:
                    loadResource("/bg");
                    state.imageScene = loadImage(10);
                    closeResource();
                    return;
            }
            return;
        }
        loadResource("/bg");
        // Called with chapter ids from loadStory and with placeScenes values from
        // enterSelectedScene.
        state.imageScene = loadImage(background);
        closeResource();
    }

    public final void setTextLength(String text) {
        // The length is narrowed to a byte, so it is exact only for texts of up to 127 characters.
        state.textLength = (byte) text.length();
    }

    /**
     * Rebuilds currentText from text with the digits '0' to '9' left out, and counts the wrapped
     * lines in lineCount. It then sets pageCount to the number of two-line pages. Width starts at startX
     * + 6, and a new line begins once it reaches maxWidth - 12. The check runs before each
     * character is added, so with 20 and 200 a line spans x 26 to 188.
     */
    private void wrapText(String text, int startX, int maxWidth) {
        int x = startX + 6;
        // lastText keeps the unfiltered text, and textX first holds its length as the loop bound.
        state.currentText = "";
        state.lastText = text;
        state.textX = text.length();
        state.lineCount = 1;
        for (int index = 0; index < state.textX; index++) {
            if (x >= maxWidth - 12) {
                x = startX + 6;
                state.lineCount++;
            }
            char ch = text.charAt(index);
            // Digits are left out of the displayed text
            if (index >= text.length() || ch <= '/' || ch >= ':') {
                state.currentText = new StringBuffer(String.valueOf(state.currentText)).append(ch).toString();
                x += state.font.charWidth(ch);
            }
        }
        // textX ends as the length of the filtered text, not of the original.
        state.textX = state.currentText.length();
        if (state.lineCount == 1) {
            state.pageCount = 1;
            return;
        }
        // pageCount is lineCount / 2 rounded up: 1 line gives 1 page, 4 lines give 2, and 5 lines give 3.
        if (state.lineCount % 2 == 0) {
            state.pageCount = (byte) (state.lineCount / 2);
            return;
        }
        state.pageCount = (byte) (state.lineCount / 2 + 1);
    }

    /**
     * Only stages 1 and 2 react to input. In stage 2, scene 0, each call first moves the cursor
     * for the current menu. It then acts on at most one of confirm, back or key 1.
     */
    public final void handleInput() {
        switch (state.stage) {
            case 1:
                // Confirm skips the rest of the scrolling intro and starts the story at once.
                if (GameData.gameAction == Canvas.FIRE || GameData.keyCode == state.confirmKey) {
                    startStory();
                }
                return;
            case 2:
                if (state.flowMode == 1) {
                    // During a script only opcode 3 listens for keys. Every other opcode runs
                    // without input.
                    switch (state.command) {
                        case 3:
                            // Only sets confirmPressed, for advanceDialogue to act on, while the
                            // dialogue is open: commandDone is set once it has closed.
                            if (!state.commandDone && (GameData.gameAction == Canvas.DOWN
                                    || GameData.gameAction == Canvas.FIRE
                                    || GameData.keyCode == state.confirmKey)) {
                                state.confirmPressed = true;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (state.flowMode == 0) {
                    // Cursor movement within the current menu
                    switch (state.menuIndex) {
                        case 2:
                            // Menus 2 and 5 move tab, not cursor, with RIGHT and LEFT over 0 to
                            // tabLast.
                            moveCursorRow(state.tab, state.tabLast, 0);
                            break;
                        case 4:
                            moveCursorColumn(state.cursor, state.cursorLast);
                            break;
                        case 5:
                            moveCursorRow(state.tab, state.tabLast, 0);
                            break;
                        case 7:
                            // Every key that reaches menu 7 reloads the person picture and texts
                            // for the new cursor, with confirm and back locked for the duration of
                            // this call.
                            state.inputLocked = true;
                            moveCursorRow(state.cursor, state.cursorLast, 1);
                            selectOption((byte) 2, (byte) 3);
                            state.imagePerson = null;
                            loadResource("/people_res");
                            // Column 2 of the person's row is the image index in "/people_res".
                            state.imagePerson = loadImage(state.personPictures[state.cursor][2]);
                            closeResource();
                            // peopleTexts holds two blocks of peopleCount entries. The cursor indexes
                            // the first block for the width and the block starting at peopleCount for
                            // the length.
                            setTextLength(state.peopleTexts[state.peopleCount + state.cursor]);
                            measureStringWidth(state.peopleTexts[state.cursor]);
                            state.inputLocked = false;
                            break;
                        case 8:
                            moveCursorRow(state.cursor, state.cursorLast, 1);
                            // UP sets selected 0 and DOWN sets 1. Back from menu 8 works only at
                            // selected 0.
                            selectOption((byte) 0, (byte) 1);
                            // The text length for the cursor comes from the propTexts entries
                            // starting at propCount.
                            setTextLength(state.propTexts[state.propCount + state.cursor]);
                            break;
                        case 9:
                            moveCursorColumn(state.cursor, state.cursorLast);
                            break;
                        case 10:
                            moveCursorColumn(state.cursor, state.cursorLast);
                            break;
                        case 14:
                            moveCursorColumn(state.cursor, state.cursorLast);
                            break;
                        case 16:
                            moveCursorRow(state.cursor, state.cursorLast, 1);
                            break;
                        case 17:
                            if (GameData.gameAction == Canvas.DOWN) {
                                state.helpPage++;
                                // helpPage cycles through 0..helpLast in both directions.
                                if (state.helpPage > state.helpLast) {
                                    state.helpPage = 0;
                                }
                                break;
                            }
                            if (GameData.gameAction == Canvas.UP) {
                                state.helpPage--;
                                if (state.helpPage < 0) {
                                    state.helpPage = state.helpLast;
                                }
                            }
                            break;
                        case 18:
                        case 20:
                        case 21:
                            moveCursorRow(state.cursor, state.cursorLast, 1);
                            break;
                        case 125:
                            moveCursorColumn(state.cursor, state.cursorLast);
                            break;
                        default:
                            break;
                    }
                    // While inputLocked is set, confirm and back are ignored for this call.
                    if (state.inputLocked) {
                        return;
                    }
                    if (GameData.gameAction == Canvas.FIRE || GameData.keyCode == state.confirmKey) {
                        // Confirm
                        switch (state.menuIndex) {
                            case 2:
                                if (state.menuEnabled[state.tab]) {
                                    // Entries 0 to 3 of menu 2 open menus 3 to 6, but only when
                                    // menuEnabled[entry] is set.
                                    state.menuIndex = (byte) (2 + state.tab + 1);
                                    if (state.tab == 2) {
                                        // savedTab keeps the menu 2 cursor, so leaving menu 5 by
                                        // back, or by saving from menu 10, returns to entry 2.
                                        state.savedTab = state.tab;
                                        state.tab = 0;
                                        state.tabRow = 1;
                                        return;
                                    }
                                    // Entries other than 2 open their menu with the cursor on 0.
                                    state.cursor = 0;
                                    switch (state.menuIndex) {
                                        case 3:
                                            state.dialogDone = false;
                                            state.freeTalking = true;
                                            resetTextPaging();
                                            // The talk text file is chosen by appending
                                            // freeTalkFile to the path.
                                            state.freeTalkLines = loadStrings(new StringBuffer("/free_talk/free_talk_string")
                                                    .append(state.freeTalkFile).toString(), 0);
                                            closeResource();
                                            wrapText(state.freeTalkLines[0], 20, 200);
                                            // update then pages menu 29 through advanceDialogue
                                            // with freeTalkLines.
                                            state.menuIndex = 29;
                                            return;
                                        case 4:
                                            // A party of 4, for example, gives choices 0 to 3.
                                            state.cursorLast = state.partySize - 1;
                                            return;
                                        case 6:
                                            state.pointerShown = true;
                                            loadResource("/c");
                                            state.imagePointer = loadImage(0);
                                            closeResource();
                                            // The pointer starts at (viewX + 88, 125). observing
                                            // set makes every region testable, enabled or not.
                                            state.pointerX = state.viewX + 88;
                                            state.pointerY = 125;
                                            state.observing = true;
                                            state.pointerFrame = 0;
                                            state.menuIndex = 27;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                return;
                            case 4:
                                state.dialogLines = null;
                                state.menuIndex = 25;
                                return;
                            case 5:
                                // With propCount 0, menu 8 would get a cursor range ending at
                                // -1, so entry 1 is refused.
                                if (state.propCount == 0 && state.tab == 1) {
                                    return;
                                }
                                // Entries 0 to 3 of menu 5 open menus 7 to 10. For example, tab 1
                                // gives 5 + 1 + 2 = 8.
                                state.menuIndex = (byte) (5 + state.tab + 2);
                                switch (state.menuIndex) {
                                    case 7:
                                        state.inputLocked = true;
                                        if (state.imagePerson == null) {
                                            loadResource("/people_res");
                                            // Only loaded when no picture is held. The cursor
                                            // starts at 0, so this is the picture of the first
                                            // person in the list.
                                            state.imagePerson = loadImage(state.personPictures[0][2]);
                                            closeResource();
                                        }
                                        state.cursor = 0;
                                        // The cursor covers 0..peopleCount - 1. selected starts at 2,
                                        // the value that back from menu 7 requires.
                                        state.cursorLast = state.peopleCount - 1;
                                        state.selected = 2;
                                        measureStringWidth(state.peopleTexts[state.cursor]);
                                        state.inputLocked = false;
                                        return;
                                    case 8:
                                        state.inputLocked = true;
                                        if (state.imageProps == null) {
                                            loadResource("/game_other_res");
                                            // imageProps comes from image 0 of "/game_other_res",
                                            // and back from menu 8 at selected 0 releases it.
                                            state.imageProps = loadImage(0);
                                            closeResource();
                                        }
                                        state.cursor = 0;
                                        state.cursorLast = state.propCount - 1;
                                        state.selected = 0;
                                        state.inputLocked = false;
                                        return;
                                    case 9:
                                        state.cursor = 0;
                                        state.cursorLast = state.keywordCount - 1;
                                        return;
                                    case 10:
                                        state.cursor = 0;
                                        // Menu 10 has five entries, 0 to 4.
                                        state.cursorLast = 4;
                                        if (state.imagePointer == null) {
                                            loadResource("/c");
                                            state.imagePointer = loadImage(0);
                                            closeResource();
                                        }
                                        return;
                                    default:
                                        break;
                                }
                                return;
                            case 7:
                                if (state.questionArmed) {
                                    // chosenEntry keeps the chosen entry while the cursor is reused for
                                    // the next menu.
                                    state.chosenEntry = state.cursor;
                                    state.cursor = 0;
                                    state.cursorLast = 1;
                                    // Menu 20 offers cursor 0 and 1, and menu 22 reads them on the
                                    // next frame: 0 checks the answer and 1 returns to menu 7.
                                    state.menuIndex = 20;
                                }
                                return;
                            case 8:
                                if (state.questionArmed) {
                                    state.chosenEntry = state.cursor;
                                    state.cursor = 0;
                                    state.cursorLast = 1;
                                    state.menuIndex = 18;
                                }
                                return;
                            case 9:
                                if (state.questionArmed) {
                                    state.chosenEntry = state.cursor;
                                    state.cursor = 0;
                                    state.cursorLast = 1;
                                    state.menuIndex = 21;
                                }
                                return;
                            case 10:
                                // Entries 0 to 4 of menu 10 (cursorLast 4) map to actions 11 to 15.
                                state.menuIndex = (byte) (10 + state.cursor + 1);
                                switch (state.menuIndex) {
                                    case 11:
                                        // Entry 0 goes back to menu 5 with tabRow 1.
                                        state.menuIndex = 5;
                                        state.tabRow = 1;
                                        return;
                                    case 12:
                                        // gameSaved is the first field written, so it is set before
                                        // saving. saveGame clears it again if the write fails.
                                        gameSaved = true;
                                        saveGame();
                                        // The cursor returns to entry 2 of menu 2, the entry that
                                        // opened menu 5, as savedTab recorded.
                                        state.tab = state.savedTab;
                                        state.savedTab = 0;
                                        state.tabRow = 0;
                                        state.menuIndex = 2;
                                        return;
                                    case 13:
                                        // gameSaved after checkSavedGame decides whether to load.
                                        // When it is false, the menu stays at 10 with the cursor
                                        // on entry 2.
                                        checkSavedGame();
                                        if (!gameSaved) {
                                            state.menuIndex = 10;
                                            state.cursor = 2;
                                            return;
                                        }
                                        // suspended stays true while resources are cleared and every
                                        // asset group is reloaded for the restored chapter. loadGame
                                        // has already set menuIndex.
                                        state.suspended = true;
                                        clearResources();
                                        loadGame();
                                        loadResource("/game_menu");
                                        for (int i = 0; i < 11; i++) {
                                            state.menuImages[i] = loadImage(i);
                                        }
                                        closeResource();
                                        // Uses the restored chapter and storyStep. loadMoveStrings
                                        // then needs the restored party, and with partySize 0 it
                                        // builds empty arrays.
                                        loadStory(state.chapter);
                                        loadMoveStrings();
                                        loadStageAssets();
                                        // loadNpcImage also ran inside loadStory. Calling it again
                                        // puts picture 4 back over the scene at step 28 when
                                        // npcShown is set.
                                        loadNpcImage();
                                        state.suspended = false;
                                        return;
                                    case 14:
                                        // chosenEntry remembers the menu 10 entry, so back from menu 14
                                        // restores it.
                                        state.chosenEntry = state.cursor;
                                        // Menu 14 offers two entries, cursor 0 and 1.
                                        state.cursor = 0;
                                        state.cursorLast = 1;
                                        return;
                                    case 15:
                                        state.suspended = true;
                                        clearState();
                                        state.menuIndex = 126;
                                        break;
                                    default:
                                        break;
                                }
                                return;
                            case 14:
                                switch (state.cursor) {
                                    case 0:
                                        state.menuIndex = 16;
                                        // The cursor starts on the current setting: 0 while music
                                        // is playing, 1 when it is not.
                                        if (midlet.musicPlaying) {
                                            state.cursor = 0;
                                        } else {
                                            state.cursor = 1;
                                        }
                                        state.cursorLast = 1;
                                        loadResource("/c");
                                        for (int i = 0; i < 2; i++) {
                                            // Images 1 and 2 of "/c" go into soundImages, and
                                            // toggleSoundOption releases them.
                                            state.soundImages[i] = loadImage(i + 1);
                                        }
                                        closeResource();
                                        return;
                                    case 1:
                                        state.helpPage = 0;
                                        state.helpLast = 1;
                                        loadResource("/c");
                                        // Help has two pages, 0 and 1, which menu 17 cycles with
                                        // UP and DOWN.
                                        state.imageHelp = loadImage(5);
                                        closeResource();
                                        state.menuIndex = 17;
                                        break;
                                    default:
                                        break;
                                }
                                return;
                            case 16:
                                toggleSoundOption();
                                return;
                            case 18:
                                state.menuIndex = 22;
                                // submitMenu records which of menus 18, 20 and 21 opened menu 22. Menu
                                // 23 returns there.
                                state.submitMenu = 18;
                                return;
                            case 20:
                                state.menuIndex = 22;
                                state.submitMenu = 20;
                                return;
                            case 21:
                                state.menuIndex = 22;
                                state.submitMenu = 21;
                                return;
                            case 23:
                                // Menu 23 returns to the confirm menu the answer came from, so
                                // another try can be made. Menu 24 instead clears state and opens
                                // menu 126.
                                state.menuIndex = state.submitMenu;
                                return;
                            case 24:
                                state.suspended = true;
                                clearState();
                                state.menuIndex = 126;
                                break;
                            case 26:
                                // update's advanceDialogue consumes this flag on its next frame.
                                state.confirmPressed = true;
                                return;
                            case 27:
                                if (state.hovering) {
                                    // Only a confirm while the pointer is on a region opens menu
                                    // 28, whose per-frame code applies pickedRegion.
                                    state.menuIndex = 28;
                                }
                                return;
                            case 29:
                                state.confirmPressed = true;
                                return;
                            case 125:
                                switch (state.cursor) {
                                    case 0:
                                        // Entry 0 opens menu 2 with chapterEnd still set, so back
                                        // there returns to menu 125.
                                        openMainMenu();
                                        return;
                                    case 1:
                                        // Entry 1 runs the chapter chosen by opcode 11.
                                        // commandDone lets the first opcode be fetched, and
                                        // clearResources resets commandPos before loadStory.
                                        state.commandDone = true;
                                        state.chapterEnd = false;
                                        clearResources();
                                        loadStory(state.chapter);
                                        state.flowMode = 1;
                                        state.sceneHidden = false;
                                        break;
                                    default:
                                        break;
                                }
                                return;
                            default:
                                break;
                        }
                        return;
                    }
                    if (GameData.keyCode == state.backKey) {
                        // Back
                        switch (state.menuIndex) {
                            case 2:
                                // Back from menu 2 does something only after a chapter end.
                                if (state.chapterEnd) {
                                    state.cursor = 0;
                                    state.cursorLast = 1;
                                    state.menuIndex = 125;
                                }
                                return;
                            case 4:
                                state.menuIndex = 2;
                                return;
                            case 5:
                                state.menuIndex = 2;
                                state.tab = state.savedTab;
                                state.savedTab = 0;
                                state.tabRow = 0;
                                return;
                            case 7:
                                // Back works only with selected 2, the value set on entry. DOWN in
                                // menu 7 sets 3, which blocks back until UP sets 2 again.
                                if (state.selected == 2) {
                                    state.imagePerson = null;
                                    state.menuIndex = 5;
                                }
                                return;
                            case 8:
                                if (state.selected == 0) {
                                    state.imageProps = null;
                                    state.menuIndex = 5;
                                }
                                return;
                            case 9:
                                state.menuIndex = 5;
                                break;
                            case 10:
                                state.menuIndex = 5;
                                return;
                            case 14:
                                state.menuIndex = 10;
                                state.cursor = state.chosenEntry;
                                state.cursorLast = 4;
                                return;
                            case 16:
                                // Back acts like confirm here and applies the option under the
                                // cursor.
                                toggleSoundOption();
                                return;
                            case 17:
                                state.imageHelp = null;
                                state.menuIndex = 14;
                                return;
                            case 19:
                                state.menuIndex = 8;
                                state.imageTextBox = null;
                                return;
                            case 27:
                                // Leaving the pointer view drops the pointer image, turns
                                // observing off and returns to menu 2.
                                state.observing = false;
                                state.pointerShown = false;
                                state.imagePointer = null;
                                state.menuIndex = 2;
                                return;
                            default:
                                break;
                        }
                        return;
                    }
                    if (GameData.keyCode == Canvas.KEY_NUM1) {
                        switch (state.menuIndex) {
                            case 8:
                                // The text box image is loaded only for a propIds entry of 10.
                                // Back from menu 19 releases it.
                                if (state.propIds[state.cursor] == 10) {
                                    loadResource("/game_other_res");
                                    state.imageTextBox = loadImage(1);
                                    closeResource();
                                    state.boxReveal = 0;
                                }
                                // Any prop opens menu 19. Only prop 10 gets the text box image,
                                // with boxReveal starting at 0.
                                state.menuIndex = 19;
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * UP picks up and DOWN picks down. Any other value leaves selected unchanged.
     */
    private void selectOption(byte up, byte down) {
        if (GameData.gameAction == Canvas.UP) {
            state.selected = up;
        } else if (GameData.gameAction == Canvas.DOWN) {
            state.selected = down;
        }
    }

    /**
     * Moves the cursor within 0..last and wraps at both ends. RIGHT steps forward and LEFT
     * steps back; with last 3, 3 goes to 0 and 0 goes to 3. cursor is a copy, so mode picks which
     * field receives the result: 0 writes tab, anything else writes cursor.
     */
    private void moveCursorRow(int cursor, int last, int mode) {
        if (GameData.gameAction == Canvas.RIGHT) {
            cursor++;
            if (cursor > last) {
                cursor = 0;
            }
        } else if (GameData.gameAction == Canvas.LEFT) {
            cursor--;
            if (cursor < 0) {
                cursor = last;
            }
        }
        if (mode == 0) {
            state.tab = cursor;
        } else {
            state.cursor = cursor;
        }
    }

    /**
     * Same wrapping as moveCursorRow, but it steps on DOWN and UP and always writes cursor.
     */
    private void moveCursorColumn(int cursor, int last) {
        if (GameData.gameAction == Canvas.DOWN) {
            cursor++;
            if (cursor > last) {
                cursor = 0;
            }
        } else if (GameData.gameAction == Canvas.UP) {
            cursor--;
            if (cursor < 0) {
                cursor = last;
            }
        }
        state.cursor = cursor;
    }

    /**
     * Unlike beginChapter, party data is kept and only questionArmed is cleared.
     */
    private void playEvent(byte chapter) {
        state.commandDone = true;
        state.questionArmed = false;
        clearResources();
        // state.chapter keeps its old value. Only the argument chooses the case, while storyStep
        // picks the branch.
        loadStory(chapter);
        // flowMode 1 starts the script on the next update frame, at commandPos 0 after
        // clearResources.
        state.flowMode = 1;
    }

    /**
     * Entry 0 starts "/sound.mid" and entry 1 stops it, each only when the state changes. Either
     * way the sound images loaded for menu 16 are released, and the cursor returns to entry 0 of
     * menu 14.
     */
    private void toggleSoundOption() {
        switch (state.cursor) {
            case 0:
                // Entry 0 starts music only when it is off, so confirming it twice does not
                // restart it.
                if (!midlet.musicPlaying) {
                    midlet.musicPlaying = true;
                    midlet.play("/sound.mid", -1);
                    midlet.apply();
                    break;
                }
                break;
            case 1:
                if (midlet.musicPlaying) {
                    midlet.musicPlaying = false;
                    midlet.stop();
                    midlet.apply();
                    break;
                }
                break;
        }
        state.menuIndex = 14;
        state.cursor = 0;
        state.cursorLast = 1;
        for (int i = 0; i < 2; i++) {
            state.soundImages[i] = null;
        }
    }

    /**
     * Writes one fixed-order record to store "GI", and loadGame reads the fields back in exactly
     * this order. A field added, removed or moved here must change there in the same place, or
     * every later field is read shifted. Returns false and clears gameSaved if anything throws.
     */
    private boolean saveGame() {
        RecordStore recordStore = null;
        try {
            // create true makes the store on the first save.
            recordStore = RecordStore.openRecordStore("GI", true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);

            // Save boolean/byte game state for the current scene, party and story flags.
            out.writeBoolean(gameSaved);
            out.writeBoolean(state.chapterEnd);
            out.writeBoolean(state.sceneHidden);
            out.writeByte(state.stage);
            out.writeByte(state.flowMode);
            out.writeByte(state.chapter);
            out.writeByte(state.menuIndex);
            out.writeByte(state.storyStep);
            out.writeBoolean(state.questionArmed);
            out.writeByte(state.attemptsLeft);
            out.writeByte(state.partySize);
            out.writeBoolean(state.iconShown);
            out.writeByte(state.regionCount);
            out.writeByte(state.picksMade);
            out.writeBoolean(state.npcShown);
            out.writeByte(state.talkPartner);
            out.writeByte(state.freeTalkFile);
            out.writeByte(state.misses);
            for (int i = 0; i < 16; i++) {
                out.writeBoolean(state.peopleGained[i]);
            }
            for (int i = 0; i < 16; i++) {
                out.writeBoolean(state.propsHeld[i]);
                out.writeBoolean(state.propAnswers[i]);
            }
            for (int i = 0; i < 14; i++) {
                out.writeBoolean(state.keywordsGained[i]);
                out.writeBoolean(state.keywordAnswers[i]);
            }
            // The party block has variable length. partySize, written earlier, gives the
            // number of partyMembers/placeScenes byte pairs, so both arrays must hold at least that
            // many entries when this runs.
            if (state.partySize != 0) {
                for (int i = 0; i < state.partySize; i++) {
                    out.writeByte(state.partyMembers[i]);
                    out.writeByte(state.placeScenes[i]);
                }
            }
            for (int i = 0; i < 4; i++) {
                out.writeBoolean(state.menuEnabled[i]);
            }
            for (int i = 0; i < 2; i++) {
                out.writeBoolean(state.regionEnabled[i]);
            }
            // The bytes are taken before the streams are closed. The record is the 100 fixed bytes
            // plus two per party member, as savedGame checks.
            byte[] bytes = buffer.toByteArray();
            buffer.close();
            out.close();
            // A store with one record is overwritten in place. A newly made empty store gets its
            // first record through addRecord, which becomes record 1, the one loadGame reads.
            if (recordStore.getNumRecords() == 1) {
                recordStore.setRecord(1, bytes, 0, bytes.length);
            } else {
                recordStore.addRecord(bytes, 0, bytes.length);
            }
            recordStore.closeRecordStore();
            System.gc();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Clears the flag that menu 10 set just before this call, so a failed write does not
            // leave gameSaved true.
            gameSaved = false;
            closeStore(recordStore);
            return false;
        }
    }

    private boolean loadGame() {
        RecordStore recordStore = null;
        try {
            // create true means a missing store is made empty. getRecord(1) then throws, and the
            // catch returns false.
            recordStore = RecordStore.openRecordStore("GI", true);
            // A record shorter than this layout makes a read throw partway. The catch then returns
            // false after the earlier fields have already been changed.
            ByteArrayInputStream input = new ByteArrayInputStream(recordStore.getRecord(1));
            DataInputStream in = new DataInputStream(input);

            // Read the same state layout that saveGame writes.
            gameSaved = in.readBoolean();
            state.chapterEnd = in.readBoolean();
            state.sceneHidden = in.readBoolean();
            state.stage = in.readByte();
            state.flowMode = in.readByte();
            state.chapter = in.readByte();
            // The saved menuIndex is replaced before a successful return by the chapterEnd check
            // below.
            state.menuIndex = in.readByte();
            state.storyStep = in.readByte();
            state.questionArmed = in.readBoolean();
            state.attemptsLeft = in.readByte();
            state.partySize = in.readByte();
            state.iconShown = in.readBoolean();
            state.regionCount = in.readByte();
            state.picksMade = in.readByte();
            state.npcShown = in.readBoolean();
            state.talkPartner = in.readByte();
            state.freeTalkFile = in.readByte();
            state.misses = in.readByte();
            for (int i = 0; i < 16; i++) {
                state.peopleGained[i] = in.readBoolean();
            }
            for (int i = 0; i < 16; i++) {
                state.propsHeld[i] = in.readBoolean();
                state.propAnswers[i] = in.readBoolean();
            }
            for (int i = 0; i < 14; i++) {
                state.keywordsGained[i] = in.readBoolean();
                state.keywordAnswers[i] = in.readBoolean();
            }
            if (state.partySize != 0) {
                // New arrays are created when there are none or they are too short for the saved
                // party. Existing arrays that are long enough are reused.
                if (state.partyMembers == null || state.partyMembers.length < state.partySize) {
                    state.partyMembers = new byte[state.partySize];
                    state.placeScenes = new byte[state.partySize];
                }
                for (int i = 0; i < state.partySize; i++) {
                    state.partyMembers[i] = in.readByte();
                    state.placeScenes[i] = in.readByte();
                }
            }
            for (int i = 0; i < 4; i++) {
                state.menuEnabled[i] = in.readBoolean();
            }
            for (int i = 0; i < 2; i++) {
                state.regionEnabled[i] = in.readBoolean();
            }
            // A restored questionArmed also reloads the "/c" pointer image if it is not already present.
            if (state.questionArmed && state.imagePointer == null) {
                loadResource("/c");
                state.imagePointer = loadImage(0);
                closeResource();
            }
            input.close();
            in.close();
            recordStore.closeRecordStore();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
            closeStore(recordStore);
            return false;
        }
        // A save made with chapterEnd set reopens on menu 125. Any other save opens on menu 2, with
        // the cursor on entry 0 of four.
        if (state.chapterEnd) {
            state.cursor = 0;
            state.cursorLast = 1;
            state.menuIndex = 125;
        } else {
            state.tab = 0;
            state.tabLast = 3;
            state.tabRow = 0;
            state.menuIndex = 2;
        }
        // When menuEnabled[0] is set the portrait pair is restored as well: slot 0 from talkPartner,
        // and slot 1 always from image 15.
        if (!state.menuEnabled[0]) {
            return true;
        }
        for (int i = 0; i < 2; i++) {
            state.portraitImages[i] = null;
        }
        loadResource("/people_res");
        // Slot 0 takes the image numbered talkPartner, the same one opcode 18 loaded.
        state.portraitImages[0] = loadImage(state.talkPartner);
        state.portraitImages[1] = loadImage(15);
        closeResource();
        return true;
    }
}
