package unnamed;

import graphics.BitmapFontAlt;
import graphics.SpriteGroupAlt;
import graphics.TextBoxFont;
import graphics.ThemedTextBoxFont;
import graphics.Renderer;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;
import net.ConnectionManager;

public final class GameCanvas extends Canvas implements PublicKeys {

    public long timerA, clockOffset;
    private static int debugLevel;
    int frameCounter = 0;

    private String serverHost = "203.0.113.10";


    private static int screenWidth, viewHeight, screenHeight, barHeight;
    public boolean active = false;
    private int hoverIndex = -1, hoverSlot = -1;
    private static int cursorX, colorNormal, slotSize;

    public int screenState, subState, subState2;
    private int imageX, imageY;
    private Image backBuffer, backBuffer2;
    private Graphics backGraphics, backGraphics2, activeGraphics;

    private boolean initialized;
    private Image backgroundImage, backImage1, effectImage, iconSheet, iconSheet2, classIcons;
    private String userName = null, password = null;
    private static char[] charBuffer;

    private Image itemImage;

    private ThemedTextBoxFont usernameField = null, passwordField = null;
    private TextBoxFont chatLog = null, deathLabel = null;
    private BitmapFontAlt font;
    private boolean scrollEnabled = false;
    private long lastScrollTime = 0;
    private boolean scrollRight = true;
    private int scrollPos = 0;

    private char[] inputChars = null, passwordChars = null;
    private static boolean loginDisabled, connectLocked, connectFailed, debugDraw, pendingGameLoad;

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("g");

