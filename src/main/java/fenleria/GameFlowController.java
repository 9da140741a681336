package fenleria;

/**
 * Loads and drops per-scene talk data inside a shared GameData. Every method writes straight into
 * state, so the order of calls decides what the next scene finds there.
 */
public final class GameFlowController extends BaseScreen {
    private GameData state;
    private MOGI renderer;

    public GameFlowController(GameData data, MOGI renderer) {
        // The GameData is kept by reference, not copied. Every write below is seen by anything
        // else holding the same object. A null argument is not rejected here and fails only at the
        // first field access.
        this.state = data;
        this.renderer = renderer;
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
                    loadResourcePack("/game_other_res");
                    // loadImage(2) is reached only after loadResourcePack has returned, and the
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
        // initScene, loadIconImages and loadBattleImages run for every chapterId, including ids
        // with no case and enemyIndex values with no branch. So a scene still opens even when none
        // of the talk tables above were replaced.
        initScene(chapterId);
        loadIconImages();
        loadBattleImages();
        // Both flags are cleared only after every load above has returned. If any load throws,
        // they keep their earlier values.
        state.active = false;
        state.dirty = false;
    }

}
