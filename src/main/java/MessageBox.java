/*
 * Holds a Graphics, a title, text lines and a visibility flag set by the constructor. The style,
 * selection and dismiss methods have empty bodies, so calling them changes nothing.
 */
import javax.microedition.lcdui.Graphics;

public class MessageBox {

    private Graphics graphics;
    private String title;
    private String lines[];
    private byte style;
    private boolean visible;

    public MessageBox(Graphics g, String title, String[] lines, boolean visible) {
        this.graphics = g;
        this.title = title;
        this.lines = lines;
        this.visible = visible;
    }

    public MessageBox() {
    }

    public void setStyle(int d) {
    }

    public void setSelection(int s) {
    }

    public void dismiss() {
    }
}
