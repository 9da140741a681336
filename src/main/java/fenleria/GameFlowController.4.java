package fenleria;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class GameFlowController extends BaseScreen {

    private GameData data;
    private MOGI midlet;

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
        data.textX = (byte) text.length();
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
                            // Only sets inBattle, for advanceDialogue to act on.
                            if (GameData.frameCount == 6 || GameData.frameCount == 8
                                    || GameData.frameLimit == data.paddingY) {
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
                                            data.creditNames = loadStringArray(new StringBuffer("/free_talk/free_talk_string")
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
                                        data.attack = data.amount - 1;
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
                                        prepareExit();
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
                                prepareExit();
                                data.menuIndex = 126;
                                break;
                            case 26:
                                data.inBattle = true;
                                return;
                            case 27:
                                if (data.talking) {
                                    data.menuIndex = 28;
                                }
                                return;
                            case 29:
                                data.inBattle = true;
                                return;
                            case 125:
                                switch (data.maxHp) {
                                    case 0:
                                        continueGame();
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
    private void resumeState(byte phase) {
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
        try {
            RecordStore recordStore = RecordStore.openRecordStore("GI", true);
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
            return false;
        }
    }

    /**
     * Reads record 1 of "GI" in the order saveGame wrote it. On any exception it returns false
     * before the menu reset below, and fields read before the failure keep their new values.
     */
    private boolean loadGame() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("GI", true);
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
                // New arrays are created only when both are null. Existing arrays are reused and
                // must already be at least selectedCharacter long.
                if (data.partyMembers == null && data.equipment == null) {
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
