import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

final class GameScript extends DataReader {

    public static SpriteSet sceneData;
    public static byte[] scriptData;
    public static boolean cameraMoved = false;
    private static String textFileName = "text.txt";
    private static String backgroundName;
    private static String overlayName;
    private static String sceneName;
    private static String mapName;
    private static int opcode;
    private static int operandMode;
    private static int[] registers = new int[54];
    private static byte[] recordBuffer = new byte[256];
    private static GameScript[] objects;
    private static ScriptSprite[] sprites;
    private static int entityCount;
    private static int spriteCount;
    private static int[] drawQueue;
    private static int queueSize;
    private static int queueIndex;
    private static int sortPasses;
    private static int activeSlot;
    private static int pendingSlot;
    private static int spareSlot;
    private static int[] cachedHashes;
    private static boolean needsReload;

    private int opacity;
    private int tint;
    private int cellW;
    private int cellH;
    private boolean removed;
    private int pc;
    private int loopStart;
    private int flag;
    private int animPos;
    private int animCounter;
    private int lastVisible;
    private int layoutMode;
    private int activeRange;
    private int animKey;
    private int jumpTarget;
    private int frameIndex;
    private int worldX;
    private int worldY;
    private int depthOffset;
    private int boundLeft;
    private int boundRight;
    private int boundTop;
    private int boundBottom;
    private int drawX;
    private int drawY;
    private int fixedX;
    private int fixedY;
    private int subX;
    private int subY;
    private int tileX;
    private int tileY;
    private int[] localVars = new int[27];
    private int targetIndex;
    private int watchIndex;
    private int objectId;
    private boolean mirrorX;
    private boolean lastMirror;
    private int offsetX;
    private int offsetY;

    private GameScript(int pc, int objectId) {
        this.pc = pc;
        cellW = tileWidth;
        cellH = tileHeight;
        targetIndex = -1;
        this.objectId = objectId;
        opacity = 100;
        tint = 0;
    }

    private static boolean loadScript(int scriptId, int objectId) {
        InputStream is = openStream("/allscripts1.bin");
        try {
            is.read();
            is.read();
            is.skip(scriptId * 3);
            int b0 = is.read();
            int b1 = is.read();
            int b2 = is.read();
            int offset = (b0 & 0xff) | (b1 & 0xff) << 8 | (b2 & 0xff) << 16;
            is.skip(offset - 3 - scriptId * 3);
            showProgress(10);
            int scriptLength = DataReader.readInt(is);
            is.skip(1L);
            scriptData = new byte[scriptLength];
            DataReader.readFully(is, scriptData, 0, scriptLength);
            is.close();
            return true;
        } catch (IOException e) {
            try {
                is.close();
            } catch (IOException e2) {
            }
            return false;
        }
    }

    public static boolean initGame() {
        objects = new GameScript[1];
        objects[0] = new GameScript(0, 0);
        loadScript(0, 0);
        DataReader.viewX = 0;
        DataReader.viewY = 0;
        resetState();
        cachedHashes = new int[10];
        for (int i = 0; i < 10; i++) {
            cachedHashes[i] = -1;
        }
        DataReader.init();
        activeSlot = 0;
        pendingSlot = 1;
        spareSlot = 2;
        GameView.needsUpdate = true;
        ensureCanvas();
        return true;
    }

    private static void resetState() {
        spriteCount = 0;
        sprites = new ScriptSprite[60];
        drawQueue = new int[140];
        queueSize = 1;
        entityCount = 1;
        objects = new GameScript[80];
        objects[0] = new GameScript(0, 0);
        drawQueue[0] = 0;
        DataReader.lastHashB = -1;
        DataReader.lastHashA = -1;
    }

    public static void showProgress(int pct) {
        if (!DataReader.progressEnabled) return;
        DataReader.progress = pct;
        CGame.gameView.repaint();
        CGame.gameView.serviceRepaints();
        long end = System.currentTimeMillis() + 10L;
        do {
            Thread.yield();
        } while (System.currentTimeMillis() <= end);
    }

    private static void ensureCanvas() {
        if (GameView.surface == null) {
            PixelBuffer canvas = new PixelBuffer(screenWidth, screenHeight);
            GameView.surface = canvas;
            canvas.color = 0;
            SpriteFrame.setBlend(100, 0);
            GameView.surface.fillRect(0, 0, screenWidth, screenHeight);
        }
    }

    public static void runFrame() {
        int first = 0, second = 0;

        DataReader.tick();
        sortPasses = 0;
        cameraMoved = false;
        GameView.frameNumber++;

        for (queueIndex = 0; queueIndex < queueSize; queueIndex++) {
            int slot = drawQueue[queueIndex];
            if (slot == -9999) {
                continue;
            }
            if (!CGame.active) return;

            if (slot >= 0) {
                if (objects[slot] == null) continue;
                if (objects[slot].removed) {
                    objects[slot] = null;
                    continue;
                }
                int activeRange = objects[slot].activeRange;
                if (activeRange != -1 && objects[slot].worldX != -1 && objects[slot].frameIndex != -1) {
                    int rangeY = 0, rangeX = 0;
                    if (objects[slot].activeRange > 0) {
                        rangeX = activeRange * tileWidth;
                        rangeY = activeRange * tileHeight;
                    }
                    if (objects[slot].boundRight < viewX - rangeX
                            || objects[slot].boundLeft > viewX + viewWidth + rangeX
                            || objects[slot].boundTop > viewY + viewHeight + rangeY
                            || objects[slot].boundBottom < viewY - rangeY) {
                        continue;
                    }
                }
                currentIndex = slot;
                do {
                    boolean done = objects[currentIndex].execute(currentIndex);
                    if (!CGame.active) return;
                    if (done) {
                        objects[slot] = null;
                    }
                } while (currentIndex != -1);

                stackTop = 0;
            } else {
                int slotIdx = ~slot;
                if (sprites[slotIdx] != null) {
                    needsDraw = true;
                    if (sprites[slotIdx].skipFrame) {
                        sprites[slotIdx].skipFrame = false;
                    } else {
                        ScriptSprite spr = sprites[slotIdx];
                        if (sceneActive) {
                            if (spr.boundLeft <= viewX + viewWidth
                                    && spr.boundTop <= viewY + viewHeight
                                    && spr.boundRight >= viewX
                                    && spr.boundBottom >= viewY) {
                                SpriteFrame.setBlend(spr.opacity, spr.tint);
                                DataReader.drawFrame(false, spr.frameId,
                                        spr.drawX - viewX, spr.drawY - viewY);
                            }
                        }
                    }
                }
            }
        }

        if (sortPasses > 99) {
            sortPasses = 9999;
        }
        // Bubble-sort the draw queue by depth, skipping empty entries
        boolean sorted = false;
        for (int passes = 0; passes < sortPasses && !sorted; passes++) {
            sorted = true;
            int newLen = queueSize - 1;
            for (int j = 0; j < newLen; j++) {
                int frame = j;
                while (frame <= newLen) {
                    first = drawQueue[frame];
                    boolean skip = false;
                    if (first >= 0) {
                        if (objects[first] == null) {
                            skip = true;
                            frame++;
                            j++;
                        }
                    } else if (sprites[~first] == null) {
                        skip = true;
                        frame++;
                        j++;
                    }
                    if (!skip) break;
                }
                if (frame > newLen) break;
                int i = frame + 1;
                while (i <= newLen) {
                    second = drawQueue[i];
                    boolean skip = false;
                    if (second >= 0) {
                        if (objects[second] == null) {
                            skip = true;
                            i++;
                            j++;
                        }
                    } else if (sprites[~second] == null) {
                        skip = true;
                        i++;
                        j++;
                    }
                    if (!skip) break;
                }
                if (i > newLen) break;
                int depthLeft, depthRight;
                if (first >= 0) {
                    depthLeft = objects[first].depthOffset + objects[first].worldY;
                } else {
                    depthLeft = sprites[~first].depthTop + sprites[~first].drawY;
                }
                if (second >= 0) {
                    depthRight = objects[second].depthOffset + objects[second].worldY;
                } else {
                    depthRight = sprites[~second].depthTop + sprites[~second].drawY;
                }
                if (depthLeft > depthRight) {
                    drawQueue[frame] = second;
                    drawQueue[i] = first;
                    sorted = false;
                }
            }
        }
        if (!backgroundless && cameraMoved) {
            needsReload = false;
            DataReader.reloadView();
        }
        int swap = activeSlot;
        activeSlot = pendingSlot;
        pendingSlot = swap;
        DataReader.clearSlots(0, 31);
        DataReader.flushLayer(pendingSlot);
    }

