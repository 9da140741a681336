package fenleria;

/**
 * Per-frame flow. Stages 0 and 3 count up, stage 1 scrolls intro text, and stage 2 runs menus
 * (sceneIndex 0) or the command list in rewards (sceneIndex 1).
 */
public final class GameFlowController extends BaseScreen {

    private MOGI renderer;

    private GameData state;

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
                state.textY = 32;
                state.cursorX = 229;
                state.cursorY = 176;
                state.targetX = 208;
                state.introLines = loadStrings("/intro", 0);
                closeArchive();
                wrapText(state.introLines[0], 32, state.cursorY);
                state.stage = 1;
                state.menuIndex = 1;
                state.sceneIndex = 0;
                dirty = false;
            }
            return;

        case 2:
            if (state.sceneIndex == 0) {
                switch (state.menuIndex) {
                case 22:
                    // Answer check for the entry armed by command 12. prevMenuIndex 18 matches
                    // keyPressed (target 8), 20 matches keyDown (target 7) and 21 matches cleared
                    // (target 9), each looked up through its own table at magic. maxHp 0 checks an
                    // answer, and maxHp 1 opens the list menu.
                    switch (state.prevMenuIndex) {
                    case 18:
                        if (state.maxHp == 0) {
                            if (!state.hasSave) {
                                state.menuIndex = state.prevMenuIndex;
                            } else if (state.keyPressed[state.itemCounts[state.magic]]) {
                                state.hasSave = false;
                                state.keyPressed[state.itemCounts[state.magic]] = false;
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
                            state.attack = state.saveSlot - 1;
                            state.menuIndex = 8;
                        }
                        break;

                    case 20:
                        if (state.maxHp == 0) {
                            if (!state.hasSave) {
                                state.menuIndex = state.prevMenuIndex;
                            } else if (state.keyDown[state.itemSlots[state.magic]]) {
                                state.hasSave = false;
                                state.keyDown[state.itemSlots[state.magic]] = false;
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
                                state.menuIndex = state.prevMenuIndex;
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
                            state.attack = state.clearedTotal - 1;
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
                        openArchive("/people_res");
                        state.arrowImages[1] = loadImage(15);
                        closeArchive();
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
                        // 3 pixels past it. pointerY stays between 18 and 225, and timer between
                        // offsetX - 11 and offsetX + 163.
                        if (state.pointerY > 21) {
                            state.pointerY -= 4;
                        }
                        break;
                    case 6:
                        if ((state.pointerY + 14) < 236) {
                            state.pointerY += 4;
                        }
                        break;
                    case 5:
                        if ((state.timer + 16) < state.offsetX + 176) {
                            state.timer += 4;
                        }
                        break;
                    case 2:
                        if (state.timer > state.offsetX - 8) {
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
                            int pointY = state.pointerY + 3;
                            int rectX = state.mapData[i][2];
                            int rectY = state.mapData[i][3];
                            int rectW = state.mapData[i][0];
                            int rectH = state.mapData[i][1];

                            // mapData rows are {width, height, x, y}. The hit point is (timer +
                            // 16, pointerY + 3), and both edges count. For example, row {29, 29,
                            // offsetX + 100, 56} is hit for timer from offsetX + 84 to offsetX +
                            // 113 and pointerY from 53 to 82.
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
                    openArchive("/c");
                    state.imageEffect = loadImage(0);
                    closeArchive();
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
                    showDialogLine(state.heroY);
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
                    openArchive("/game_menu");
                    // nextPhase is read before the 11 number images (0 to 10) are loaded.
                    for (int g = 0; g < 11; g++) {
                        state.numberImages[g] = loadImage(g);
                    }
                    closeArchive();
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
                    openArchive("/game_other_res");
                    state.imageNpc = loadImage((int) imageIndex);
                    closeArchive();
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
                        state.mapData = new int[][] { { 29, 29, state.offsetX + 100, 56 },
                                { 33, 12, state.offsetX + 70, 79 } };
                        openArchive("/game_other_res");
                        for (int q = 0; q < 2; q++) {
                            state.flags[q] = true;
                            state.buttonImages[q] = loadImage(q + 5);
                        }
                        closeArchive();
                    } else if (state.enemyIndex == 50) {
                        state.mapData = new int[][] { { 29, 29, state.offsetX + 100, 56 },
                                { 34, 19, state.offsetX + 32, 168 } };
                        openArchive("/game_other_res");
                        for (int r = 0; r < 2; r++) {
                            state.flags[r] = true;
                        }
                        state.buttonImages[0] = loadImage(5);
                        state.buttonImages[1] = loadImage(7);
                        closeArchive();
                    }
                    state.mapId = 2;
                    state.pickerActive = true;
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
                    openArchive("/people_res");
                    state.arrowImages[1] = loadImage(15);
                    state.arrowImages[0] = loadImage((int) state.endingType);
                    closeArchive();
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
}
