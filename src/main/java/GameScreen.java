import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import sms.SmsSender;

/**
 * The payment screen. Once shown it builds the purchase with SmsBilling, sends its SMS, reports the
 * result to the callback and gives the display back to the game's screen. An invalid configuration
 * or a refused send is a failed payment.
 */
final class GameScreen extends Canvas implements Runnable {
    private final MIDlet midlet;
    private final Displayable returnScreen;
    private final String cpId;
    private final String gameId;
    private final String actionId;
    private final String formId;
    private final int fee;
    private final String title;
    private final String text;
    private String status = "Đang gửi tin nhắn, xin chờ...";
    private GameListener callback;
    private boolean started;

    /** actionId and formId may be null (SmsBilling's defaults); extra is shown under the text. */
    GameScreen(MIDlet midlet, Displayable returnScreen, String cpId, String gameId, String actionId, String formId,
            int fee, String title, String text, String extra) {
        this.midlet = midlet;
        // GameMain.init can run before the canvas it captures is shown (the switch is not
        // immediate); then the screen showing now, the game's canvas, is the one to go back to.
        this.returnScreen = returnScreen != null ? returnScreen : Display.getDisplay(midlet).getCurrent();
        this.cpId = cpId;
        this.gameId = gameId;
        this.actionId = actionId;
        this.formId = formId;
        this.fee = fee;
        this.title = title;
        this.text = extra == null || extra.length() == 0 ? text : text + " " + extra;
        // The whole 320x240 screen, as the game's canvas (a normal canvas is left at the device's default size).
        setFullScreenMode(true);
    }

    void setCallback(GameListener listener) {
        callback = listener;
    }

    /** Sends once, on the first show; a pause and resume does not send again. */
    protected void showNotify() {
        if (!started) {
            started = true;
            new Thread(this).start();
        }
    }

    public void run() {
        boolean success = false;
        try {
            PurchaseInfo info = SmsBilling.createPurchase(cpId, gameId, actionId, formId, fee);
            status = info.getDescription();
            repaint();
            for (int i = 0; i < info.getCount(); i++)
                SmsSender.send(info.getDestination(), info.getContent());
            success = true;
        } catch (Exception e) {
            // SmsBilling's IllegalArgumentException (bad ids or fee, no code for the price) or any
            // other configuration error, and the IOException of a refused send.
            System.out.println("payment failed: " + e);
        }
        if (callback != null) callback.onPurchaseResult(success);
        Display.getDisplay(midlet).setCurrent(returnScreen);
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(FontInfo.font);
        g.setColor(0x00f2fb);
        g.drawString(title, getWidth() / 2, 4, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0xffffff);
        int y = drawWrapped(g, text, 24);
        if (status != null) drawWrapped(g, status, y + FontInfo.lineHeight);
    }

    /** Draws text in lines broken at spaces to fit the width; returns the y below the last line. */
    private int drawWrapped(Graphics g, String s, int y) {
        Font font = g.getFont();
        int width = getWidth() - 8;
        int start = 0;
        while (start < s.length()) {
            int end = s.length();
            while (end > start + 1 && font.substringWidth(s, start, end - start) > width) {
                int space = s.lastIndexOf(' ', end - 1);
                end = space > start ? space : end - 1;
            }
            g.drawString(s.substring(start, end), 4, y, Graphics.LEFT | Graphics.TOP);
            y += FontInfo.lineHeight;
            start = end;
            while (start < s.length() && s.charAt(start) == ' ') start++;
        }
        return y;
    }
}
