import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The status bar over the world, the in-game menu (state 10), the hero panel (state 15), the
 * full-screen scene image page (state 16) and a scrolling text box.
 */
public final class Hud {
    /** First wrapped line drawTextBox shows; drawTextBox keeps it in range. */
    public static int scrollOffset;
    /** The hero panel's tab: 0 attributes, 1 items. Kept while a game runs. */
    public static int selectedTab;
    /** The scene image of the current level ("sm/" + info[16]), null when it has none. */
    public static Image sceneImage;

    private static final String[] MENU = {"Tiếp tục", "Nhân vật", "Bản đồ", "Lưu game", "Về menu chính"};
    private static final String[] TABS = {"Thuộc tính", "Vật phẩm"};
    private static final int STATUS_TOP = 240 - 2 * (FontInfo.lineHeight + 3) - 4;

    private static int menuIndex;
    private static short[] menuBox;
    private static int panelScroll;
    private static int pageFrames;

    /** Text last wrapped by drawTextBox, its width and its lines. */
    private static String wrappedText;
    private static int wrappedWidth;
    private static Vector wrappedLines;

    public static void init() {
        scrollOffset = 0;
        selectedTab = 0;
        sceneImage = null;
        menuIndex = 0;
    }

    /**
     * The hero's level, HP, MP, experience and money at the bottom of the screen, and the HP of
     * the enemy hit last at the top. Drawn only on levels that show the HUD.
     */
    public static void paintStatus(Graphics g) {
        Hero2 hero = MainCanvas.hero;
        if (hero == null || hero.attributes == null || !MainCanvas.isHudLevel()) {
            return;
        }
        short[] a = hero.attributes;
        int row = FontInfo.lineHeight + 3;
        int y = STATUS_TOP;
        Util.fillAlphaRect(g, 0, y, 320, 240 - y, 0x80000000);
        y += 3;
        TextRenderer.drawText(g, "Cấp " + a[12], 4, y, Graphics.LEFT | Graphics.TOP, 0xf0f000);
        paintBar(g, 60, y, 124, a[0], a[1], 0xc02020, "HP " + a[0] + "/" + a[1]);
        paintBar(g, 192, y, 124, a[2], a[3], 0x2050d0, "MP " + a[2] + "/" + a[3]);
        y += row;
        if (MainCanvas.gameState == 3) {
            TextRenderer.drawText(g, "Menu", 4, y, Graphics.LEFT | Graphics.TOP, 0xffffff);
        }
        paintBar(g, 60, y, 124, hero.experience, a[11], 0x20a040, "KN " + hero.experience + "/" + a[11]);
        TextRenderer.drawText(g, "Tiền " + hero.money, 192, y, Graphics.LEFT | Graphics.TOP, 0xf0d000);

        int slot = Fighter.lastHitSlot;
        Fighter[] actors = MainCanvas.actors;
        if (slot > 0 && actors != null && slot < actors.length && actors[slot] != null) {
            Fighter enemy = actors[slot];
            if (!enemy.hasFlag(128) && enemy.attributes != null && enemy.attributes.length > 12) {
                Util.fillAlphaRect(g, 70, 2, 180, row + 4, 0x80000000);
                TextRenderer.drawText(g, "Cấp " + enemy.attributes[12], 74, 4, Graphics.LEFT | Graphics.TOP, 0xffffff);
                paintBar(g, 124, 4, 122, enemy.attributes[0], enemy.attributes[1], 0xc02020,
                        enemy.attributes[0] + "/" + enemy.attributes[1]);
            }
        }
    }

    /** A bar filled by value / max with the label centred on it. */
    private static void paintBar(Graphics g, int x, int y, int w, int value, int max, int rgb, String label) {
        int h = FontInfo.lineHeight;
        g.setColor(0x202020);
        g.fillRect(x, y, w, h);
        if (max > 0) {
            int v = value < 0 ? 0 : value > max ? max : value;
            g.setColor(rgb);
            g.fillRect(x, y, w * v / max, h);
        }
        g.setColor(0xc0c0c0);
        g.drawRect(x, y, w - 1, h - 1);
        TextRenderer.drawText(g, label, x + (w >> 1), y, Graphics.HCENTER | Graphics.TOP, 0xffffff);
    }

    /** Entry of state 10. The cursor starts at the top when the menu is opened from play. */
    public static void openGameMenu() {
        if (MainCanvas.gameState == 3) {
            menuIndex = 0;
        }
        int row = FontInfo.lineHeight + 6;
        short h = (short) (MENU.length * row + 10);
        menuBox = new short[] {100, (short) (120 - (h >> 1)), 120, h};
    }

