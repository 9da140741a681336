/*
 * Draws each game frame from a shared GameData and passes key presses on to a GameFlowController.
 * The constructor builds the controller on the same GameData and starts the game. After that, each
 * refresh lets the controller update state, then repaints and waits for the paint to finish. paint
 * picks a screen by gameState.stage, and inside stage 2 by flowMode, then menuIndex or command.
 * Private helpers reuse the Graphics that paint stores at its start. Key presses are written to
 * the static GameBase.keyCode and gameAction before handleInput runs, and a release resets both.
 */
package fenleria;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Drawing assumes a 240 by 320 screen. Most scene content sits in a 176 by 208 area whose top-left
 * corner is (viewX, 21).
 */
public final class GameCanvas extends FullCanvas
{
  /**
   * Owns the game logic and reads and writes the same GameData object that paint draws from.
   */
  protected GameFlowController screenFlow;
  /**
   * Created during field initialisation, which runs before the constructor body, so it already
   * exists when it is handed to the controller.
   */
  protected GameData gameState = new GameData();
  /**
   * Only valid during a paint call, since it is replaced at the start of each one.
   */
  private Graphics graphics;
  
  /**
   * The midlet and the newGame flag go to the controller. startGame runs inside the constructor,
   * before any refresh.
   */
  public GameCanvas(boolean newGame, MOGI midlet) {
    this.screenFlow = new GameFlowController(this.gameState, midlet);
    this.screenFlow.startGame(newGame);
   }
   
   /**
    * The order matters. State is updated first, then a repaint is queued, and serviceRepaints
    * blocks until that paint has run, so the frame on screen always shows the state the update
    * just produced.
    */
   public final void refresh() {
     this.screenFlow.update();
     repaint();
     serviceRepaints();
   }
   
   /**
    * While inputLocked is set, presses are dropped entirely. Negative key codes are stored as their
    * magnitude, so key code -6 gives keyCode 6.
    */
   protected final void keyPressed(int keyCode) {
     if (this.gameState.inputLocked) return;
     GameBase.keyCode = keyCode;
     if (keyCode < 0) GameBase.keyCode = -keyCode;
     // getGameAction is given the original signed key code, not the positive value stored just
     // above.
     GameBase.gameAction = getGameAction(keyCode);
     // handleInput runs after both statics are set, so it sees this press.
     this.screenFlow.handleInput();
   }
 
   /**
    * The release does not check inputLocked, so both values return to 16777215 even if the press
    * itself was dropped.
    */
   protected final void keyReleased(int keyCode) {
     GameBase.keyCode = 16777215;
     GameBase.gameAction = 16777215;
   }
   
