package fenleria;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Resource access for GameFlowController. An image pack holds a count, then each PNG's length and
 * bytes (DataInputStream order). A text resource is UTF-8, one string a line, its sections split by
 * a blank line.
 */
public abstract class BaseScreen extends GameBase {
    // Set when a saved game exists; saveGame writes it first.
    protected boolean gameSaved;
    private DataInputStream file;
    private byte[][] pack;

    protected final void loadResource(String path) {
        closeResource();
        try {
            file = new DataInputStream(getClass().getResourceAsStream(path));
            pack = new byte[file.readShort()][];
            for (int i = 0; i < pack.length; i++) {
                pack[i] = new byte[file.readInt()];
                file.readFully(pack[i]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected final Image loadImage(int index) {
        return Image.createImage(pack[index], 0, pack[index].length);
    }

    protected final void closeResource() {
        pack = null;
        try {
            if (file != null) {
                file.close();
            }
        } catch (IOException e) {
        }
        file = null;
    }

    /**
     * Returns one section of a text resource. The file stays open until closeResource.
     */
    protected final String[] loadStrings(String path, int section) {
        closeResource();
        Vector lines = new Vector();
        try {
            file = new DataInputStream(getClass().getResourceAsStream(path));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b = file.read(); b != -1; b = file.read()) {
                if (b != '\n' && b != '\r') {
                    bytes.write(b);
                } else if (b == '\n') {
                    if (bytes.size() == 0) {
                        section--;
                    } else if (section == 0) {
                        lines.addElement(new String(bytes.toByteArray(), "UTF-8"));
                    }
                    bytes.reset();
                }
            }
            if (bytes.size() > 0 && section == 0) {
                lines.addElement(new String(bytes.toByteArray(), "UTF-8"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        String[] strings = new String[lines.size()];
        lines.copyInto(strings);
        return strings;
    }

    /**
     * Fills the area with copies of the panel image.
     */
    public static void drawPanel(Image panel, int x, int y, int width, int height, Graphics g) {
        g.setClip(x, y, width, height);
        for (int i = x; i < x + width; i += panel.getWidth()) {
            for (int j = y; j < y + height; j += panel.getHeight()) {
                g.drawImage(panel, i, j, 0);
            }
        }
    }
}