    private String readString() {
        StringBuffer sb = new StringBuffer();
        while (scriptData[pc] != 0) {
            sb.append((char) scriptData[pc++]);
        }
        pc++;
        return sb.toString();
    }

    private int readOperand() {
        int operand = scriptData[pc++];
        if ((operandMode & 1) != 0) {
            operand = resolveOperand(operand);
        }
        operandMode >>= 1;
        return operand;
    }

    private int readShort() {
        int operand = scriptData[pc + 1] << 8 | scriptData[pc] & 0xff;
        pc += 2;
        if ((operandMode & 1) != 0) {
            operand = resolveOperand(operand);
        }
        operandMode >>= 1;
        return operand;
    }

    private int resolveOperand(int reg) {
        int idx = reg & 255;
        if (idx < 60) {
            return registers[idx];
        }
        if (idx < 120) {
            return localVars[idx - 60];
        }
        if (idx < 128) {
            return registers[idx - 120 + 46];
        }
        try {
            return objects[targetIndex].localVars[idx - 128];
        } catch (Exception e) {
            return 0;
        }
    }

    private void storeOperand(int reg, int value) {
        int idx = reg & 255;
        if (idx < 60) {
            registers[idx] = value;
            return;
        }
        if (idx < 120) {
            localVars[idx - 60] = value;
            return;
        }
        if (idx < 128) {
            registers[idx - 120 + 46] = value;
            return;
        }
        try {
            objects[targetIndex].localVars[idx - 128] = value;
        } catch (Exception e) {
        }
    }

    private int cellToX(int cell) {
        return cell * cellW << 1;
    }

    private int cellToY(int cell) {
        return cell * cellH << 1;
    }

    private int yToCell(int sy) {
        return (sy >> 1) / cellH;
    }

    private int xToCell(int sx) {
        return (sx >> 1) / cellW;
    }

    private void setFrame(int frame) {
        frameIndex = frame;
        boundLeft = worldX + sceneData.getOffsetX(frameIndex);
        boundTop = worldY + sceneData.getOffsetY(frameIndex);
        boundRight = boundLeft + sceneData.getFrameWidth(frameIndex);
        boundBottom = boundTop + sceneData.getFrameHeight(frameIndex);
    }

    private boolean isOnScreen() {
        lastVisible = 0;
        if (!sceneActive) return false;
        if (layoutMode == 0) {
            drawX = worldX - viewX;
            drawY = worldY - viewY;
            if (boundLeft > viewX + viewWidth) return false;
            if (boundTop > viewY + viewHeight) return false;
            if (boundLeft < viewX && boundRight < viewX) return false;
            if (boundTop < viewY && boundBottom < viewY) return false;
        } else {
            drawX = worldX + offsetX;
            drawY = worldY + offsetY;
        }
        lastVisible = 1;
        return true;
    }

    private void drawCurrent() {
        if (!isOnScreen()) return;
        DataReader.drawFrame(layoutMode != 0, frameIndex, drawX, drawY);
        needsDraw = true;
    }

    private void drawShape(int type, int widthRule, int heightRule, int spriteIndex, int color) {
        boundRight = worldX;
        boundLeft = worldX;
        boundBottom = worldY;
        boundTop = worldY;
        if (type == 4 || type == 3) {
            int tw = DataReader.textWidth(spriteIndex);
            switch (widthRule) {
                case 0: boundRight += tw;
                case 1: boundLeft -= tw >> 1; boundRight += tw >> 1; break;
                case 2: boundLeft -= tw; break;
            }
            int th = DataReader.textHeight(spriteIndex);
            switch (heightRule) {
                case 0: boundBottom += th; boundTop -= th >> 1; boundBottom += th >> 1; break;
                case 1: boundTop -= th >> 1; boundBottom += th >> 1; break;
                case 2: boundTop -= th; break;
            }
        }
        if (!isOnScreen()) return;
        DataReader.drawShapeRaw(layoutMode != 0, type, drawX, drawY,
                widthRule, heightRule, spriteIndex, color);
        needsDraw = true;
    }

    private void drawEffect(int type, int w, int h, int widthRule, int heightRule) {
        if (type == -1 && DataReader.effectsDisabled) return;
        if (type == 8 && w == 0 && h == 0) {
            DataReader.effectX = 0;
            DataReader.effectY = 0;
            DataReader.effectWidth = 0;
            DataReader.effectHeight = 0;
            return;
        }
        int savedX = worldX;
        int savedY = worldY;
        boundLeft = worldX;
        boundRight = worldX;
        boundTop = worldY;
        boundBottom = worldY;
        if (widthRule == 1) boundLeft -= w >> 1;
        else if (widthRule == 2) boundLeft -= w;
        boundRight = boundLeft + w;
        if (heightRule == 1) boundTop -= h >> 1;
        else if (heightRule == 2) boundTop -= h;
        boundBottom = boundTop + h;
        worldX = boundLeft;
        worldY = boundTop;
        boolean visible = isOnScreen();
        worldX = savedX;
        worldY = savedY;
        if (!visible) return;
        DataReader.drawEffectRaw(layoutMode != 0, type, drawX, drawY, w, h);
        needsDraw = true;
    }

    public static void switchScene(PixelBuffer canvas, boolean mode) {
        if (!mode) {
            int tmp = spareSlot;
            spareSlot = activeSlot;
            activeSlot = tmp;
        }
        DataReader.selectLayer(spareSlot);
        DataReader.setScene(canvas, sceneData);
    }