   /**
    * When suspended is set, the previous frame stays on screen. The Graphics is kept in a field for
    * the helpers, so they may only run inside paint.
    */
   protected final void paint(Graphics g) {
     if (this.gameState.suspended) return;
     this.graphics = g;
     
     // The font is set before any text is drawn. Text layout below uses gameState.charWidth and
     // lineHeight rather than measuring strings, except in drawColoredText and drawWrappedText.
     this.graphics.setFont(this.gameState.font);
     int i;
     // Stage 0 is the loading screen, 1 the intro text, 3 the opening reveal and 2 the main game.
     // Any other value only sets the font.
     switch (this.gameState.stage) {
     case 0:
       String[] loadingTexts = { "载入中", "请稍候" };
       // This centres three character widths inside a 176-wide area that is itself centred on
       // screen. With screenWidth 240 and charWidth 16: (240 - 176) / 2 = 32, plus (176 - 48) / 2
       // = 64, gives textX 96. The result is written back into gameState.
       this.gameState.textX = (this.gameState.screenWidth - 176) / 2;
       this.gameState.textX += (176 - 3 * this.gameState.charWidth) / 2;
       this.gameState.textY = 21;
       // With lineHeight 16, textY = 21 + (208 - 32) / 3 = 21 + 58 = 79.
       this.gameState.textY += (208 - 2 * this.gameState.lineHeight) / 3;
       
       // fillArea leaves the clip set to the filled rectangle, so the clip is reset to the full
       // screen before the frame image is drawn.
       fillArea(0, 0, 240, 320, GameData.colors[1]);
       
       this.graphics.setClip(0, 0, 240, 320);
       this.graphics.drawImage(this.gameState.imageFrame, 0, 0, 0);
       this.graphics.setColor(GameData.colors[0]);
       for (i = 0; i < 2; i++) {
         // Line i is drawn at textY + i * (textY + lineHeight). With textY 79 and lineHeight 16,
         // the second line lands at 174.
         this.graphics.drawString(loadingTexts[i], this.gameState.textX, this.gameState.textY + i * (this.gameState.textY + this.gameState.lineHeight), 0);
       }
       
       // loading bar
       this.gameState.barX = 80;
       this.gameState.barY = 262;
       // The clip width loadProgress limits how much of the striped bar fill shows. The border below
       // resets the clip to the full 81 by 17 box.
       this.graphics.setClip(this.gameState.barX, this.gameState.barY, this.gameState.loadProgress, this.gameState.barHeight);
       int boxHeight = 16;
       int boxWidth = 80;
       int boxX = this.gameState.barX;
       int boxY = this.gameState.barY;
       
       // Every stripe starts at boxX + 2, so a loadProgress of 2 or less shows none of the fill.
       // Stripes run to boxX + 80, so loadProgress 81 shows it all. The fill covers rows 2 to 13
       // of the box, so barHeight must be at least 14 for every stripe to show.
       this.graphics.setColor(8751201);
       this.graphics.drawLine(boxX + 2, boxY + 2, boxX + boxWidth - 2, boxY + 2);
       this.graphics.drawLine(boxX + 2, boxY + 5, boxX + boxWidth - 2, boxY + 5);
       
       this.graphics.setColor(12829845);
       this.graphics.drawLine(boxX + 2, boxY + 3, boxX + boxWidth - 2, boxY + 3);
       this.graphics.setColor(11448192);
       this.graphics.drawLine(boxX + 2, boxY + 4, boxX + boxWidth - 2, boxY + 4);
       
       this.graphics.setColor(16031676);
       this.graphics.drawLine(boxX + 2, boxY + 2, boxX + boxWidth, boxY + 2);
       this.graphics.drawLine(boxX + 2, boxY + 5, boxX + boxWidth, boxY + 5);
       
       this.graphics.setColor(14811259);
       this.graphics.drawLine(boxX + 2, boxY + 3, boxX + boxWidth, boxY + 3);
       this.graphics.setColor(16777215);
       this.graphics.drawLine(boxX + 2, boxY + 4, boxX + boxWidth, boxY + 4);
       
       this.graphics.setColor(16031676);
       this.graphics.drawLine(boxX + 2, boxY + 6, boxX + boxWidth, boxY + 6);
       this.graphics.drawLine(boxX + 2, boxY + 9, boxX + boxWidth, boxY + 9);
       
       this.graphics.setColor(14811259);
       this.graphics.drawLine(boxX + 2, boxY + 7, boxX + boxWidth, boxY + 7);
       this.graphics.drawLine(boxX + 2, boxY + 8, boxX + boxWidth, boxY + 8);
       
       this.graphics.setColor(16711680);
       this.graphics.drawLine(boxX + 2, boxY + 10, boxX + boxWidth, boxY + 10);
       this.graphics.drawLine(boxX + 2, boxY + 11, boxX + boxWidth, boxY + 11);
       this.graphics.drawLine(boxX + 2, boxY + 12, boxX + boxWidth, boxY + 12);
       this.graphics.drawLine(boxX + 2, boxY + 13, boxX + boxWidth, boxY + 13);
       
       this.graphics.setClip(boxX, boxY, 
         boxWidth + 1, boxHeight + 1);
       // The outer outline runs full width on rows 1 and 14, is inset by one pixel on rows 0 and
       // 15, and uses columns 0 and 80 for the sides. Together this gives it cut corners.
       this.graphics.setColor(16776960);
       
       this.graphics.drawLine(boxX, boxY + 1, boxX + boxWidth, 
         boxY + 1);
       
       this.graphics.drawLine(boxX, boxY + boxHeight - 2, boxX + 
         boxWidth, boxY + boxHeight - 2);
       
       this.graphics.setColor(16776960);
       this.graphics.drawLine(boxX + 1, boxY, boxX + 
         boxWidth - 1, boxY);
       
       this.graphics.drawLine(boxX + 1, boxY + boxHeight - 1, 
         boxX + boxWidth - 1, boxY + boxHeight - 1);
       
       this.graphics.drawLine(boxX, boxY + 1, boxX, 
         boxY + boxHeight - 2);
       
       this.graphics.drawLine(boxX + boxWidth, boxY + 1, boxX + 
         boxWidth, boxY + boxHeight - 2);
       
       // The inner outline is drawn last in a second colour. It overwrites the middle of the outer
       // lines on rows 1 and 14, so only x and x + 1 at the left and x + 79 and x + 80 at the
       // right keep the outer colour there. It adds columns 1 and 79 as inner sides.
       this.graphics.setColor(16711680);
       this.graphics.drawLine(boxX + 2, boxY + 1, boxX + 
         boxWidth - 2, boxY + 1);
       
       this.graphics.drawLine(boxX + 2, boxY + boxHeight - 2, 
         boxX + boxWidth - 2, boxY + boxHeight - 2);
       
       this.graphics.drawLine(boxX + 1, boxY + 2, boxX + 
         1, boxY + boxHeight - 3);
       
       this.graphics.drawLine(boxX + boxWidth - 1, boxY + 2, 
         boxX + boxWidth - 1, boxY + boxHeight - 3); 
       break;
       
     case 1:
       fillArea(0, 0, 240, 320, GameData.colors[1]);
       // The text is positioned from textStartX and introY but clipped from the fixed corner (32,
       // 21). A page of intro text is intro-sized and scrolls by page inside drawColoredText.
       drawColoredText(this.gameState.lastText, this.gameState.textStartX, this.gameState.introY, 
         this.gameState.introWidth, this.gameState.introHeight, GameData.colors[0], 
         32, 21);
       
       this.graphics.setClip(0, 0, 240, 320);
       // The frame image is drawn after the text, so it sits on top of the text.
       this.graphics.drawImage(this.gameState.imageFrame, 0, 0, 0);
       
       // The clip height is 60 * hintShown, so hintShown 0 hides the skip hint and 1 shows it.
       this.graphics.setClip(20 + (200 - this.gameState.skipHint.length() * this.gameState.charWidth) / 2, 240 + (60 - this.gameState.lineHeight) / 2, 200, 60 * this.gameState.hintShown);
       
       this.graphics.setColor(GameData.colors[0]);
       // The hint is centred in a 200 by 60 band starting at (20, 240). For four characters of
       // width 12, x = 20 + (200 - 48) / 2 = 96.
       this.graphics.drawString(this.gameState.skipHint, 20 + (200 - this.gameState.skipHint.length() * this.gameState.charWidth) / 2, 240 + (60 - this.gameState.lineHeight) / 2, 0);
       break;
       
     case 3:
       // With revealHeight 0 the two bands cover the whole screen. At 160 or more, the top band
       // ends above row 0 and the bottom band starts at row 320, so the whole image shows.
       int half = this.gameState.revealHeight;
       
       fillArea(0, 0, 240, 320, GameData.colors[1]);
       this.graphics.drawImage(this.gameState.imageFrame, 0, 0, 0);
       
       // The two background bands leave rows 160 - revealHeight to 160 + revealHeight uncovered. With revealHeight 40,
       // the image shows from 120 to 200, so a growing revealHeight opens the picture from the middle.
       this.graphics.setClip(0, 0 - half, 240, 160);
       this.graphics.setColor(GameData.colors[1]);
       this.graphics.fillRect(0, 0 - half, 240, 160);
       
       this.graphics.setClip(0, half + 160, 240, 160);
       this.graphics.setColor(GameData.colors[1]);
       this.graphics.fillRect(0, half + 160, 240, 160);
       break;
       
     // Layers are drawn in this order: frame, scene, optional blanking, icon, regions, pointer,
     // then the menu or command overlay.
     case 2:
       fillArea(0, 0, 240, 320, GameData.colors[1]);
       this.graphics.drawImage(this.gameState.imageFrame, 0, 0, 0);
       // The scene picture is centred in the 176 by 208 area starting at (viewX, 21). When sceneHidden
       // is set, that area is blanked again right after.
       this.graphics.drawImage(this.gameState.imageScene, this.gameState.viewX + (176 - this.gameState.imageScene.getWidth()) / 2, 21 + (208 - this.gameState.imageScene.getHeight()) / 2, 0);
       
       if (this.gameState.sceneHidden) {
         fillArea(this.gameState.viewX, 21, 176, 208, GameData.colors[1]);
       }
       
       // The icon uses regions row 0, the same rectangle as region 0 below.
       if (this.gameState.iconShown) {
         // regions rows are read as width, height, x, y.
         this.graphics.setClip(this.gameState.regions[0][2], this.gameState.regions[0][3], this.gameState.regions[0][0], this.gameState.regions[0][1]);
         this.graphics.drawImage(this.gameState.imageIcon, this.gameState.regions[0][2], this.gameState.regions[0][3], 0);
       }
       
       // Regions are drawn only at these four storySteps. Each of regions 0 and 1 appears when its
       // regionEnabled flag is set.
       switch (this.gameState.storyStep) {
       case 32: 
       case 33: 
       case 51: 
       case 52: 
         for (int region = 0; region < 2; region++)
         {
           if (this.gameState.regionEnabled[region]) {
             this.graphics.setClip(this.gameState.regions[region][2], this.gameState.regions[region][3], this.gameState.regions[region][0], this.gameState.regions[region][1]);
             
             this.graphics.drawImage(this.gameState.regionImages[region], this.gameState.regions[region][2], this.gameState.regions[region][3], 0);
           } }
         break;
       }
       
       if (this.gameState.pointerShown) {
         this.graphics.setClip(this.gameState.pointerX, this.gameState.pointerY, 16, 14);
         // imagePointer is a strip of 16-pixel frames. Shifting it left by pointerFrame * 16 puts frame
         // pointerFrame in the 16 by 14 clip.
         this.graphics.drawImage(this.gameState.imagePointer, this.gameState.pointerX - (this.gameState.pointerFrame << 4), this.gameState.pointerY, 0);
       }
       
       // flowMode 0 draws menus and flowMode 1 draws commands. Any other value leaves just the
       // scene layers.
       if (this.gameState.flowMode == 0) {
         // menuIndex 125 shows a two-option menu with rows at y 131 and 158, a 27-pixel pitch.
         if (this.gameState.menuIndex == 125) {
           for (i = 0; i < 2; i++) {
             this.graphics.setClip(54, 131 + i * 27, 131, 25);
             // menuImages[5] holds two 25-pixel states stacked. Drawing it 25 pixels up shows
             // the lower state for plain rows, and the row at cursor is drawn unshifted, so it
             // shows the upper state.
             this.graphics.drawImage(this.gameState.menuImages[5], 54, 131 + i * 27 - 25, 0);
           }
           
           this.graphics.setClip(54, 131 + this.gameState.cursor * 27, 131, 25);
           this.graphics.drawImage(this.gameState.menuImages[5], 54, 131 + this.gameState.cursor * 27, 0);
           
           // Labels are drawn after the highlight, each clipped to its own row and centred by
           // character count times charWidth.
           this.graphics.setColor(GameData.colors[3]);
           for (i = 0; i < 2; i++) {
             this.graphics.setClip(54, 131 + i * 27, 131, 25);
             this.graphics.drawString(this.gameState.menuOptions[i], 54 + (131 - this.gameState.menuOptions[i].length() * this.gameState.charWidth) / 2, 131 + i * 27 + (25 - this.gameState.lineHeight) / 2, 0);
           }
         }
         else
         {
           // menuIndex values not listed here add nothing over the scene.
           switch (this.gameState.menuIndex) {
           case 2: 
           case 5: 
             drawTopBar();
             break;
           
           case 4: 
             drawTopBar();
             drawPlaceList();
             break;
           
           case 7: 
             drawTopBar();
             // selected 2 shows a person's picture and name. Any other value shows that person's
             // text page.
             if (this.gameState.selected == 2) {
               GameFlowController.drawPanel(this.gameState.menuImages[2], 56, 36, 128, 80, this.graphics);
               
               this.graphics.setClip(99, 41, 42, 41);
               this.graphics.drawImage(this.gameState.menuImages[3], 99, 41, 0);
               
               for (i = 0; i < 2; i++) {
                 // menuImages[7] holds 10-pixel arrows side by side, and shifting by i * 10
                 // picks the second one. frameCounter % 2 nudges them by one pixel on alternate values.
                 this.graphics.setClip(40 + i * 150 - GameData.frameCounter % 2, 67, 10, 17);
                 this.graphics.drawImage(this.gameState.menuImages[7], 40 + i * 150 - i * 10 - GameData.frameCounter % 2, 67, 0);
               }
               
               this.graphics.setClip(112, 120, 16, 11);
               // The 16 by 11 clip with the image drawn 20 pixels left shows the third sprite of
               // menuImages[7].
               this.graphics.drawImage(this.gameState.menuImages[7], 92, 120 - GameData.frameCounter % 2, 0);
               
               this.graphics.setClip(56, 36, 128, 80);
               this.graphics.setColor(GameData.colors[2]);
               // The name is centred using gameState.textWidth, not a measurement of this string.
               this.graphics.drawString(this.gameState.peopleTexts[this.gameState.cursor], 56 + (128 - this.gameState.textWidth) / 2, 82 + (34 - this.gameState.lineHeight) / 2, 0);
               
               // A third column of 15 means no picture. Otherwise the first two columns are the
               // source offset into imagePerson, shown through a 38 by 37 window at (101, 43).
               if (this.gameState.personPictures[this.gameState.cursor][2] != 15) {
                 this.graphics.setClip(101, 43, 38, 37);
                 this.graphics.drawImage(this.gameState.imagePerson, 
                   101 - this.gameState.personPictures[this.gameState.cursor][0], 
                   43 - this.gameState.personPictures[this.gameState.cursor][1], 0);
               }
             }
             else
             {
               GameFlowController.drawPanel(this.gameState.menuImages[2], 48, 72, 144, 176, this.graphics);
               
               // Adding peopleCount to cursor indexes a second block of people texts.
               drawWrappedText(this.gameState.peopleTexts[this.gameState.peopleCount + this.gameState.cursor], 50, 74, 144, 176, GameData.colors[0]);
               
               for (i = 0; i < 2; i++) {
                 this.graphics.setClip(32 + i * 166 - GameData.frameCounter % 2, 151, 10, 17);
                 this.graphics.drawImage(this.gameState.menuImages[7], 32 + i * 166 - i * 10 - GameData.frameCounter % 2, 151, 0);
               }
               
               this.graphics.setClip(112, 252, 16, 11);
               this.graphics.drawImage(this.gameState.menuImages[7], 92, 252 - GameData.frameCounter % 2, 0);
             }
             break;
           
           case 8: 
             drawTopBar();
             // With propCount 0, paint ends here after the top bar.
             if (this.gameState.propCount == 0) return;
             if (this.gameState.selected == 0) {
               // With lineHeight 16, gap = (80 - 57) / 3 = 7. The icon cell then starts at y 43
               // and the name at y 36 + 14 + 41 = 91.
               int gap = (80 - (41 + this.gameState.lineHeight)) / 3;
               
               GameFlowController.drawPanel(this.gameState.menuImages[2], 64, 36, 112, 80, this.graphics);
               
               this.graphics.setClip(64, 36, 112, 80);
               this.graphics.drawImage(this.gameState.menuImages[3], 99, gap + 36, 0);
               this.graphics.setColor(GameData.colors[2]);
               this.graphics.drawString(this.gameState.propTexts[this.gameState.cursor], 64 + (112 - this.gameState.charWidth * this.gameState.propTexts[this.gameState.cursor].length()) / 2, 36 + gap * 2 + 41, 0);
               
               // propSprites rows are read as source x, source y, width, height in imageProps. The
               // sprite is centred in the 112 by 41 icon cell.
               this.graphics.setClip(64 + (112 - this.gameState.propSprites[this.gameState.cursor][2]) / 2, gap + 36 + (41 - this.gameState.propSprites[this.gameState.cursor][3]) / 2, this.gameState.propSprites[this.gameState.cursor][2], this.gameState.propSprites[this.gameState.cursor][3]);
               
               this.graphics.drawImage(this.gameState.imageProps, 64 + (112 - this.gameState.propSprites[this.gameState.cursor][2]) / 2 - this.gameState.propSprites[this.gameState.cursor][0], gap + 36 + (41 - this.gameState.propSprites[this.gameState.cursor][3]) / 2 - this.gameState.propSprites[this.gameState.cursor][1], 0);
               
               for (i = 0; i < 2; i++) {
                 this.graphics.setClip(48 + i * 134 - GameData.frameCounter % 2, 67, 10, 17);
                 this.graphics.drawImage(this.gameState.menuImages[7], 48 + i * 134 - i * 10 - GameData.frameCounter % 2, 67, 0);
               }
               
               this.graphics.setClip(112, 120, 16, 11);
               this.graphics.drawImage(this.gameState.menuImages[7], 92, 120 - GameData.frameCounter % 2, 0);
             }
             else if (this.gameState.selected == 1) {
               GameFlowController.drawPanel(this.gameState.menuImages[2], 64, 12, 112, 128, this.graphics);
               
               drawWrappedText(this.gameState.propTexts[this.gameState.propCount + this.gameState.cursor], 66, 14, 110, 124, GameData.colors[0]);
               
               for (i = 0; i < 2; i++) {
                 this.graphics.setClip(48 + i * 134 - GameData.frameCounter % 2, 67, 10, 17);
                 this.graphics.drawImage(this.gameState.menuImages[7], 48 + i * 134 - i * 10 - GameData.frameCounter % 2, 67, 0);
               }
               
               // Here the image is shifted 36 pixels instead of 20, so a different 16 by 11 part
               // of menuImages[7] shows, at the top of the panel.
               this.graphics.setClip(112, 8, 16, 11);
               this.graphics.drawImage(this.gameState.menuImages[7], 76, 8 - GameData.frameCounter % 2, 0);
             }
             break;
           
           case 9: 
             drawTopBar();
             
             // Rows per page are 96 / lineHeight - 1, and the leftover height is spread into rows +
             // 1 gaps. With lineHeight 16 this gives 5 rows and a 2-pixel gap. lineHeight must
             // stay at most 48, or rows is 0 and the division below throws.
             int rows = 96 / this.gameState.lineHeight - 1;
             
             int rowGap = (96 - rows * this.gameState.lineHeight) / (rows + 1);
             
             // An outer panel is drawn first, then an inner 128 by 96 panel inside it. The list
             // and highlight use the inner panel's coordinates.
             GameFlowController.drawPanel(this.gameState.menuImages[2], 48, 36, 144, 112, this.graphics);
             
             GameFlowController.drawPanel(this.gameState.menuImages[4], 56, 44, 128, 96, this.graphics);
             
             this.graphics.setClip(48, 36, 144, 112);
             // The highlight bar is 64 copies of menuImages[8] at 2-pixel steps, covering the
             // 128-pixel inner panel.
             for (int row = 0; row < 64; row++) {
               // The highlight row is cursor % rows. With cursor 7, rows 5, rowGap 2 and
               // lineHeight 16, y = 44 + 2 + 2 * 18 - 2 = 80. The (20 - lineHeight) / 2 term
               // centres a 20-pixel bar on the text row.
               this.graphics.drawImage(this.gameState.menuImages[8], 56 + (row << 1), 44 + rowGap + this.gameState.cursor % rows * (rowGap + this.gameState.lineHeight) - (20 - this.gameState.lineHeight) / 2, 0);
             }
             
             this.graphics.setColor(GameData.colors[1]);
             // The page starts at cursor rounded down to a multiple of rows: cursor 7 with 5 rows
             // starts at 5 and highlights row 2. Listing stops early at index keywordCount.
             for (int row = 0; (row < rows) && 
               (this.gameState.cursor / rows * rows + row != this.gameState.keywordCount); row++)
             {
               this.graphics.drawString(this.gameState.keywordNames[this.gameState.cursor / rows * rows + row], 
                 56 + (128 - this.gameState.charWidth * this.gameState.keywordNames[this.gameState.cursor / rows * rows + row].length()) / 2, 44 + rowGap + row * (rowGap + this.gameState.lineHeight), 0);
             }
             
             break;
           
           case 10: 
             drawTopBar();
             for (int row = 0; row < 5; row++)
             {
               // The 0 * (row + 1) term is always zero, so rows sit 24 pixels apart from y 24. Row
               // i shows the 11-pixel label i of menuImages[9].
               this.graphics.setClip(61, 24 + 0 * (row + 1) + row * 24, 118, 24);
               this.graphics.drawImage(this.gameState.menuImages[10], 61, 24 + 0 * (row + 1) + row * 24, 0);
               
               this.graphics.setClip(61, 24 + 0 * (row + 1) + row * 24 + 6, 118, 11);
               this.graphics.drawImage(this.gameState.menuImages[9], 106, 24 + 0 * (row + 1) + row * 24 + 6 - row * 11, 0);
             }
             
             // The pointer is drawn 5 pixels down inside a 16 by 24 clip on the cursor's row,
             // whose y follows the same formula as the rows.
             this.graphics.setClip(81, 24 + 0 * (this.gameState.cursor + 1) + this.gameState.cursor * 24, 16, 24);
             this.graphics.drawImage(this.gameState.imagePointer, 81, 24 + 0 * (this.gameState.cursor + 1) + this.gameState.cursor * 24 + 5, 0);
             
             break;
           
           case 14: 
             drawTopBar();
             for (int row = 0; row < 2; row++)
             {
               // Rows here sit 48 pixels apart starting at y 48, showing labels 5 and 6 of
               // menuImages[9].
               this.graphics.setClip(61, 24 + 24 * (row + 1) + row * 24, 118, 24);
               this.graphics.drawImage(this.gameState.menuImages[10], 61, 24 + 24 * (row + 1) + row * 24, 0);
               
               this.graphics.setClip(61, 24 + 24 * (row + 1) + row * 24 + 6, 118, 11);
               this.graphics.drawImage(this.gameState.menuImages[9], 106, 24 + 24 * (row + 1) + row * 24 + 6 - (row + 5) * 11, 0);
             }
             
             // The pointer uses the same row formula as the two options, so cursor 0 is at y 48
             // and cursor 1 at y 96.
             this.graphics.setClip(81, 24 + 24 * (this.gameState.cursor + 1) + this.gameState.cursor * 24, 16, 24);
             this.graphics.drawImage(this.gameState.imagePointer, 81, 24 + 24 * (this.gameState.cursor + 1) + this.gameState.cursor * 24 + 5, 0);
             
             break;
           
           case 24: 
             drawGameOver();
             break;
           
           case 16: 
             drawTopBar();
             this.graphics.setClip(50, 60, 140, 48);
             // The 140 by 48 clip spans y 60 to 107, so the marker drawn at y 85 stays inside it.
             this.graphics.drawImage(this.gameState.soundImages[1], 50, 60, 0);
             // The marker moves 56 pixels per cursor step from x 80.
             this.graphics.drawImage(this.gameState.soundImages[0], 50 + (30 + this.gameState.cursor * 56), 85, 0);
             
             break;
           
           case 17: 
             fillArea(0, 0, 240, 320, GameData.colors[1]);
             this.graphics.setClip((240 - this.gameState.imageHelp.getWidth()) / 2, 0, 
               240, 320);
             // The help picture scrolls up 30 pixels per helpPage.
             this.graphics.drawImage(this.gameState.imageHelp, (240 - this.gameState.imageHelp.getWidth()) / 2, 0 - this.gameState.helpPage * 30, 0);
             
             break;
           
           case 18: case 20: case 21: 
             drawTopBar();
             // With lineHeight 16 and charWidth 12: gapY = (80 - 32) / 3 = 16 and gapX = (112 -
             // 48) / 3 = 21. Buttons are two characters wide, so button 0 sits at x 85 and button
             // 1 at 64 + 42 + 24 = 130, both at y 36 + 32 + 16 = 84.
             int gapY = (80 - 2 * this.gameState.lineHeight) / 3;
             int gapX = (112 - 4 * this.gameState.charWidth) / 3;
             String[] choiceTexts = { "确定", "取消", "是否提交?" };
             GameFlowController.drawPanel(this.gameState.menuImages[2], 64, 36, 112, 80, this.graphics);
             
             this.graphics.setColor(GameData.colors[4]);
             
             // The highlight box surrounds button cursor with 3 pixels of padding on each side.
             this.graphics.setClip(64 + (this.gameState.cursor + 1) * gapX + this.gameState.cursor * (2 * this.gameState.charWidth) - 3, 
               36 + gapY * 2 + this.gameState.lineHeight - 3, 2 * this.gameState.charWidth + 6, 
               this.gameState.lineHeight + 6);
             this.graphics.fillRect(64 + (this.gameState.cursor + 1) * gapX + this.gameState.cursor * (2 * this.gameState.charWidth) - 3, 
               36 + gapY * 2 + this.gameState.lineHeight - 3, 2 * this.gameState.charWidth + 6, 
               this.gameState.lineHeight + 6);
             this.graphics.setColor(GameData.colors[0]);
             
             this.graphics.setClip(64, 36, 112, 80);
             // The prompt is centred assuming five characters and sits gapY below the panel top.
             this.graphics.drawString(choiceTexts[2], 64 + (112 - 5 * this.gameState.charWidth) / 2, 
               36 + gapY, 0);
             for (int button = 0; button < 2; button++) {
               this.graphics.drawString(choiceTexts[button], 64 + (button + 1) * gapX + button * (2 * this.gameState.charWidth), 36 + gapY * 2 + this.gameState.lineHeight, 0);
             }
             
             break;
           
           case 19: 
             drawTopBar();
             // Only prop id 10 at the cursor shows the text box. Other props leave the top bar
             // alone.
             if (this.gameState.propIds[this.gameState.cursor] == 10) {
               // paint itself grows boxReveal by 2 per frame, stopping once it reaches 126 or more.
               // The clip reveals the text box downward.
               if (this.gameState.boxReveal < 126) {
                 this.gameState.boxReveal += 2;
               }
               this.graphics.setClip(65, 97, 109, this.gameState.boxReveal);
               this.graphics.drawImage(this.gameState.imageTextBox, 65, 97, 0);
             }
             
             break;
           
           case 23: 
             drawTopBar();
             // attemptsLeft is the number of remaining attempts shown in the message.
             String message = "提交错误!," + "您还有" + this.gameState.attemptsLeft + 
               "次机会" + ",3" + "次提交失败" + "," + 
               "则游戏结束";
             
             GameFlowController.drawPanel(this.gameState.menuImages[2], 48, 36, 144, 112, this.graphics);
             
             // The text sits 6 pixels inside the panel on the left and top.
             drawWrappedText(message, 54, 42, 138, 106, GameData.colors[0]);
             break;
           
           case 26: 
             // Unlike stage 2, this redraws only the scene area and places imageScene at its
             // top-left corner without centring.
             fillArea(this.gameState.viewX, 21, 176, 208, GameData.colors[1]);
             // placeScenes values of 16 or more leave the area blank.
             if (this.gameState.placeScenes[this.gameState.cursor] < 16) {
               this.graphics.drawImage(this.gameState.imageScene, this.gameState.viewX, 21, 0);
             }
             // The name plate is portraitImages[1], bottom-aligned to y 229 at x 32, with the
             // speaker name centred on it.
             this.graphics.setClip(32, 229 - this.gameState.portraitImages[1].getHeight(), 
               this.gameState.portraitImages[1].getWidth(), this.gameState.portraitImages[1].getHeight());
             this.graphics.drawImage(this.gameState.portraitImages[1], 32, 229 - this.gameState.portraitImages[1].getHeight(), 0);
             this.graphics.setColor(GameData.colors[1]);
             this.graphics.drawString(this.gameState.charNames[15], 32 + (this.gameState.portraitImages[1].getWidth() - this.gameState.charNames[15].length() * this.gameState.charWidth) / 2, 229 - this.gameState.portraitImages[1].getHeight() + (this.gameState.portraitImages[1].getHeight() - this.gameState.lineHeight) / 2, 0);
             // The dialogue box is two lines high at (20, 250), the same place the command
             // dialogue uses.
             drawColoredText(this.gameState.dialogLines[0], 20, 250, 200, this.gameState.lineHeight << 1, GameData.colors[0], 20, 250);
             break;
           
           case 29: 
             // This follows the same layout as case 26, but the portrait, name and lines come from
             // talkPartner and freeTalkLines.
             drawTopBar();
             // portraits rows give portrait width, height and overlay offset x, y. The portrait
             // is bottom-right aligned at (208, 229).
             this.graphics.setClip(208 - this.gameState.portraits[this.gameState.talkPartner][0], 
               229 - this.gameState.portraits[this.gameState.talkPartner][1], 
               this.gameState.portraits[this.gameState.talkPartner][0], 
               this.gameState.portraits[this.gameState.talkPartner][1]);
             this.graphics.drawImage(this.gameState.portraitImages[0], 
               208 - this.gameState.portraits[this.gameState.talkPartner][0], 
               229 - this.gameState.portraits[this.gameState.talkPartner][1], 0);
             this.graphics.setClip(32, 229 - this.gameState.portraitImages[1].getHeight(), 
               this.gameState.portraitImages[1].getWidth(), this.gameState.portraitImages[1].getHeight());
             this.graphics.drawImage(this.gameState.portraitImages[1], 32, 229 - this.gameState.portraitImages[1].getHeight(), 0);
             this.graphics.setColor(GameData.colors[1]);
             this.graphics.drawString(this.gameState.charNames[this.gameState.talkPartner], 32 + (this.gameState.portraitImages[1].getWidth() - this.gameState.charNames[this.gameState.talkPartner].length() * this.gameState.charWidth) / 2, 229 - this.gameState.portraitImages[1].getHeight() + (this.gameState.portraitImages[1].getHeight() - this.gameState.lineHeight) / 2, 0);
             drawColoredText(this.gameState.freeTalkLines[0], 20, 250, 200, this.gameState.lineHeight << 1, GameData.colors[0], 20, 250);
             break;
           }
           
         }
         
       } else if (this.gameState.flowMode == 1) {
         String ending;
         int density;
         int color;
         switch (this.gameState.command)
         {
         case 9: 
           // The unsigned shift reads the top byte of fade as 0..255, so a set high bit is not
           // negative. It is the pattern density, the low 24 bits are the colour, and OR-ing in
           // 0xFF000000 keeps the colour argument opaque.
           if ((density = this.gameState.fade >>> 24) > 0) {
             color = this.gameState.fade & 0x00FFFFFF | 0xFF000000;
             
             // With a density above 0, the scene area is covered by a dot pattern whose spacing
             // falls as density rises.
             fillPattern(this.gameState.viewX, 21, 176, 208, color, density);
           }
           break;
         
         case 22: 
           // The closing text is centred in the scene area after it is blanked.
           ending = "全剧完";
           fillArea(this.gameState.viewX, 21, 176, 208, GameData.colors[1]);
           this.graphics.setClip(this.gameState.viewX, 21, 176, 208);
           this.graphics.setColor(GameData.colors[0]);
           this.graphics.drawString(ending, this.gameState.viewX + (176 - ending.length() * this.gameState.charWidth) / 2, 21 + (208 - this.gameState.lineHeight) / 2, 0);
           
           break;
         
         case 3: 
           // The current line is drawn before the portraits.
           drawColoredText(this.gameState.lastText, 20, 250, 200, this.gameState.lineHeight << 1, GameData.colors[0], 20, 250);
           
           // Speaker values of 18 or more draw no portrait or name plate. Values 15 to 17 draw the
           // name plate but no portrait.
           if (this.gameState.speakers[this.gameState.lineIndex] < 18)
           {
             if (this.gameState.speakers[this.gameState.lineIndex] < 15) {
               // The speaker's portraits row places a cut-out of portraitImages[0] bottom-right
               // aligned at (208, 229).
               this.graphics.setClip(208 - 
                 this.gameState.portraits[this.gameState.speakers[this.gameState.lineIndex]][0], 
                 229 - 
                 this.gameState.portraits[this.gameState.speakers[this.gameState.lineIndex]][1], 
                 this.gameState.portraits[this.gameState.speakers[this.gameState.lineIndex]][0], 
                 this.gameState.portraits[this.gameState.speakers[this.gameState.lineIndex]][1]);
               
               this.graphics.drawImage(this.gameState.portraitImages[0], 
                 208 - this.gameState.portraits[this.gameState.speakers[this.gameState.lineIndex]][0], 
                 229 - this.gameState.portraits[this.gameState.speakers[this.gameState.lineIndex]][1], 0);
               // expressions 5 means no overlay. Otherwise the expressionRects row gives the overlay clip
               // size and its source offset inside portraitImages[0].
               if (this.gameState.expressions[this.gameState.lineIndex] != 5) {
                 this.graphics.setClip(208 - 
                   this.gameState.portraits[this.gameState.speakers[this.gameState.lineIndex]][0] + 
                   this.gameState.portraits[this.gameState.speakers[this.gameState.lineIndex]][2], 
                   229 - 
                   this.gameState.portraits[this.gameState.speakers[this.gameState.lineIndex]][1] + 
                   this.gameState.portraits[this.gameState.speakers[this.gameState.lineIndex]][3], 
                   this.gameState.expressionRects[this.gameState.speakers[this.gameState.lineIndex]][this.gameState.expressions[this.gameState.lineIndex]][0], 
                   this.gameState.expressionRects[this.gameState.speakers[this.gameState.lineIndex]][this.gameState.expressions[this.gameState.lineIndex]][1]);
                 
                 this.graphics.drawImage(this.gameState.portraitImages[0], 
                   208 - this.gameState.portraits[this.gameState.speakers[this.gameState.lineIndex]][0] + 
                   this.gameState.portraits[this.gameState.speakers[this.gameState.lineIndex]][2] - 
                   this.gameState.expressionRects[this.gameState.speakers[this.gameState.lineIndex]][this.gameState.expressions[this.gameState.lineIndex]][2], 
                   229 - 
                   this.gameState.portraits[this.gameState.speakers[this.gameState.lineIndex]][1] + 
                   this.gameState.portraits[this.gameState.speakers[this.gameState.lineIndex]][3] - 
                   this.gameState.expressionRects[this.gameState.speakers[this.gameState.lineIndex]][this.gameState.expressions[this.gameState.lineIndex]][3], 0);
               }
             }
             
             // The name plate and centred name follow the same layout as the menu cases, here for
             // the current speaker.
             this.graphics.setClip(32, 229 - this.gameState.portraitImages[1].getHeight(), 
               this.gameState.portraitImages[1].getWidth(), this.gameState.portraitImages[1].getHeight());
             this.graphics.drawImage(this.gameState.portraitImages[1], 32, 229 - this.gameState.portraitImages[1].getHeight(), 0);
             this.graphics.setColor(GameData.colors[1]);
             this.graphics.drawString(this.gameState.charNames[this.gameState.speakers[this.gameState.lineIndex]], 32 + (this.gameState.portraitImages[1].getWidth() - this.gameState.charNames[this.gameState.speakers[this.gameState.lineIndex]].length() * this.gameState.charWidth) / 2, 229 - this.gameState.portraitImages[1].getHeight() + (this.gameState.portraitImages[1].getHeight() - this.gameState.lineHeight) / 2, 0);

           }
           
           break;
         
         default: 
           break; }
       }
       break;
     }
   }