        debugLevel = 0;
        screenWidth = 96;
        viewHeight = 96;
        barHeight = 16;
        cursorX = 150;
        colorNormal = 24;
        slotSize = 32;
        charBuffer = new char[4];
        loginDisabled = false;
        connectLocked = false;
        connectFailed = false;
        debugDraw = false;
        pendingGameLoad = true;
    }

    private int charIndex, pendingDraw, decryptIndex;
    private long pendingTime, bytesDone, bytesTotal;
    private boolean pendingRetry = false;
    private int currentSkill, currentMagic;
    private boolean blockingOverlayA = false, blockingOverlayB = false;
    SpriteGroupAlt drawer = null;

    private TextBoxFont bytesLabel = null;
    String errorText = null;
    private char []blankLine = new char [16], blankLineCopy = new char[16];
    private boolean deferredDraw = false;
    private int expectedSize;
    private byte [] imageBytes;
    private int imageOffset;
    private Hashtable imageCache = new Hashtable();
    private Vector entityVector = new Vector();

    private int checksum;

    // Shows the menu entries that apply to the given state and focuses the first shown one
    private boolean drawConnectState(Bonus connectState) {
        if(connectState == null) {
            return false;
        }

        boolean ret = false;
        pendingDraw = -1;

        if(connectState.bonusY > -2) {
            Renderer.setChildState(drawer, null, 5, false, false);
            pendingDraw = 5;
            ret = true;
        }
        else {
            Renderer.setChildState(drawer, 5, false, false);
        }

        if(connectState.radius == 0) {
            Renderer.setChildState(drawer, 2, false, false);
            if (connectState.bonusX > 0 || (connectState.bonusX == -1 && connectState.timer*10 <= currentSkill && connectState.value*10 <= currentMagic))
            {
                Renderer.setChildState(drawer, null, 0, false, false);
                Renderer.setChildState(drawer, 1, false, false);

                pendingDraw = 0;
                ret = true;
            }
            else
            {
                if (connectState.bonusX == -2 && connectState.timer*10 <= currentSkill && connectState.value*10 <= currentMagic)
                {
                    Renderer.setChildState(drawer, 0, false, false);
                    Renderer.setChildState(drawer, null, 1, false, false);

                    pendingDraw = 1;
                    ret = true;
                }

                else
                {
                    Renderer.setChildState(drawer, 0, false, false);
                    Renderer.setChildState(drawer, 1, false, false);
                }
            }
        }
        else {
            Renderer.setChildState(drawer, 0, false, false);
            Renderer.setChildState(drawer, 1, false, false);

            Renderer.setChildState(drawer, null, 2, false, false);
            pendingDraw = 2;
            ret = true;
        }

        if(connectState.bonusY < 0) {
            Renderer.setChildState(drawer, 3, false, false);
            Renderer.setChildState(drawer, 4, false, false);
        }
        else {
            if (connectState.variant == 0) {
                Renderer.setChildState(drawer, null, 3, false, false);
                Renderer.setChildState(drawer, 4, false, false);
                if(pendingDraw == -1) {
                    pendingDraw = 3;
                }
                ret = true;
            }
            else {
                Renderer.setChildState(drawer, 3, false, false);
                Renderer.setChildState(drawer, null, 4, false, false);
                if(pendingDraw == -1) {
                    pendingDraw = 4;
                }
                ret = true;
            }
        }

        Renderer.setChildState(drawer, null, 6, false, false);

        if(pendingDraw != -1) {
            Renderer.setChildFocus(drawer, pendingDraw);
        }

        return ret;
    }

    private void prepareScreen() {

        if (backBuffer == null) {
            imageX = (getWidth() - screenWidth) / 2;
            imageY = (getHeight() - screenHeight) / 2;

            if (!deferredDraw) {
                backBuffer = Image.createImage(screenWidth, screenHeight);
                backGraphics = backBuffer.getGraphics();
                activeGraphics = backGraphics;

                backBuffer2 = Image.createImage(screenWidth, screenHeight);
                backGraphics2 = backBuffer2.getGraphics();
            }

            if (screenWidth  < 176) {
                scrollEnabled = true;
            }
        }

        System.gc();

        try {
            switch (screenState) {
                case 0:
                    backgroundImage = CalraRel.createImage("/intro.png", "g");
                    break;

                case 1:
                    backgroundImage = null;
                    System.gc();
                    break;

                case 9:
                    clearScreen();
                    break;

                case 11:
                    classIcons = CalraRel.createImage("/players.png", "g");
                    break;

                case 17:
                    if(itemImage == null) {
                        itemImage = CalraRel.createImage("/items.png", "g");
                    }
                    if(effectImage == null) {
                        effectImage = CalraRel.createImage("/ingame.png", "g");
                    }
                    if(iconSheet == null) {
                        iconSheet = CalraRel.createImage("/menu.png", "g");
                    }
                    if(iconSheet2 == null) {
                        iconSheet2 = CalraRel.createImage("/quest.png", "g");
                    }
                    createBackground();
                    break;
            }
        } catch (IOException e) {
            if (GameCanvas.debugLevel > 0) {
                CalraRel.out.println(e);
            }
        }

        if (GameCanvas.debugLevel > 0) {
            CalraRel.out.println("Memory: " + Runtime.getRuntime().freeMemory() + " bytes");
        }
    }

    private synchronized void connect() {
        if (!connectLocked && !connectFailed) {
            if (GameCanvas.debugLevel > 0) {
                CalraRel.out.println("connecting to: " + serverHost);
            }
            ConnectionManager.connect(serverHost, 2);
        }
    }

    public final void disconnect() {
        if (ConnectionManager.isConnected()) {
            ConnectionManager.disconnect();
        }
        connectLocked = false;
    }

    private void showError(String content, int type, int unsavedPtr) {
        if (subState == 50) {
            errorText = new String(deathLabel.text);
        }
        Renderer.setText(deathLabel, content, false);
        Renderer.setBounds(deathLabel, 0, 0, screenWidth, screenHeight);
        subState = 50;
        hoverIndex = type;
        hoverSlot = unsavedPtr;
        blockingOverlayB = true;
    }

    private void showInfo(String content) {
        Renderer.setText(deathLabel, content, false);
        Renderer.setBounds(deathLabel, 0, 0, screenWidth, screenHeight);
        blockingOverlayA = true;
    }

    private void appendMessage(String text) {
        if (subState2 != 5) {
            if (text == null) {
                text = "-UNKNOWN MESSAGE-";
            }

            subState2 = 1;
            Renderer.setText(deathLabel, text, false);
            if (deathLabel.width > screenWidth) {
                deathLabel.width = screenWidth;
                deathLabel.yOffset += 2 * font.charHeight;
                Renderer.reflow(deathLabel);
                Renderer.setFont(deathLabel, font);
                Renderer.appendText(deathLabel, text);
            }
            Renderer.setBounds(deathLabel, 0, 0, screenWidth, screenHeight);
        }
    }

    private void setPendingAction(String str, long delay, byte n) {
        Renderer.appendText(chatLog, str);
        pendingTime = delay;
        if (n == 1) {
            pendingRetry = true;
        }
        else {
            pendingRetry = false;
        }
    }

    public final boolean validateLogin() {
        userName = null;
        password = null;
        boolean isValid = true;
        inputChars = Renderer.getChars(usernameField);
        passwordChars = Renderer.getChars(passwordField);

        // Validate username & password
        if (inputChars != null && inputChars.length >= 4) {
            if (hasInvalidChars(inputChars)) {
                showError("Username contains invalid characters", -1, -1);
                isValid = false;
            }
            else
            {
                if (passwordChars != null && passwordChars.length >= 4) {
                    if (hasInvalidChars(passwordChars)) {
                        showError("Password contains invalid characters", -1, -1);
                        isValid = false;
                    }
                }
                else {
                    showError("Password too short\nMin. 4 characters", -1, -1);
                    isValid = false;
                }
            }
        }
        else {
            showError("Username too short\nMin. 4 characters", -1, -1);
            isValid = false;
        }

        // Enforce minimum length
        if (isValid)
        {
            userName = new String(inputChars);
            userName = userName.trim();
            password = new String(passwordChars);
            password = password.trim();
            if (userName.length() < 4) {
                showError("Username too short\nMin. 4 characters", -1, -1);
                isValid = false;
            }
            else {
                if (password.length() < 4) {
                    showError("Password too short\nMin. 4 characters", -1, -1);
                    isValid = false;
                }
            }
            inputChars = null;
            passwordChars = null;
            return isValid;
        }
        return false;
    }

    private boolean hasInvalidChars(char[] str)
    {
        if (str == null) { return true; }
        String inputStr = new String(str);
        inputStr = inputStr.trim();
        if (inputStr == null || inputStr.length() == 0) { return false; }
        char[] c = inputStr.toCharArray();
        charIndex = 0;
        for (; charIndex < c.length; ++charIndex) {
            if (!(
                    (c[charIndex] >= 'a' && c[charIndex] <= 'z') ||
                    (c[charIndex] >= 'A' && c[charIndex] <= 'Z') ||
                    (c[charIndex] >= '0' && c[charIndex] <= '9') ||
                    (c[charIndex] == '_')
            )) {
                return true;
            }
        }
        return false;
    }

    private void resetTimer() {
        lastScrollTime = timerA;
        scrollRight = true;
        scrollPos = 0;
    }

    private void writeDigits(char[] target, int value, int i, int targetI) {
        for (; targetI >= i; --targetI) {
            target[targetI] = (char)('0' + value % 10);
            value /= 10;
        }
    }

    // Writes the number right-aligned into target[x..i], padding the left side from blankLineCopy
    private void writeNumber(char[] target, int value, int x, int i, boolean html) {
        int targetI = i - x + 1;
        int targetLen = targetI;
        --targetI;
        int count = 1;
        if (html) {
            blankLine[targetI] = (char)('0' + value % 10);
            --targetI;
            blankLine[targetI] = '.';
            --targetI;
            value /= 10;
            count = 3;
        }
        for (; targetI >= 0; --targetI) {
            blankLine[targetI] = (char)('0' + value % 10);
            value /= 10;
            if (value == 0) {
                break;
            }
            ++count;
        }
        int offset = targetLen - count;
        if (offset > 0)
            System.arraycopy(blankLineCopy, 0, target, i - offset + 1, offset);
        if (count > 0)
            System.arraycopy(blankLine, offset, target, x, count);
    }

    private void writeLongDigits(char[] x, long txt, int i, int targetI) {
        for (; targetI >= i; --targetI) {
            x[targetI] = (char)('0' + txt % 10);
            txt /= 10;
        }
    }

    private void writeTimestamp() {
        writeLongDigits(bytesLabel.text, bytesDone + bytesTotal + ConnectionManager.getSentBytes(), 6, 15);
    }


    // Requests the image and collects its header and data packets until it is complete; other packets are handled as usual
    private Image loadImage(String path, boolean forceLoad) {
        byte [] receiveBuffer;
        Image ret = null;

        if (!imageCache.containsKey(path)) {
            sendChatMessage(path);
            while (true) {
                receiveBuffer = net.ConnectionManager.receive();
                if (receiveBuffer != null) {
                    if (receiveBuffer[1] == 'a') {
                        if (receiveBuffer[2] == 'i' && receiveBuffer[3] == 'l') {
                            bytesDone += receiveBuffer[0];
                            int announcedSize = readShort(receiveBuffer[4], receiveBuffer[5]);
                            if (announcedSize > 0) {
                                expectedSize = announcedSize;
                                imageBytes = new byte[expectedSize];
                                imageOffset = 0;
                            }
                        }
                    }
                    else if (receiveBuffer[0] == 0 && receiveBuffer[3] == 'a' && receiveBuffer[4] == 'c' && receiveBuffer[5] == 'i') {
                        int packetSize = readShort(receiveBuffer[1], receiveBuffer[2]) - 6;
                        if (imageBytes != null && packetSize >= 0
                                && packetSize <= receiveBuffer.length - 6
                                && packetSize <= imageBytes.length - imageOffset) {
                            System.arraycopy(receiveBuffer, 6, imageBytes, imageOffset, packetSize);
                            imageOffset += packetSize;
                            if (imageOffset + 1 >= expectedSize) {
                                ret = Image.createImage(imageBytes, 0, expectedSize);
                            }
                            bytesDone += packetSize + 6;
                        }
                    }
                    else {
                        processMessage(receiveBuffer);
                    }
                }
                try {
                    Thread.sleep(15L);
                } catch (Exception e) {
                    // Do nothing
                }
                if (ret != null) { break; }
            }

            if (!imageCache.containsKey(path)) {
                entityVector.insertElementAt(path, 0);
                imageCache.put(path, ret);
                if (imageCache.size() > 14) {
                    String r = (String)entityVector.lastElement();
                    entityVector.removeElement(r);
                    imageCache.remove(r);
                }
            }
        }
        else {
            ret = (Image)imageCache.get(path);
        }

        return ret;
    }

    // XORs the bytes alternately with the high and the low byte of the key
    private void decryptPacket(byte[] receiveBuffer) {
        for (decryptIndex = 0; decryptIndex < receiveBuffer.length; ++decryptIndex) {
            receiveBuffer[decryptIndex] = (byte)(receiveBuffer[decryptIndex] ^ (checksum >> 8));
            ++decryptIndex;
            if (decryptIndex < receiveBuffer.length) {
                receiveBuffer[decryptIndex] = (byte)(receiveBuffer[decryptIndex] ^ checksum);
            }
        }
    }
}
