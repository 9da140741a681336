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
    public int viewX = 32;
    // Height of the loading bar's fill.
    public byte barHeight = 14;
    // Key codes of the right (back) and left (confirm) soft keys.
    public int backKey = 7;
    public int confirmKey = 6;

    public boolean suspended, inputLocked, commandDone, chapterEnd, sceneHidden, iconShown,
            pointerShown, observing, hovering, questionArmed, freeTalking, dialogDone,
            confirmPressed, npcShown;
    public byte stage, flowMode, chapter, menuIndex, storyStep, submitMenu, attemptsLeft, misses,
            picksMade, regionCount, partySize, talkPartner, freeTalkFile, pickedRegion, selected,
            pageCount, loadProgress, textLength;
    public int command, commandPos, commandFrames, fade, enemyAtk, fadeStep, lineCount, lineIndex,
            lineEnd, introHeight, page, introY, introWidth, textX, textY, textStartX, barX, barY,
            revealHeight, hintShown, cursor, cursorLast, chosenEntry, savedTab, tabLast, tab,
            tabRow, peopleCount, propCount, keywordCount, textWidth, pointerFrame, pointerX,
            pointerY, boxReveal, helpPage, helpLast;

    public Image imageFrame, imageScene, imagePointer, imageProps, imageTextBox, imagePerson,
            imageIcon, imageHelp;
    public Image[] menuImages = new Image[11];
    public Image[] soundImages = new Image[2];
    public Image[] portraitImages = new Image[2];
    public Image[] regionImages = new Image[2];

    public boolean[] regionEnabled = new boolean[2];
    public boolean[] peopleGained = new boolean[16];
    public boolean[] propsHeld = new boolean[16];
    public boolean[] propAnswers = new boolean[16];
    public boolean[] peopleAnswers = new boolean[16];
    public boolean[] keywordsGained = new boolean[14];
    public boolean[] keywordAnswers = new boolean[14];
    // Menu 2's entries: free talk, places, investigate, pointer. Nothing else opens entry 2.
    public boolean[] menuEnabled = { false, false, true, false };

    public String lastText, currentText;
    public String skipHint = "按确定键跳过";
    public String[][] menuLabels = { { "交谈", "移动", "调查", "观察" }, { "人物", "物品", "线索", "系统" } };
    public String[] menuOptions = { "整理线索", "继续剧情" };
    public String[] charNames = { "人物一", "人物二", "人物三", "人物四", "人物五", "人物六",
            "人物七", "人物八", "人物九", "人物十", "人物十一", "人物十二", "人物十三", "人物十四",
            "人物十五", "我", "旁白", "众人" };
    public String[] chapterTitles, introLines, storyLines, dialogLines, freeTalkLines, propTexts,
            peopleTexts, keywordNames, placeNames;

    public int[] script, speakers;
    public byte[] expressions, peopleIds, propIds, keywordIds, partyMembers, placeScenes;
    public int[][] regions, personPictures, propSprites;

    // Portraits of /people_res 0..14: width, height, and the overlay's x, y inside the portrait.
    public int[][] portraits = new int[15][];
    // For each portrait, the overlay of expressions 0..3: width, height, and its source x, y.
    public int[][][] expressionRects = new int[15][4][];

    {
        for (int i = 0; i < 15; i++) {
            portraits[i] = new int[] { 88, 128, 24, 20 };
            for (int j = 0; j < 4; j++) {
                expressionRects[i][j] = new int[] { 40, 24, 88, j * 24 };
            }
        }
    }
}