   /**
    * Draws two lines centred across the scene area, with vertical spacing (208 - 2 * lineHeight) /
    * 3. With lineHeight 16 the lines sit at y 79 and 153.
    */
   private void drawGameOver()
   {
     String[] names = { "很遗憾", "游戏结束" };
     fillArea(this.gameState.viewX, 21, 176, 208, GameData.colors[1]);
     
     this.graphics.setClip(this.gameState.viewX, 21, 176, 208);
     this.graphics.setColor(GameData.colors[0]);
     for (int i = 0; i < 2; i++)
       this.graphics.drawString(names[i], this.gameState.viewX + (176 - names[i].length() * this.gameState.charWidth) / 2, 21 + (208 - 2 * this.gameState.lineHeight) / 3 * (i + 1) + i * this.gameState.lineHeight, 0);
   }
 
   /**
    * Draws partySize rows at a 29-pixel pitch from y 30. It uses the two-state menuImages[5]
    * trick: every row is shifted up 25 pixels, then the cursor row is redrawn unshifted.
    */
   private void drawPlaceList()
   {
     for (int j = 0; j < this.gameState.partySize; j++)
     {
       this.graphics.setClip(54, 30 + j * 29, 131, 25);
       this.graphics.drawImage(this.gameState.menuImages[5], 54, 30 + j * 29 - 25, 0);
     }
     
     this.graphics.setClip(54, 30 + this.gameState.cursor * 29, 131, 25);
     this.graphics.drawImage(this.gameState.menuImages[5], 54, 30 + this.gameState.cursor * 29, 0);
     
     // Labels are drawn after the highlight, each clipped to the line height at its centred
     // position.
     this.graphics.setColor(GameData.colors[1]);
     for (int j = 0; j < this.gameState.partySize; j++) {
       this.graphics.setClip(54 + (131 - this.gameState.placeNames[j].length() * this.gameState.charWidth) / 2, 30 + j * 29 + (25 - this.gameState.lineHeight) / 2, 131, this.gameState.lineHeight);
       
       this.graphics.drawString(this.gameState.placeNames[j], 54 + (131 - this.gameState.placeNames[j].length() * this.gameState.charWidth) / 2, 30 + j * 29 + (25 - this.gameState.lineHeight) / 2, 0);
     }
   }
   
