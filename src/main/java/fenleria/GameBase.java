package fenleria;

/**
 * The values that the canvas, the flow and the MIDlet's frame loop share.
 */
public class GameBase {
    // Magnitude of the last key code and its game action; a release sets both to 16777215.
    public static int keyCode = 16777215;
    public static int gameAction = 16777215;
    // Frame counter, advanced once a frame by the MIDlet's loop; paint and update blink on it.
    public static int frameCounter;
}
