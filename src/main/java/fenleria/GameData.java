package fenleria;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The whole state of one game, shared by GameCanvas and GameFlowController.
 */
public final class GameData extends GameBase {
    // A digit in a text switches the pen to the colour of that index.
    public static final int[] colors = { 0xFFFFFF, 0x000000, 0xFFE060, 0x302010, 0xC02020,
            0x40C040, 0x40C0E0, 0xE060E0, 0xF09030, 0x909090 };

    public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public int charWidth = font.charWidth('中');
    public int lineHeight = font.getHeight();
    public int screenWidth = 240;
    // x of the 176 by 208 view, centred on the 240-wide screen.
    public int cellSize = 32;
    // Height of the loading bar's fill.
    public byte lineSpacing = 14;
    // Key codes of the right (back) and left (confirm) soft keys.
    public int paddingX = 7;
    public int paddingY = 6;

    public boolean active, dirty, isRunning, isLoading, isSaving, paused, loaded2, talking, hovering,
            hasSave, musicOn, dialogOpen, inBattle, shaking;
    public byte stage, sceneIndex, phase, menuIndex, enemyIndex, turn, difficulty, enemyType,
            actionType, mapId, selectedCharacter, endingType, soundVolume, pendingAction, selected,
            heroHp, menuCursor, textLength;
    public int battleTurn, enemyCount, enemySpeed, enemyHp, enemyAtk, enemyDef, heroX, heroY,
            heroSpeed, targetX, targetY, cursorX, cursorY, textX, textY, textStartX, scrollX, scrollY,
            score, gold, maxHp, attack, magic, defense, level, xpPoints, weaponLevel, weather,
            optionCount, saveSlot, itemCount, counter, timer, delay, speed, animFrame, animTimer;

    public Image imageItem, imageNpc, imageEffect, imageHero, imageTextBox, imageMenu, imageIcon,
            imageTitle;
    public Image[] numberImages = new Image[11];
    public Image[] doorImages = new Image[2];
    public Image[] arrowImages = new Image[2];
    public Image[] buttonImages = new Image[2];

    public boolean[] flags = new boolean[2];
    public boolean[] keyReleased = new boolean[16];
    public boolean[] keyHeld = new boolean[16];
    public boolean[] keyPressed = new boolean[16];
    public boolean[] keyDown = new boolean[16];
    public boolean[] unlocked = new boolean[14];
    public boolean[] cleared = new boolean[14];
    // Menu 2's entries: free talk, places, investigate, pointer. Nothing else opens entry 2.
    public boolean[] conditions = { false, false, true, false };

    public String lastText, currentText;
    public String skipHint = "按确定键跳过";
    public String[][] menuLabels = { { "交谈", "移动", "调查", "观察" }, { "人物", "物品", "线索", "系统" } };
    public String[] menuOptions = { "整理线索", "继续剧情" };
    public String[] charNames = { "人物一", "人物二", "人物三", "人物四", "人物五", "人物六",
            "人物七", "人物八", "人物九", "人物十", "人物十一", "人物十二", "人物十三", "人物十四",
            "人物十五", "我", "旁白", "众人" };
    public String[] chapterTitles, introLines, shopLabels, dialogLines, creditNames, optionTexts,
            hintTexts, itemNames, helpTexts;

    public int[] rewards, itemPrices;
    public byte[] talkIndex, itemIds, tileMap, saveSlots, partyMembers, equipment;
    public int[][] mapData, npcPositions, collisionMap;

    // Portraits of /people_res 0..14: width, height, and the overlay's x, y inside the portrait.
    public int[][] stageRoutes = new int[15][];
    // For each portrait, the overlay of talkIndex 0..3: width, height, and its source x, y.
    public int[][][] eventData = new int[15][4][];

    {
        for (int i = 0; i < 15; i++) {
            stageRoutes[i] = new int[] { 88, 128, 24, 20 };
            for (int j = 0; j < 4; j++) {
                eventData[i][j] = new int[] { 40, 24, 88, j * 24 };
            }
        }
    }
}