   /**
    * The clip is left set to the filled rectangle, so later drawing outside it is lost until a
    * caller sets a new clip.
    */
   private void fillArea(int x, int y, int width, int height, int color) {
     this.graphics.setColor(color);
     this.graphics.setClip(x, y, width, height);
     this.graphics.fillRect(x, y, width, height);
   }
   
   // Digits in the text switch the current color instead of being drawn
   private void drawColoredText(String text, int targetX, int targetY, int maxWidth, int maxHeight, int defaultColor, int clipX, int clipY) {
     // A null text draws nothing and leaves the colour and clip unchanged.
     if (text == null) return;
     int lineIndex = 0;
     
     // Text starts 6 pixels right of targetX, and every wrapped line starts there too.
     int currentX = targetX + 6;
     this.graphics.setColor(defaultColor);
     this.graphics.setClip(clipX, clipY, maxWidth, maxHeight);
     
     for (int index = 0; index < text.length(); index++) {
       // The wrap test compares the absolute x with maxWidth - 12, and it runs before every
       // character, including colour digits. For example, with targetX 20 and maxWidth 200, a new
       // line starts once currentX reaches 188.
       if (currentX >= maxWidth - 12) {
         currentX = targetX + 6;
         lineIndex++;
       }
       char currentChar = text.charAt(index);
       if ((index < text.length()) && (currentChar > '/') && (currentChar < ':')) {
         // A digit d switches to GameData.colors[d], so colors must hold an entry for every digit
         // used. The digit itself takes no width.
         this.graphics.setColor(GameData.colors[
           Integer.parseInt(String.valueOf(currentChar))]);
       } else {
         this.graphics.drawChar(currentChar, currentX, 
           targetY + lineIndex * this.gameState.lineHeight - (this.gameState.page - 1) * maxHeight, 0);
         
         // The advance uses the font's real width for this character, not gameState.charWidth.
         currentX += this.gameState.font.charWidth(currentChar);
       }
     }
   }
   