    private static boolean loadSaveRecord() {
        DataReader.loading = true;
        showProgress(0);
        showProgress(5);
        showProgress(10);
        showProgress(15);
        RecordStore store = null;
        int count;
        try {
            store = RecordStore.openRecordStore("Elocom", false);
            count = store.getNumRecords();
        } catch (Exception e) {
            DataReader.loading = false;
            return false;
        }
        if (count == 0) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
            DataReader.loading = false;
            return false;
        } else {
            try {
                store.getRecord(1, recordBuffer, 0);
                showProgress(80);
            } catch (Exception e) {
                try {
                    store.closeRecordStore();
                } catch (Exception e2) {
                }
                DataReader.loading = false;
                return false;
            }
            try {
                if (store != null) store.closeRecordStore();
            } catch (Exception e) {
                DataReader.loading = false;
                return false;
            }
            showProgress(85);
            showProgress(90);
            showProgress(95);
            DataReader.loading = false;
            DataReader.progressEnabled = false;
            return true;
        }
    }

    private static boolean saveRecord() {
        RecordStore store = null;
        DataReader.loading = true;
        showProgress(0);
        showProgress(5);
        showProgress(10);
        showProgress(15);
        boolean ok = false;
        try {
            try {
                RecordStore.deleteRecordStore("Elocom");
            } catch (Exception e) {
            }
            store = RecordStore.openRecordStore("Elocom", true);
            int count = store.getNumRecords();
            if (count > 0) {
                store.setRecord(1, recordBuffer, 0, recordBuffer.length);
            } else {
                store.addRecord(recordBuffer, 0, recordBuffer.length);
            }
            System.err.println("rmssize: " + recordBuffer.length);
            ok = true;
            showProgress(80);
        } catch (Exception e) {
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        showProgress(85);
        showProgress(90);
        showProgress(95);
        DataReader.loading = false;
        DataReader.progressEnabled = false;
        return ok;
    }

    private void spawnObject(int scriptPc, int depth) {
        targetIndex = -1;
        for (int i = 0; i < entityCount; i++) {
            if (objects[i] == null) {
                targetIndex = i;
            }
        }
        if (targetIndex == -1) {
            if (entityCount >= 79) {
                return;
            }
            targetIndex = entityCount;
            drawQueue[entityCount + spriteCount] = targetIndex;
            entityCount++;
        }
        objects[targetIndex] = new GameScript(scriptPc, targetIndex);
        objects[targetIndex].worldX = -1;
        objects[targetIndex].watchIndex = objectId;
        objects[targetIndex].depthOffset = depth;
        enqueue(targetIndex);
    }

    private void enqueue(int entry) {
        // Drop the entry itself and any stale entries before appending it
        for (int i = 0; i < queueSize; i++) {
            int queued = drawQueue[i];
            if (queued == entry || queued >= 0 && objects[queued] == null || queued < 0 && sprites[~queued] == null) {
                int tail = queueSize - i - 1;
                System.arraycopy(drawQueue, i + 1, drawQueue, i, tail);
                drawQueue[--queueSize] = 0;
                if (queueIndex > i) {
                    queueIndex--;
                }
                i--;
            }
        }
        drawQueue[queueSize++] = entry;
        if (entry < 0) {
            int depth = depthOffset + worldY;
            if (sprites[~entry].depthTop + sprites[~entry].drawY < depth) {
                sprites[~entry].skipFrame = true;
            }
        }
    }

    private void runAnimation(boolean pingPong) {
        int minX = 0, maxX = 0, minY = 0, maxY = 0;
        int baseFrame = readOperand();
        int frameCount = readOperand();
        int frameSpan = readOperand();
        boolean drawn = false;
        boolean reverse = false;
        int delay;
        if ((delay = readOperand()) < 0) {
            reverse = true;
            delay = -delay;
        }
        if (pingPong) reverse = mirrorX;
        if (baseFrame != animKey || lastMirror != reverse || animCounter <= 0) {
            animCounter = delay;
            if (baseFrame != animKey || lastMirror != reverse) {
                animPos = reverse ? (short) ((frameCount - 1) * frameSpan) : 0;
            }
        }
        lastMirror = reverse;
        int bitmask = readOperand();
        animKey = baseFrame;
        int base = animPos + baseFrame;
        animCounter--;
        if (animCounter == 0) {
            if (reverse) animPos -= frameSpan;
            else animPos += frameSpan;
        }
        if (animPos >= frameCount * frameSpan) {
            if (pingPong) {
                mirrorX = !mirrorX;
                animPos = (frameCount - 1) * frameSpan;
            } else {
                animPos = 0;
            }
        }
        if (animPos < 0) {
            if (pingPong) {
                mirrorX = !mirrorX;
                animPos = frameSpan;
            } else {
                animPos = (frameCount - 1) * frameSpan;
            }
        }
        // Each set bit of the mask draws one layer of the frame group
        for (int n = 0; n < frameSpan; n++) {
            if ((bitmask & 1) == 1) {
                setFrame(base);
                drawCurrent();
                if (!drawn) {
                    minX = boundLeft;
                    maxX = boundRight;
                    minY = boundTop;
                    maxY = boundBottom;
                    drawn = true;
                } else {
                    if (minX > boundLeft) minX = boundLeft;
                    if (maxX < boundRight) maxX = boundRight;
                    if (minY > boundTop) minY = boundTop;
                    if (maxY < boundBottom) maxY = boundBottom;
                }
            }
            base++;
            bitmask >>>= 1;
        }
        boundLeft = minX;
        boundRight = maxX;
        boundTop = minY;
        boundBottom = maxY;
    }

    private boolean execute(int index) {
        try {
            currentIndex = -1;
            SpriteFrame.setBlend(opacity, tint);
            while (true) {
                // Top two bits select how the operands are read, the rest is the opcode
                opcode = scriptData[pc++];
                operandMode = ((opcode & 0xc0) >> 6);
                opcode &= 63;
                if (operandMode == 1) operandMode = -1;
                else if (operandMode == 2) operandMode = scriptData[pc++] & 0xff;
                switch (opcode) {
                    case 0: {
                        storeOperand(scriptData[pc++], operandMode != 0 ? resolveOperand(scriptData[pc++]) : scriptData[pc++]);
                        break;
                    }
                    case 1: {
                        int value = scriptData[pc++];
                        if (operandMode != 0) value = resolveOperand(value);
                        byte jump = scriptData[pc];
                        if (flag == value) {
                            pc += jump;
                            jumpTarget = pc;
                            break;
                        }
                        pc++;
                        break;
                    }
                    case 2: {
                        int value = scriptData[pc++];
                        if (operandMode != 0) value = resolveOperand(value);
                        byte jump = scriptData[pc];
                        if (flag != value) {
                            pc += jump;
                            jumpTarget = pc;
                            break;
                        }
                        pc++;
                        break;
                    }
                    case 3: {
                        int reg = scriptData[pc++];
                        storeOperand(reg, readShort());
                        break;
                    }
                    case 4: {
                        int off = scriptData[pc] & 255;
                        if (operandMode != 0) off = -off;
                        pc += off;
                        jumpTarget = pc;
                        break;
                    }
                    case 5: {
                        jumpTarget = readShort() & 0xffff;
                        pc = jumpTarget;
                        break;
                    }
                    case 6: {
                        if (resolveOperand(scriptData[pc++]) == (operandMode != 0 ? resolveOperand(scriptData[pc++]) : scriptData[pc++])) {
                            flag = 1;
                        } else {
                            flag = 0;
                        }
                        break;
                    }
                    case 7: {
                        jumpTarget = readShort() & 0xffff;
                        int caller = objectId;
                        callStack[stackTop++] = objectId;
                        int ep = objects[caller].pc;
                        callStack[stackTop++] = ep >> 8;
                        callStack[stackTop++] = ep;
                        objects[caller].pc = jumpTarget;
                        if (caller != objectId) {
                            currentIndex = caller;
                        }
                        break;
                    }
                    case 8: {
                        flag = scriptData[pc++];
                        if (operandMode != 0) flag = resolveOperand(flag);
                        break;
                    }
                    case 9: {
                        int dx = readOperand();
                        int dy = readOperand();
                        if (dx != 0) fixedX += cellToX(dx);
                        if (dy != 0) fixedY += cellToY(dy);
                        int oldX = worldX;
                        worldX = fixedX >> 7;
                        int movedX = oldX - worldX;
                        int oldY = worldY;
                        worldY = fixedY >> 7;
                        int movedY = oldY - worldY;
                        boundLeft -= movedX;
                        boundRight -= movedX;
                        boundTop -= movedY;
                        boundBottom -= movedY;
                        subX -= movedX;
                        while (subX < 0) {
                            subX += cellW;
                            tileX--;
                        }
                        while (subX >= cellW) {
                            subX -= cellW;
                            tileX++;
                        }
                        subY -= movedY;
                        while (subY < 0) {
                            subY += cellH;
                            tileY--;
                        }
                        while (subY >= cellH) {
                            subY -= cellH;
                            tileY++;
                        }
                        break;
                    }
                    case 10: {
                        byte reg = scriptData[pc++];
                        flag = resolveOperand(reg) + (operandMode != 0 ? resolveOperand(scriptData[pc++]) : scriptData[pc++]);
                        storeOperand(reg, flag);
                        break;
                    }
                    case 11: {
                        int reg = scriptData[pc++];
                        flag = resolveOperand(reg) + 1;
                        storeOperand(reg, flag);
                        break;
                    }
                    case 12: {
                        byte reg = scriptData[pc++];
                        flag = resolveOperand(reg) - (operandMode != 0 ? resolveOperand(scriptData[pc++]) : scriptData[pc++]);
                        storeOperand(reg, flag);
                        break;
                    }
                    case 13: {
                        pc = loopStart;
                        break;
                    }
                    case 14: {
                        if (resolveOperand(scriptData[pc++]) < (operandMode != 0 ? resolveOperand(scriptData[pc++]) : scriptData[pc++])) {
                            flag = 1;
                        } else {
                            flag = 0;
                        }
                        break;
                    }
                    case 15: {
                        stackTop--;
                        int low = callStack[stackTop--] & 0xff;
                        int returnPc = low | (callStack[stackTop--] & 0xff) << 8;
                        int caller = callStack[stackTop];
                        objects[objectId].pc = returnPc & 0xffff;
                        if (caller != objectId) {
                            currentIndex = caller;
                            return false;
                        }
                        break;
                    }
                    case 16: {
                        if (resolveOperand(scriptData[pc++]) > (operandMode != 0 ? resolveOperand(scriptData[pc++]) : scriptData[pc++])) {
                            flag = 1;
                        } else {
                            flag = 0;
                        }
                        break;
                    }
                    case 17: {
                        return false;
                    }
                    case 18: {
                        int px = readOperand();
                        int py = readOperand();
                        int align = readOperand() & 0xff;
                        switch (align & 3) {
                            case 1:
                                if (layoutMode == 0) {
                                    px += viewWidth >> 1;
                                } else {
                                    px += screenWidth >> 1;
                                }
                                break;
                            case 2:
                            case 3:
                                if (layoutMode == 0) {
                                    px += viewWidth;
                                } else {
                                    px += screenWidth;
                                }
                                break;
                            default:
                                break;
                        }
                        switch (align & 0xc) {
                            case 4:
                                if (layoutMode == 0) {
                                    py += viewHeight >> 1;
                                } else {
                                    py += screenHeight >> 1;
                                }
                                break;
                            case 8:
                            case 12:
                                if (layoutMode == 0) {
                                    py += viewHeight;
                                } else {
                                    py += screenHeight;
                                }
                                break;
                            default:
                                break;
                        }
                        if (layoutMode == 0) {
                            px += viewX;
                            py += viewY;
                        }
                        worldX = px - offsetX;
                        worldY = py - offsetY;
                        fixedX = worldX << 7;
                        fixedY = worldY << 7;
                        if (cellW > 0 && cellH > 0) {
                            tileX = worldX / cellW;
                            tileY = worldY / cellH;
                            subX = worldX % cellW;
                            subY = worldY % cellH;
                        }
                        break;
                    }
                    case 19: {
                        int slotIndex = readOperand();
                        jumpTarget = readShort() & 0xffff;
                        if (slotIndex < 0) {
                            if (GameView.slotFlags[-slotIndex] == 0) pc = jumpTarget;
                        } else if (GameView.slotFlags[slotIndex] != 0) {
                            pc = jumpTarget;
                            GameView.slotFlags[slotIndex] = 0;
                        }
                        break;
                    }
                    case 20: {
                        int reg = scriptData[pc++];
                        flag = resolveOperand(reg) - 1;
                        storeOperand(reg, flag);
                        break;
                    }
                    case 21: {
                        storeOperand(scriptData[pc++], flag);
                        break;
                    }
                    case 22: {
                        loopStart = pc;
                        break;
                    }
                    case 23: {
                        byte reg = scriptData[pc++];
                        storeOperand(reg, resolveOperand(reg) * (operandMode != 0 ? resolveOperand(scriptData[pc++]) : scriptData[pc++]));
                        break;
                    }
                    case 24: {
                        int reg = scriptData[pc++];
                        int divisor = scriptData[pc++];
                        if (operandMode != 0) divisor = resolveOperand(divisor);
                        if (divisor == 0) break;
                        storeOperand(reg, resolveOperand(reg) / divisor);
                        break;
                    }
                    case 25: {
                        int frame = operandMode != 0 ? resolveOperand(scriptData[pc++]) : scriptData[pc++];
                        setFrame(frame);
                        drawCurrent();
                        break;
                    }
                    case 26: {
                        int frame = operandMode != 0 ? resolveOperand(scriptData[pc++]) : scriptData[pc++];
                        setFrame(frame);
                        drawCurrent();
                        return false;
                    }
                    case 27: {
                        int spriteIndex = readOperand() - 2;
                        drawShape(3, readOperand(), readOperand(), spriteIndex, -32768);
                        break;
                    }
                    case 28: {
                        byte reg = scriptData[pc++];
                        int table = readShort() & 0xffff;
                        int idx = readOperand() << 1;
                        storeOperand(reg, (scriptData[table + idx] & 255) + (scriptData[table + idx + 1] << 8));
                        break;
                    }
                    case 29: {
                        byte reg = scriptData[pc++];
                        int table = readShort() & 0xffff;
                        int idx = readOperand();
                        storeOperand(reg, scriptData[table + idx]);
                        break;
                    }
                    case 30: {
                        byte reg = scriptData[pc++];
                        storeOperand(reg, resolveOperand(reg) << (operandMode != 0 ? resolveOperand(scriptData[pc++]) : scriptData[pc++]));
                        break;
                    }
                    case 31: {
                        byte reg = scriptData[pc++];
                        storeOperand(reg, resolveOperand(reg) >> (operandMode != 0 ? resolveOperand(scriptData[pc++]) : scriptData[pc++]));
                        break;
                    }
                    case 32: {
                        DataReader.fillR = readOperand() & 255;
                        DataReader.fillG = readOperand() & 255;
                        DataReader.fillB = readOperand() & 255;
                        break;
                    }
                    case 33: {
                        int kind = readShort();
                        int widthUnits = readShort();
                        int width = cellToX(widthUnits) >> 7;
                        if (width == 0 && widthUnits > 0) width = 1;
                        int heightUnits = readShort();
                        int height = cellToY(heightUnits) >> 7;
                        if (height == 0 && heightUnits > 0) height = 1;
                        int widthRule = readShort();
                        int heightRule = readShort();
                        int type;
                        if (kind == 0) {
                            type = 7;
                        } else {
                            type = 6;
                        }
                        if (height != 0 && width != 0) {
                            drawEffect(type, width, height, widthRule, heightRule);
                        }
                        break;
                    }
                    case 34: {
                        tileX = readShort();
                        tileY = readShort();
                        frameIndex = -1;
                        subX = cellW >> 1;
                        worldX = tileX * cellW + subX;
                        fixedX = worldX << 7;
                        subY = cellH >> 1;
                        worldY = tileY * cellH + subY;
                        fixedY = worldY << 7;
                        break;
                    }
                    case 35: {
                        frameIndex = -1;
                        fixedX = cellToX(readShort());
                        fixedY = cellToY(readShort());
                        worldX = fixedX >> 7;
                        worldY = fixedY >> 7;
                        tileX = worldX / cellW;
                        tileY = worldY / cellH;
                        subX = worldX - tileX * cellW;
                        subY = worldY - tileY * cellH;
                        break;
                    }
                    case 36: {
                        opacity = readOperand();
                        tint = readOperand();
                        SpriteFrame.setBlend(opacity, tint);
                        break;
                    }
                    case 37: {
                        int value = readOperand();
                        int min = readShort();
                        int max = readShort();
                        int base = pc;
                        if (value >= min && value <= max) {
                            pc += ((value - min) << 1) + 2;
                            pc = base + readShort();
                            jumpTarget = pc;
                        } else {
                            pc = base + readShort();
                        }
                        break;
                    }
                    case 39: {
                        int value = readOperand();
                        int table = readShort() & 0xffff;
                        int idx = readOperand() << 1;
                        scriptData[table + idx] = (byte) value;
                        scriptData[table + idx + 1] = (byte) (value >> 8);
                        break;
                    }
                    case 40: {
                        storeOperand(scriptData[pc++], (readOperand() << 6) / cellH);
                        break;
                    }
                    case 41: {
                        storeOperand(scriptData[pc++], (readOperand() << 6) / cellW);
                        break;
                    }
                    case 42: {
                        byte reg = scriptData[pc++];
                        int idx = scriptData[pc++] & 255;
                        idx |= (scriptData[pc++] & 255) << 8;
                        idx |= (scriptData[pc++] & 255) << 16;
                        idx |= (scriptData[pc++] & 255) << 24;
                        storeOperand(reg, idx + (pc - 1));
                        break;
                    }
                    case 43: {
                        runAnimation(false);
                        return false;
                    }
                    case 44: {
                        int dx = cellToX(readOperand()) >> 7;
                        int dy = cellToY(readOperand()) >> 7;
                        int frame = readOperand();
                        int anchor = readOperand();
                        if (frame != -1 && anchor != 5) setFrame(frame);
                        int px;
                        int py;
                        switch (anchor) {
                            case 0:
                                px = ((boundLeft + boundRight) >> 1) + dx;
                                py = ((boundTop + boundBottom) >> 1) + dy;
                                break;
                            case 1:
                                px = dx + boundLeft;
                                py = dy + boundBottom;
                                break;
                            case 2:
                                px = dx + boundRight;
                                py = dy + boundBottom;
                                break;
                            case 3:
                                px = ((boundLeft + boundRight) >> 1) + dx;
                                py = dy + boundTop;
                                break;
                            case 4:
                                px = ((boundLeft + boundRight) >> 1) + dx;
                                py = dy + boundBottom;
                                break;
                            case 5:
                                px = dx + worldX;
                                py = dy + worldY;
                                break;
                            default:
                                px = worldX;
                                py = worldY;
                                break;
                        }
                        if (layoutMode != 0) {
                            px += viewX + offsetX;
                            py += viewY + offsetY;
                        }
                        int cell = px / cellW + py / cellH * mapCols;
                        if (cell < walkLength && cell >= 0) {
                            flag = walkMap[cell];
                            break;
                        }
                        flag = 1;
                        break;
                    }
                    case 45: {
                        targetIndex = resolveOperand(scriptData[pc++]);
                        break;
                    }
                    case 46: {
                        int slotIndex = readOperand();
                        jumpTarget = readShort() & 0xffff;
                        if (slotIndex < 0) {
                            if (GameView.slotMarks[-slotIndex] != 0 && GameView.slotMarks[-slotIndex] <= GameView.frameNumber) {
                                break;
                            }
                            pc = jumpTarget;
                            break;
                        }
                        if (GameView.slotMarks[slotIndex] != 0) {
                            pc = jumpTarget;
                            GameView.slotMarks[slotIndex] = 0;
                        }
                        break;
                    }
                    case 48: {
                        mapName = readString();
                        break;
                    }
                    case 49: {
                        int depth = readOperand() << 16;
                        int scriptIndex = readShort() & 65535;
                        spawnObject(scriptIndex, depth);
                        sortPasses = 1000;
                        break;
                    }
                    case 50: {
                        return true;
                    }
                    case 51: {
                        backgroundName = readString();
                        dialogDirty = true;
                        break;
                    }
                    case 52: {
                        CGame.gameView.checkIdent(false);
                        break;
                    }
                    case 53: {
                        spawnObject(readShort() & 65535, 0);
                        break;
                    }
                    case 63: {
                        switch (opcode = 255 & scriptData[pc++]) {
                            case 0: {
                                overlayName = readString();
                                dialogDirty = true;
                                break;
                            }
                            case 1: {
                                layoutMode = readOperand();
                                if (layoutMode != 0) {
                                    activeRange = -1;
                                }
                                switch (layoutMode) {
                                    case 0:
                                        cellW = tileWidth;
                                        cellH = tileHeight;
                                        offsetX = 0;
                                        offsetY = 0;
                                        break;
                                    case 1:
                                        cellW = screenWidth >> 3;
                                        cellH = screenHeight >> 3;
                                        offsetX = (screenWidth - (cellW << 3)) >> 1;
                                        offsetY = (screenHeight - (cellH << 3)) >> 1;
                                        break;
                                    case 2:
                                        cellW = screenWidth >> 4;
                                        cellH = screenHeight >> 4;
                                        offsetX = (screenWidth - (cellW << 4)) >> 1;
                                        offsetY = (screenHeight - (cellH << 4)) >> 1;
                                        break;
                                    case 3:
                                        cellW = screenWidth / 15;
                                        cellH = screenHeight / 15;
                                        offsetX = (screenWidth - (cellW * 15)) >> 1;
                                        offsetY = (screenHeight - (cellH * 15)) >> 1;
                                        break;
                                    case 4:
                                        cellW = tileWidth;
                                        cellH = tileHeight;
                                        offsetX = (screenWidth - tileWidth) >> 1;
                                        offsetY = -tileHeight >> 1;
                                        break;
                                    case 5:
                                        cellW = tileWidth;
                                        cellH = tileHeight;
                                        offsetX = (screenWidth - tileWidth) >> 1;
                                        offsetY = (screenHeight - tileHeight) >> 1;
                                        break;
                                    case 6:
                                        cellW = tileWidth;
                                        cellH = tileHeight;
                                        offsetX = (screenWidth - tileWidth) >> 1;
                                        offsetY = screenHeight - (tileHeight >> 1);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 2: {
                                int value = readOperand();
                                int idx = readOperand();
                                idx <<= 1;
                                recordBuffer[idx++] = (byte) value;
                                recordBuffer[idx] = (byte) (value >> 8);
                                break;
                            }
                            case 3: {
                                byte reg = scriptData[pc++];
                                int idx = readOperand() << 1;
                                storeOperand(reg, (recordBuffer[idx] & 255) + (recordBuffer[idx + 1] << 8));
                                break;
                            }
                            case 4: {
                                activeRange = readOperand();
                                break;
                            }
                            case 5: {
                                int track = readOperand();
                                if (CGame.soundEnabled) {
                                    if (CGame.player == null) {
                                        CGame.player = new Player();
                                    }
                                    CGame.player.play(track);
                                }
                                break;
                            }
                            case 6: {
                                byte reg = scriptData[pc++];
                                flag = (operandMode != 0 ? resolveOperand(scriptData[pc++]) : scriptData[pc++]) == 0 && resolveOperand(reg) == 0 ? 0 : 1;
                                storeOperand(reg, flag);
                                break;
                            }
                            case 7: {
                                byte reg = scriptData[pc++];
                                flag = resolveOperand(reg) == 0 ? 1 : 0;
                                storeOperand(reg, flag);
                                break;
                            }
                            case 8: {
                                byte reg = scriptData[pc++];
                                flag = (operandMode != 0 ? resolveOperand(scriptData[pc++]) : scriptData[pc++]) != 0 && resolveOperand(reg) != 0 ? 1 : 0;
                                storeOperand(reg, flag);
                                break;
                            }
                            case 11: {
                                int level = readOperand();
                                DataReader.marginBottom = 0;
                                DataReader.marginLeft = 0;
                                DataReader.marginRight = 0;
                                DataReader.marginTop = 0;
                                backgroundless = false;
                                DataReader.loading = true;
                                showProgress(0);
                                showProgress(5);
                                if (loadScript(level, 0)) {
                                    cachedHashes[7] = level;
                                    showProgress(20);
                                    GameView.surface = null;
                                    entityCount = 0;
                                    objects = new GameScript[1];
                                    objects[0] = new GameScript(0, 0);
                                    drawQueue = null;
                                    DataReader.spriteSet = null;
                                    if (sceneName != null) {
                                        int spriteHash = sceneName.hashCode();
                                        int textHash = textFileName.hashCode();
                                        if (spriteHash == cachedHashes[2] && textHash == cachedHashes[9]) {
                                            sceneData.loadFrames();
                                        } else {
                                            sceneData = new SpriteSet(sceneName, spriteHash == cachedHashes[2]);
                                            showProgress(40);
                                            if (textData != null && textData.length > 0) {
                                                DataReader.loadText(textFileName);
                                            }
                                            cachedHashes[2] = spriteHash;
                                            cachedHashes[9] = textHash;
                                        }
                                    }
                                    showProgress(80);
                                    needsReload = true;
                                    levelCache = null;
                                    cachedHashes[5] = -1;
                                    cachedHashes[6] = -1;
                                    showProgress(85);
                                    int backgroundHash = -1;
                                    boolean reloadOverlay = false;
                                    int overlayHash = -1;
                                    String mapNameLoad;
                                    if (mapName != null && !mapName.equals("*")) {
                                        mapNameLoad = mapName;
                                    } else {
                                        mapNameLoad = backgroundName;
                                    }
                                    if (backgroundName != null && !backgroundName.equals("*")) {
                                        backgroundHash = backgroundName.hashCode();
                                        backgroundless = false;
                                    } else {
                                        backgroundless = true;
                                    }
                                    if (overlayName != null) {
                                        overlayHash = overlayName.hashCode();
                                    }
                                    if (backgroundHash != cachedHashes[0] || -1 != cachedHashes[8]) {
                                        backgroundFrame = null;
                                        if (!backgroundless) {
                                            backgroundFrame = SpriteFrame.load("/" + backgroundName + ".bmp", true);
                                        }
                                        cachedHashes[0] = backgroundHash;
                                        cachedHashes[8] = -1;
                                        reloadOverlay = true;
                                    }
                                    showProgress(90);
                                    if (!backgroundless) {
                                        if (loadMap(mapNameLoad, 0, 0)) {
                                            resetMap();
                                        }
                                    } else {
                                        tileWidth = 16;
                                        tileHeight = 16;
                                        mapCols = 100;
                                        mapRows = 100;
                                        defaultX = 100;
                                        defaultY = 100;
                                        resetMap();
                                    }
                                    if (overlayName != null && !overlayName.equals("*")) {
                                        if (overlayHash != cachedHashes[1] || reloadOverlay) {
                                            overlayFrame = SpriteFrame.load("/" + overlayName + ".bmp", true);
                                            overlayWidth = overlayFrame.getWidth();
                                        }
                                    } else {
                                        overlayWidth = 0;
                                    }
                                    cachedHashes[1] = overlayHash;
                                    if (backgroundFrame != null && backgroundFrame.getWidth() == 0) {
                                        backgroundFrame = null;
                                    }
                                    showProgress(95);
                                    if (DataReader.spriteSet == null) {
                                        DataReader.clearLayers();
                                    } else {
                                        DataReader.rebuildLayers();
                                    }
                                    showProgress(97);
                                    resetState();
                                    objects[0].activeRange = -1;
                                    sceneActive = false;
                                    needsDraw = false;
                                    ensureCanvas();
                                    DataReader.uiFlag = 65535;
                                    showProgress(100);
                                    backgroundName = null;
                                    DataReader.loading = false;
                                    DataReader.progressEnabled = false;
                                    GameView.inputLockUntil = System.currentTimeMillis() + 200L;
                                    CGame.gameView.checkIdent(false);
                                }
                                return false;
                            }
                            case 13: {
                                int dst = readOperand() - 2;
                                int src = readOperand() - 2;
                                StringBuffer text = new StringBuffer(DataReader.textAt(dst));
                                String line = DataReader.textAt(src);
                                if (!line.equals("|")) {
                                    line = line + "|";
                                }
                                text.append(line);
                                DataReader.setText(dst, text.toString());
                                break;
                            }
                            case 14: {
                                DataReader.lineHeight = operandMode != 0 ? resolveOperand(scriptData[pc++]) : scriptData[pc++];
                                break;
                            }
                            case 15: {
                                targetX = worldX << 7;
                                targetY = worldY << 7;
                                centerCamera();
                                if (cameraMode == 1 || cameraMode == 5) {
                                    if (Math.abs(cameraX - targetX) > viewSpanX << 7 || Math.abs(cameraY - targetY) > viewSpanY << 7 || dialogDirty) {
                                        dialogDirty = true;
                                    }
                                    if (needsReload) {
                                        viewX = targetX - halfWFixed >> 7;
                                        viewY = targetY - halfHFixed >> 7;
                                        cameraMoved = true;
                                        needsReload = false;
                                    }
                                    cameraX = targetX;
                                    cameraY = targetY;
                                }
                                sceneActive = true;
                                break;
                            }
                            case 16: {
                                sceneName = readString();
                                break;
                            }
                            case 17: {
                                int idx = readOperand() - 2;
                                byte widthReg = scriptData[pc++];
                                byte heightReg = scriptData[pc++];
                                storeOperand(widthReg, xToCell(DataReader.textWidth(idx) << 7));
                                storeOperand(heightReg, yToCell(DataReader.textHeight(idx) << 7));
                                break;
                            }
                            case 18: {
                                int expected = readOperand();
                                int address = readShort() & 0xffff;
                                if (flag == expected) {
                                    pc = address;
                                    jumpTarget = pc;
                                }
                                break;
                            }
                            case 19: {
                                int expected = readOperand();
                                int address = readShort() & 0xffff;
                                if (flag != expected) {
                                    pc = address;
                                    jumpTarget = pc;
                                }
                                break;
                            }
                            case 20: {
                                int value = readOperand();
                                int count = readShort();
                                int base = pc;
                                for (int match = 0; match < count; match++) {
                                    if (value == readShort()) {
                                        pc = base + readShort();
                                        jumpTarget = pc;
                                        break;
                                    }
                                    pc += 2;
                                }
                                break;
                            }
                            case 22: {
                                int low = scriptData[pc++] & 255;
                                int offset = low | scriptData[pc] << 8;
                                pc += offset;
                                jumpTarget = pc;
                                break;
                            }
                            case 24: {
                                System.exit(0);
                                CGame.active = false;
                                return true;
                            }
                            case 27: {
                                if (targetIndex < 0) {
                                    int spriteSlot = ~targetIndex;
                                    if (spriteSlot < spriteCount) {
                                        sprites[spriteSlot] = null;
                                    }
                                    break;
                                }
                                if (targetIndex < entityCount + spriteCount && objects[targetIndex] != null) {
                                    objects[targetIndex].removed = true;
                                }
                                break;
                            }
                            case 28: {
                                storeOperand(scriptData[pc++], xToCell(fixedX));
                                break;
                            }
                            case 29: {
                                storeOperand(scriptData[pc++], yToCell(fixedY));
                                break;
                            }
                            case 30: {
                                cameraMode = scriptData[pc++];
                                break;
                            }
                            case 31: {
                                int spriteIndex = readOperand() - 2;
                                int color = readOperand();
                                drawShape(4, readOperand(), readOperand(), spriteIndex, color);
                                break;
                            }
                            case 32: {
                                int color = readOperand();
                                int packed = readOperand() | readOperand() << 4;
                                drawShape(5, readOperand(), readOperand(), packed, color);
                                break;
                            }
                            case 33: {
                                storeOperand(scriptData[pc++], flag = tileX);
                                break;
                            }
                            case 35: {
                                GameView.loadMap(readOperand());
                                break;
                            }
                            case 36: {
                                storeOperand(scriptData[pc++], targetIndex);
                                break;
                            }
                            case 38: {
                                flag = saveRecord() ? 1 : 0;
                                break;
                            }
                            case 39: {
                                flag = loadSaveRecord() ? 1 : 0;
                                break;
                            }
                            case 52: {
                                byte reg = scriptData[pc++];
                                int idx = readOperand() - 2;
                                int pos = readOperand();
                                if (DataReader.textLength(idx) > pos && pos >= 0) {
                                    storeOperand(reg, DataReader.textBuffer[DataReader.textOffsets[idx] + pos]);
                                    break;
                                }
                                storeOperand(reg, 0);
                                break;
                            }
                            case 53: {
                                char ch = (char) readOperand();
                                DataReader.setChar(readOperand() - 2, readOperand(), ch);
                                break;
                            }
                            case 60: {
                                scrollLimitY = readOperand() * tileHeight - halfViewHeight << 7;
                                break;
                            }
                            case 62:
                            case 178: {
                                int cx = readOperand();
                                int cy = readOperand();
                                int shift = 7;
                                if (opcode == 178) shift = 1;
                                targetX = cx * tileWidth << shift;
                                targetY = cy * tileHeight << shift;
                                centerCamera();
                                cameraX = targetX;
                                cameraY = targetY;
                                camVelX = 0;
                                camVelY = 0;
                                viewX = cameraX - halfWFixed >> 7;
                                viewY = cameraY - halfHFixed >> 7;
                                sceneActive = true;
                                cameraMoved = true;
                                break;
                            }
                            case 65: {
                                int frame = readOperand();
                                if (frame != -1) setFrame(frame);
                                flag = 0;
                                targetIndex = -1;
                                if (objects[watchIndex] != null
                                        && !objects[watchIndex].removed
                                        && objects[watchIndex].boundLeft <= boundRight
                                        && objects[watchIndex].boundRight >= boundLeft
                                        && objects[watchIndex].boundTop <= boundBottom
                                        && objects[watchIndex].boundBottom >= boundTop) {
                                    flag = 1;
                                    targetIndex = watchIndex;
                                }
                                break;
                            }
                            case 66: {
                                byte reg = scriptData[pc++];
                                int table = readShort() & 0xffff;
                                int entry = table + (readOperand() << 2);
                                storeOperand(reg, (scriptData[entry] & 255) + ((scriptData[entry + 1] & 255) << 8)
                                        + ((scriptData[entry + 2] & 255) << 16) + (scriptData[entry + 3] << 24));
                                break;
                            }
                            case 67: {
                                int baseFrame = readOperand();
                                int frameCount = readOperand();
                                int frameSpan = readOperand();
                                readOperand();
                                if (baseFrame != animKey) {
                                    flag = 0;
                                    break;
                                }
                                if (animCounter > 1) {
                                    flag = animPos / frameSpan;
                                    break;
                                }
                                if (animPos + frameSpan >= frameCount * frameSpan) {
                                    flag = 0;
                                    break;
                                }
                                flag = animPos / frameSpan + 1;
                                break;
                            }
                            case 68: {
                                byte reg = scriptData[pc++];
                                flag = resolveOperand(reg) & (operandMode != 0 ? resolveOperand(scriptData[pc++]) : scriptData[pc++]);
                                storeOperand(reg, flag);
                                break;
                            }
                            case 71: {
                                watchIndex = resolveOperand(scriptData[pc++]);
                                break;
                            }
                            case 73: {
                                sortPasses += scriptData[pc++] & 0xff;
                                break;
                            }
                            case 75: {
                                flag = lastVisible;
                                break;
                            }
                            case 79: {
                                int idx = readOperand() - 2;
                                int pos = DataReader.textOffsets[idx];
                                DataReader.textBuffer[pos++] = '|';
                                if (pos < DataReader.textOffsets[idx + 1]) DataReader.textBuffer[pos] = '\u0000';
                                DataReader.textWidths[idx] = -1;
                                break;
                            }
                            case 80: {
                                int dst = readOperand() - 2;
                                int src = readOperand() - 2;
                                int end = DataReader.textOffsets[src + 1];
                                int pos = DataReader.textOffsets[dst];
                                for (int i = DataReader.textOffsets[src]; i < end && DataReader.textBuffer[i] != '\u0000'; i++) {
                                    DataReader.textBuffer[pos++] = DataReader.textBuffer[i];
                                }
                                if (pos < DataReader.textOffsets[dst + 1]) DataReader.textBuffer[pos] = '\u0000';
                                DataReader.textWidths[dst] = -1;
                                break;
                            }
                            case 83: {
                                storeOperand(scriptData[pc++], xToCell(DataReader.textWidth(readOperand() - 2) << 7));
                                break;
                            }
                            case 84: {
                                flag = GameView.lastSlot;
                                storeOperand(scriptData[pc++], flag);
                                break;
                            }
                            case 86: {
                                depthOffset = readOperand() << 16;
                                break;
                            }
                            case 87: {
                                byte xReg = scriptData[pc++];
                                byte yReg = scriptData[pc++];
                                storeOperand(xReg, defaultX);
                                storeOperand(yReg, defaultY);
                                break;
                            }
                            case 89: {
                                try {
                                    storeOperand(scriptData[pc++], xToCell(objects[targetIndex].fixedX));
                                } catch (Exception e) {
                                }
                                break;
                            }
                            case 90: {
                                try {
                                    storeOperand(scriptData[pc++], yToCell(objects[targetIndex].fixedY));
                                } catch (Exception e) {
                                }
                                break;
                            }
                            case 95: {
                                byte xReg = scriptData[pc++];
                                byte yReg = scriptData[pc++];
                                storeOperand(xReg, screenWidth);
                                storeOperand(yReg, screenHeight);
                                break;
                            }
                            case 97: {
                                byte reg = scriptData[pc++];
                                int count;
                                if ((count = readOperand()) != 0) {
                                    storeOperand(reg, resolveOperand(reg) % count);
                                }
                                break;
                            }
                            case 100: {
                                opcode = scriptData[pc++] & 255;
                                break;
                            }
                            case 101: {
                                runAnimation(true);
                                break;
                            }
                            case 113: {
                                DataReader.handlerAddress = readShort() & 0xffff;
                                break;
                            }
                            case 114: {
                                int which = readOperand();
                                if (which == 0) DataReader.lastHashA = readShort() & 0xffff;
                                else DataReader.lastHashB = readShort() & 0xffff;
                                break;
                            }
                            case 115: {
                                switch (opcode = 255 & scriptData[pc++]) {
                                    case 0: {
                                        DataReader.animValue = readOperand();
                                        GameView.loadMap(GameView.mapId);
                                        break;
                                    }
                                    case 1: {
                                        flag = DataReader.animValue;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 117: {
                                DataReader.frameMask = readOperand();
                                break;
                            }
                            case 118: {
                                animPos = readOperand();
                                break;
                            }
                            case 123: {
                                runAnimation(false);
                                break;
                            }
                            case 124: {
                                DataReader.loadText(textFileName = readString());
                                break;
                            }
                            case 125: {
                                int frame = readOperand();
                                int depth = readOperand();
                                int slot = -1;
                                setFrame(frame);
                                for (int i = 0; i < spriteCount; i++) {
                                    if (sprites[i] == null) {
                                        slot = i;
                                        break;
                                    }
                                }
                                if (slot == -1) {
                                    if (spriteCount >= 60) break;
                                    slot = spriteCount;
                                    drawQueue[slot + entityCount] = -9999;
                                    spriteCount++;
                                }
                                sprites[slot] = new ScriptSprite(boundLeft, boundRight, boundTop, boundBottom, worldX, worldY, frameIndex, depth << 16);
                                sprites[slot].opacity = opacity;
                                sprites[slot].tint = tint;
                                enqueue(~slot);
                                targetIndex = ~slot;
                                break;
                            }
                            case 131: {
                                storeOperand(scriptData[pc++], watchIndex);
                                break;
                            }
                            case 146: {
                                DataReader.textWidths[readShort() - 2] = -1;
                                break;
                            }
                            case 147: {
                                flag = DataReader.textCompare(readOperand(), readOperand() - 2, readOperand() - 2, readOperand() * cellW);
                                break;
                            }
                            case 154: {
                                int left = cellToX(readOperand()) >> 7;
                                int top = cellToY(readOperand()) >> 7;
                                int right = cellToX(readOperand()) >> 7;
                                int bottom = cellToY(readOperand()) >> 7;
                                if (right >= left && bottom >= top) {
                                    boundLeft = worldX + left;
                                    boundTop = worldY + top;
                                    boundRight = worldX + right;
                                    boundBottom = worldY + bottom;
                                }
                                break;
                            }
                            case 157: {
                                marginLeft = cellToX(readOperand()) >> 7;
                                marginTop = cellToY(readOperand()) >> 7;
                                marginRight = cellToX(readOperand()) >> 7;
                                marginBottom = cellToY(readOperand()) >> 7;
                                viewWidth = screenWidth - marginLeft - marginRight;
                                viewHeight = screenHeight - marginTop - marginBottom;
                                if (viewWidth % tileWidth == 0) {
                                    viewSpanX = viewWidth;
                                } else {
                                    viewSpanX = viewWidth + tileWidth;
                                }
                                if (viewHeight % tileHeight == 0) {
                                    viewSpanY = viewHeight;
                                } else {
                                    viewSpanY = viewHeight + tileHeight;
                                }
                                halfSpanX = viewWidth << 6;
                                scrollLimitX = (mapWidth << 7) - halfSpanX;
                                halfSpanY = viewHeight << 6;
                                scrollLimitY = (mapHeight << 7) - halfSpanY;
                                visibleCols = viewSpanX / tileWidth;
                                visibleRows = viewSpanY / tileHeight;
                                bufferCols = visibleCols + 1;
                                bufferRows = visibleRows + 1;
                                bufferWidth = bufferCols * tileWidth;
                                bufferHeight = bufferRows * tileHeight;
                                halfViewWidth = viewWidth >> 1;
                                halfViewHeight = viewHeight >> 1;
                                halfWFixed = halfViewWidth << 7;
                                halfHFixed = halfViewHeight << 7;
                                viewX = cameraX - halfWFixed >> 7;
                                viewY = cameraY - halfHFixed >> 7;
                                if (viewX < 0) {
                                    viewX = 0;
                                }
                                if (viewY < 0) {
                                    viewY = 0;
                                }
                                DataReader.rebuildLayers();
                                DataReader.reloadView();
                                break;
                            }
                            case 160: {
                                backR = DataReader.fillR;
                                backG = DataReader.fillG;
                                backB = DataReader.fillB;
                                fullRedraw = true;
                                break;
                            }
                            case 161: {
                                CGame.gameView.checkIdent(false);
                                exitCode = readOperand();
                                return false;
                            }
                            case 165: {
                                flag = 0;
                                break;
                            }
                            case 170: {
                                storeOperand(scriptData[pc++], readOperand() * cellW >> 6);
                                break;
                            }
                            case 172: {
                                int count = readOperand();
                                if (count == 0) {
                                    count = 1;
                                }
                                if (count != 1) {
                                    count = -1;
                                }
                                Player.loopCount = count;
                                break;
                            }
                            case 177: {
                                storeOperand(scriptData[pc++], DataReader.textLength(readOperand() - 2));
                                break;
                            }
                            case 195: {
                                pc++;
                                break;
                            }
                            case 196: {
                                switch (scriptData[pc++] & 255) {
                                    case 0:
                                        readOperand();
                                        break;
                                    case 1:
                                        readOperand();
                                        readOperand();
                                        readOperand();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 210: {
                                // Scan the walk map from a cell for the next tile within a value range
                                byte colVar = scriptData[pc++];
                                byte rowVar = scriptData[pc++];
                                byte outIndex = scriptData[pc++];
                                int loTile = readOperand();
                                int hiTile = readOperand();
                                boolean alongRow = readOperand() == 0;
                                int col = resolveOperand(colVar);
                                int row = resolveOperand(rowVar);
                                if (alongRow) {
                                    if (row < 0) {
                                        row = 0;
                                    }
                                    if (col < 0) {
                                        col = -1;
                                    }
                                } else {
                                    if (col < 0) {
                                        col = 0;
                                    }
                                    if (row < 0) {
                                        row = -1;
                                    }
                                }
                                flag = 0;
                                while (true) {
                                    if (alongRow) {
                                        col++;
                                        if (col >= mapCols) {
                                            col = 0;
                                            row++;
                                            if (row >= mapRows) {
                                                break;
                                            }
                                        }
                                    } else {
                                        row++;
                                        if (row >= mapRows) {
                                            row = 0;
                                            col++;
                                            if (col >= mapCols) {
                                                break;
                                            }
                                        }
                                    }
                                    int cell = col + row * mapCols;
                                    if (cell >= walkLength || cell < 0) {
                                        break;
                                    }
                                    int tile = walkMap[cell];
                                    if (tile >= loTile && tile <= hiTile) {
                                        flag = 1;
                                        storeOperand(outIndex, tile);
                                        break;
                                    }
                                }
                                storeOperand(colVar, col);
                                storeOperand(rowVar, row);
                                break;
                            }
                            case 225: {
                                DataReader.progressEnabled = true;
                                break;
                            }
                            case 229: {
                                int value = scriptData[pc + 3] << 8 | scriptData[pc + 2] & 0xff;
                                value = value << 8 | scriptData[pc + 1] & 0xff;
                                value = value << 8 | scriptData[pc] & 0xff;
                                pc += 4;
                                if ((operandMode & 1) != 0) {
                                    value = resolveOperand(value);
                                }
                                operandMode >>= 1;
                                DataReader.uiFlag = value;
                                break;
                            }
                            case 230: {
                                if (sceneData == null) {
                                    sceneData = new SpriteSet(sceneName, false);
                                }
                                sceneData.loadFrames();
                                break;
                            }
                            case 231: {
                                drawEffect(8, cellToX(readShort()) >> 7, cellToY(readShort()) >> 7, readShort(), readShort());
                                break;
                            }
                            case 240: {
                                pc++;
                                break;
                            }
                            case 251: {
                                int widthUnits = readShort();
                                int width = cellToX(widthUnits) >> 7;
                                if (width == 0 && widthUnits > 0) width = 1;
                                int heightUnits = readShort();
                                int height = cellToY(heightUnits) >> 7;
                                if (height == 0 && heightUnits > 0) height = 1;
                                drawEffect(11, width, height, 0, 0);
                                break;
                            }
                            case 255: {
                                int b = scriptData[pc++];
                                switch (b & 255) {
                                    case 3: {
                                        int tag = readOperand();
                                        System.err.println("ObjID: " + objectId + "   Break " + tag);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            CGame.active = false;
            return true;
        }
    }

}