    /**
     * Up and down move, confirm runs the entry, the right soft key goes back to play. Every entry
     * leaves state 10.
     */
    public static void updateGameMenu() {
        if (KeyState.isPressed(1)) {
            menuIndex = (menuIndex + MENU.length - 1) % MENU.length;
        } else if (KeyState.isPressed(2)) {
            menuIndex = (menuIndex + 1) % MENU.length;
        } else if (KeyState.isPressed(8192)) {
            MainCanvas.setState((byte) 3);
        } else if (KeyState.isPressed(20480)) {
            switch (menuIndex) {
                case 0: // back to play
                    MainCanvas.setState((byte) 3);
                    break;
                case 1: // hero panel
                    MainCanvas.setState((byte) 15);
                    break;
                case 2: // scene image
                    MainCanvas.setState((byte) 16);
                    break;
                case 3: // save, then play on with a short notice
                    MainCanvas.saveGame();
                    MainCanvas.setState((byte) 3);
                    MainCanvas.showToast((byte) 0, "Đã lưu game");
                    break;
                default: // main menu
                    MainCanvas.setState((byte) 1);
                    break;
            }
        }
    }

    public static void paintGameMenu(Graphics g) {
        if (menuBox == null) {
            return;
        }
        Util.fillBox(g, menuBox, 0x95151e4a);
        g.setColor(0x6deeff);
        g.drawRect(menuBox[0], menuBox[1], menuBox[2] - 1, menuBox[3] - 1);
        int row = FontInfo.lineHeight + 6;
        for (int i = 0; i < MENU.length; i++) {
            TextRenderer.drawText(g, MENU[i], 160, menuBox[1] + 8 + i * row, Graphics.HCENTER | Graphics.TOP,
                    i == menuIndex ? 0xff0000 : 0xffffff);
        }
        paintSoftKeys(g, "Chọn", "Trở về");
    }

    /** Exit of state 10. */
    public static void closeGameMenu() {
        menuBox = null;
    }

    /** Entry of state 15: the panel opens at its selected tab, scrolled to the top. */
    public static void openPanel() {
        panelScroll = 0;
    }

    /** Left and right change the tab, up and down scroll, the right soft key goes back to the menu. */
    public static void updatePanel() {
        if (KeyState.isPressed(4)) {
            selectedTab = (selectedTab + TABS.length - 1) % TABS.length;
            panelScroll = 0;
        } else if (KeyState.isPressed(8)) {
            selectedTab = (selectedTab + 1) % TABS.length;
            panelScroll = 0;
        } else if (KeyState.isPressed(1)) {
            if (panelScroll > 0) {
                panelScroll--;
            }
        } else if (KeyState.isPressed(2)) {
            panelScroll++;
        } else if (KeyState.isPressed(8192)) {
            MainCanvas.setState((byte) 10);
        }
    }

    public static void paintPanel(Graphics g) {
        Hero2 hero = MainCanvas.hero;
        int row = FontInfo.lineHeight + 3;
        int top = 6;
        int bottom = STATUS_TOP - 4;
        Util.fillAlphaRect(g, 10, top, 300, bottom - top, 0xc0151e4a);
        g.setColor(0x6deeff);
        g.drawRect(10, top, 299, bottom - top - 1);

        int tabWidth = 300 / TABS.length;
        for (int i = 0; i < TABS.length; i++) {
            TextRenderer.drawText(g, TABS[i], 10 + i * tabWidth + (tabWidth >> 1), top + 3, Graphics.HCENTER | Graphics.TOP,
                    i == selectedTab ? 0xff0000 : 0xffffff);
        }
        g.setColor(0x6deeff);
        g.drawLine(14, top + row + 3, 305, top + row + 3);

        String[] lines = hero == null || hero.attributes == null ? new String[0]
                : selectedTab == 0 ? attributeLines(hero) : itemLines(hero);
        int y = top + row + 7;
        int visible = (bottom - row - 4 - y) / row;
        if (panelScroll > lines.length - visible) {
            panelScroll = Math.max(0, lines.length - visible);
        }
        for (int i = panelScroll; i < lines.length && i < panelScroll + visible; i++) {
            TextRenderer.drawText(g, lines[i], 20, y, Graphics.LEFT | Graphics.TOP, 0xffffff);
            y += row;
        }
        TextRenderer.drawText(g, "Trở về", 306, bottom - 2, Graphics.RIGHT | Graphics.BOTTOM, 0xffffff);
        if (lines.length > visible) {
            TextRenderer.drawText(g, (panelScroll + 1) + "/" + (lines.length - visible + 1), 14, bottom - 2,
                    Graphics.LEFT | Graphics.BOTTOM, 0xcccccc);
        }
    }

    private static String[] attributeLines(Hero2 hero) {
        short[] a = hero.attributes;
        return new String[] {
            "Cấp: " + a[12],
            "HP: " + a[0] + "/" + a[1],
            "MP: " + a[2] + "/" + a[3],
            "Kinh nghiệm: " + hero.experience + "/" + a[11],
            "Tấn công: " + a[4],
            "Phòng thủ: " + a[5],
            "Chí mạng: " + a[8] + "%",
            "Điểm tiềm năng: " + a[22],
            "Tiền: " + hero.money,
            "Hồi sinh: " + Hero2.stockCount
        };
    }