   /**
    * Four 60-pixel tabs are drawn, with the highlight at tab. Labels are centred assuming two
    * characters, and the selected label is redrawn in colors[0].
    */
   private void drawTopBar() {
     // The clip covers only the 26-pixel bar while the tabs are drawn. The attempt icons set their
     // own clip.
     this.graphics.setClip(0, 0, 240, 26);
     
     int i;
     for (i = 0; i < 4; i++) {
       this.graphics.drawImage(this.gameState.menuImages[0], i * 60, 0, 0);
     }
     
     this.graphics.drawImage(this.gameState.menuImages[1], this.gameState.tab * 60, 0, 0);
     
     for (i = 0; i < 4; i++) {
       // All four labels are drawn in colors[1] first, and the selected one is then drawn again
       // over itself.
       this.graphics.setColor(GameData.colors[1]);
       this.graphics.drawString(this.gameState.menuLabels[this.gameState.tabRow][i], i * 60 + (60 - 2 * this.gameState.charWidth) / 2, (26 - this.gameState.lineHeight) / 2, 0);
     }
     
     this.graphics.setColor(GameData.colors[0]);
     this.graphics.drawString(this.gameState.menuLabels[this.gameState.tabRow][this.gameState.tab], this.gameState.tab * 60 + (60 - 2 * this.gameState.charWidth) / 2, (26 - this.gameState.lineHeight) / 2, 0);
     
     // The remaining-attempt icons show only outside free talk while a question is armed, one icon
     // per attempt left.
     if (this.gameState.freeTalking || !this.gameState.questionArmed) return;
     // Icons are 24 pixels apart from x 88 at y 263, each a 16 by 14 clip of imagePointer's first
     // frame.
     for (i = 0; i < this.gameState.attemptsLeft; i++) {
       this.graphics.setClip(88 + i * 24, 263, 16, 14);
       this.graphics.drawImage(this.gameState.imagePointer, 88 + i * 24, 263, 0);
     }
   }
   
