package fenleria;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Loads and drops per-scene talk data inside a shared GameData. Every method writes straight into
 * state, so the order of calls decides what the next scene finds there.
 */
public final class GameFlowController extends BaseScreen {
    private GameData state;
    private MOGI renderer;
    private GameData data;
    private MOGI midlet;

    public GameFlowController(GameData data, MOGI renderer) {
        // The GameData is kept by reference, not copied. Every write below is seen by anything
        // else holding the same object. A null argument is not rejected here and fails only at the
        // first field access.
        this.state = data;
        this.renderer = renderer;
        this.data = data;
        this.midlet = renderer;
    }

    // Closes the story file that loadStrings left open.
    private void initDialog() {
        closeResource();
    }

    // hasFocus tells whether record 1 of store "GI" holds a saved game.
    private void checkSelection() {
        hasFocus = savedGame();
    }

    // Whether record 1 of store "GI" holds a whole game as saveGame writes it: 100 bytes, and two
    // more for each member of the party, whose count is byte 10.
    static boolean savedGame() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("GI", false);
            byte[] record = recordStore.getRecord(1);
            return record[0] != 0 && record.length == 100 + 2 * record[10];
        } catch (Exception e) {
            return false;
        } finally {
            closeStore(recordStore);
        }
    }

    // Closes a record store that may be open, as when a save or load fails.
    private static void closeStore(RecordStore recordStore) {
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
            // it was not open
        }
    }

    // Reloads the lists and pictures that the flags restored by loadGame call for.
    private void loadStageAssets() {
        loadProps();
        loadPeopleInfo();
        loadKeyWords();
        loadBackgroundResources();
    }

    // Drops the references to images and tables so they can be collected.
    private void clearState() {
        // state must be non-null. Each field below is set to null in place, so any code that
        // dereferences one of them afterwards throws a NullPointerException unless it is loaded
        // again first.
        state.imageItem = null;
        state.imageNpc = null;
        state.imageEffect = null;
        state.imageHero = null;
        state.imageTextBox = null;
        state.imageMenu = null;
        // Only the slots are nulled and the numberImages array itself is kept. It must hold at
        // least 11 entries, or this loop throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 11; i++) {
            state.numberImages[i] = null;
        }
        // doorImages, arrowImages and buttonImages must each hold at least 2 entries. Only their
        // first two slots are cleared.
        for (int i = 0; i < 2; i++) {
            state.doorImages[i] = null;
            state.arrowImages[i] = null;
            state.buttonImages[i] = null;
        }
        state.chapterTitles = null;
        state.lastText = null;
        state.skipHint = null;
        state.menuLabels = null;
        state.optionTexts = null;
        state.hintTexts = null;
        state.dialogLines = null;
        state.creditNames = null;
        state.shopLabels = null;
        state.itemNames = null;
        state.menuOptions = null;
        state.helpTexts = null;
        state.conditions = null;
        state.rewards = null;
        state.itemPrices = null;
        state.talkIndex = null;
        // The key arrays are dropped along with the rest. Anything that indexes keyDown, keyHeld,
        // keyPressed or keyReleased before they are set again will throw.
        state.keyReleased = null;
        state.npcPositions = null;
        state.itemIds = null;
        state.keyDown = null;
        state.keyHeld = null;
        state.collisionMap = null;
        state.tileMap = null;
        state.keyPressed = null;
        state.unlocked = null;
        state.cleared = null;
        state.saveSlots = null;
        state.partyMembers = null;
        state.equipment = null;
        state.mapData = null;
    }

    // Loads the talk script of the given scene and its per-line tables for the current story step.
    private void loadStory(byte chapterId) {
        // The case picks the talk folder from chapterId, and inside it enemyIndex picks the story
        // step. Nothing is cleared before the switch. A chapterId with no case, or an enemyIndex
        // with no branch, leaves shopLabels, rewards, itemPrices and talkIndex exactly as they
        // were.
        switch (chapterId) {
            case 8:
                // Only 27 to 35 and 49 to 53 are handled in this case. Any other value, 36 to 48
                // included, reaches break with no table changed.
                if (state.enemyIndex == 27) {
                    // The path is the folder name plus enemyIndex in decimal, with no padding and
                    // no separator. enemyIndex 27 gives "/talk/canting/story_string27", and 7 in
                    // case 19 gives "/talk/luolanroom/story_string7".
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/canting/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    // Every branch that loads a script calls initDialog right after shopLabels is
                    // replaced and before rewards and the per-line tables are assigned. New
                    // branches keep the same order.
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 42, 3, 5, 0, 5, 2, 42, 18, 3, 15, 3, 2, 60, 5,
                            3, 15, 4, 2, 65, 5, 3, 4, 11, 8 };
                    // itemPrices and talkIndex are parallel tables with one entry per line. In
                    // every branch both have the same length (70 here), so an edit to one must be
                    // matched in the other.
                    state.itemPrices = new int[] {
                            18, 15, 15, 7, 0, 15, 2, 7, 7, 2,
                            9, 7, 9, 10, 7, 10, 7, 6, 15, 2,
                            7, 6, 2, 6, 2, 7, 2, 6, 2, 15,
                            6, 2, 7, 2, 7, 7, 7, 5, 0, 7,
                            7, 18, 0, 15, 0, 15, 7, 7, 0, 9,
                            1, 10, 1, 1, 15, 0, 7, 7, 0, 1,
                            7, 7, 5, 15, 7, 2, 9, 10, 1, 18 };
                    // Across all branches talkIndex holds only 0, 1, 2, 3 or 5, and entry i goes
                    // with itemPrices[i].
                    state.talkIndex = new byte[] {
                            5, 5, 5, 5, 1, 5, 5, 0, 0, 0,
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 0, 5, 0, 5, 5, 5, 0, 5,
                            5, 5, 5, 5, 5, 0, 5, 5, 1, 0,
                            5, 5, 2, 5, 0, 5, 5, 5, 1, 5,
                            3, 5, 5, 5, 5, 5, 5, 5, 1, 3,
                            0, 5, 5, 5, 5, 0, 5, 5, 2, 5 };
                } else if (state.enemyIndex == 28) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/canting/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 16, 3, 4, 12, 8, 2, 6 };
                    state.itemPrices = new int[] {
                            18, 2, 9, 1, 5, 5, 15, 6, 5, 0, 15, 0, 15, 15,
                            5, 15 };
                    state.talkIndex = new byte[] {
                            5, 0, 5, 2, 0, 5, 5, 0, 0, 1, 5, 1, 5, 5, 0,
                            5 };
                } else if (state.enemyIndex == 29) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/canting/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 6, 3, 4, 12, 8, 1, 6 };
                    state.itemPrices = new int[] {
                            5, 15, 5, 1, 15, 5 };
                    state.talkIndex = new byte[] {
                            0, 5, 5, 3, 5, 5 };
                } else if (state.enemyIndex == 30) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/canting/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 23, 3, 4, 7, 8 };
                    state.itemPrices = new int[] {
                            5, 5, 15, 15, 5, 15, 5, 15, 5, 15, 5, 0, 5, 2,
                            1, 0, 15, 1, 15, 0, 1, 15, 15 };
                    state.talkIndex = new byte[] {
                            0, 5, 5, 5, 0, 5, 5, 5, 5, 5, 5, 0, 5, 0, 5,
                            5, 5, 3, 5, 0, 5, 5, 5 };
                } else if (state.enemyIndex == 31) {
                    // This branch sets only rewards. shopLabels, itemPrices and talkIndex keep
                    // whatever an earlier call left in them, and initDialog is not called. The
                    // branches for enemyIndex 50 and 71 do the same.
                    state.rewards = new int[] {
                            15, 4, 16, 14, 6 };
                } else if (state.enemyIndex == 32) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/canting/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 2, 3, 4, 5, 2, 11, 17 };
                    state.itemPrices = new int[] {
                            15, 15 };
                    state.talkIndex = new byte[] {
                            5, 5 };
                } else if (state.enemyIndex == 33) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/canting/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 3, 3, 5, 0, 6, 2, 3, 2, 3, 4, 17 };
                    state.itemPrices = new int[] {
                            15, 15, 18, 15, 15 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 5, 5 };
                } else if (state.enemyIndex == 34) {
                    // actionType is reset to 0 only in this branch and the one for 53, and before
                    // the strings load. All other branches leave it as it was.
                    state.actionType = 0;
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/canting/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 19, 3, 4, 12, 9, 2, 6 };
                    state.itemPrices = new int[] {
                            5, 2, 5, 10, 5, 10, 5, 5, 2, 9, 5, 15, 6, 5,
                            6, 5, 15, 6, 15 };
                    state.talkIndex = new byte[] {
                            5, 0, 0, 5, 5, 5, 5, 5, 0, 5, 5, 5, 0, 5, 0,
                            5, 5, 5, 5 };
                } else if (state.enemyIndex == 35) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/canting/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 27, 3, 5, 1, 3, 2, 27, 6, 3, 4, 7, 7 };
                    state.itemPrices = new int[] {
                            5, 6, 0, 15, 0, 15, 5, 5, 6, 15,
                            2, 6, 9, 10, 15, 5, 15, 0, 15, 6,
                            5, 15, 15, 5, 6, 5, 18, 3, 5, 3,
                            15, 5, 15 };
                    state.talkIndex = new byte[] {
                            5, 5, 1, 5, 1, 5, 5, 5, 0, 5,
                            0, 5, 5, 5, 5, 5, 5, 1, 5, 5,
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 5 };
                } else if (state.enemyIndex == 49) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/canting/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 16, 3, 5, 0, 9, 2, 16, 5, 3, 4, 7, 8 };
                    state.itemPrices = new int[] {
                            15, 15, 5, 15, 5, 15, 5, 15, 5, 15, 15, 5, 15,
                            5, 5, 18, 5, 15, 5, 15, 15 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 5, 5, 5 };
                } else if (state.enemyIndex == 50) {
                    // As with enemyIndex 31, only rewards is replaced. The arrays are the same
                    // values, but each call builds a new one.
                    state.rewards = new int[] {
                            15, 4, 16, 14, 6 };
                } else if (state.enemyIndex == 51) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/canting/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 1, 3, 4, 17 };
                    state.itemPrices = new int[] {
                            15 };
                    state.talkIndex = new byte[] {
                            5 };
                } else if (state.enemyIndex == 52) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/canting/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 4, 3, 4, 5, 2, 13, 17 };
                    state.itemPrices = new int[] {
                            15, 15, 15, 18 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 5 };
                } else if (state.enemyIndex == 53) {
                    state.actionType = 0;
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/canting/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 2, 3, 4, 7, 13 };
                    state.itemPrices = new int[] {
                            15, 15 };
                    state.talkIndex = new byte[] {
                            5, 5 };
                }
                break;
            case 6:
                // Case 6 has no enemyIndex check. Any index that reaches it loads the file named
                // by that index, but always gets the same rewards, itemPrices and talkIndex below.
                // Cases 17 and 4 behave the same way.
                state.shopLabels = loadStrings(
                        new StringBuffer("/talk/bieshunei/story_string").append(
                                state.enemyIndex).toString(), 0);
                initDialog();
                state.rewards = new int[] {
                        2, 0, 47, 3, 4, 7, 21 };
                state.itemPrices = new int[] {
                        18, 18, 0, 15, 15, 4, 15, 0, 4, 15,
                        0, 6, 4, 0, 4, 0, 1, 4, 1, 1,
                        4, 0, 15, 4, 15, 4, 15, 4, 15, 15,
                        4, 18, 0, 0, 1, 15, 0, 15, 0, 0,
                        1, 0, 1, 0, 6, 0, 15 };
                state.talkIndex = new byte[] {
                        5, 5, 0, 5, 5, 1, 5, 1, 0, 5,
                        0, 0, 1, 0, 0, 1, 5, 0, 0, 5,
                        5, 1, 5, 1, 5, 1, 5, 1, 5, 5,
                        1, 5, 2, 5, 5, 5, 5, 5, 1, 0,
                        3, 5, 5, 2, 5, 2, 5 };
                break;
            case 9:
                if (state.enemyIndex == 23) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/chufang/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 14, 3, 5, 2, 10, 2, 14, 2, 3, 13, 3, 3, 5,
                            6, 4, 6 };
                    state.itemPrices = new int[] {
                            15, 8, 15, 8, 15, 8, 15, 8, 15, 15, 8, 15, 8,
                            18, 15, 8 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
                } else if (state.enemyIndex == 40) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/chufang/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 16, 3, 4, 12, 9, 10, 6 };
                    state.itemPrices = new int[] {
                            8, 15, 8, 8, 15, 8, 15, 8, 15, 8, 8, 15, 8, 8,
                            15, 8 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
                } else if (state.enemyIndex == 41) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/chufang/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 20, 3, 4, 13, 3, 8, 5, 9, 5, 0, 8, 6 };
                    state.itemPrices = new int[] {
                            8, 8, 15, 8, 8, 15, 8, 15, 15, 8, 15, 8, 8, 18,
                            15, 8, 15, 8, 15, 8 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 5, 5 };
                }
                break;
            case 19:
                if (state.enemyIndex == 7) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/luolanroom/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 20, 3, 4, 12, 9, 2, 6 };
                    state.itemPrices = new int[] {
                            0, 15, 0, 0, 15, 0, 15, 0, 15, 0, 15, 0, 15, 0,
                            15, 0, 15, 0, 15, 0 };
                    state.talkIndex = new byte[] {
                            1, 5, 0, 5, 5, 5, 5, 0, 5, 0, 5, 1, 5, 0, 5, 5,
                            5, 0, 5, 5 };
                } else {
                    // Every enemyIndex other than 7 lands here. So case 19 always loads a script,
                    // and all those indices share the tables below.
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/luolanroom/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 5, 3, 4, 13, 2, 1, 2, 6 };
                    state.itemPrices = new int[] {
                            0, 15, 0, 15, 0 };
                    state.talkIndex = new byte[] {
                            5, 5, 0, 5, 5 };
                }
                break;
            case 20:
                if (state.enemyIndex == 11) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/chuanzhangshi/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 6, 3, 5, 2, 5, 2, 6, 10, 3, 4, 12, 8, 2, 6 };
                    state.itemPrices = new int[] {
                            6, 15, 15, 15, 6, 18, 15, 6, 15, 6, 15, 6, 15,
                            6, 15, 15 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
                } else if (state.enemyIndex == 12) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/chuanzhangshi/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 8, 3, 5, 1, 4, 2, 8, 5, 3, 5, 2, 6, 2, 13, 20,
                            3, 5, 2, 7, 2, 33, 21, 3, 5, 0, 3, 4, 12, 9, 3, 6 };
                    state.itemPrices = new int[] {
                            6, 15, 6, 15, 6, 15, 6, 18, 15, 6, 15, 6, 18, 15,
                            6, 15, 6, 6, 15, 6, 15, 6, 15, 6, 15, 6, 15, 6, 6,
                            15, 6, 6, 18, 15, 6, 15, 6, 15, 6, 15, 6, 15, 6, 6,
                            15, 6, 6, 6, 18, 15, 6, 15, 6, 15 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 5, 5, 0, 5, 5, 5, 5, 5,
                            5, 5, 5, 5 };
                } else if (state.enemyIndex == 13) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/chuanzhangshi/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 9, 3, 4, 5, 2, 8, 11, 18 };
                    state.itemPrices = new int[] {
                            6, 15, 6, 15, 6, 6, 15, 18, 18 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5 };
                }
                break;
            case 21:
                if (state.enemyIndex == 18) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/xujunroom/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 5, 3, 13, 4, 3, 5, 6, 7, 4, 6 };
                    state.itemPrices = new int[] {
                            18, 15, 15, 15, 15 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 5, 5 };
                } else if (state.enemyIndex == 38) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/xujunroom/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 10, 3, 4, 12, 8, 5, 6 };
                    state.itemPrices = new int[] {
                            15, 15, 15, 15, 15, 15, 15, 15, 15, 15 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
                } else if (state.enemyIndex == 39) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/xujunroom/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 18, 3, 13, 4, 7, 5, 8, 9, 4, 6 };
                    state.itemPrices = new int[] {
                            15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15,
                            15, 15, 15, 15, 15, 15 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5 };
                } else if (state.enemyIndex == 61) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/xujunroom/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 13, 3, 4, 11, 21 };
                    state.itemPrices = new int[] {
                            15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15,
                            15 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
                } else if (state.enemyIndex == 62) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/xujunroom/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 6, 3, 4, 7, 7 };
                    state.itemPrices = new int[] {
                            15, 15, 15, 15, 15, 15 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 5, 5, 5 };
                }
                break;
            case 16:
                if (state.enemyIndex == 0) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/jiaoshi/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            0, 1, 2, 0, 32, 3, 5, 1, 0, 5, 1, 15, 4, 7, 1 };
                    state.itemPrices = new int[] {
                            18, 0, 15, 0, 15, 0, 15, 0, 15, 0,
                            15, 0, 18, 18, 18, 0, 15, 0, 15, 0,
                            15, 0, 15, 0, 15, 0, 0, 0, 0, 0,
                            16, 0 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 0,
                            5, 0, 5, 5, 5, 1, 5, 0, 5, 1,
                            5, 2, 5, 0, 5, 1, 5, 2, 2, 1,
                            5, 0 };
                } else if (state.enemyIndex == 87) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/jiaoshi/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 4, 3, 4, 9, 22 };
                    state.itemPrices = new int[] {
                            18, 15, 16, 15 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 5 };
                }
                break;
            case 18:
                if (state.enemyIndex == 6) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/chuancang/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 3, 3, 13, 3, 0, 1, 2, 4, 6 };
                    state.itemPrices = new int[] {
                            18, 15, 15 };
                    state.talkIndex = new byte[] {
                            5, 5, 5 };
                } else if (state.enemyIndex == 14) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/chuancang/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 9, 3, 4, 7, 4 };
                    state.itemPrices = new int[] {
                            18, 15, 15, 0, 15, 0, 15, 15, 0 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 0, 5, 2, 5, 5, 5 };
                }
                break;
            case 14:
                if (state.enemyIndex == 86) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/haitan/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 53, 3, 4, 9, 22 };
                    state.itemPrices = new int[] {
                            18, 1, 1, 1, 1, 0, 1, 15, 1, 0,
                            1, 15, 0, 0, 0, 15, 1, 15, 0, 15,
                            0, 15, 0, 15, 15, 0, 1, 0, 0, 15,
                            1, 15, 15, 15, 15, 0, 1, 1, 1, 1,
                            15, 1, 0, 1, 15, 15, 15, 0, 1, 15,
                            0, 1, 18 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 5, 3, 5, 5, 5, 5, 5,
                            5, 5, 1, 0, 0, 5, 0, 5, 0, 5,
                            1, 5, 1, 5, 5, 1, 5, 5, 5, 5,
                            5, 5, 5, 5, 5, 1, 5, 5, 5, 5,
                            5, 5, 5, 2, 5, 5, 5, 5, 5, 5,
                            5, 5, 5 };
                }
                break;
            case 10:
                if (state.enemyIndex == 19) {
                    // Only this branch also pauses, sets up mapData, mapId and the icon image, and
                    // loads the resource pack. All of that happens before the talk script is read.
                    state.paused = true;
                    // mapData holds a single row whose third value follows cellSize as it is at
                    // this moment. cellSize 16 gives { 18, 8, 108, 158 }, so cellSize has to be
                    // set before this call.
                    state.mapData = new int[][] {
                            { 18, 8, state.cellSize + 92, 158 } };
                    state.mapId = 1;
                    loadResource("/game_other_res");
                    // loadImage(2) is reached only after loadResource has returned, and the
                    // string load comes after both.
                    state.imageIcon = loadImage(2);
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/fangjian/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 18, 3, 4, 14, 6 };
                    state.itemPrices = new int[] {
                            15, 15, 0, 15, 0, 15, 15, 0, 15, 0, 15, 0, 15, 0,
                            15, 0, 15, 15 };
                    state.talkIndex = new byte[] {
                            5, 5, 0, 5, 0, 5, 5, 1, 5, 0, 5, 0, 5, 0, 5, 0, 5, 5 };
                } else if (state.enemyIndex == 20) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/fangjian/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 7, 3, 5, 0, 4, 13, 4, 3, 5, 6, 7, 4, 6 };
                    state.itemPrices = new int[] {
                            15, 15, 15, 15, 15, 15, 18 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 5, 5, 5, 5 };
                } else if (state.enemyIndex == 25) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/fangjian/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 6, 3, 4, 7, 7 };
                    state.itemPrices = new int[] {
                            1, 15, 1, 15, 1, 15 };
                    state.talkIndex = new byte[] {
                            3, 5, 5, 5, 5, 5 };
                } else if (state.enemyIndex == 58) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/fangjian/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 25, 3, 4, 12, 7, 11, 18, 2, 3, 6 };
                    state.itemPrices = new int[] {
                            1, 15, 1, 15, 9, 1, 9, 10, 15, 9, 10, 11, 15, 11,
                            15, 13, 1, 3, 1, 15, 15, 2, 15, 2, 15 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 5, 5, 3, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 5, 5, 5, 0, 5, 0, 0 };
                } else if (state.enemyIndex == 59) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/fangjian/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 14, 3, 4, 12, 8, 5, 18, 2, 3, 6 };
                    state.itemPrices = new int[] {
                            2, 15, 2, 15, 2, 2, 15, 2, 15, 15, 2, 15, 2, 15 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 5, 0, 5, 5, 0, 5, 5, 5, 5, 5, 5 };
                } else if (state.enemyIndex == 60) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/fangjian/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 14, 3, 4, 7, 21 };
                    state.itemPrices = new int[] {
                            15, 2, 15, 2, 15, 15, 2, 15, 15, 15, 2, 15, 2, 15 };
                    state.talkIndex = new byte[] {
                            5, 0, 5, 0, 5, 5, 5, 5, 5, 5, 5, 5, 0, 5 };
                }
                break;
            case 13:
                if (state.enemyIndex == 47) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/shufang/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 10, 3, 4, 12, 8, 7, 18, 3, 2, 6 };
                    state.itemPrices = new int[] {
                            15, 3, 15, 3, 15, 3, 15, 3, 15, 3 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
                } else if (state.enemyIndex == 48) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/shufang/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 10, 3, 4, 5, 2, 12, 7, 8 };
                    state.itemPrices = new int[] {
                            3, 15, 3, 15, 3, 15, 3, 15, 3, 18 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
                } else if (state.enemyIndex == 54) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/shufang/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 12, 3, 5, 0, 10, 2, 12, 11, 3, 5, 0, 11, 2,
                            23, 5, 3, 5, 0, 12, 2, 28, 6, 3, 4, 12, 8, 10, 6 };
                    state.itemPrices = new int[] {
                            15, 5, 15, 5, 15, 5, 15, 15, 15, 15, 15, 18, 15,
                            15, 15, 15, 15, 15, 15, 15, 15, 15, 18, 15, 15, 15,
                            15, 18, 15, 15, 5, 15, 5, 15 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5 };
                } else if (state.enemyIndex == 55) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/shufang/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 32, 3, 12, 8, 12, 6 };
                    state.itemPrices = new int[] {
                            5, 15, 5, 15, 5, 15, 5, 15, 5, 5, 5, 15, 5, 15, 5,
                            15, 5, 15, 5, 15, 15, 5, 5, 15, 15, 5, 5, 15, 5,
                            15, 5, 15 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
                } else if (state.enemyIndex == 56) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/shufang/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 8, 3, 4, 12, 8, 11, 6 };
                    state.itemPrices = new int[] {
                            5, 15, 5, 15, 5, 15, 5, 15 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5 };
                } else if (state.enemyIndex == 57) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/shufang/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 7, 3, 4, 7, 10 };
                    state.itemPrices = new int[] {
                            15, 5, 15, 5, 5, 15, 15 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 5, 5, 5, 5 };
                }
                break;
            case 17:
                state.shopLabels = loadStrings(
                        new StringBuffer("/talk/xujunhome/story_string").append(
                                state.enemyIndex).toString(), 0);
                initDialog();
                state.rewards = new int[] {
                        2, 0, 25, 3, 4, 7, 2 };
                state.itemPrices = new int[] {
                        18, 18, 15, 18, 15, 18, 15, 15, 18, 18,
                        15, 15, 15, 0, 15, 0, 15, 0, 15, 0,
                        15, 0, 15, 0, 15 };
                state.talkIndex = new byte[] {
                        5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                        5, 5, 5, 0, 5, 0, 5, 0, 5, 0,
                        5, 0, 5, 0, 5 };
                break;
            case 12:
                if (state.enemyIndex == 82) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/baoku/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 21, 3, 4, 12, 8, 11, 6 };
                    state.itemPrices = new int[] {
                            18, 15, 1, 15, 1, 15, 1, 1, 1, 15, 1, 15, 1, 15,
                            5, 1, 1, 1, 15, 1, 15 };
                    state.talkIndex = new byte[] {
                            5, 5, 1, 5, 1, 5, 1, 1, 1, 5, 1, 5, 1, 5, 5, 1,
                            1, 1, 5, 3, 5 };
                } else if (state.enemyIndex == 83) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/baoku/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 21, 3, 4, 19 };
                    state.itemPrices = new int[] {
                            18, 15, 15, 1, 15, 1, 15, 15, 15, 1, 15, 1, 15, 15,
                            1, 15, 18, 1, 15, 15, 18 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 1, 5, 1, 5, 5, 5, 1, 5, 1, 5, 5, 1, 5, 5,
                            1, 5, 5, 5 };
                } else if (state.enemyIndex == 84) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/baoku/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 10, 3, 4, 9, 20 };
                    state.itemPrices = new int[] {
                            15, 15, 0, 15, 15, 0, 15, 15, 15, 15 };
                    state.talkIndex = new byte[] {
                            5, 5, 2, 5, 5, 5, 5, 5, 5, 5 };
                } else if (state.enemyIndex == 85) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/baoku/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 2, 3, 4, 9, 20 };
                    state.itemPrices = new int[] {
                            15, 15 };
                    state.talkIndex = new byte[] {
                            5, 5 };
                }
                break;
            case 11:
                if (state.enemyIndex == 81) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/huangliangdi/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 24, 3, 4, 7, 12 };
                    state.itemPrices = new int[] {
                            18, 15, 5, 0, 15, 1, 1, 15, 1, 1, 1, 15, 1, 1, 15,
                            1, 15, 1, 5, 1, 15, 1, 1, 1 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 0, 5, 1, 1, 5, 1, 2, 2, 5, 1, 2, 5, 1, 5,
                            1, 5, 1, 5, 1, 1, 1 };
                }
                break;
            case 3:
                if (state.enemyIndex == 5) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/jiaban/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 35, 3, 4, 7, 18 };
                    state.itemPrices = new int[] {
                            18, 1, 0, 1, 0, 1, 0, 1, 0, 15,
                            0, 1, 15, 15, 1, 0, 0, 1, 15, 0,
                            15, 0, 0, 15, 0, 15, 1, 0, 15, 1,
                            0, 15, 0, 0, 15 };
                    state.talkIndex = new byte[] {
                            5, 5, 1, 5, 1, 5, 1, 0, 0, 5,
                            0, 0, 5, 5, 3, 1, 0, 5, 5, 1,
                            5, 1, 1, 5, 0, 5, 0, 0, 5, 0,
                            2, 5, 2, 5, 5 };
                } else if (state.enemyIndex == 9) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/jiaban/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 6, 3, 5, 1, 8, 2, 6, 29, 3, 4, 12, 9, 1, 6 };
                    state.itemPrices = new int[] {
                            1, 15, 1, 15, 1, 18, 15, 1, 15, 1, 15, 1, 15, 1,
                            15, 1, 15, 1, 15, 1, 15, 15, 1, 1, 15, 1, 15, 1,
                            15, 1, 15, 1, 15, 1, 15 };
                    state.talkIndex = new byte[] {
                            5, 5, 0, 5, 5, 5, 5, 0, 5, 2,
                            5, 5, 5, 5, 5, 3, 5, 5, 5, 5,
                            5, 5, 5, 5, 5, 0, 5, 2, 5, 3,
                            5, 5, 5, 5, 5 };
                } else if (state.enemyIndex == 10) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/jiaban/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 7, 3, 5, 0, 1, 2, 7, 42,
                            3, 5, 1, 7, 5, 1, 2, 5, 1, 9,
                            5, 1, 10, 5, 1, 11, 2, 49, 3, 3,
                            5, 2, 3, 2, 52, 3, 3, 5, 2, 4,
                            2, 55, 13, 3, 5, 0, 2, 2, 68, 6,
                            3, 4, 13, 1, 2, 6 };
                    state.itemPrices = new int[] {
                            15, 1, 15, 1, 15, 1, 18, 18, 15, 1, 15, 1, 15, 1,
                            15, 1, 15, 1, 15, 1, 15, 15, 1, 15, 1, 15, 1, 15,
                            1, 15, 1, 1, 15, 15, 1, 15, 15, 1, 15, 1, 15, 1,
                            15, 1, 18, 18, 18, 18, 18, 15, 1, 18, 15, 1, 18,
                            15, 1, 15, 1, 15, 1, 1, 15, 1, 15, 1, 1, 18, 15,
                            1, 15, 1, 15, 15 };
                    state.talkIndex = new byte[] {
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
                if (state.enemyIndex == 3) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/matou/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 27, 3, 5, 2, 1, 2, 27, 23, 3, 5, 0, 0, 2, 50,
                            12, 3, 4, 12, 8, 0, 6 };
                    state.itemPrices = new int[] {
                            18, 15, 15, 0, 15, 15, 0, 15, 15, 0,
                            15, 15, 15, 15, 0, 0, 15, 0, 15, 0,
                            15, 0, 15, 0, 15, 0, 18, 15, 0, 15,
                            0, 15, 0, 15, 0, 15, 0, 15, 0, 15,
                            0, 0, 15, 0, 15, 18, 15, 0, 0, 18,
                            15, 0, 15, 18, 6, 15, 6, 0, 6, 0,
                            6, 0 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 5, 5, 5, 1, 5, 5, 2,
                            5, 5, 5, 5, 5, 5, 5, 1, 5, 5,
                            5, 5, 5, 5, 5, 5, 5, 5, 1, 5,
                            0, 5, 5, 5, 5, 1, 5, 5, 1, 5,
                            5, 2, 5, 0, 5, 5, 5, 5, 5, 5,
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 1,
                            5, 0 };
                } else if (state.enemyIndex == 4) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/matou/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 7, 3, 5, 1, 6, 2, 7, 5, 3, 5, 2, 2, 2, 12, 4,
                            3, 4, 7, 3 };
                    state.itemPrices = new int[] {
                            0, 6, 6, 0, 15, 6, 18, 15, 6, 0, 6, 18, 6, 15, 0,
                            15 };
                    state.talkIndex = new byte[] {
                            1, 5, 5, 5, 5, 5, 5, 5, 5, 2, 5, 5, 5, 5, 1, 5 };
                }
                break;
            case 1:
                if (state.enemyIndex == 1) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/tiantai/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 11, 3, 5, 1, 1, 2, 11, 42, 3, 5, 2, 0, 2, 53,
                            9, 3, 9, 10, 2, 62, 1, 3, 4, 11, 17 };
                    state.itemPrices = new int[] {
                            18, 15, 15, 15, 17, 15, 17, 15, 1, 15,
                            18, 15, 1, 15, 0, 15, 0, 1, 15, 0,
                            1, 15, 0, 1, 0, 0, 1, 15, 0, 15,
                            1, 15, 15, 0, 15, 0, 15, 0, 15, 0,
                            15, 0, 0, 15, 0, 15, 0, 15, 15, 0,
                            15, 0, 18, 15, 18, 0, 15, 0, 0, 15,
                            0, 15, 18 };
                    state.talkIndex = new byte[] {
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
                state.shopLabels = loadStrings(
                        new StringBuffer("/talk/daoshang/story_string").append(
                                state.enemyIndex).toString(), 0);
                initDialog();
                state.rewards = new int[] {
                        2, 0, 19, 3, 4, 7, 5 };
                state.itemPrices = new int[] {
                        18, 0, 1, 6, 0, 0, 15, 6, 15, 6, 0, 15, 0, 15, 0,
                        15, 1, 6, 0 };
                state.talkIndex = new byte[] {
                        5, 1, 5, 5, 2, 0, 5, 5, 5, 5, 2, 5, 2, 5, 0, 5, 0,
                        5, 0 };
                break;
            case 5:
                if (state.enemyIndex == 16) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/bieshuwai/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 11, 3, 5, 2, 9, 2, 11, 29, 3, 5, 1, 12, 2,
                            40, 15, 3, 4, 7, 6 };
                    state.itemPrices = new int[] {
                            18, 0, 15, 15, 1, 15, 6, 15, 6, 6,
                            18, 15, 0, 15, 0, 15, 0, 6, 0, 12,
                            0, 0, 0, 12, 0, 12, 0, 12, 0, 12,
                            0, 12, 0, 15, 0, 15, 6, 0, 6, 18,
                            15, 6, 0, 15, 1, 15, 1, 6, 0, 1,
                            6, 0, 6, 0, 15 };
                    state.talkIndex = new byte[] {
                            5, 1, 5, 5, 0, 5, 5, 5, 5, 5,
                            5, 5, 2, 5, 0, 5, 0, 5, 1, 5,
                            1, 5, 5, 5, 0, 5, 1, 5, 0, 5,
                            0, 5, 0, 5, 0, 5, 5, 1, 5, 5,
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 2, 5, 5, 5 };
                } else if (state.enemyIndex == 24) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/bieshuwai/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 13, 3, 13, 5, 4, 3, 5, 6, 7, 4, 6 };
                    state.itemPrices = new int[] {
                            15, 15, 12, 15, 12, 15, 15, 12, 15, 12, 15, 15,
                            15 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
                } else if (state.enemyIndex == 74) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/bieshuwai/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 3, 3, 4, 7, 7 };
                    state.itemPrices = new int[] {
                            0, 15, 1 };
                    state.talkIndex = new byte[] {
                            5, 5, 5 };
                } else if (state.enemyIndex == 80) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/bieshuwai/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 8, 3, 4, 7, 11 };
                    state.itemPrices = new int[] {
                            5, 15, 15, 5, 15, 15, 15, 5 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5 };
                }
                break;
            case 7:
                // Indices 74 and 80 are handled in case 5, not here. An enemyIndex that reaches a
                // case without its branch loads nothing.
                if (state.enemyIndex == 21) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 28, 3, 5, 1, 13, 2, 28, 30, 3, 4, 12, 9, 7, 6 };
                    state.itemPrices = new int[] {
                            4, 15, 4, 15, 4, 15, 4, 15, 4, 15, 4, 15, 4, 4,
                            15, 15, 15, 11, 15, 11, 13, 11, 15, 11, 13, 15, 13,
                            18, 13, 15, 11, 15, 13, 15, 15, 13, 13, 11, 15, 13,
                            15, 13, 15, 13, 13, 15, 13, 15, 13, 15, 13, 15, 13,
                            15, 13, 15, 13, 15 };
                    state.talkIndex = new byte[] {
                            1, 5, 1, 5, 5, 5, 5, 5, 1, 5,
                            0, 5, 1, 0, 5, 5, 5, 5, 5, 5,
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 5, 5, 5, 5, 5, 5 };
                } else if (state.enemyIndex == 22) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 5, 3, 13, 4, 3, 5, 6, 7, 4, 6 };
                    state.itemPrices = new int[] {
                            13, 13, 15, 13, 13 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 5, 5 };
                } else if (state.enemyIndex == 26) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 145, 3, 5, 1, 5, 2, 145, 25, 3, 4, 7, 8 };
                    // These are the longest per-line tables in this method, with 170 entries in
                    // itemPrices and 170 in talkIndex.
                    state.itemPrices = new int[] {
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
                    state.talkIndex = new byte[] {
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
                } else if (state.enemyIndex == 36) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 55, 3, 4, 12, 9, 10, 6 };
                    state.itemPrices = new int[] {
                            18, 2, 5, 10, 12, 13, 13, 5, 13, 11, 15, 13, 5,
                            13, 5, 13, 12, 13, 5, 5, 15, 5, 15, 5, 13, 13,
                            5, 5, 15, 5, 15, 5, 15, 5, 15, 5, 5, 15, 5, 15,
                            5, 15, 6, 15, 5, 15, 5, 15, 5, 1, 15, 1, 5, 15,
                            5 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 3, 5, 3, 5, 5, 5 };
                } else if (state.enemyIndex == 37) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 70, 3, 5, 0, 7, 2, 70, 15, 3, 7, 21 };
                    state.itemPrices = new int[] {
                            15, 1, 10, 9, 12, 5, 15, 1, 2, 9,
                            2, 10, 1, 2, 1, 11, 15, 2, 5, 9,
                            3, 1, 11, 13, 11, 5, 5, 13, 5, 15,
                            15, 5, 15, 5, 0, 15, 0, 15, 15, 0,
                            4, 15, 4, 0, 4, 0, 4, 4, 15, 4,
                            0, 4, 0, 0, 4, 0, 0, 15, 4, 0,
                            15, 0, 0, 15, 0, 0, 0, 15, 0, 18,
                            15, 1, 0, 1, 0, 15, 9, 1, 1, 0,
                            0, 15, 0, 15, 0 };
                    state.talkIndex = new byte[] {
                            5, 3, 5, 5, 5, 5, 5, 3, 0, 5,
                            0, 5, 2, 0, 2, 5, 5, 0, 5, 5,
                            5, 2, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 5, 5, 0, 5, 2, 5, 5, 0,
                            0, 5, 0, 0, 1, 0, 0, 0, 5, 5,
                            0, 0, 0, 0, 0, 0, 0, 5, 0, 0,
                            5, 0, 1, 5, 1, 1, 1, 5, 5, 5,
                            5, 3, 1, 3, 1, 5, 5, 5, 5, 5,
                            1, 5, 5, 5, 5 };
                } else if (state.enemyIndex == 42) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 16, 3, 4, 12, 8, 5, 18, 6, 0, 6 };
                    state.itemPrices = new int[] {
                            6, 15, 6, 15, 6, 15, 6, 15, 6, 15, 6, 6, 15, 6,
                            15, 6 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5 };
                } else if (state.enemyIndex == 43) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 6, 3, 4, 12, 8, 6, 18, 6, 0, 6 };
                    state.itemPrices = new int[] {
                            6, 15, 6, 15, 6, 6 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 5, 5, 5 };
                } else if (state.enemyIndex == 44) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 4, 3, 4, 12, 8, 4, 18, 6, 0, 6 };
                    state.itemPrices = new int[] {
                            6, 15, 6, 15 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 5 };
                } else if (state.enemyIndex == 45) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 16, 3, 4, 12, 8, 7, 18, 6, 0, 6 };
                    state.itemPrices = new int[] {
                            6, 6, 15, 6, 6, 15, 6, 15, 6, 15, 6, 15, 6, 15,
                            6, 15, 6 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5 };
                } else if (state.enemyIndex == 46) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 13, 3, 4, 13, 3, 5, 9, 8, 18, 6, 1, 6 };
                    state.itemPrices = new int[] {
                            15, 6, 15, 6, 15, 6, 15, 6, 15, 6, 15, 6, 6 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
                } else if (state.enemyIndex == 63) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 13, 3, 4, 12, 9, 13, 6 };
                    state.itemPrices = new int[] {
                            18, 0, 9, 15, 2, 6, 9, 10, 1, 15, 15, 10, 15 };
                    state.talkIndex = new byte[] {
                            5, 1, 5, 5, 0, 5, 5, 5, 5, 5, 5, 5, 5 };
                } else if (state.enemyIndex == 64) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 7, 3, 4, 12, 8, 7, 6 };
                    state.itemPrices = new int[] {
                            15, 0, 9, 15, 0, 10, 15 };
                    state.talkIndex = new byte[] {
                            5, 1, 5, 5, 1, 5, 5 };
                } else if (state.enemyIndex == 65) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 4, 3, 4, 12, 8, 9, 6 };
                    state.itemPrices = new int[] {
                            2, 10, 0, 15 };
                    state.talkIndex = new byte[] {
                            0, 5, 1, 5 };
                } else if (state.enemyIndex == 66) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 17, 3, 4, 12, 9, 12, 6 };
                    state.itemPrices = new int[] {
                            15, 0, 15, 9, 10, 9, 15, 6, 15, 6, 15, 6, 15, 6,
                            10, 2, 15 };
                    state.talkIndex = new byte[] {
                            5, 0, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 0, 5, 0,
                            5 };
                } else if (state.enemyIndex == 67) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 12, 3, 4, 12, 7, 1, 6 };
                    state.itemPrices = new int[] {
                            15, 3, 15, 2, 15, 2, 15, 2, 10, 15, 9, 15 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 5, 5, 0, 5, 5, 5, 5, 5, 5 };
                } else if (state.enemyIndex == 68) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 19, 3, 4, 12, 7, 13, 6 };
                    state.itemPrices = new int[] {
                            1, 9, 6, 0, 15, 15, 15, 0, 15, 15, 1, 9, 10, 9,
                            15, 0, 15, 6, 15 };
                    state.talkIndex = new byte[] {
                            3, 5, 5, 0, 5, 5, 5, 1, 5, 5, 5, 5, 5, 5, 5, 1,
                            5, 5, 5 };
                } else if (state.enemyIndex == 69) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 19, 3, 4, 12, 9, 7, 6 };
                    state.itemPrices = new int[] {
                            13, 15, 15, 1, 9, 1, 9, 1, 9, 15, 1, 1, 15, 1,
                            15, 6, 15, 6, 15 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 5 };
                } else if (state.enemyIndex == 70) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 10, 3, 4, 12, 9, 0, 6 };
                    state.itemPrices = new int[] {
                            15, 6, 15, 1, 15, 1, 0, 15, 1, 15 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
                } else if (state.enemyIndex == 71) {
                    // Only rewards is replaced, with a four-value array. The script, dialog and
                    // per-line tables stay from before.
                    state.rewards = new int[] {
                            12, 9, 5, 6 };
                } else if (state.enemyIndex == 72) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 18, 3, 4, 12, 9, 9, 6 };
                    state.itemPrices = new int[] {
                            6, 15, 0, 15, 6, 15, 6, 15, 1, 15, 1, 1, 6, 15,
                            1, 15, 0, 15 };
                    state.talkIndex = new byte[] {
                            5, 5, 1, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            0, 5 };
                } else if (state.enemyIndex == 73) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 6, 3, 4, 7, 5 };
                    state.itemPrices = new int[] {
                            0, 15, 6, 15, 1, 15 };
                    state.talkIndex = new byte[] {
                            1, 5, 5, 5, 3, 5 };
                } else if (state.enemyIndex == 75) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 37, 3, 4, 12, 8, 10, 6 };
                    state.itemPrices = new int[] {
                            15, 15, 15, 1, 15, 1, 15, 1, 15, 1, 15, 1, 15,
                            15, 10, 10, 15, 10, 15, 9, 15, 15, 6, 15, 15, 1,
                            15, 9, 10, 15, 9, 10, 15, 2, 9, 10, 15 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 5, 5, 5 };
                } else if (state.enemyIndex == 76) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 28, 3, 4, 12, 8, 11, 6 };
                    state.itemPrices = new int[] {
                            9, 10, 9, 15, 9, 10, 15, 9, 1, 15, 0, 1, 15, 1,
                            6, 9, 10, 9, 10, 9, 10, 15, 15, 15, 10, 15, 9,
                            15 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
                } else if (state.enemyIndex == 77) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 28, 3, 5, 0, 13, 5, 0, 14, 5, 0, 15, 2, 28,
                            6, 3, 4, 12, 8, 15, 6 };
                    state.itemPrices = new int[] {
                            10, 9, 15, 10, 9, 2, 9, 2, 9, 15, 1, 15, 1, 15,
                            1, 15, 1, 15, 5, 15, 5, 5, 1, 15, 15, 18, 18, 18,
                            15, 5, 15, 1, 15, 15 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 1, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                            5, 5 };
                } else if (state.enemyIndex == 78) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 6, 3, 4, 12, 8, 9, 6 };
                    state.itemPrices = new int[] {
                            15, 5, 1, 15, 1, 15 };
                    state.talkIndex = new byte[] {
                            5, 5, 5, 5, 5, 5 };
                } else if (state.enemyIndex == 79) {
                    state.shopLabels = loadStrings(
                            new StringBuffer("/talk/dating/story_string")
                                    .append(state.enemyIndex).toString(), 0);
                    initDialog();
                    state.rewards = new int[] {
                            2, 0, 12, 3, 4, 7, 5 };
                    state.itemPrices = new int[] {
                            15, 15, 0, 6, 18, 9, 5, 15, 1, 6, 15, 6 };
                    state.talkIndex = new byte[] {
                            5, 5, 0, 0, 5, 5, 5, 5, 1, 5, 5, 5 };
                }
                break;
        }
        // loadBackground, loadIconImages and loadBattleImages run for every chapterId, including ids
        // with no case and enemyIndex values with no branch. So a scene still opens even when none
        // of the talk tables above were replaced.
        loadBackground(chapterId);
        loadIconImages();
        loadBattleImages();
        // Both flags are cleared only after every load above has returned. If any load throws,
        // they keep their earlier values.
        state.active = false;
        state.dirty = false;
    }

    /*
     * Each image load sits between a loadResource call and closeResource for the same file, so the
     * image is taken from the file opened just before it.
     */
    private void loadBackgroundResources() {
        // Only runs while paused. It replaces any existing mapData, unlike the battle
        // blocks, which keep one that is already set.
        if (state.paused) {
            state.mapData = null;
            state.mapData = new int[][]{{18, 8, state.cellSize + 92, 158}};
            state.mapId = 1;
            state.imageIcon = null;
            loadResource("/game_other_res");
            state.imageIcon = loadImage(2);
            closeResource();
        }
    }

    private void loadIconImages() {
        // The NPC image is loaded only for block 28 while the NPC is visible.
        if (state.shaking && state.enemyIndex == 28) {
            state.imageNpc = null;
            loadResource("/game_other_res");
            state.imageNpc = loadImage(4);
            closeResource();
        }
    }

    private void loadBattleImages() {
        // Blocks 32 and 33 use images 5 and 6 (index + 5). Blocks 51 and 52 use images 5 and 7
        // ((index << 1) + 5). Any other block loads nothing.
        if ((state.enemyIndex == 32) || (state.enemyIndex == 33)) {
            if (state.mapData == null) {
                state.mapData = new int[][]{{29, 29, state.cellSize + 100, 56}, {32, 12, state.cellSize + 70, 79}};
            }

            loadResource("/game_other_res");
            for (int index = 0; index < 2; index++) {
                // A button image loads only when its flag is set and it is not loaded yet, so
                // repeated calls reuse it.
                if (state.flags[index] && state.buttonImages[index] == null) {
                    state.buttonImages[index] = loadImage(index + 5);
                }
            }

            if (state.shaking) {
                // The old image is dropped before the reload, so both are not referenced at once.
                state.imageNpc = null;
                state.imageNpc = loadImage(4);
            }

            closeResource();
        } else {
            if ((state.enemyIndex != 51) && (state.enemyIndex != 52)) {
                return;
            }

            if (state.mapData == null) {
                state.mapData = new int[][]{{29, 29, state.cellSize + 100, 56}, {34, 19, state.cellSize + 32, 168}};
            }

            loadResource("/game_other_res");
            for (int index = 0; index < 2; index++) {
                if (state.flags[index] && state.buttonImages[index] == null) {
                    state.buttonImages[index] = loadImage((index << 1) + 5);
                }
            }

            if (state.shaking) {
                state.imageNpc = null;
                state.imageNpc = loadImage(4);
            }

            closeResource();
        }
    }

    /**
     * References are nulled before System.gc() so the collector can reclaim them.
     */
    private void clearResources() {
        state.active = true;
        state.dirty = true;
        state.imageNpc = null;
        for (int index = 0; index < 2; index++) {
            state.arrowImages[index] = null;
            state.buttonImages[index] = null;
        }
        for (int index = 0; index < 11; index++) {
            state.numberImages[index] = null;
        }
        state.imageIcon = null;
        state.imageEffect = null;
        state.chapterTitles = null;
        state.lastText = null;
        state.shopLabels = null;
        state.rewards = null;
        state.talkIndex = null;
        state.itemPrices = null;
        state.mapData = null;
        System.gc();

        state.enemyCount = 0;
    }

    public final void startGame(boolean continuing) {
        state.dirty = true;
        loadResource("/bg");
        state.imageItem = loadImage(0);
        closeResource();

        // A continuing game loads no menu or story data. It only resets the phase, stage and menu
        // fields.
        if (!continuing) {
            loadGame();

            state.active = true;
            loadResource("/game_menu");
            for (int index = 0; index < 11; index++) {
                state.numberImages[index] = loadImage(index);
            }
            closeResource();

            state.dirty = true;
            state.chapterTitles = null;
            state.skipHint = null;
            state.targetY = 1;
            loadStory(state.phase);
            loadProps();
            loadPeopleInfo();
            loadKeyWords();
            loadMoveStrings();
            loadBackgroundResources();
            state.dirty = false;
        } else {
            state.stage = 0;
            state.phase = 16;
            state.sceneIndex = -1;
            state.menuIndex = 0;
            state.isRunning = true;
        }

        state.active = false;
    }

    private void resetGame() {
        state.phase = 16;
        state.enemyIndex = 0;
        state.active = true;
        state.dirty = true;
        state.stage = 2;
        state.sceneIndex = 1;
        state.chapterTitles = null;
        state.skipHint = null;
        state.targetY = 1;
        loadStory(state.phase);
        state.dirty = false;
    }

    /**
     * Only number images that are still null are loaded.
     */
    private void loadMenuResources() {
        loadResource("/game_menu");
        for (int index = 0; index < 11; index++) {
            if (state.numberImages[index] == null) {
                state.numberImages[index] = loadImage(index);
            }
        }
        closeResource();

        state.xpPoints = 0;
        state.level = 3;
        state.weaponLevel = 0;
        state.menuIndex = 2;
    }

    private void measureStringWidth(String text) {
        // Adds up the font width of every character into itemCount. An empty string gives 0.
        state.itemCount = 0;
        int len = text.length();
        for (int index = 0; index < len; index++) {
            final char ch = text.charAt(index);
            state.itemCount += state.font.charWidth(ch);
        }
    }

    private void loadKeyWords() {
        state.itemNames = null;
        state.saveSlots = null;

        int counter = 0;
        byte count = 0;
        // A count of 0 still creates zero-length arrays here; there is no early return.
        for (int i = 0; i < 14; i++) {
            if (state.unlocked[i]) {
                count = (byte) (count + 1);
            }
        }

        state.saveSlot = count;
        state.itemNames = new String[count];
        state.saveSlots = new byte[count];

        final String[] keyWords = loadStrings("/keyWord", 0);
        closeResource();
        for (int index = 0; index < 14; index++) {
            if (state.unlocked[index]) {
                state.itemNames[counter] = keyWords[index];
                // saveSlots maps each packed position back to its keyword index. For example,
                // unlocked 2 and 7 give saveSlots {2, 7}.
                state.saveSlots[counter] = (byte) index;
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

        state.hintTexts = null;
        state.itemIds = null;
        state.hintTexts = null;
        state.npcPositions = null;
        final int[][] ITEM_INFO = {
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
        for (i = 0; i < 16; i++) {
            if (state.keyReleased[i]) {
                count = (byte) (count + 1);
            }
        }

        // With no released keys, the method returns before setting weather, leaving itemIds,
        // hintTexts and npcPositions null.
        if (count == 0) {
            return;
        }

        state.weather = count;
        state.itemIds = new byte[count];
        // Two texts are kept per released key, one from each of the two /people_info sections.
        state.hintTexts = new String[count << 1];
        state.npcPositions = new int[count][3];
        for (counter = 0, i = 0; i < 16; i++) {
            if (state.keyReleased[i]) {
                for (int j1 = 0; j1 < 3; j1++) {
                    // The third value in each ITEM_INFO row equals that row's index.
                    state.npcPositions[counter][j1] = ITEM_INFO[i][j1];
                }

                state.itemIds[counter] = (byte) i;
                counter++;
            }
        }

        // Texts are filled from the start of hintTexts again.
        counter = 0;
        i = 0;
        while (i < 2) {
            // Section i fills entries i*count up to i*count+count-1. For example, 3 released keys
            // put section 0 in entries 0..2 and section 1 in entries 3..5.
            final String[] strs = loadStrings("/people_info", i);
            closeResource();
            for (j = 0; j < 16; j++) {
                if (state.keyReleased[j]) {
                    state.hintTexts[counter] = strs[j];
                    counter++;
                }
            }
            i++;
        }

        // counter is now 2*count, so this is the section 1 text for the highest released key.
        setTextLength(state.hintTexts[counter - 1]);
        System.gc();
    }

    private void loadProps() {
        state.optionTexts = null;
        state.collisionMap = null;
        state.tileMap = null;
        // Four values per prop kind, copied for every prop that is held.
        final int[][] propDefaults = {{0, 0, 33, 33}, {33, 0, 35, 23}, {68, 0, 36, 18}, {104, 0, 36, 33},
                                      {0, 33, 27, 27}, {33, 23, 18, 20}, {0, 33, 27, 27}, {52, 23, 22, 24},
                                      {76, 22, 28, 30}, {141, 20, 14, 26}, {155, 36, 38, 37}, {141, 0, 35, 18},
                                      {104, 34, 34, 28}, {67, 53, 21, 19}, {33, 43, 14, 26}, {48, 48, 17, 25}
                                     };
        int written = 0;
        int language = 0;
        int index = 0;
        byte present = 0;

        for (int kind = 0; kind < 16; kind++) {
            if (state.keyHeld[kind]) {
                present = (byte) (present + 1);
            }
        }

        // With nothing held, optionCount becomes 0 and the method returns; optionTexts,
        // collisionMap and tileMap stay null.
        state.optionCount = present;
        if (present == 0) {
            return;
        }

        state.optionTexts = new String[present << 1];
        state.collisionMap = new int[present][4];
        state.tileMap = new byte[present];

        for (int kind = 0; kind < 16; kind++) {
            if (state.keyHeld[kind]) {
                state.tileMap[index] = (byte) kind;
                for (int field = 0; field < 4; field++) {
                    state.collisionMap[index][field] = propDefaults[kind][field];
                }
                index++;
            }
        }

        // As with the people texts, section 0 fills the first present entries and section 1 fills
        // the rest. For example, 2 held props use entries 0..1 and 2..3.
        while (language < 2) {
            final String[] names = loadStrings("/prop", language);
            closeResource();
            for (int kind = 0; kind < 16; kind++) {
                if (state.keyHeld[kind]) {
                    state.optionTexts[written] = names[kind];
                    written++;
                }
            }
            language++;
        }

        setTextLength(state.optionTexts[written - 1]);
        System.gc();
    }

    private void loadMoveStrings() {
        state.helpTexts = null;
        state.equipment = null;

        final String[] strs = loadStrings("/move_string", 0);
        closeResource();

        // partyMembers values index both strs and MOVES, so they must be 0..10. selectedCharacter
        // sets how many are read.
        final byte[] MOVES = {19, 3, 20, 10, 10, 7, 5, 9, 8, 13, 10};
        state.helpTexts = new String[state.selectedCharacter];
        state.equipment = new byte[state.selectedCharacter];

        for (int iterator = 0; iterator < state.selectedCharacter; iterator++) {
            state.helpTexts[iterator] = strs[state.partyMembers[iterator]];
            state.equipment[iterator] = MOVES[state.partyMembers[iterator]];
        }
    }

    /*
     * Per-frame flow. Stages 0 and 3 count up, stage 1 scrolls intro text, and stage 2 runs menus
     * (sceneIndex 0) or the command list in rewards (sceneIndex 1).
     */
    /**
     * Called once per frame. It does nothing while active is set.
     */
    public final void update() {
        if (state.active) {
            return;
        }
        switch (state.stage) {
        case 0:
            // From 0, menuCursor climbs 4 per frame to 84 in 21 frames, and the next frame
            // switches to stage 3.
            if (state.menuCursor < 81) {
                state.menuCursor += 4;
            } else {
                state.stage = 3;
            }
            return;
        case 1:
            // The text scrolls left 6 pixels per frame from 229, the value set in stage 3. For
            // example, with heroX * cellSize at 40, resetGame runs after 45 frames, when cursorX
            // reaches -41.
            state.cursorX -= 6;
            // %10 is tested first, so a multiple of 30 sets gold to 1. Other multiples of 15 set
            // it to 0, and all other values leave it unchanged.
            if ((nextId % 10) == 0) {
                state.gold = 1;
            } else if ((nextId % 15) == 0) {
                state.gold = 0;
            }
            if (state.cursorX < (-(state.heroX * state.cellSize))) {
                resetGame();
            }
            return;
        case 3:
            // From 0, score reaches 162 after 54 frames, and the next frame sets up the intro
            // text.
            if (state.score < 160) {
                state.score += 3;
            } else {
                state.targetY = 1;
                state.textStartX = 32;
                state.cursorX = 229;
                state.cursorY = 176;
                state.targetX = 208;
                state.introLines = loadStrings("/intro", 0);
                closeResource();
                wrapText(state.introLines[0], 32, state.cursorY);
                state.stage = 1;
                state.menuIndex = 1;
                state.sceneIndex = 0;
                state.dirty = false;
            }
            return;

        case 2:
            if (state.sceneIndex == 0) {
                switch (state.menuIndex) {
                case 22:
                    // Answer check for the entry armed by command 12. turn 18 matches
                    // keyPressed (target 8), 20 matches keyDown (target 7) and 21 matches cleared
                    // (target 9), each looked up through its own table at magic. maxHp 0 checks an
                    // answer, and maxHp 1 opens the list menu.
                    switch (state.turn) {
                    case 18:
                        if (state.maxHp == 0) {
                            if (!state.hasSave) {
                                state.menuIndex = state.turn;
                            } else if (state.keyPressed[state.tileMap[state.magic]]) {
                                state.hasSave = false;
                                state.keyPressed[state.tileMap[state.magic]] = false;
                                state.conditions[0] = false;
                                switch (state.enemyIndex) {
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
                                // Wrong pick. Command 12 sets difficulty to 3, so three misses
                                // give 2 (menu 23), then 1 (menu 23), then 0 (menu 24). enemyType
                                // is not reset here, and command 19 reads it.
                                state.difficulty--;
                                state.enemyType++;
                                if (state.difficulty == 0) {
                                    state.menuIndex = 24;
                                } else {
                                    state.menuIndex = 23;
                                }
                            }
                        } else if (state.maxHp == 1) {
                            // After this maxHp holds magic, no longer 0 or 1. attack gets the list
                            // size minus one; for example, saveSlot 5 gives 4.
                            state.maxHp = state.magic;
                            state.attack = state.optionCount - 1;
                            state.menuIndex = 8;
                        }
                        break;

                    case 20:
                        if (state.maxHp == 0) {
                            if (!state.hasSave) {
                                state.menuIndex = state.turn;
                            } else if (state.keyDown[state.itemIds[state.magic]]) {
                                state.hasSave = false;
                                state.keyDown[state.itemIds[state.magic]] = false;
                                state.conditions[0] = false;
                                switch (state.enemyIndex) {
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
                                state.difficulty--;
                                state.enemyType++;
                                if (state.difficulty == 0) {
                                    state.menuIndex = 24;
                                } else {
                                    state.menuIndex = 23;
                                }
                            }
                        } else if (state.maxHp == 1) {
                            state.maxHp = state.magic;
                            state.attack = state.weather - 1;
                            state.menuIndex = 7;
                        }
                        break;

                    case 21:
                        if (state.maxHp == 0) {
                            if (!state.hasSave) {
                                state.menuIndex = state.turn;
                            } else if (state.cleared[state.saveSlots[state.magic]]) {
                                state.hasSave = false;
                                state.cleared[state.saveSlots[state.magic]] = false;
                                state.conditions[0] = false;
                                switch (state.enemyIndex) {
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
                                state.difficulty--;
                                state.enemyType++;
                                if (state.difficulty == 0) {
                                    state.menuIndex = 24;
                                } else {
                                    state.menuIndex = 23;
                                }
                            }
                        } else if (state.maxHp == 1) {
                            state.maxHp = state.magic;
                            state.attack = state.saveSlot - 1;
                            state.menuIndex = 9;
                        }
                        break;
                    default:
                        break;
                    }
                    break;

                case 25:
                    // arrowImages[1] is loaded only when it is missing, so an image already
                    // loaded, for example by command 18, is reused. Each listed enemyIndex starts
                    // its chapter for one maxHp value only; 11 always starts chapter 20. Indexes
                    // not listed only show the text.
                    state.dialogLines = new String[] { "貌似没有人嘛,算了,还是去别的地方吧" };
                    state.dialogOpen = false;
                    resetTextPaging();
                    wrapText(state.dialogLines[0], 20, 200);
                    if (state.arrowImages[1] == null) {
                        loadResource("/people_res");
                        state.arrowImages[1] = loadImage(15);
                        closeResource();
                    }
                    resetTextPaging();
                    switch (state.enemyIndex) {
                    case 7:
                        if (state.maxHp == 0) {
                            beginChapter((byte) 19, (byte) 1);
                        } else {
                            enterSelectedScene();
                        }
                        break;
                    case 19:
                        if (state.maxHp == 0) {
                            beginChapter((byte) 10, (byte) 1);
                        } else {
                            enterSelectedScene();
                        }
                        break;
                    case 9:
                        if (state.maxHp == 0) {
                            beginChapter((byte) 3, (byte) 1);
                        } else {
                            enterSelectedScene();
                        }
                        break;
                    case 21:
                        if (state.maxHp == 1) {
                            beginChapter((byte) 7, (byte) 1);
                        } else {
                            enterSelectedScene();
                        }
                        break;
                    case 11:
                        beginChapter((byte) 20, (byte) 1);
                        break;
                    case 23:
                        if (state.maxHp == 3) {
                            beginChapter((byte) 9, (byte) 1);
                        } else {
                            enterSelectedScene();
                        }
                        break;
                    case 24:
                        if (state.maxHp == 2) {
                            beginChapter((byte) 5, (byte) 1);
                        } else {
                            enterSelectedScene();
                        }
                        break;
                    case 47:
                        if (state.maxHp == 1) {
                            beginChapter((byte) 13, (byte) 1);
                        } else {
                            enterSelectedScene();
                        }
                        break;
                    case 42:
                        if (state.maxHp == 1) {
                            beginChapter((byte) 7, (byte) 1);
                        } else {
                            enterSelectedScene();
                        }
                        break;
                    case 40:
                        if (state.maxHp == 0) {
                            beginChapter((byte) 9, (byte) 1);
                        } else {
                            enterSelectedScene();
                        }
                        break;
                    case 25:
                        if (state.maxHp == 0) {
                            beginChapter((byte) 10, (byte) 1);
                        } else {
                            enterSelectedScene();
                        }
                        break;
                    }
                    break;

                // Applies the pick from menu 27, where pendingAction is the index of the hovered
                // region. Clearing flags[i] removes that region from the hit test unless talking
                // is set, so each option can be taken only once. At 33 and 52 only option 1 is
                // left, so pendingAction is not checked. actionType++ feeds command 17.
                case 28:
                    switch (state.enemyIndex) {
                    case 51:
                        switch (state.pendingAction) {
                        case 0:
                            state.enemyIndex = 51;
                            state.flags[0] = false;
                            state.actionType++;
                            switchMode((byte) 8);
                            break;
                        case 1:
                            state.enemyIndex = 52;
                            state.flags[1] = false;
                            state.actionType++;
                            switchMode((byte) 8);
                            break;
                        }
                        break;
                    case 32:
                        switch (state.pendingAction) {
                        case 0:
                            state.enemyIndex = 32;
                            state.flags[0] = false;
                            state.actionType++;
                            switchMode((byte) 8);
                            break;
                        case 1:
                            state.enemyIndex = 33;
                            state.flags[1] = false;
                            state.actionType++;
                            switchMode((byte) 8);
                            break;
                        }
                        break;
                    case 33:
                        state.enemyIndex = 33;
                        state.flags[1] = false;
                        state.actionType++;
                        switchMode((byte) 8);
                        break;
                    case 52:
                        state.enemyIndex = 52;
                        state.flags[1] = false;
                        state.actionType++;
                        switchMode((byte) 8);
                        break;
                    case 20:
                        switchMode((byte) 10);
                        break;
                    }
                    break;

                case 26:
                    advanceDialogue(state.dialogLines);
                    break;

                case 29:
                    advanceDialogue(state.creditNames);
                    break;

                case 27:
                    // move the pointer with the pressed direction key
                    switch (GameData.frameCount) {
                    case 1:
                        // frameCount 1 and 6 move up and down; 5 and 2 move right and left. Each
                        // bound is checked before the 4-pixel step, so the pointer can stop up to
                        // 3 pixels past it. delay stays between 18 and 225, and timer between
                        // cellSize - 11 and cellSize + 163.
                        if (state.delay > 21) {
                            state.delay -= 4;
                        }
                        break;
                    case 6:
                        if ((state.delay + 14) < 236) {
                            state.delay += 4;
                        }
                        break;
                    case 5:
                        if ((state.timer + 16) < state.cellSize + 176) {
                            state.timer += 4;
                        }
                        break;
                    case 2:
                        if (state.timer > state.cellSize - 8) {
                            state.timer -= 4;
                        }
                        break;
                    }

                    for (int i = 0; i < state.mapId; i++) {
                        // Only enabled regions are tested, unless talking is set. hovering is
                        // rewritten only for tested regions, so with none enabled it keeps last
                        // frame's value.
                        if ((state.talking || state.flags[i])) {
                            int pointX = state.timer + 16;
                            int pointY = state.delay + 3;
                            int rectX = state.mapData[i][2];
                            int rectY = state.mapData[i][3];
                            int rectW = state.mapData[i][0];
                            int rectH = state.mapData[i][1];

                            // mapData rows are {width, height, x, y}. The hit point is (timer +
                            // 16, delay + 3), and both edges count. For example, row {29, 29,
                            // cellSize + 100, 56} is hit for timer from cellSize + 84 to cellSize +
                            // 113 and delay from 53 to 82.
                            if ((pointX >= rectX) && (pointX <= rectX + rectW) && (pointY >= rectY)
                                    && (pointY <= rectY + rectH)) {
                                state.hovering = true;
                            } else {
                                state.hovering = false;
                            }

                            // The first hit wins: pendingAction takes its index and the loop
                            // stops. While the pointer stays on a region, counter cycles 0, 1, 2,
                            // 0. Leaving all regions resets it to 0.
                            if (state.hovering) {
                                state.pendingAction = (byte) i;
                                if (state.counter < 2) {
                                    state.counter++;
                                    break;
                                }
                                state.counter = 0;
                                break;
                            }
                        }
                    }

                    if (!state.hovering) {
                        state.counter = 0;
                    }
                    break;
                }
                return;
            }
            if (state.sceneIndex == 1) {
                // fetch the next script command once the previous one has finished
                boolean fetchNext = true;
                // The loop body runs once per frame, because fetchNext is cleared before anything
                // could set it again. A new opcode is read only while isRunning is true, and
                // reading it clears isRunning. Each command must therefore set isRunning itself
                // once it has finished.
                while (fetchNext) {
                    fetchNext = false;
                    if (state.isRunning) {
                        state.battleTurn = state.rewards[state.enemyCount++];
                        state.isRunning = false;
                    }
                }

                // Script opcodes. Each case takes exactly its own operands from rewards with
                // enemyCount++, so the script data must match these counts. Opcodes 12, 2, 5 and
                // 18 take two operands. Opcodes 7, 11 and 15 take one. Opcode 13 takes a count
                // followed by that many values, and the rest take none. A case that returns
                // without setting isRunning runs again next frame with the same opcode. An opcode
                // with no case does nothing and is also repeated.
                switch (state.battleTurn) {
                case 12:
                    int target = state.rewards[state.enemyCount++];
                    int index = state.rewards[state.enemyCount++];

                    switch (target) {
                    case 7:
                        state.keyDown[index] = true;
                        break;
                    case 8:
                        state.keyPressed[index] = true;
                        break;
                    case 9:
                        state.cleared[index] = true;
                        break;
                    }

                    // Arms one entry for menu 22: target 7 sets keyDown, 8 sets keyPressed and 9
                    // sets cleared. Any other target arms nothing but still sets hasSave and three
                    // attempts.
                    loadResource("/c");
                    state.imageEffect = loadImage(0);
                    closeResource();
                    state.difficulty = 3;
                    state.hasSave = true;
                    state.isRunning = true;
                    return;

                case 0:
                    state.isRunning = true;
                    return;

                case 1:
                    state.isRunning = true;
                    return;

                case 6:
                    // Ends the script and returns to the menus with isRunning false, so no opcode
                    // is fetched until isRunning is set again.
                    state.rewards = null;
                    loadMenuResources();
                    state.enemyIndex++;
                    state.sceneIndex = 0;
                    state.isRunning = false;
                    return;

                // heroSpeed is the start line plus the count. For example, operands 4 and 3 give
                // heroY 4 and heroSpeed 7.
                case 2:
                    state.targetY = 1;
                    state.heroX = 1;
                    state.heroY = state.rewards[state.enemyCount++];
                    state.heroSpeed = state.rewards[state.enemyCount++] + state.heroY;
                    state.dialogOpen = false;
                    wrapText(state.shopLabels[state.heroY], 20, 200);
                    loadPeopleImages(state.heroY);
                    state.isRunning = true;
                    return;

                case 4:
                    // shopLabels becomes null. Commands 2 and 3 index it, so it must be set again
                    // before either runs after this.
                    state.shopLabels = null;
                    state.itemPrices = null;
                    state.talkIndex = null;
                    state.isRunning = true;
                    return;

                case 10:
                    state.isSaving = true;
                    state.isRunning = true;
                    return;

                case 13:
                    state.partyMembers = null;
                    // The count is cast to byte, so it must be 0 to 127. A larger operand turns
                    // negative and the array allocation throws. A count of 0 gives an empty array
                    // and reads no further operands.
                    state.selectedCharacter = (byte) state.rewards[state.enemyCount++];
                    state.partyMembers = new byte[state.selectedCharacter];
                    for (int k = 0; k < state.selectedCharacter; k++) {
                        state.partyMembers[k] = (byte) state.rewards[state.enemyCount++];
                    }
                    state.conditions[1] = true;
                    loadMoveStrings();
                    state.isRunning = true;
                    return;

                case 3:
                    // Re-runs each frame until dialogOpen is set, then clears it so the next
                    // dialogue starts closed.
                    advanceDialogue(state.shopLabels);
                    if (state.dialogOpen) {
                        state.dialogOpen = false;
                        state.isRunning = true;
                        return;
                    }
                    break;

                case 5:
                    int listType = state.rewards[state.enemyCount++];
                    int entry = state.rewards[state.enemyCount++];
                    // listType 0 marks keyHeld, 1 marks keyReleased and 2 marks unlocked, each
                    // followed by the reload of its own list. Any other value marks nothing but
                    // still finishes.
                    switch (listType) {
                    case 2:
                        state.unlocked[entry] = true;
                        loadKeyWords();
                        break;
                    case 0:
                        state.keyHeld[entry] = true;
                        loadProps();
                        break;
                    case 1:
                        state.keyReleased[entry] = true;
                        loadPeopleInfo();
                        break;
                    }
                    state.isRunning = true;
                    return;

                case 7:
                    // The phase operand must be read here, before rewards is set to null.
                    state.phase = (byte) state.rewards[state.enemyCount++];
                    state.rewards = null;
                    state.enemyIndex++;
                    clearResources();
                    loadStory(state.phase);
                    state.isRunning = true;
                    return;

                case 9:
                    // enemySpeed 0 marks the first frame of this command. enemyHp takes the
                    // previous enemyDef shifted left by 24. Over 8 frames it goes 0, 2 << 24, up
                    // to 14 << 24, while enemyDef reaches 16. Resetting enemySpeed lets the next
                    // command 9 start from zero.
                    if (state.enemySpeed == 0) {
                        state.enemyHp = 0;
                        state.enemyAtk = 0;
                        state.enemyDef = 0;
                    }
                    state.enemySpeed++;
                    state.enemyHp = state.enemyDef << 24;
                    state.enemyDef += 2;
                    if (state.enemyDef > 15) {
                        state.isRunning = true;
                        state.enemySpeed = 0;
                        return;
                    }
                    break;

                case 11:
                    int nextPhase = state.rewards[state.enemyCount++];
                    state.maxHp = 0;
                    state.attack = 1;
                    loadResource("/game_menu");
                    // nextPhase is read before the 11 number images (0 to 10) are loaded.
                    for (int g = 0; g < 11; g++) {
                        state.numberImages[g] = loadImage(g);
                    }
                    closeResource();
                    state.phase = (byte) nextPhase;
                    state.enemyIndex++;
                    state.sceneIndex = 0;
                    state.menuIndex = 125;
                    state.isLoading = true;
                    state.isRunning = false;
                    return;

                case 15:
                    // The index operand is read first. active is set only for the duration of the
                    // load and cleared again in the same call.
                    byte imageIndex = (byte) state.rewards[state.enemyCount++];
                    state.active = true;
                    state.imageNpc = null;
                    loadResource("/game_other_res");
                    state.imageNpc = loadImage((int) imageIndex);
                    closeResource();
                    state.active = false;
                    state.isRunning = true;
                    return;

                case 14:
                    state.conditions[3] = true;
                    state.isRunning = true;
                    return;

                case 16:
                    // Each row is {width, height, x, y}, as menu 27 reads it. mapId is set to 2
                    // for every enemyIndex, but only 31 and 50 get fresh regions here.
                    if (state.enemyIndex == 31) {
                        state.mapData = new int[][] { { 29, 29, state.cellSize + 100, 56 },
                                { 33, 12, state.cellSize + 70, 79 } };
                        loadResource("/game_other_res");
                        for (int q = 0; q < 2; q++) {
                            state.flags[q] = true;
                            state.buttonImages[q] = loadImage(q + 5);
                        }
                        closeResource();
                    } else if (state.enemyIndex == 50) {
                        state.mapData = new int[][] { { 29, 29, state.cellSize + 100, 56 },
                                { 34, 19, state.cellSize + 32, 168 } };
                        loadResource("/game_other_res");
                        for (int r = 0; r < 2; r++) {
                            state.flags[r] = true;
                        }
                        state.buttonImages[0] = loadImage(5);
                        state.buttonImages[1] = loadImage(7);
                        closeResource();
                    }
                    state.mapId = 2;
                    state.shaking = true;
                    state.isRunning = true;
                    return;

                case 18:
                    state.creditNames = null;
                    state.endingType = (byte) state.rewards[state.enemyCount++];
                    byte volume = (byte) state.rewards[state.enemyCount++];
                    state.soundVolume = volume;
                    state.conditions[0] = true;
                    // The old arrow images are released and a collection is requested before the
                    // replacements load, so both sets are not held at once. arrowImages[1] is
                    // always image 15.
                    for (int t = 0; t < 2; t++) {
                        state.arrowImages[t] = null;
                    }
                    System.gc();
                    loadResource("/people_res");
                    state.arrowImages[1] = loadImage(15);
                    state.arrowImages[0] = loadImage((int) state.endingType);
                    closeResource();
                    state.isRunning = true;
                    return;

                // Two-choice branch. actionType counts the picks made in menu 28. With one pick so
                // far (actionType 1), control returns to the menu on the other option: 32 goes to
                // 33, 33 to 32, 51 to 52 and 52 to 51. After the second pick the story moves on
                // with phase 8 at 34 or 53. Both orders end there; for example, picking 33 first
                // then 32 gives 33, 32, 34.
                case 17:
                    switch (state.enemyIndex) {
                    case 32:
                        if (state.actionType == 1) {
                            state.rewards = null;
                            loadMenuResources();
                            state.enemyIndex++;
                            state.sceneIndex = 0;
                            state.conditions[3] = true;
                            state.isRunning = false;
                        } else {
                            state.phase = 8;
                            state.rewards = null;
                            state.enemyIndex = 34;
                            clearResources();
                            loadStory(state.phase);
                            state.isRunning = true;
                        }
                        return;
                    case 33:
                        if (state.actionType == 1) {
                            state.rewards = null;
                            loadMenuResources();
                            state.enemyIndex = 32;
                            state.sceneIndex = 0;
                            state.conditions[3] = true;
                            state.isRunning = false;
                        } else {
                            state.phase = 8;
                            state.rewards = null;
                            state.enemyIndex++;
                            clearResources();
                            loadStory(state.phase);
                            state.isRunning = true;
                        }
                        return;
                    case 51:
                        if (state.actionType == 1) {
                            state.rewards = null;
                            loadMenuResources();
                            state.enemyIndex++;
                            state.sceneIndex = 0;
                            state.conditions[3] = true;
                            state.isRunning = false;
                        } else {
                            state.phase = 8;
                            state.rewards = null;
                            state.enemyIndex = 53;
                            clearResources();
                            loadStory(state.phase);
                            state.isRunning = true;
                        }
                        return;
                    case 52:
                        if (state.actionType == 1) {
                            state.rewards = null;
                            loadMenuResources();
                            state.enemyIndex = 51;
                            state.sceneIndex = 0;
                            state.conditions[3] = true;
                            state.isRunning = false;
                        } else {
                            state.phase = 8;
                            state.rewards = null;
                            state.enemyIndex++;
                            clearResources();
                            loadStory(state.phase);
                            state.isRunning = true;
                        }
                        return;
                    }
                    return;

                case 19:
                    // More than 8 misses in enemyType choose 85; otherwise 84 is chosen.
                    if (state.enemyType > 8) {
                        state.enemyIndex = 85;
                    } else {
                        state.enemyIndex = 84;
                    }
                    state.phase = 12;
                    clearResources();
                    loadStory(state.phase);
                    state.isRunning = true;
                    return;

                case 20:
                    // 84 becomes 86 with phase 14, and 85 becomes 87 with phase 16. Any other
                    // enemyIndex keeps its phase, which is loaded again.
                    switch (state.enemyIndex) {
                    case 84:
                        state.enemyIndex = 86;
                        state.phase = 14;
                        break;
                    case 85:
                        state.enemyIndex = 87;
                        state.phase = 16;
                        break;
                    }

                    clearResources();
                    loadStory(state.phase);
                    state.isRunning = true;
                    return;

                case 22:
                    // Shares enemySpeed with command 9 as a frame counter. From 0 it waits 10
                    // frames, and on the 11th it clears state, opens menu 126 and sets active.
                    // While active stays set, update() returns at once.
                    if (state.enemySpeed < 10) {
                        state.enemySpeed++;
                    } else {
                        state.enemySpeed = 0;
                        state.active = true;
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
     * Starts a phase with an empty party. selectedCharacter 0 with null partyMembers and equipment
     * means saveGame writes no party entries. clearResources runs before loadStory, so the old
     * assets are released first.
     */
    private void beginChapter(byte phase, byte extra) {
        data.isRunning = true;
        data.conditions[1] = false;
        clearResources();
        data.dialogLines = null;
        data.selectedCharacter = 0;
        data.helpTexts = null;
        data.partyMembers = null;
        data.equipment = null;
        data.sceneIndex = 1;
        data.phase = phase;
        loadStory(data.phase);
    }

    /**
     * targetY returns to page 1, heroY to line 0, and heroSpeed to one line in total.
     */
    private void resetTextPaging() {
        data.targetY = 1;
        data.heroX = 1;
        data.heroY = 0;
        data.heroSpeed = 1;
    }

    /**
     * equipment[maxHp] picks the background, so maxHp must be below the party size. Menu 26
     * follows, and its dialogue ends at menu 4.
     */
    private void enterSelectedScene() {
        data.active = true;
        data.dirty = true;
        loadBackground(data.equipment[data.maxHp]);
        data.menuIndex = 26;
        data.active = false;
        data.dirty = false;
    }

    private void switchMode(byte newPhase) {
        data.pendingAction = -1;
        data.loaded2 = false;
        data.paused = false;
        data.talking = false;
        data.conditions[3] = false;
        data.counter = 0;
        clearResources();
        data.phase = newPhase;
        loadStory(data.phase);
        data.sceneIndex = 1;
        data.isRunning = true;
    }

    /**
     * itemPrices[index] selects the portrait. Below 15, that image goes into slot 0 and image 15
     * into slot 1. From 15 to 17, only image 15 is loaded, into slot 1. At 18 and above nothing is
     * loaded and slot 1 keeps its old image.
     */
    private void loadPeopleImages(int index) {
        data.arrowImages[0] = null;
        // Asks the VM to reclaim the dropped image before new images are decoded.
        System.gc();
        if (data.itemPrices[index] < 18) {
            data.arrowImages[1] = null;
            System.gc();
            loadResource("/people_res");
            data.arrowImages[1] = loadImage(15);
            if (data.itemPrices[index] < 15) {
                data.arrowImages[0] = loadImage(data.itemPrices[index]);
            }
            closeResource();
        }
    }

    /**
     * Acts only when a confirm press has set inBattle, and clears it, so each press advances at
     * most one step. targetY counts pages of the current line (1..heroHp) and heroY indexes lines
     * (0..heroSpeed - 1).
     */
    private void advanceDialogue(String[] lines) {
        if (data.inBattle) {
            data.inBattle = false;
            // On the last line, turn the page if one remains. Otherwise close the dialogue and, in
            // scene 0, leave the talk menu.
            if (data.heroY == data.heroSpeed - 1) {
                if (data.targetY != data.heroHp) {
                    data.targetY++;
                    return;
                }
                data.dialogOpen = true;
                if (data.sceneIndex == 0) {
                    switch (data.menuIndex) {
                        case 26:
                            data.dialogLines = null;
                            data.menuIndex = 4;
                            break;
                        case 29:
                            data.creditNames = null;
                            data.musicOn = false;
                            data.xpPoints = 0;
                            // level 3 gives menu 2 its four entries, 0 to 3.
                            data.level = 3;
                            data.weaponLevel = 0;
                            data.menuIndex = 2;
                            break;
                        default:
                            break;
                    }
                    resetTextPaging();
                }
                return;
            }
            // On the last page of an earlier line, move to the next line at page 1. Its portrait
            // is chosen by itemPrices[heroY], so lines and itemPrices must both reach that index.
            if (data.targetY >= data.heroHp) {
                for (int i = 0; i < 2; i++) {
                    data.arrowImages[i] = null;
                }
                data.heroY++;
                data.targetY = 1;
                data.heroX = 1;
                wrapText(lines[data.heroY], 20, 200);
                loadPeopleImages(data.heroY);
                return;
            }
            data.targetY++;
        }
    }

    /**
     * Values up to 16 load the background image with the same index. Values 17 to 21 map onto the
     * shared images 14, 3 and 10. Any higher value leaves imageNpc null.
     */
    private void loadBackground(byte background) {
        data.imageNpc = null;
        if (background > 16) {
            switch (background) {
                case 17:
                    loadResource("/bg");
                    data.imageNpc = loadImage(14);
                    closeResource();
                    return;
                case 18:
                case 20:
                    loadResource("/bg");
                    data.imageNpc = loadImage(3);
                    closeResource();
                    return;
                case 19:
                case 21:
                    loadResource("/bg");
                    data.imageNpc = loadImage(10);
                    closeResource();
                    return;
            }
            return;
        }
        loadResource("/bg");
        data.imageNpc = loadImage((int) background);
        closeResource();
    }

    /**
     * The cast keeps only the low byte, so a length above 127 is stored wrapped: 200 becomes -56.
     */
    public final void setTextLength(String text) {
        data.textLength = (byte) text.length();
    }

    /**
     * Rebuilds currentText from text with the digits '0' to '9' left out, and counts the wrapped
     * lines in heroX. It then sets heroHp to the number of two-line pages. Width starts at startX
     * + 6, and a new line begins once it reaches maxWidth - 12. The check runs before each
     * character is added, so with 20 and 200 a line spans x 26 to 188.
     */
    private void wrapText(String text, int startX, int maxWidth) {
        int x = startX + 6;
        data.currentText = "";
        data.lastText = text;
        // textX first bounds the loop over the raw text and is then replaced by the length without
        // digits.
        data.textX = text.length();
        data.heroX = 1;
        for (int index = 0; index < data.textX; index++) {
            if (x >= maxWidth - 12) {
                x = startX + 6;
                data.heroX++;
            }
            char ch = text.charAt(index);
            // Digits are left out of the displayed text
            if (index >= text.length() || ch <= '/' || ch >= ':') {
                GameData gameData = data;
                String current = gameData.currentText;
                gameData.currentText = new StringBuffer(String.valueOf(current)).append(ch).toString();
                x += data.font.charWidth(ch);
            }
        }
        data.textX = data.currentText.length();
        if (data.heroX == 1) {
            data.heroHp = 1;
            return;
        }
        // heroHp is heroX / 2 rounded up: 1 line gives 1 page, 4 lines give 2, and 5 lines give 3.
        if (data.heroX % 2 == 0) {
            data.heroHp = (byte) (data.heroX / 2);
            return;
        }
        data.heroHp = (byte) (data.heroX / 2 + 1);
    }

    /**
     * Only stages 1 and 2 react to input. In stage 2, scene 0, each call first moves the cursor
     * for the current menu. It then acts on at most one of confirm, back or frameLimit 49.
     */
    public final void handleInput() {
        switch (data.stage) {
            case 1:
                if (GameData.frameCount == 8 || GameData.frameLimit == data.paddingY) {
                    resetGame();
                }
                return;
            case 2:
                if (data.sceneIndex == 1) {
                    switch (data.battleTurn) {
                        case 3:
                            // Only sets inBattle, for advanceDialogue to act on, while the
                            // dialogue is open: isRunning is set once it has closed.
                            if (!data.isRunning && (GameData.frameCount == 6
                                    || GameData.frameCount == 8
                                    || GameData.frameLimit == data.paddingY)) {
                                data.inBattle = true;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (data.sceneIndex == 0) {
                    // Cursor movement within the current menu
                    switch (data.menuIndex) {
                        case 2:
                            moveCursorRow(data.xpPoints, data.level, 0);
                            break;
                        case 4:
                            moveCursorColumn(data.maxHp, data.attack);
                            break;
                        case 5:
                            moveCursorRow(data.xpPoints, data.level, 0);
                            break;
                        case 7:
                            data.dirty = true;
                            moveCursorRow(data.maxHp, data.attack, 1);
                            selectOption((byte) 2, (byte) 3);
                            data.imageMenu = null;
                            loadResource("/people_res");
                            data.imageMenu = loadImage(data.npcPositions[data.maxHp][2]);
                            closeResource();
                            // hintTexts holds two blocks of weather entries. The cursor indexes
                            // the first block for the width and the block starting at weather for
                            // the length.
                            setTextLength(data.hintTexts[data.weather + data.maxHp]);
                            measureStringWidth(data.hintTexts[data.maxHp]);
                            data.dirty = false;
                            break;
                        case 8:
                            moveCursorRow(data.maxHp, data.attack, 1);
                            selectOption((byte) 0, (byte) 1);
                            // The text length for cursor maxHp comes from the optionTexts entries
                            // starting at optionCount.
                            setTextLength(data.optionTexts[data.optionCount + data.maxHp]);
                            break;
                        case 9:
                            moveCursorColumn(data.maxHp, data.attack);
                            break;
                        case 10:
                            moveCursorColumn(data.maxHp, data.attack);
                            break;
                        case 14:
                            moveCursorColumn(data.maxHp, data.attack);
                            break;
                        case 16:
                            moveCursorRow(data.maxHp, data.attack, 1);
                            break;
                        case 17:
                            if (GameData.frameCount == 6) {
                                data.animFrame++;
                                // animFrame cycles through 0..animTimer in both directions.
                                if (data.animFrame > data.animTimer) {
                                    data.animFrame = 0;
                                }
                                break;
                            }
                            if (GameData.frameCount == 1) {
                                data.animFrame--;
                                if (data.animFrame < 0) {
                                    data.animFrame = data.animTimer;
                                }
                            }
                            break;
                        case 18:
                        case 20:
                        case 21:
                            moveCursorRow(data.maxHp, data.attack, 1);
                            break;
                        case 125:
                            moveCursorColumn(data.maxHp, data.attack);
                            break;
                        default:
                            break;
                    }
                    // While dirty is set, confirm and back are ignored for this call.
                    if (data.dirty) {
                        return;
                    }
                    if (GameData.frameCount == 8 || GameData.frameLimit == data.paddingY) {
                        // Confirm
                        switch (data.menuIndex) {
                            case 2:
                                if (data.conditions[data.xpPoints]) {
                                    // Entries 0 to 3 of menu 2 open menus 3 to 6, but only when
                                    // conditions[entry] is set.
                                    data.menuIndex = (byte) (2 + data.xpPoints + 1);
                                    if (data.xpPoints == 2) {
                                        // defense keeps the menu 2 cursor, so leaving menu 5 by
                                        // back, or by saving from menu 10, returns to entry 2.
                                        data.defense = data.xpPoints;
                                        data.xpPoints = 0;
                                        data.weaponLevel = 1;
                                        return;
                                    }
                                    data.maxHp = 0;
                                    switch (data.menuIndex) {
                                        case 3:
                                            data.dialogOpen = false;
                                            data.musicOn = true;
                                            resetTextPaging();
                                            // The talk text file is chosen by appending
                                            // soundVolume to the path.
                                            data.creditNames = loadStrings(new StringBuffer("/free_talk/free_talk_string")
                                                    .append(data.soundVolume).toString(), 0);
                                            closeResource();
                                            wrapText(data.creditNames[0], 20, 200);
                                            data.menuIndex = 29;
                                            return;
                                        case 4:
                                            // The menu 4 cursor has one entry per party member.
                                            data.attack = data.selectedCharacter - 1;
                                            return;
                                        case 6:
                                            data.loaded2 = true;
                                            loadResource("/c");
                                            data.imageEffect = loadImage(0);
                                            closeResource();
                                            data.timer = data.cellSize + 88;
                                            data.delay = 125;
                                            data.talking = true;
                                            data.counter = 0;
                                            data.menuIndex = 27;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                return;
                            case 4:
                                data.dialogLines = null;
                                data.menuIndex = 25;
                                return;
                            case 5:
                                // With optionCount 0, menu 8 would get a cursor range ending at
                                // -1, so entry 1 is refused.
                                if (data.optionCount == 0 && data.xpPoints == 1) {
                                    return;
                                }
                                // Entries 0 to 3 of menu 5 open menus 7 to 10.
                                data.menuIndex = (byte) (5 + data.xpPoints + 2);
                                switch (data.menuIndex) {
                                    case 7:
                                        data.dirty = true;
                                        if (data.imageMenu == null) {
                                            loadResource("/people_res");
                                            data.imageMenu = loadImage(data.npcPositions[0][2]);
                                            closeResource();
                                        }
                                        data.maxHp = 0;
                                        // The cursor covers 0..weather - 1. selected starts at 2,
                                        // the value that back from menu 7 requires.
                                        data.attack = data.weather - 1;
                                        data.selected = 2;
                                        measureStringWidth(data.hintTexts[data.maxHp]);
                                        data.dirty = false;
                                        return;
                                    case 8:
                                        data.dirty = true;
                                        if (data.imageHero == null) {
                                            loadResource("/game_other_res");
                                            data.imageHero = loadImage(0);
                                            closeResource();
                                        }
                                        data.maxHp = 0;
                                        data.attack = data.optionCount - 1;
                                        data.selected = 0;
                                        data.dirty = false;
                                        return;
                                    case 9:
                                        data.maxHp = 0;
                                        data.attack = data.saveSlot - 1;
                                        return;
                                    case 10:
                                        data.maxHp = 0;
                                        data.attack = 4;
                                        if (data.imageEffect == null) {
                                            loadResource("/c");
                                            data.imageEffect = loadImage(0);
                                            closeResource();
                                        }
                                        return;
                                    default:
                                        break;
                                }
                                return;
                            case 7:
                                if (data.hasSave) {
                                    // magic keeps the chosen entry while the cursor is reused for
                                    // the next menu.
                                    data.magic = data.maxHp;
                                    data.maxHp = 0;
                                    data.attack = 1;
                                    data.menuIndex = 20;
                                }
                                return;
                            case 8:
                                if (data.hasSave) {
                                    data.magic = data.maxHp;
                                    data.maxHp = 0;
                                    data.attack = 1;
                                    data.menuIndex = 18;
                                }
                                return;
                            case 9:
                                if (data.hasSave) {
                                    data.magic = data.maxHp;
                                    data.maxHp = 0;
                                    data.attack = 1;
                                    data.menuIndex = 21;
                                }
                                return;
                            case 10:
                                // Entries 0 to 4 of menu 10 (attack 4) map to actions 11 to 15.
                                data.menuIndex = (byte) (10 + data.maxHp + 1);
                                switch (data.menuIndex) {
                                    case 11:
                                        data.menuIndex = 5;
                                        data.weaponLevel = 1;
                                        return;
                                    case 12:
                                        // hasFocus is the first field written, so it is set before
                                        // saving. saveGame clears it again if the write fails.
                                        hasFocus = true;
                                        saveGame();
                                        data.xpPoints = data.defense;
                                        data.defense = 0;
                                        data.weaponLevel = 0;
                                        data.menuIndex = 2;
                                        return;
                                    case 13:
                                        // hasFocus after checkSelection decides whether to load.
                                        // When it is false, the menu stays at 10 with the cursor
                                        // on entry 2.
                                        checkSelection();
                                        if (!hasFocus) {
                                            data.menuIndex = 10;
                                            data.maxHp = 2;
                                            return;
                                        }
                                        // active stays true while resources are cleared and every
                                        // asset group is reloaded for the restored phase. loadGame
                                        // has already set menuIndex.
                                        data.active = true;
                                        clearResources();
                                        loadGame();
                                        loadResource("/game_menu");
                                        for (int i = 0; i < 11; i++) {
                                            data.numberImages[i] = loadImage(i);
                                        }
                                        closeResource();
                                        loadStory(data.phase);
                                        loadMoveStrings();
                                        loadStageAssets();
                                        loadIconImages();
                                        data.active = false;
                                        return;
                                    case 14:
                                        // magic remembers the menu 10 entry, so back from menu 14
                                        // restores it.
                                        data.magic = data.maxHp;
                                        data.maxHp = 0;
                                        data.attack = 1;
                                        return;
                                    case 15:
                                        data.active = true;
                                        clearState();
                                        data.menuIndex = 126;
                                        break;
                                    default:
                                        break;
                                }
                                return;
                            case 14:
                                switch (data.maxHp) {
                                    case 0:
                                        data.menuIndex = 16;
                                        // The cursor opens on the current music state, 0 when
                                        // playing and 1 when stopped, matching toggleSoundOption's
                                        // entries.
                                        if (midlet.musicPlaying) {
                                            data.maxHp = 0;
                                        } else {
                                            data.maxHp = 1;
                                        }
                                        data.attack = 1;
                                        loadResource("/c");
                                        for (int i = 0; i < 2; i++) {
                                            data.doorImages[i] = loadImage(i + 1);
                                        }
                                        closeResource();
                                        return;
                                    case 1:
                                        data.animFrame = 0;
                                        data.animTimer = 1;
                                        loadResource("/c");
                                        data.imageTitle = loadImage(5);
                                        closeResource();
                                        data.menuIndex = 17;
                                        break;
                                    default:
                                        break;
                                }
                                return;
                            case 16:
                                // Confirm and back both apply the highlighted sound entry and
                                // return to menu 14.
                                toggleSoundOption();
                                return;
                            case 18:
                                data.menuIndex = 22;
                                // turn records which of menus 18, 20 and 21 opened menu 22. Menu
                                // 23 returns there.
                                data.turn = 18;
                                return;
                            case 20:
                                data.menuIndex = 22;
                                data.turn = 20;
                                return;
                            case 21:
                                data.menuIndex = 22;
                                data.turn = 21;
                                return;
                            case 23:
                                data.menuIndex = data.turn;
                                return;
                            case 24:
                                data.active = true;
                                clearState();
                                data.menuIndex = 126;
                                break;
                            case 26:
                                data.inBattle = true;
                                return;
                            case 27:
                                if (data.hovering) {
                                    data.menuIndex = 28;
                                }
                                return;
                            case 29:
                                data.inBattle = true;
                                return;
                            case 125:
                                switch (data.maxHp) {
                                    case 0:
                                        loadMenuResources();
                                        return;
                                    case 1:
                                        data.isRunning = true;
                                        data.isLoading = false;
                                        clearResources();
                                        loadStory(data.phase);
                                        data.sceneIndex = 1;
                                        data.isSaving = false;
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
                    if (GameData.frameLimit == data.paddingX) {
                        // Back
                        switch (data.menuIndex) {
                            case 2:
                                if (data.isLoading) {
                                    data.maxHp = 0;
                                    data.attack = 1;
                                    data.menuIndex = 125;
                                }
                                return;
                            case 4:
                                data.menuIndex = 2;
                                return;
                            case 5:
                                data.menuIndex = 2;
                                data.xpPoints = data.defense;
                                data.defense = 0;
                                data.weaponLevel = 0;
                                return;
                            case 7:
                                // Back leaves menu 7 only while selected is 2, the value it was
                                // entered with.
                                if (data.selected == 2) {
                                    data.imageMenu = null;
                                    data.menuIndex = 5;
                                }
                                return;
                            case 8:
                                // Menu 8 likewise requires selected 0 to go back.
                                if (data.selected == 0) {
                                    data.imageHero = null;
                                    data.menuIndex = 5;
                                }
                                return;
                            case 9:
                                data.menuIndex = 5;
                                break;
                            case 10:
                                data.menuIndex = 5;
                                return;
                            case 14:
                                data.menuIndex = 10;
                                data.maxHp = data.magic;
                                data.attack = 4;
                                return;
                            case 16:
                                toggleSoundOption();
                                return;
                            case 17:
                                data.imageTitle = null;
                                data.menuIndex = 14;
                                return;
                            case 19:
                                data.menuIndex = 8;
                                data.imageTextBox = null;
                                return;
                            case 27:
                                data.talking = false;
                                data.loaded2 = false;
                                data.imageEffect = null;
                                data.menuIndex = 2;
                                return;
                            default:
                                break;
                        }
                        return;
                    }
                    if (GameData.frameLimit == 49) {
                        switch (data.menuIndex) {
                            case 8:
                                // The text box image is loaded only for a tileMap entry of 10.
                                // Back from menu 19 releases it.
                                if (data.tileMap[data.maxHp] != 3 && data.tileMap[data.maxHp] == 10) {
                                    loadResource("/game_other_res");
                                    data.imageTextBox = loadImage(1);
                                    closeResource();
                                    data.speed = 0;
                                }
                                data.menuIndex = 19;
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
     * frameCount 1 picks e and 6 picks e1. Any other value leaves selected unchanged.
     */
    private void selectOption(byte e, byte e1) {
        if (GameData.frameCount == 1) {
            data.selected = e;
        } else if (GameData.frameCount == 6) {
            data.selected = e1;
        }
    }

    /**
     * Moves the cursor within 0..last and wraps at both ends. frameCount 5 steps forward and 2
     * steps back; with last 3, 3 goes to 0 and 0 goes to 3. cursor is a copy, so mode picks which
     * field receives the result: 0 writes xpPoints, anything else writes maxHp.
     */
    private void moveCursorRow(int cursor, int last, int mode) {
        if (GameData.frameCount == 5) {
            cursor++;
            if (cursor > last) {
                cursor = 0;
            }
        } else if (GameData.frameCount == 2) {
            cursor--;
            if (cursor < 0) {
                cursor = last;
            }
        }
        if (mode == 0) {
            data.xpPoints = cursor;
        } else {
            data.maxHp = cursor;
        }
    }

    /**
     * Same wrapping as moveCursorRow, but it steps on frameCount 6 and 1 and always writes maxHp.
     */
    private void moveCursorColumn(int cursor, int last) {
        if (GameData.frameCount == 6) {
            cursor++;
            if (cursor > last) {
                cursor = 0;
            }
        } else if (GameData.frameCount == 1) {
            cursor--;
            if (cursor < 0) {
                cursor = last;
            }
        }
        data.maxHp = cursor;
    }

    /**
     * Unlike beginChapter, party data is kept and only hasSave is cleared.
     */
    private void playEvent(byte phase) {
        data.isRunning = true;
        data.hasSave = false;
        clearResources();
        loadStory(phase);
        data.sceneIndex = 1;
    }

    /**
     * Entry 0 starts "/sound.mid" and entry 1 stops it, each only when the state changes. Either
     * way the door images loaded for menu 16 are released, and the cursor returns to entry 0 of
     * menu 14.
     */
    private void toggleSoundOption() {
        switch (data.maxHp) {
            case 0:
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
        data.menuIndex = 14;
        data.maxHp = 0;
        data.attack = 1;
        for (int i = 0; i < 2; i++) {
            data.doorImages[i] = null;
        }
    }

    /**
     * Writes one fixed-order record to store "GI", and loadGame reads the fields back in exactly
     * this order. A field added, removed or moved here must change there in the same place, or
     * every later field is read shifted. Returns false and clears hasFocus if anything throws.
     */
    private boolean saveGame() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("GI", true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);

            // Save boolean/byte game state for the current scene, party and story flags.
            out.writeBoolean(hasFocus);
            out.writeBoolean(data.isLoading);
            out.writeBoolean(data.isSaving);
            out.writeByte(data.stage);
            out.writeByte(data.sceneIndex);
            out.writeByte(data.phase);
            out.writeByte(data.menuIndex);
            out.writeByte(data.enemyIndex);
            out.writeBoolean(data.hasSave);
            out.writeByte(data.difficulty);
            out.writeByte(data.selectedCharacter);
            out.writeBoolean(data.paused);
            out.writeByte(data.mapId);
            out.writeByte(data.actionType);
            out.writeBoolean(data.shaking);
            out.writeByte(data.endingType);
            out.writeByte(data.soundVolume);
            out.writeByte(data.enemyType);
            for (int i = 0; i < 16; i++) {
                out.writeBoolean(data.keyReleased[i]);
            }
            for (int i = 0; i < 16; i++) {
                out.writeBoolean(data.keyHeld[i]);
                out.writeBoolean(data.keyPressed[i]);
            }
            for (int i = 0; i < 14; i++) {
                out.writeBoolean(data.unlocked[i]);
                out.writeBoolean(data.cleared[i]);
            }
            // The party block has variable length. selectedCharacter, written earlier, gives the
            // number of partyMembers/equipment byte pairs, so both arrays must hold at least that
            // many entries when this runs.
            if (data.selectedCharacter != 0) {
                for (int i = 0; i < data.selectedCharacter; i++) {
                    out.writeByte(data.partyMembers[i]);
                    out.writeByte(data.equipment[i]);
                }
            }
            for (int i = 0; i < 4; i++) {
                out.writeBoolean(data.conditions[i]);
            }
            for (int i = 0; i < 2; i++) {
                out.writeBoolean(data.flags[i]);
            }
            byte[] bytes = buffer.toByteArray();
            buffer.close();
            out.close();
            // If the store holds exactly one record, that record is overwritten as record 1.
            // Otherwise a new record is added, which is record 1 only in an empty store.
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
            hasFocus = false;
            closeStore(recordStore);
            return false;
        }
    }

    /**
     * Reads record 1 of "GI" in the order saveGame wrote it. On any exception it returns false
     * before the menu reset below, and fields read before the failure keep their new values.
     */
    private boolean loadGame() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("GI", true);
            ByteArrayInputStream input = new ByteArrayInputStream(recordStore.getRecord(1));
            DataInputStream in = new DataInputStream(input);

            // Read the same state layout that saveGame writes.
            hasFocus = in.readBoolean();
            data.isLoading = in.readBoolean();
            data.isSaving = in.readBoolean();
            data.stage = in.readByte();
            data.sceneIndex = in.readByte();
            data.phase = in.readByte();
            data.menuIndex = in.readByte();
            data.enemyIndex = in.readByte();
            data.hasSave = in.readBoolean();
            data.difficulty = in.readByte();
            data.selectedCharacter = in.readByte();
            data.paused = in.readBoolean();
            data.mapId = in.readByte();
            data.actionType = in.readByte();
            data.shaking = in.readBoolean();
            data.endingType = in.readByte();
            data.soundVolume = in.readByte();
            data.enemyType = in.readByte();
            for (int i = 0; i < 16; i++) {
                data.keyReleased[i] = in.readBoolean();
            }
            for (int i = 0; i < 16; i++) {
                data.keyHeld[i] = in.readBoolean();
                data.keyPressed[i] = in.readBoolean();
            }
            for (int i = 0; i < 14; i++) {
                data.unlocked[i] = in.readBoolean();
                data.cleared[i] = in.readBoolean();
            }
            if (data.selectedCharacter != 0) {
                // New arrays are created when there are none or they are too short for the saved
                // party. Existing arrays that are long enough are reused.
                if (data.partyMembers == null || data.partyMembers.length < data.selectedCharacter) {
                    data.partyMembers = new byte[data.selectedCharacter];
                    data.equipment = new byte[data.selectedCharacter];
                }
                for (int i = 0; i < data.selectedCharacter; i++) {
                    data.partyMembers[i] = in.readByte();
                    data.equipment[i] = in.readByte();
                }
            }
            for (int i = 0; i < 4; i++) {
                data.conditions[i] = in.readBoolean();
            }
            for (int i = 0; i < 2; i++) {
                data.flags[i] = in.readBoolean();
            }
            // A restored hasSave also reloads the "/c" effect image if it is not already present.
            if (data.hasSave && data.imageEffect == null) {
                loadResource("/c");
                data.imageEffect = loadImage(0);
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
        // A save made with isLoading set reopens on menu 125. Any other save opens on menu 2, with
        // the cursor on entry 0 of four.
        if (data.isLoading) {
            data.maxHp = 0;
            data.attack = 1;
            data.menuIndex = 125;
        } else {
            data.xpPoints = 0;
            data.level = 3;
            data.weaponLevel = 0;
            data.menuIndex = 2;
        }
        // When conditions[0] is set the portrait pair is restored as well: slot 0 from endingType,
        // and slot 1 always from image 15.
        if (!data.conditions[0]) {
            return true;
        }
        for (int i = 0; i < 2; i++) {
            data.arrowImages[i] = null;
        }
        loadResource("/people_res");
        data.arrowImages[0] = loadImage((int) data.endingType);
        data.arrowImages[1] = loadImage(15);
        closeResource();
        return true;
    }
}