    private static String[] itemLines(Hero2 hero) {
        Vector items = hero.inventory;
        if (items.size() == 0) {
            return new String[] {"Không có vật phẩm"};
        }
        String[] lines = new String[items.size()];
        for (int i = 0; i < lines.length; i++) {
            InventoryItem item = (InventoryItem) items.elementAt(i);
            lines[i] = "Vật phẩm " + item.id + " x" + item.count;
        }
        return lines;
    }

    /** Entry of state 16. */
    public static void openPage() {
        pageFrames = 0;
    }

    /** Confirm or the right soft key goes back to the menu. */
    public static void updatePage() {
        pageFrames++;
        if (KeyState.isPressed(8192) || KeyState.isPressed(20480)) {
            MainCanvas.setState((byte) 10);
        }
    }

    /** The scene image, full screen, with the level name and a blinking mark where the hero is. */
    public static void paintPage(Graphics g) {
        MainCanvas.fillScreen(g, 0);
        int level = MainCanvas.level;
        if (GameText.levelNames != null && level >= 0 && level < GameText.levelNames.length && GameText.levelNames[level] != null) {
            TextRenderer.drawText(g, GameText.levelNames[level], 160, 2, Graphics.HCENTER | Graphics.TOP, 0xf0f000);
        }
        Image image = sceneImage;
        if (image == null) {
            TextRenderer.drawText(g, "Không có bản đồ", 160, 112, Graphics.HCENTER | Graphics.TOP, 0xffffff);
        } else {
            int w = image.getWidth();
            int h = image.getHeight();
            int x = 160 - (w >> 1);
            int y = 120 - (h >> 1);
            g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
            Hero2 hero = MainCanvas.hero;
            int mapW = TileMap.getPixelWidth();
            int mapH = TileMap.getPixelHeight();
            if (hero != null && hero.stats != null && mapW > 0 && mapH > 0 && (pageFrames & 4) == 0) {
                g.setColor(0xff0000);
                g.fillRect(x + hero.stats[8] * w / mapW - 2, y + hero.stats[9] * h / mapH - 2, 5, 5);
            }
        }
        TextRenderer.drawText(g, "Trở về", 320, 240, Graphics.RIGHT | Graphics.BOTTOM, 0xffffff);
    }

    /** Exit of state 16: keys held on the page are dropped. */
    public static void closePage() {
        KeyState.reset();
    }

    /**
     * Wrapped text inside the XYWH box, from line scrollOffset on, clipped to the box. scrollOffset
     * is kept between 0 and the last line that still fills the box.
     */
    public static void drawTextBox(Graphics g, String text, short[] box, int rgb) {
        if (text == null || box == null) {
            return;
        }
        int width = box[2] - 8;
        if (!text.equals(wrappedText) || width != wrappedWidth) {
            wrappedLines = wrap(text, width);
            wrappedText = text;
            wrappedWidth = width;
        }
        int row = FontInfo.lineHeight + 1;
        int visible = Math.max(1, (box[3] - 4) / row);
        int count = wrappedLines.size();
        if (scrollOffset > count - visible) {
            scrollOffset = count - visible;
        }
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
        g.setClip(box[0], box[1], box[2], box[3]);
        for (int i = 0; i < visible && scrollOffset + i < count; i++) {
            TextRenderer.drawText(g, (String) wrappedLines.elementAt(scrollOffset + i), box[0] + 4, box[1] + 2 + i * row,
                    Graphics.LEFT | Graphics.TOP, rgb);
        }
        g.setClip(0, 0, 320, 240);
    }

    /** Splits text into lines no wider than width, at '\n', at spaces, or inside a long word. */
    private static Vector wrap(String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        int n = text.length();
        while (start < n) {
            int end = start;
            int lastSpace = -1;
            while (end < n && text.charAt(end) != '\n') {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                if (FontInfo.font.substringWidth(text, start, end - start + 1) > width && end > start) {
                    break;
                }
                end++;
            }
            if (end < n && text.charAt(end) != '\n' && lastSpace > start) {
                end = lastSpace;
            }
            lines.addElement(text.substring(start, end));
            start = end < n && (text.charAt(end) == '\n' || text.charAt(end) == ' ') ? end + 1 : end;
        }
        return lines;
    }

    /** Labels of the left and right soft keys at the bottom corners. */
    private static void paintSoftKeys(Graphics g, String left, String right) {
        TextRenderer.drawText(g, left, 0, 240, Graphics.LEFT | Graphics.BOTTOM, 0xffffff);
        TextRenderer.drawText(g, right, 320, 240, Graphics.RIGHT | Graphics.BOTTOM, 0xffffff);
    }
}