   private void drawWrappedText(String text, int x, int y, int width, int height, int color)
   {
     // These counters are bytes, so they hold only -128 to 127.
     byte start = 0;
     byte lineIndex = 0;
     byte count = 0;
     
     this.graphics.setClip(x, y, width, height);
     this.graphics.setColor(color);
     
     // The loop reads gameState.textLength as the end of the text, so that value is taken after
     // screenFlow.setTextLength is called with this text.
     this.screenFlow.setTextLength(text);
     
     // The usable width is rounded down to whole character widths. With width 138 and charWidth 12
     // this gives 132.
     int usable = width / this.gameState.charWidth * this.gameState.charWidth;
     
     while (start != this.gameState.textLength) {
       count = 0;
       int lineWidth = 0;
       
       // Character widths are added one by one until the end of the text or until the running
       // width passes usable. A character that fails the test is not counted.
       while ((start + count != this.gameState.textLength) && 
         ((lineWidth += this.gameState.font.charWidth(text.charAt(start + count))) <= usable))
         count++;
       if (lineWidth > usable) count--;
       
       this.graphics.drawString(text.substring(start, start + count), x, y + lineIndex * 
         this.gameState.lineHeight, 0);
       
       // Each line is lineHeight below the previous one. Lines past the height are cut off by the
       // clip, not stopped by the loop.
       lineIndex++;
       start += count;
     }
   }
   
   private final void fillPattern(int x, int y, int width, int height, int color, int spacing) {
     // spacing is the 0 to 255 density value. With density 8, gap is 4 and one dot is drawn every
     // 4 pixels in each direction. With density 1, gap is 7. Any density of 14 or more gives a gap
     // of 1 or less, which means a solid fill.
     int gap = (16 - spacing) / 2;
     
     this.graphics.setColor(color);
     // The area drawn is always the 176 by 208 rectangle from (x, 21), whatever y, width and
     // height are passed.
     this.graphics.setClip(x, 21, 176, 208);
     
     if (gap <= 1)
       this.graphics.fillRect(x, 21, 176, 208); else
       for (int j = x; j < x + 176; j += gap)
         for (int k = 21; k < 229; k += gap)
           this.graphics.drawLine(j, k, j, k);
   }
 }
