package fenleria;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: a start list (new game, and continue while store "GI" holds a game), the frame loop
 * of the game it starts, and the music.
 */
public final class MOGI extends MIDlet implements CommandListener, Runnable {
    public boolean musicPlaying = true;
    private Player player;
    private List list;
    private GameCanvas canvas;
    private final Command exit = new Command("退出", Command.EXIT, 1);

    protected void startApp() {
        if (list == null) {
            // The sound choice that apply() kept; music is on by default.
            try {
                RecordStore store = RecordStore.openRecordStore("sound", false);
                musicPlaying = store.getRecord(1)[0] == 1;
                store.closeRecordStore();
            } catch (Exception e) {
            }
            if (musicPlaying) {
                play("/sound.mid", -1);
            }
            showList();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        canvas = null;
        stop();
    }

    private void showList() {
        list = new List("MOGI", List.IMPLICIT);
        list.append("新游戏", null);
        if (GameFlowController.savedGame()) {
            list.append("继续游戏", null);
        }
        list.addCommand(exit);
        list.setCommandListener(this);
        Display.getDisplay(this).setCurrent(list);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == exit) {
            destroyApp(true);
            notifyDestroyed();
            return;
        }
        canvas = new GameCanvas(list.getSelectedIndex() == 0, this);
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(this).start();
    }

    /**
     * The frame loop, about ten frames a second, until the game reaches menu 126 (exit, game over,
     * the end); then the start list comes back.
     */
    public void run() {
        GameCanvas game = canvas;
        while (canvas == game && game.gameState.menuIndex != 126) {
            game.refresh();
            GameBase.frameCounter++;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        if (canvas == game) {
            canvas = null;
            showList();
        }
    }

    /**
     * Plays a resource through an MMAPI player; loops -1 repeats it endlessly. Without a sound
     * device nothing plays and the game goes on.
     */
    public void play(String path, int loops) {
        stop();
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    public void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    // Keeps the sound choice for the next start.
    public void apply() {
        byte[] choice = { (byte) (musicPlaying ? 1 : 0) };
        try {
            RecordStore store = RecordStore.openRecordStore("sound", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(choice, 0, 1);
            } else {
                store.setRecord(1, choice, 0, 1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
