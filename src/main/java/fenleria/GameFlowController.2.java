package fenleria;

/**
 * Each image load sits between a loadResource call and releaseResources for the same file, so the
 * image is taken from the file opened just before it.
 */
public final class GameFlowController extends BaseScreen {
    private GameData state;
    private MOGI mogi;

    private void loadBackgroundResources() {
        // Only runs while loading. It replaces any existing backgroundRes, unlike the battle
        // blocks, which keep one that is already set.
        if (state.isLoading) {
            state.backgroundRes = null;
            state.backgroundRes = new int[][]{{18, 8, state.screenWidth + 92, 158}};
            state.backgroundType = 1;
            state.imageIcon = null;
            loadResource("/game_other_res");
            state.imageIcon = loadImage(2);
            releaseResources();
        }
    }

    private void loadIconImages() {
        // The NPC image is loaded only for block 28 while the NPC is visible.
        if (state.npcVisible && state.blockIndex == 28) {
            state.imageNpc = null;
            loadResource("/game_other_res");
            state.imageNpc = loadImage(4);
            releaseResources();
        }
    }

    private void loadBattleImages() {
        // Blocks 32 and 33 use images 5 and 6 (index + 5). Blocks 51 and 52 use images 5 and 7
        // ((index << 1) + 5). Any other block loads nothing.
        if ((state.blockIndex == 32) || (state.blockIndex == 33)) {
            if (state.backgroundRes == null) {
                state.backgroundRes = new int[][]{{29, 29, state.screenWidth + 100, 56}, {32, 12, state.screenWidth + 70, 79}};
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

            releaseResources();
        } else {
            if ((state.blockIndex != 51) && (state.blockIndex != 52)) {
                return;
            }

            if (state.backgroundRes == null) {
                state.backgroundRes = new int[][]{{29, 29, state.screenWidth + 100, 56}, {34, 19, state.screenWidth + 32, 168}};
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

            releaseResources();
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
        state.backgroundRes = null;
        System.gc();

        state.enemyCount = 0;
    }

    public final void startGame(boolean continuing) {
        dirty = true;
        loadResource("/bg");
        state.imageItem = loadImage(0);
        releaseResources();

        // A continuing game loads no menu or story data. It only resets the phase, stage and menu
        // fields.
        if (!continuing) {
            checkReady();

            state.active = true;
            loadResource("/game_menu");
            for (int index = 0; index < 11; index++) {
                state.numberImages[index] = loadImage(index);
            }
            releaseResources();

            dirty = true;
            state.chapterTitles = null;
            state.skipHint = null;
            state.targetY = 1;
            loadStory(state.phase);
            loadProps();
            loadPeopleInfo();
            loadKeyWords();
            loadMoveStrings();
            loadBackgroundResources();
            dirty = false;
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
        state.blockIndex = 0;
        state.active = true;
        dirty = true;
        state.stage = 2;
        state.sceneIndex = 1;
        state.chapterTitles = null;
        state.skipHint = null;
        state.targetY = 1;
        loadStory(state.phase);
        dirty = false;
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
        releaseResources();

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
        releaseResources();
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
            releaseResources();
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

        // With nothing held, the method returns before setting propCount, and optionTexts,
        // collisionMap and tileMap stay null.
        if (present == 0) {
            return;
        }

        state.propCount = present;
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
            releaseResources();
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
        releaseResources();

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
}
