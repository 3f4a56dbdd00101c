/*
 * Runs the game's per-frame screen logic. paintScene reads the current mode, handles that frame's
 * key from Device and draws the matching screen: map walking, scripted dialogue, timed messages,
 * equipment, team, shop, save and menu screens, and transitions. Within this class the mode
 * changes only through setMode, which remembers the previous mode, restarts the frameTicks counter
 * that most screens use to ignore keys for their first frames, and clears the pending key.
 * Dialogue and prompts index the scene tables that loadScene reads, and many screens hand control
 * back to the ScriptEngine with task.step() when they finish. The characters array, party state in
 * GameCanvas and Level's static view fields are shared with those classes.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * 游戏场景/界面渲染类
 */
public final class GameView {
    /**
     * Owning GameScreen; supplies the icon and background banks, the menu labels and the overlay
     * that gated features are requested from.
     */
    GameScreen canvas;
    /**
     * Bank read by fixed index for portraits, menu icons, weather sprites, tab images and the
     * silver icon.
     */
    ImageBank images;
    /**
     * Screen code that paintScene switches on; setMode copies the old value into prevMode before
     * replacing it.
     */
    public int mode;
    /**
     * Screen that a type-2 message returns to when mode 2 finishes, since showMessage's setMode(2)
     * stores the caller's mode here.
     */
    private int prevMode;
    private int tempCounter;
    /**
     * Keeps mode 26 from calling party.loadGame(0) more than once while the loading screen keeps
     * repainting.
     */
    private boolean mapLoaded;
    /**
     * Limits the reset branch of mode 25 to the first frame spent in that mode.
     */
    private boolean introShown;
    /**
     * Chooses what mode 15 asks and does: 8 upgrade, 9 sell, 10 buy a consumable, 11 buy
     * equipment, 12 rest, 13 overwrite a save slot.
     */
    int menuType;
    /**
     * While true, walking and camera scrolling in mode 0 use 8 pixels per frame instead of 4, and
     * key 9 dismounts instead of mounting.
     */
    public boolean riding;
    /**
     * Incremented by tick(); drawBackground moves enemies only when it is even.
     */
    public int frameCount;
    private long startTime;
    /**
     * openMap seeks the map data stream from this bank by map id and closes it once the Level is
     * built.
     */
    public ImageBank fontImages;
    public ImageBank iconImages;
    public ImageBank sceneImages;
    public ImageBank uiImages;
    public ImageCache[] imageCaches;
    public StringBuffer textBuffer;
    /**
     * Current map; drawBackground draws nothing while it is null, and openMap releases the old
     * map's arrays before replacing it.
     */
    Level worldMap;
    /**
     * Thirty character slots built by initCharacters; slots 0 to 7 are heroes loaded there, whose
     * portraits, levels and equipment the menus show.
     */
    Character[] characters;
    /**
     * Allocated with the same 30 entries as characters by initCharacters.
     */
    boolean[] drawn;
    byte[] drawOrder;
    /**
     * Index of the character the player steers in mode 0 and the camera follows; setActiveRole
     * moves its position over to a new index.
     */
    public int activeIndex;
    public boolean paused;
    /**
     * Passed to setRoleState in its direction position for every character moved in mode 7, with
     * speed fixed at 4.
     */
    public int moveSpeed;
    /**
     * Frames of scripted movement left; mode 7 decrements it once per frame and, at zero, resets
     * poses and steps the script.
     */
    public int moveSteps;
    /**
     * Characters moved in mode 7. With moveMulti set, a negative moveFirst or moveSecond is
     * skipped and a negative moveRangeStart skips the inclusive range up to moveRangeEnd; without
     * it only moveFirst moves and it must be a valid index.
     */
    public int moveFirst;
    public int moveSecond;
    public int moveRangeStart;
    public int moveRangeEnd;
    public boolean moveMulti;
    /**
     * Number of entries in sceneOffsets and sceneCounts, as read by loadScene.
     */
    private int sceneCount;
    /**
     * Added to task.variables[0] when key 1 opens a dialogue scene from the map.
     */
    private int mapOffset;
    /**
     * Length-prefixed block read first by loadScene; a length byte above 127 reads as negative and
     * the array allocation throws NegativeArraySizeException.
     */
    private int scriptLength;
    private byte[] scriptData;
    /**
     * Number of eventIds/eventFlags pairs read by loadScene.
     */
    private int flagCount;
    /**
     * Speaker id per dialogue line, indexed by a scene's offset plus the line number; the name
     * shown is nameTable's entry for it.
     */
    private byte[] eventIds;
    private byte[] eventFlags;
    /**
     * Start index of each scene's lines, used both in eventIds and in textTable; prompts and
     * choices show the text at a scene's start index.
     */
    private short[] sceneOffsets;
    /**
     * Line count of each scene; mode 1 returns to the script once sceneIndex reaches it.
     */
    private byte[] sceneCounts;
    /**
     * Line of currentScene being shown, counted from zero.
     */
    private int sceneIndex;
    private int currentScene;
    public GameContext nameTable;
    public GameContext textTable;
    public GameContext descTable;
    public GameContext heroNames;
    public GameContext dialogTable;
    public GameContext labelTable;
    /**
     * First wrapped line of the current dialogue text that is on screen; each page turn adds 3.
     */
    private int firstLine;
    private int currentSpeaker;
    private String currentText;
    /**
     * Layout from GameContext.wrapText, read with entry 0 as the number of wrapped lines and entry
     * i + 1 as the character count of line i.
     */
    private byte[] textLengths;
    /**
     * Calls since the text started; drawTypewriter reveals one character per call, and mode 2 ends
     * a message when it reaches messageLength.
     */
    int typeCounter;
    /**
     * When false drawTypewriter shows the whole page at once; mode 1 clears it on a confirm before
     * the page is done and sets it again on each page turn.
     */
    private boolean typing;
    /**
     * Set by drawTypewriter once the last visible line of a page is fully out; mode 1 only turns
     * the page while it is true.
     */
    private boolean pageDone;
    private int textColor;
    /**
     * 0 default colour, 1 highlight open; 2 marks a highlight still open when the page turned,
     * which stops drawTypewriter resetting textColor.
     */
    private int colorState;
    /**
     * Highlight colours picked by the marker letters A to D in dialogue text.
     */
    private int[] colorPalette;
    /**
     * Backdrop of a timed message: 0 black, 1 the map, 2 icon image 4 and a return to prevMode, 3
     * no mode change while party.messageShowing is set.
     */
    private int messageType;
    /**
     * Frames a message stays up in mode 2, computed by showMessage.
     */
    public int messageLength;
    /**
     * Pixel width of one CJK glyph, measured once in the static block.
     */
    private static int fontWidth;
    /**
     * Characters per message line, derived from fontWidth in the static block.
     */
    private static int lineLength;
    /**
     * Scene that drawConfirm starts with beginScene when a yes/no prompt is declined with -7.
     */
    private int promptAction;
    private StringBuffer choiceA;
    private StringBuffer choiceB;
    private StringBuffer choiceC;
    /**
     * 2 or 3; the rows drawChoiceMenu draws and wraps the cursor over.
     */
    private int choiceCount;
    ScriptEngine task;
    GameCanvas party;
    /**
     * Hero shown in modes 9 and 13; setMode(9) resets it to the first joined hero, so code that
     * must keep it saves and restores it around that call.
     */
    int selectedRole;
    /**
     * Equipment slot 0 to 3, drawn as the weapon, clothes, shoes and accessory rows.
     */
    int selectedSlot;
    /**
     * Village tab 0 to 2; each tab fills party.craftList differently through fillTabList.
     */
    int menuSelection;
    /**
     * Shop kind in mode 16: 0, 3 or 4 list equipment to buy, 1 consumables to buy, 2 the player's
     * equipment to sell; also passed to party.fillListByType.
     */
    public int shopMode;
    /**
     * Grade of equipment sold in the shop, used both for its price and for the entry added on
     * purchase.
     */
    public int shopSlot;
    public int shopY;
    /**
     * 1 mirrors mode 31's column layout across the 128-pixel width, so columns run left to right.
     */
    private int textAlign;
    /**
     * Text shown as vertical columns in mode 31.
     */
    private StringBuffer pageText;
    /**
     * Set once the whole page is visible; the next key then steps the script.
     */
    private boolean pageFull;
    /**
     * 0 makes drawReward add an equipment entry; any other value adds one to a consumable count.
     */
    private int rewardKind;
    private int rewardItemId;
    private int rewardLevel;
    private int rewardGrade;
    /**
     * When set, -7 in the save menu returns to the map instead of the role menu and clears the
     * flag.
     */
    boolean fromSavePoint;
    /**
     * Frames since the last setMode; most input handlers ignore keys until it passes 2, so the key
     * that opened a screen does not also act on it.
     */
    int frameTicks;
    /**
     * Row cursor shared by the list screens; setMode resets it for most of them.
     */
    int cursor;
    /**
     * Effect drawTransition plays, 0 to 4, set by startTransition.
     */
    private int transitionType;
    /**
     * Frames left in the transition; drawTransition lowers it by one per frame from the value
     * startTransition chose.
     */
    private int transitionStep;
    /**
     * When set, drawBackground blacks out 40-pixel bars at the top and bottom of the map;
     * startTransition type 0 sets it and type 1 clears it.
     */
    private boolean darkenFlag;

    /**
     * Builds only the text buffers and default state; characters, party, task and the image banks
     * stay null here and paintScene dereferences them, so they must be set before the first frame.
     */
    public GameView(GameScreen canvas) {
        this.prevMode = 0;
        this.tempCounter = 0;
        this.mapLoaded = false;
        this.introShown = false;
        this.menuType = 0;
        this.riding = false;
        this.activeIndex = 0;
        this.paused = false;
        this.moveMulti = false;
        this.typeCounter = 0;
        this.typing = true;
        this.pageDone = false;
        this.colorState = 0;
        // Four highlight colours indexed by a marker letter minus 'A'.
        this.colorPalette = new int[]{16711680, 43520, 255, 5592405};
        this.messageType = 0;
        this.messageLength = 0;
        this.choiceCount = 0;
        this.textAlign = 0;
        this.pageFull = false;
        this.fromSavePoint = false;
        this.transitionType = 0;
        this.transitionStep = 0;
        this.darkenFlag = false;
        this.canvas = canvas;
        this.textBuffer = new StringBuffer();
        this.choiceA = new StringBuffer();
        this.choiceB = new StringBuffer();
        this.choiceC = new StringBuffer();
        this.pageText = new StringBuffer();
    }

    /**
     * Switches screen: records the old mode for type-2 messages, restarts frameTicks and clears
     * both Device key fields, then runs per-mode setup such as resetting cursors and filling
     * party.craftList so the new screen's first frame draws a ready list.
     */
    public final void setMode(int newMode) {
        this.prevMode = this.mode;
        this.mode = newMode;
        this.frameTicks = 0;
        // Clearing lastKey as well matters because mode 0 prefers lastKey for directions; a stale
        // value would keep the hero walking after returning to the map.
        Device.keyCode = Device.NONE;
        Device.lastKey = Device.NONE;
        switch (newMode) {
            case 0:
                this.frameTicks = 0;
                return;
            case 1:
            case 2:
                // Dialogue and messages start at the first line with nothing revealed and no
                // highlight open.
                this.sceneIndex = 0;
                this.typeCounter = 0;
                this.pageDone = false;
                this.colorState = 0;
                return;
            case 10:
                this.menuSelection = 0;
                // Village tab 0 lists consumables, so craftList is filled from itemCounts before
                // falling through to reset the cursor.
                this.party.fillCraftList(this.party.itemCounts);
                this.party.craftCursor = 0;
                // falls through
            case 8:
            case 12:
                this.cursor = 0;
                break;
            case 9:
                // Picks the lowest-numbered hero whose heroJoined entry is positive; if none is,
                // selectedRole keeps its previous value.
                for (int role = 0; role < 8; ++role) {
                    if (this.party.heroJoined[role] > 0) {
                        this.selectedRole = role;
                        break;
                    }
                }
                this.selectedSlot = 0;
                return;
            case 11:
                this.cursor = 0;
                // The team screen lists heroes from their heroJoined entries.
                this.party.fillCraftList(this.party.heroJoined);
                return;
            case 13:
                this.party.numberCursor = 0;
                return;
            case 16:
                this.cursor = 0;
                // Rebuilds the shop list for shopMode, which also picks up a sale that removed an
                // entry.
                this.party.fillListByType(this.shopMode, this.shopY);
                return;
            case 18:
            case 23:
                this.cursor = 0;
                return;
            case 29:
                this.cursor = 0;
                return;
            default:
                break;
        }
    }

    /**
     * Called once per frame: advances frameTicks, then both handles input and draws for the
     * current mode in the same pass. Branches that call setMode or task.step usually return at
     * once, skipping that frame's drawing. Keys are matched as raw codes: -7, -6 and -5, the arrow
     * codes -1 to -4, and keypad digits 1 to 9 (codes 49 to 57).
     */
    public final void paintScene(Graphics graphics) {
        ++this.frameTicks;
        switch (this.mode) {
            case 0: {
                if (this.riding) {
                    // Camera follows the active character at up to 8 pixels per frame when riding
                    // and 4 on foot, matching the walk speed chosen below.
                    this.scrollCamera(this.characters[this.activeIndex].getX(), this.characters[this.activeIndex].getY(), 8);
                } else {
                    this.scrollCamera(this.characters[this.activeIndex].getX(), this.characters[this.activeIndex].getY(), 4);
                }
                this.drawBackground(graphics);
                // A direction still recorded in lastKey wins over keyCode, so walking continues
                // while a direction is held.
                int key = Device.keyCode;
                switch (Device.lastKey) {
                    case -4:
                    case -3:
                    case -2:
                    case -1:
                    case 50:
                    case 52:
                    case 54:
                    case 56:
                        key = Device.lastKey;
                        break;
                    default:
                        break;
                }
                int speed = this.riding ? 8 : 4;
                switch (key) {
                    case -7:
                        this.setMode(8);
                        return;
                    case -6:
                        this.setMode(23);
                        return;
                    case -4:
                    case 54:
                        // Only states 0 and 1 accept a new direction; other states keep their
                        // current action. Directions are 0 up (2 or -1), 1 right (6 or -4), 2 down
                        // (8 or -2) and 3 left (4 or -3).
                        switch (this.characters[this.activeIndex].state) {
                            case 0:
                            case 1:
                                this.setRoleState(this.activeIndex, 1, speed);
                                break;
                            default:
                                break;
                        }
                        return;
                    case -3:
                    case 52:
                        switch (this.characters[this.activeIndex].state) {
                            case 0:
                            case 1:
                                this.setRoleState(this.activeIndex, 3, speed);
                                break;
                            default:
                                break;
                        }
                        return;
                    case -2:
                    case 56:
                        switch (this.characters[this.activeIndex].state) {
                            case 0:
                            case 1:
                                this.setRoleState(this.activeIndex, 2, speed);
                                break;
                            default:
                                break;
                        }
                        return;
                    case -1:
                    case 50:
                        switch (this.characters[this.activeIndex].state) {
                            case 0:
                            case 1:
                                this.setRoleState(this.activeIndex, 0, speed);
                                break;
                            default:
                                break;
                        }
                        return;
                    case 49:
                        // Opens the dialogue scene numbered by script variable 0 plus the
                        // mapOffset from loadScene.
                        this.beginScene(this.task.variables[0] + this.mapOffset, 0);
                        return;
                    case 51:
                        return;
                    case 57:
                        // Mounting is refused on maps whose stateTable entry is 0, but dismounting
                        // still works there because the check applies only while not riding.
                        if (!this.riding && Level.stateTable[Level.mapId] == 0) {
                            this.showMessage("这里不能骑马", 1);
                            return;
                        }
                        // Riding is gated by a saved value; while it is not positive the overlay
                        // is asked for entry 5 instead.
                        if (Device.readSave(168004, 5) > 0) {
                            if (this.riding) {
                                this.characters[this.activeIndex].dismount();
                            } else {
                                this.characters[this.activeIndex].mount();
                            }
                            return;
                        }
                        this.canvas.overlay.request(5, false, false);
                        return;
                    default:
                        // With no movement key, a character in state 1 goes back to pose 0, and
                        // the map tests the active character's box against enemies on every such
                        // frame.
                        switch (this.characters[this.activeIndex].state) {
                            case 1:
                                this.characters[this.activeIndex].setPose((byte) 0);
                                break;
                            default:
                                break;
                        }
                        this.worldMap.checkEnemyContact(this.characters[this.activeIndex].box);
                        return;
                }
            }
            // Scripted dialogue: the map, a panel over the lower screen and the speaker line
            // revealed by drawTypewriter.
            case 1:
                this.drawBackground(graphics);
                switch (Device.keyCode) {
                    case -6:
                    case -5:
                    case 53:
                        // Confirm before the page is done clears typing so the next frame shows it
                        // whole; confirm on a finished page moves firstLine on by three. Example:
                        // seven wrapped lines give pages at 0, 3 and 6, and the next confirm
                        // passes to the following dialogue line.
                        if (this.pageDone) {
                            this.typing = true;
                            // A highlight still open when the page turns is carried into the next
                            // page as state 2.
                            if (this.colorState == 1) {
                                this.colorState = 2;
                            }
                            this.firstLine += 3;
                            this.typeCounter = 0;
                            if (this.firstLine >= this.textLengths[0]) {
                                ++this.sceneIndex;
                                this.pageDone = false;
                                // Next line of the same scene: speaker and text both come from
                                // index sceneOffsets[scene] + sceneIndex, and the name is joined
                                // to the text with a full-width colon before wrapping to 108
                                // pixels.
                                if (this.sceneIndex < this.sceneCounts[this.currentScene]) {
                                    this.currentSpeaker = this.eventIds[this.sceneOffsets[this.currentScene] + this.sceneIndex];
                                    this.currentText = null;
                                    this.textLengths = null;
                                    this.currentText = new StringBuffer().append(this.nameTable.getText(this.currentSpeaker)).append("：")
                                            .append(this.textTable.getText(this.sceneOffsets[this.currentScene] + this.sceneIndex)).toString();
                                    this.textLengths = GameContext.wrapText(this.currentText, 108, 7);
                                    this.firstLine = 0;
                                    this.pageDone = false;
                                    break;
                                }
                                // Last line of the scene is done, so control goes back to the
                                // script.
                                this.task.step();
                                this.pageDone = false;
                                return;
                            }
                            break;
                        }
                        this.typing = false;
                        break;
                    default:
                        break;
                }
                this.drawPanel(graphics, 0, 101, 128, 59);
                this.drawTypewriter(graphics, this.currentText, 10, 111, 5113350, this.typing, 3);
                return;
            case 2:
                // Timed message: for messageLength frames it draws the chosen backdrop and the
                // message box, then moves on without waiting for a key.
                if (this.typeCounter < this.messageLength) {
                    if (this.messageType == 1) {
                        this.drawBackground(graphics);
                    } else if (this.messageType == 2) {
                        graphics.drawImage(this.canvas.icons.getImage(4), 0, 0, 20);
                    } else if (this.messageType == 0) {
                        Device.fillBackground(0);
                    }
                    this.drawMessageBox(graphics);
                    return;
                }
                // Type 3 only clears the party's flag and leaves the mode as it is.
                if (this.messageType == 3) {
                    this.party.messageShowing = false;
                    return;
                }
                // A running script resumes first; otherwise type 2 returns to the screen active
                // before the message and the other types return to the map.
                if (this.task.running) {
                    this.task.step();
                    return;
                }
                if (this.messageType == 2) {
                    this.setMode(this.prevMode);
                } else {
                    this.setMode(0);
                }
                this.currentText = null;
                return;
            case 3:
                this.party.paintBattle(graphics);
                return;
            case 4:
                this.drawBackground(graphics);
                return;
            case 5:
                // Wait: while task.focusIndex is not negative the map is drawn and the index
                // lowered by one, so a start value of n waits n + 1 frames before the script
                // steps.
                if (this.task.focusIndex >= 0) {
                    this.drawBackground(graphics);
                    --this.task.focusIndex;
                    return;
                }
                this.task.step();
                return;
            case 6:
                this.drawBackground(graphics);
                this.drawTransition(graphics);
                return;
            case 7:
                // Scripted walk. The camera follows moveFirst when it is set, else moveRangeStart
                // when the range is set; a lone moveSecond moves without being followed.
                if (this.moveSteps > 0) {
                    int focus = -1;
                    if (this.moveMulti) {
                        if (this.moveFirst >= 0) {
                            focus = this.moveFirst;
                            this.setRoleState(this.moveFirst, this.moveSpeed, 4);
                        }
                        if (this.moveSecond >= 0) {
                            this.setRoleState(this.moveSecond, this.moveSpeed, 4);
                        }
                        if (this.moveRangeStart >= 0) {
                            for (int role = this.moveRangeStart; role <= this.moveRangeEnd; ++role) {
                                if (focus < 0) {
                                    focus = this.moveRangeStart;
                                }
                                this.setRoleState(role, this.moveSpeed, 4);
                            }
                        }
                    } else {
                        this.setRoleState(this.moveFirst, this.moveSpeed, 4);
                        focus = this.moveFirst;
                    }
                    if (focus >= 0) {
                        this.scrollCamera(this.characters[focus].getX(), this.characters[focus].getY(), 4);
                    }
                    --this.moveSteps;
                } else {
                    // Movement over: each moved character returns to pose 0 before the script
                    // continues, so nobody is left mid-stride.
                    if (this.moveMulti) {
                        if (this.moveFirst >= 0) {
                            this.characters[this.moveFirst].setPose((byte) 0);
                        }
                        if (this.moveSecond >= 0) {
                            this.characters[this.moveSecond].setPose((byte) 0);
                        }
                        if (this.moveRangeStart >= 0) {
                            for (int role = this.moveRangeStart; role <= this.moveRangeEnd; ++role) {
                                this.characters[role].setPose((byte) 0);
                            }
                        }
                    } else {
                        this.characters[this.moveFirst].setPose((byte) 0);
                    }
                    this.task.step();
                }
                this.drawBackground(graphics);
                return;
            case 8:
                this.drawBackground(graphics);
                this.drawSelectMenu(graphics);
                return;
            case 9: {
                // Equipment screen: left and right pick a joined hero, up and down one of the four
                // slots, and confirm lists candidate items for that slot and opens mode 13.
                if (this.frameTicks > 2) {
                    switch (Device.keyCode) {
                        case -7:
                            this.setMode(8);
                            return;
                        case -6:
                        case -5:
                        case 53:
                            Device.consumeKey(null);
                            // The list is filled from the hero and the slot's party.numberList
                            // entry before the switch, so mode 13's first frame has it.
                            this.party.fillListByFlag(this.selectedRole, this.party.numberList[this.selectedSlot]);
                            this.setMode(13);
                            return;
                        case -4:
                        case 54:
                            Device.consumeKey(null);
                            this.selectedRole = GameCanvas.findNextIndex(this.selectedRole, this.party.heroJoined, 1, 127);
                            break;
                        case -3:
                        case 52:
                            Device.consumeKey(null);
                            this.selectedRole = GameCanvas.findPrevIndex(this.selectedRole, this.party.heroJoined, 1, 127);
                            break;
                        case -2:
                        case 56:
                            Device.consumeKey(null);
                            // Slot index wraps within 0 to 3.
                            this.selectedSlot = Device.wrapNext(this.selectedSlot, 4, true);
                            break;
                        case -1:
                        case 50:
                            Device.consumeKey(null);
                            this.selectedSlot = Device.wrapPrev(this.selectedSlot, 4, true);
                            break;
                        default:
                            break;
                    }
                }
                graphics.drawImage(this.canvas.icons.getImage(4), 0, 0, 20);
                // The portrait is clipped to its 42 by 50 frame, then the clip goes back to the
                // full 128 by 160 screen so later drawing is not cut.
                graphics.setClip(15, 0, 42, 50);
                graphics.drawImage(this.images.getImage(22 + this.selectedRole), 36, 25, 3);
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(12532227);
                graphics.drawRect(15, 0, 42, 50);
                graphics.setColor(16769113);
                graphics.drawRect(16, 1, 40, 48);
                Device.drawFrame(this.images.getImage(0), 13, 6, 24, 5);
                Device.drawFrame(this.images.getImage(0), 59, 6, 20, 6);
                graphics.setColor(5113350);
                graphics.drawString(this.heroNames.getText(this.selectedRole), 62, 24, 20);
                graphics.drawString("等级" + this.characters[this.selectedRole].level, 62, 37, 20);
                graphics.drawString(this.party.silver + "", 126, 2, 24);
                graphics.drawImage(this.images.getImage(66), 126, 15, 24);
                graphics.setColor(5113350);
                graphics.drawString("攻击" + this.characters[this.selectedRole].attack(), 0, 50, 20);
                graphics.drawString("防御" + this.characters[this.selectedRole].defense(), 64, 50, 20);
                graphics.drawString("根骨" + this.characters[this.selectedRole].magic(), 0, 63, 20);
                graphics.drawString("爆击率" + this.characters[this.selectedRole].crit() + "%", 64, 63, 20);
                graphics.setColor(15049564);
                // Highlight bar behind the selected slot; rows are 13 pixels apart from y 76.
                graphics.fillRect(0, 76 + this.selectedSlot * 13, 128, 13);
                graphics.setColor(8937785);
                graphics.drawRect(0, 76 + this.selectedSlot * 13, 128, 13);
                graphics.setColor(5113350);
                graphics.drawString("武器", 0, 76, 20);
                this.drawRoleRow(this.selectedRole, 0, 64, 76, 20);
                graphics.setColor(5113350);
                graphics.drawString("衣服", 0, 89, 20);
                this.drawRoleRow(this.selectedRole, 1, 64, 89, 20);
                graphics.setColor(5113350);
                graphics.drawString("鞋子", 0, 102, 20);
                this.drawRoleRow(this.selectedRole, 2, 64, 102, 20);
                graphics.setColor(5113350);
                graphics.drawString("饰品", 0, 115, 20);
                this.drawRoleRow(this.selectedRole, 3, 64, 115, 20);
                // Stats box sits under the selected row but never below y 108: slot 3 gives 76 +
                // 39 + 13 = 128, clamped to 108.
                int statsY = 76 + this.selectedSlot * 13 + 13;
                if (statsY > 108) {
                    statsY = 108;
                }
                short level = this.characters[this.selectedRole].equipLevels[this.selectedSlot];
                short grade = this.characters[this.selectedRole].equipGrades[this.selectedSlot];
                short itemId = this.characters[this.selectedRole].equipIds[this.selectedSlot];
                this.party.drawItemStats(graphics, statsY, itemId, level, grade);
                GameScreen.drawLeftKey("更换装备", -1);
                GameScreen.drawRightKey("返回", -1);
                return;
            }
            case 10:
                this.drawVillage(graphics);
                return;
            case 11: {
                // Team screen. Key codes in the ten values from 34400 pick a row directly by their
                // offset, and picking the row already under the cursor toggles that hero just as
                // confirm does.
                int pressed = Device.keyCode - 34400;
                if (pressed < 10 && pressed >= 0) {
                    if (this.cursor == pressed) {
                        // Row 0 is the fixed member and never toggles. A hero joins only while
                        // fewer than 3 heroes have heroInTeam equal to 1; otherwise the team-full
                        // message shows. Removal always succeeds.
                        if (this.cursor != 0) {
                            if (this.party.heroInTeam[this.party.craftList.charAt(this.cursor)] == 0) {
                                int members = 0;
                                for (int role = 0; role < 8; ++role) {
                                    if (this.party.heroInTeam[role] == 1) {
                                        ++members;
                                    }
                                }
                                if (members < 3) {
                                    this.party.heroInTeam[this.party.craftList.charAt(this.cursor)] = 1;
                                } else {
                                    this.showMessage("队伍已满", 2);
                                }
                            } else {
                                this.party.heroInTeam[this.party.craftList.charAt(this.cursor)] = 0;
                            }
                        }
                    } else {
                        this.cursor = pressed;
                    }
                }
                if (this.frameTicks > 2) {
                    switch (Device.keyCode) {
                        case -7:
                            this.setMode(8);
                            break;
                        case -6:
                        case -5:
                        case 53:
                            // Same toggle rules as the direct row selection above: row 0 fixed, a
                            // limit of 3 members for joining.
                            if (this.cursor != 0) {
                                if (this.party.heroInTeam[this.party.craftList.charAt(this.cursor)] == 0) {
                                    int members = 0;
                                    for (int role = 0; role < 8; ++role) {
                                        if (this.party.heroInTeam[role] == 1) {
                                            ++members;
                                        }
                                    }
                                    if (members < 3) {
                                        this.party.heroInTeam[this.party.craftList.charAt(this.cursor)] = 1;
                                        break;
                                    }
                                    this.showMessage("队伍已满", 2);
                                    break;
                                }
                                this.party.heroInTeam[this.party.craftList.charAt(this.cursor)] = 0;
                            }
                            break;
                        case -2:
                        case 56:
                            this.cursor = Device.wrapNext(this.cursor, this.party.craftList.length(), true);
                            break;
                        case -1:
                        case 50:
                            this.cursor = Device.wrapPrev(this.cursor, this.party.craftList.length(), false);
                            break;
                        default:
                            break;
                    }
                }
                graphics.drawImage(this.canvas.icons.getImage(4), 0, 0, 20);
                // Each row's character in craftList is used as the hero index for the name and the
                // in-team marker; rows are 13 pixels apart from y 20.
                for (int row = 0; row < this.party.craftList.length(); ++row) {
                    graphics.setColor(5113350);
                    if (row == this.cursor) {
                        graphics.setColor(255);
                    }
                    graphics.drawString(this.heroNames.getText(this.party.craftList.charAt(row)), 5, 20 + row * 13, 20);
                    if (this.party.heroInTeam[this.party.craftList.charAt(row)] == 1) {
                        graphics.drawString("队伍中", 64, 20 + row * 13, 20);
                    }
                }
                // The left key label states what confirm will do for the row under the cursor.
                if (this.cursor == 0) {
                    GameScreen.drawLeftKey("固定成员", -1);
                } else if (this.party.heroInTeam[this.party.craftList.charAt(this.cursor)] == 0) {
                    GameScreen.drawLeftKey("加入队伍", -1);
                } else {
                    GameScreen.drawLeftKey("移出队伍", -1);
                }
                GameScreen.drawRightKey("返回", -1);
                return;
            }
            case 12:
                this.drawRoleMenu(graphics);
                return;
            case 13: {
                // Item choice for the slot. Its input delay counts party.animFrame up until it
                // passes 2 instead of using frameTicks.
                int length = this.party.craftList.length();
                if (this.party.animFrame > 2) {
                    switch (Device.keyCode) {
                        case -7: {
                            // setMode(9) resets selectedRole to the first joined hero, so it is
                            // saved and restored to stay on the hero being equipped.
                            int role = this.selectedRole;
                            this.setMode(9);
                            this.selectedRole = role;
                            return;
                        }
                        case -6:
                        case -5:
                        case 53:
                            // Empty list ignores confirm. Otherwise the item now in the slot, if
                            // its id is not negative, goes back into the inventory first; then
                            // fields 0 to 3 of the chosen record become the slot's id, type, level
                            // and grade, and the record is removed.
                            if (length > 0) {
                                this.party.chosenItem = this.party.craftList.charAt(this.party.numberCursor);
                                Character role = this.characters[this.selectedRole];
                                int slot = this.selectedSlot;
                                if (role.equipIds[slot] >= 0) {
                                    this.party.addItemEntry(role.equipIds[slot], role.equipLevels[slot], role.equipGrades[slot]);
                                }
                                role.equipIds[slot] = (short) this.party.getItemField(this.party.chosenItem, 0);
                                role.equipTypes[slot] = (short) this.party.getItemField(this.party.chosenItem, 1);
                                role.equipLevels[slot] = (short) this.party.getItemField(this.party.chosenItem, 2);
                                role.equipGrades[slot] = (short) this.party.getItemField(this.party.chosenItem, 3);
                                this.party.removeItemEntry(this.party.chosenItem);
                                int roleIndex = this.selectedRole;
                                this.setMode(9);
                                this.selectedRole = roleIndex;
                                return;
                            }
                            break;
                        case -2:
                        case 56:
                            if (length > 0) {
                                this.party.numberCursor = Device.wrapNext(this.party.numberCursor, length, true);
                            }
                            break;
                        case -1:
                        case 50:
                            if (length > 0) {
                                this.party.numberCursor = Device.wrapPrev(this.party.numberCursor, length, true);
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    this.party.animFrame++;
                }
                graphics.drawImage(this.canvas.icons.getImage(4), 0, 0, 20);
                graphics.drawString("选择装备", 64, 20, 17);
                this.party.drawCraftList(46, graphics, this.party.numberCursor);
                GameScreen.drawLeftKey("装备", -1);
                GameScreen.drawRightKey("返回", -1);
                return;
            }
            case 14:
                graphics.drawImage(this.canvas.icons.getImage(4), 0, 0, 20);
                this.canvas.paintVolume(graphics);
                return;
            case 15: {
                // Confirmation dialog whose action and text both follow menuType. Each action
                // calls setMode before showMessage so the message's prevMode is the screen to come
                // back to.
                int key = Device.keyCode;
                switch (this.menuType) {
                    case 8:
                        if (key == -6 || key == 53 || key == -5) {
                            // itemRecords holds four chars per item, so field 3 of item n sits at
                            // index 4n + 3; it is raised by one and 500 silver taken. Example:
                            // selectedCraft 2 writes index 11.
                            int level = this.party.getItemField(this.party.selectedCraft, 3) + 1;
                            this.party.itemRecords.setCharAt((this.party.selectedCraft << 2) + 3, (char) level);
                            this.party.silver -= 500;
                            this.setMode(10);
                            this.showMessage("打造成功！", 2);
                        }
                        if (key == -7) {
                            this.setMode(10);
                        }
                        break;
                    case 9:
                        if (key == -6 || key == 53 || key == -5) {
                            char item = this.party.craftList.charAt(this.cursor);
                            // Income is taken before the record is removed because the price reads
                            // that record. Selling pays a quarter of calcEquipPrice: itemLevel 10,
                            // level 5, grade 1 give 50 + 50 + 100 = 200, so 50 silver.
                            int income = calcEquipPrice(this.party.getItemField(item, 0), this.party.getItemField(item, 2), this.party.getItemField(item, 3)) / 4;
                            this.party.removeItemEntry(item);
                            this.party.fillListByType(this.shopMode, this.shopY);
                            this.party.silver += income;
                            this.setMode(16);
                            this.showMessage("卖出了装备", 2);
                        }
                        if (key == -7) {
                            this.setMode(16);
                        }
                        break;
                    case 10:
                        if (key == -6 || key == 53 || key == -5) {
                            char item = this.party.craftList.charAt(this.cursor);
                            // Buying a consumable adds one and keeps the stack at no more than 99.
                            int price = calcPotionPrice(item);
                            if (this.party.silver >= price) {
                                this.party.itemCounts[item]++;
                                if (this.party.itemCounts[item] > 99) {
                                    this.party.itemCounts[item] = 99;
                                }
                                this.party.silver -= price;
                                this.setMode(16);
                                this.showMessage("购买成功", 2);
                            } else {
                                this.setMode(16);
                                this.showMessage("你的银子不够", 2);
                            }
                        }
                        if (key == -7) {
                            this.setMode(16);
                        }
                        break;
                    case 11:
                        if (key == -6 || key == 53 || key == -5) {
                            char item = this.party.craftList.charAt(this.cursor);
                            int grade = this.shopSlot;
                            // Shop equipment is always added at level 5 with grade shopSlot,
                            // priced the same way it was listed.
                            int price = calcEquipPrice(item, 5, grade);
                            if (this.party.silver >= price) {
                                this.party.addItemEntry(item, 5, grade);
                                this.party.silver -= price;
                                this.setMode(16);
                                this.showMessage("购买成功", 2);
                            } else {
                                this.setMode(16);
                                this.showMessage("你的银子不够", 2);
                            }
                        }
                        if (key == -7) {
                            this.setMode(16);
                        }
                        break;
                    case 12:
                        if (key == -6 || key == 53 || key == -5) {
                            GameScreen.requestState(2);
                        }
                        if (key == -7) {
                            this.setMode(12);
                        }
                        break;
                    case 13:
                        if (key == -6 || key == 53 || key == -5) {
                            // Overwrites the slot under the cursor in the save menu after the
                            // player confirmed.
                            this.party.saveGame(this.cursor);
                            this.setMode(18);
                            this.showMessage("存储完成！", 2);
                        }
                        if (key == -7) {
                            this.setMode(18);
                        }
                        break;
                    default:
                        break;
                }
                // Text is centred at x 64 on a panel covering the lower half of the screen.
                this.drawPanel(graphics, 0, 80, 128, 80);
                graphics.setColor(5113350);
                switch (this.menuType) {
                    case 8:
                        graphics.drawString("打造装备", 64, 94, 17);
                        graphics.drawString("需要500两银子", 64, 107, 17);
                        GameScreen.drawLeftKey("确定", -1);
                        GameScreen.drawRightKey("取消", -1);
                        return;
                    case 9:
                        graphics.drawString("确定卖出么？", 64, 94, 17);
                        GameScreen.drawLeftKey("卖出", -1);
                        GameScreen.drawRightKey("取消", -1);
                        return;
                    case 10:
                        graphics.drawString("确定购买么？", 64, 94, 17);
                        GameScreen.drawLeftKey("购买", -1);
                        GameScreen.drawRightKey("取消", -1);
                        return;
                    case 11:
                        graphics.drawString("确定购买么？", 64, 94, 17);
                        GameScreen.drawLeftKey("购买", -1);
                        GameScreen.drawRightKey("取消", -1);
                        return;
                    case 12:
                        graphics.drawString("想休息一下么？", 64, 94, 17);
                        GameScreen.drawLeftKey("休息", -1);
                        GameScreen.drawRightKey("返回", -1);
                        return;
                    case 13:
                        graphics.drawString("要覆盖记录么？", 64, 94, 17);
                        GameScreen.drawLeftKey("确定", -1);
                        GameScreen.drawRightKey("取消", -1);
                        return;
                    default:
                        return;
                }
            }
            case 16: {
                int length = this.party.craftList.length();
                if (this.frameTicks > 2) {
                    switch (Device.keyCode) {
                        case -7:
                            this.setMode(0);
                            return;
                        case -6:
                        case -5:
                        case 53:
                            // Equipment shops and the consumable shop open their purchase dialog;
                            // selling opens its dialog only when there is something to sell.
                            switch (this.shopMode) {
                                case 0:
                                case 3:
                                case 4:
                                    this.menuType = 11;
                                    this.setMode(15);
                                    break;
                                case 1:
                                    this.menuType = 10;
                                    this.setMode(15);
                                    break;
                                case 2:
                                    if (length > 0) {
                                        this.menuType = 9;
                                        this.setMode(15);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -2:
                        case 56:
                            if (length > 0) {
                                this.cursor = Device.wrapNext(this.cursor, length, false);
                            }
                            break;
                        case -1:
                        case 50:
                            if (length > 0) {
                                this.cursor = Device.wrapPrev(this.cursor, length, false);
                            }
                            break;
                        default:
                            break;
                    }
                }
                graphics.drawImage(this.canvas.icons.getImage(4), 0, 0, 20);
                graphics.drawString("选择物品", 64, 20, 17);
                graphics.drawString(this.party.silver + "", 126, 2, 24);
                graphics.drawImage(this.images.getImage(66), 126, 15, 24);
                // Each shop kind uses its own list drawer: equipment with prices at grade
                // shopSlot, consumables, or the player's own items.
                switch (this.shopMode) {
                    case 0:
                    case 3:
                    case 4:
                        this.drawPartyList(graphics, this.cursor, 46);
                        GameScreen.drawLeftKey("购买", -1);
                        break;
                    case 1:
                        this.party.drawPotionList(graphics, this.cursor);
                        GameScreen.drawLeftKey("购买", -1);
                        break;
                    case 2:
                        this.party.drawCraftList(70, graphics, this.cursor);
                        GameScreen.drawLeftKey("卖出", -1);
                        break;
                    default:
                        break;
                }
                GameScreen.drawRightKey("退出", -1);
                return;
            }
            case 17:
                this.resetGame();
                return;
            case 18:
                this.drawSaveMenu(graphics, true);
                return;
            case 19:
                this.worldMap.openChest(graphics);
                return;
            case 20:
                // Game-over screen; -7 requests GameScreen state 2.
                switch (Device.keyCode) {
                    case -7:
                        GameScreen.requestState(2);
                        break;
                    default:
                        break;
                }
                Device.fillBackground(0);
                graphics.drawImage(this.images.getImage(26), 64, 60, 17);
                GameScreen.drawRightKey("重新来过", 16746496);
                return;
            case 22:
                // Ending screen; -7 resets the keys and requests GameScreen state 0.
                switch (Device.keyCode) {
                    case -7:
                        Device.resetKey();
                        GameScreen.requestState(0);
                        return;
                    default:
                        Device.fillBackground(0);
                        graphics.setColor(16746496);
                        graphics.drawString("全剧终", 64, 60, 17);
                        GameScreen.drawRightKey("结束", 16746496);
                        return;
                }
            case 23: {
                // Seven-row menu whose labels are entries 10 to 16 of canvas.menuLabels.
                if (this.frameTicks > 2) {
                    switch (Device.keyCode) {
                        case -7:
                            this.setMode(0);
                            break;
                        case -6:
                        case -5:
                        case 53: {
                            // Finds the highest and lowest level among joined heroes; lowest
                            // starts from hero 0, whom initCharacters marks as joined.
                            int highest = 0;
                            int lowest = this.characters[0].level;
                            for (int role = 0; role < 8; ++role) {
                                if (this.party.heroJoined[role] != 0) {
                                    if (this.characters[role].level > highest) {
                                        highest = this.characters[role].level;
                                    }
                                    if (lowest > this.characters[role].level) {
                                        lowest = this.characters[role].level;
                                    }
                                }
                            }
                            // Row 3 works only while some joined hero is below level 49. The
                            // overlay entry then depends on the highest level: 12 from level 15
                            // while its saved value is 0, else 13 from level 30 while its value is
                            // 0, else 6. Example: highest 35 with entry 12 already set gives 13.
                            if (this.cursor == 3) {
                                if (lowest < 49) {
                                    if (highest >= 15 && Device.readSave(168004, 12) == 0) {
                                        this.canvas.overlay.request(12, false, false);
                                        return;
                                    }
                                    if (highest >= 30 && Device.readSave(168004, 13) == 0) {
                                        this.canvas.overlay.request(13, false, false);
                                        return;
                                    }
                                    this.canvas.overlay.request(6, false, false);
                                    return;
                                }
                                this.showMessage("等级已满", 2);
                                return;
                            }
                            // Other rows request their overlay entry (3 + row) while its saved
                            // value is 0; once set, row 0 still requests it, row 1 opens the role
                            // menu, and the rest do nothing.
                            if (Device.readSave(168004, 3 + this.cursor) == 0) {
                                this.canvas.overlay.request(3 + this.cursor, false, false);
                                return;
                            }
                            if (this.cursor == 0) {
                                this.canvas.overlay.request(3 + this.cursor, false, false);
                            }
                            if (this.cursor == 1) {
                                this.setMode(12);
                            }
                            return;
                        }
                        case -2:
                        case 56:
                            this.cursor = Device.wrapNext(this.cursor, 7, true);
                            break;
                        case -1:
                        case 50:
                            this.cursor = Device.wrapPrev(this.cursor, 7, true);
                            break;
                        default:
                            break;
                    }
                }
                graphics.drawImage(this.canvas.icons.getImage(4), 0, 0, 20);
                for (int row = 0; row < 7; ++row) {
                    int rowY = 24 + row * 13;
                    if (row == this.cursor) {
                        graphics.setColor(255);
                    } else {
                        graphics.setColor(0);
                    }
                    graphics.drawString(this.canvas.menuLabels.getText(row + 10), 64, rowY, 17);
                }
                GameScreen.drawLeftKey("确定", -1);
                GameScreen.drawRightKey("返回", -1);
                return;
            }
            case 24:
                return;
            case 25:
                // Draws a white bar with a black block at its left end.
                graphics.setColor(16777215);
                graphics.fillRect(19, 119, 92, 9);
                graphics.setColor(0);
                graphics.fillRect(20, 120, 12, 7);
                // introShown confines this to the first frame in the mode; resetGame runs only if
                // that frame already has frameTicks above 2.
                if (!this.introShown) {
                    if (this.frameTicks > 2) {
                        this.resetGame();
                    }
                    this.introShown = true;
                }
                return;
            case 26:
                Device.fillBackground(0);
                graphics.setColor(16777215);
                graphics.drawString("载入地图中..", 64, 94, 17);
                graphics.setColor(16777215);
                graphics.fillRect(19, 119, 92, 9);
                graphics.setColor(0);
                graphics.fillRect(20, 120, 12, 7);
                // Waiting for frameTicks to pass 2 lets the loading text reach the screen before
                // the load starts.
                if (this.frameTicks > 2 && !this.mapLoaded) {
                    this.mapLoaded = true;
                    this.party.loadGame(0);
                }
                return;
            case 27:
                this.drawBackground(graphics);
                this.drawConfirm(graphics);
                return;
            case 29:
                this.drawBackground(graphics);
                this.drawChoiceMenu(graphics);
                return;
            case 30:
                this.drawBackground(graphics);
                this.drawReward(graphics, this.rewardKind, this.rewardItemId, this.rewardLevel, this.rewardGrade);
                return;
            case 31: {
                // Vertical page, revealed one character every two frames; the first key shows it
                // all and the next one steps the script.
                Device.fillBackground(0);
                graphics.setColor(16777215);
                int length = this.pageText.length();
                int shown = this.frameTicks / 2;
                if (shown > length) {
                    shown = length;
                }
                if (this.pageFull) {
                    shown = length;
                }
                // Text is laid out in vertical columns of eight characters
                int remainder = length % 8;
                // Count of eight-character columns rounded up: 20 characters leave remainder 4
                // after 2 full columns, so 3.
                int columns = (length - remainder) / 8;
                if (remainder != 0) {
                    ++columns;
                }
                int charWidth = fontWidth;
                // Places the first column at the right so the block is centred; subtraction binds
                // before the shift. With a 12-pixel glyph and 3 columns, startX = 128 - ((128 -
                // 24) >> 1) = 76, and the next columns fall at 64 and 52.
                int startX = 128 - (128 - charWidth * (columns - 1) >> 1);
                for (int index = 0; index < shown; ++index) {
                    int row = index % 8;
                    int charY = 12 + row * 17;
                    // Character i sits in row i % 8, 17 pixels apart from y 12, and in column i /
                    // 8 counted leftward from startX.
                    int charX = startX - (index - row) / 8 * charWidth;
                    if (this.textAlign == 1) {
                        graphics.drawChar(this.pageText.toString().charAt(index), 128 - charX, charY, 20);
                    } else {
                        graphics.drawChar(this.pageText.toString().charAt(index), charX, charY, 20);
                    }
                }
                // Only keys after the opening frames count; a press while revealing completes the
                // page instead of leaving it.
                if (this.frameTicks > 2 && Device.keyCode != Device.NONE) {
                    if (this.pageFull) {
                        this.task.step();
                        return;
                    }
                    this.pageFull = true;
                }
                return;
            }
            case 32:
                return;
            case 33:
                return;
            case 34:
                return;
            default:
                break;
        }
    }

    /**
     * Counts frames for the even-frame enemy updates and records a start time; while the stored
     * time is still 0 each call tries again.
     */
    public final void tick() {
        ++this.frameCount;
        if (this.startTime == 0L) {
            this.startTime = GameCanvas.currentTimeOrZero();
        }
    }

    /**
     * New game: initCharacters resets characters and party state, then the starting kit is given
     * (hero 0 gets item 1 at level 1, grade 0 in slot 0, consumables 0 and 2 get two each, 10
     * silver, weather off) and the script starts at task.headerValue.
     */
    private void resetGame() {
        this.freeResources();
        this.initCharacters();
        this.characters[0].equipIds[0] = 1;
        this.characters[0].equipTypes[0] = 0;
        this.characters[0].equipLevels[0] = 1;
        this.characters[0].equipGrades[0] = 0;
        this.party.itemCounts[0] = 2;
        this.party.itemCounts[2] = 2;
        this.party.silver = 10;
        this.party.weatherType = 0;
        this.task.startSegment(this.task.headerValue);
    }

    /**
     * Replaces all 30 characters, loads heroes 0 to 7 and resets their stats, equipment, joined
     * and team flags, then clears chest and door records, inventory, script variables and call
     * state. It ends with hero 0 as the only joined team member and the active character.
     */
    public final void initCharacters() {
        this.characters = new Character[30];
        this.drawn = new boolean[30];
        this.drawOrder = new byte[30];

        for (int index = 0; index < 30; ++index) {
            this.characters[index] = new Character(this);
            this.characters[index].index = index;
            this.characters[index].active = false;

            // Every skill slot starts at -1.
            for (int skill = 0; skill < 30; ++skill) {
                this.characters[index].skills[skill] = -1;
            }

            this.characters[index].exp = 0;
        }

        // An exception while loading a hero ends the loop silently, leaving the remaining heroes
        // as built above with their join flags unchanged.
        try {
            for (int role = 0; role < 8; ++role) {
                this.characters[role].load(role);
                // hp and mp start at the loaded maximums and the level comes from the baseLevel
                // table.
                this.characters[role].hp = this.characters[role].maxHp();
                this.characters[role].mp = this.characters[role].maxMp();
                this.characters[role].level = Character.baseLevel[role];
                this.party.heroJoined[role] = 0;
                this.party.heroInTeam[role] = 0;

                // -1 in all four fields marks an empty slot; drawItemText prints a negative id as
                // "无".
                for (int slot = 0; slot < 4; ++slot) {
                    this.characters[role].equipIds[slot] = -1;
                    this.characters[role].equipTypes[slot] = -1;
                    this.characters[role].equipLevels[slot] = -1;
                    this.characters[role].equipGrades[slot] = -1;
                }
            }
        } catch (Exception e) {
        }

        // Fresh 64-entry arrays replace the chest and door records.
        Level.chestOpened = null;
        Level.chestOpened = new short[64];
        Level.doorsToggled = null;
        Level.doorsToggled = new short[64];

        for (int index = 0; index < 4; ++index) {
            this.party.heroItems[index] = 0;
        }

        for (int index = 0; index < this.party.potionCount; ++index) {
            this.party.itemCounts[index] = 0;
        }

        // Empties itemRecords, removing every equipment entry in the inventory.
        this.party.itemRecords.delete(0, this.party.itemRecords.length());

        for (int index = 0; index < 100; ++index) {
            this.task.variables[index] = 0;
        }

        // setActiveRole copies position from the current active index, here a freshly built
        // character, then makes character 0 active.
        this.setActiveRole(0);
        this.task.conditionMet = false;
        this.task.questMode = false;
        this.task.questPc = 0;
        this.task.returnPc = 0;
        this.task.inCall = false;
        this.task.savedEnd = 0;
        this.party.heroJoined[0] = 1;
        this.party.heroInTeam[0] = 1;
        this.party.resetEvents();
    }

    /**
     * Clears the image caches of the background, icons, level tiles and the icon and scene banks
     * so a new map or game loads its own images; it does nothing while GameCanvas.checkKey0() is
     * true.
     */
    public final void freeResources() {
        if (GameCanvas.checkKey0()) {
            return;
        }
        this.canvas.background.clearCache();
        this.canvas.icons.clearCache();
        Level.imageBank.clearCache();
        this.iconImages.clearCache();
        this.sceneImages.clearCache();
    }

    /**
     * Loads map mapId from the stream fontImages.seek returns, after freeing caches and the old
     * map's arrays, and puts the view origin four tiles left of and five tiles above (x, y).
     * Exceptions are swallowed: if the Level constructor throws, worldMap still holds the old map
     * whose arrays were released.
     */
    final void openMap(int mapId, int x, int y) {
        if (GameCanvas.checkKey0()) {
            return;
        }
        this.freeResources();
        if (this.worldMap != null) {
            this.worldMap.releaseArrays();
        }

        try {
            Level.screenBuffer = null;
            DataInputStream stream = this.fontImages.seek(mapId);
            this.worldMap = new Level(this, stream, mapId);
            this.worldMap.setView(x - 4, y - 5);
            this.fontImages.close();
        } catch (Exception e) {
        }
    }

    /**
     * Hands control to another character where the party stands: position, facing and flag are
     * read from the old active character before the switch and written to the new one, so passing
     * the current index changes nothing.
     */
    public final void setActiveRole(int role) {
        int x = this.characters[this.activeIndex].getX();
        int y = this.characters[this.activeIndex].getY();
        int flag = this.characters[this.activeIndex].flag;
        int dir = this.characters[this.activeIndex].getDirection();
        this.characters[this.activeIndex].active = false;
        this.activeIndex = role;
        this.characters[this.activeIndex].active = true;
        this.characters[this.activeIndex].setX(x);
        this.characters[this.activeIndex].setY(y);
        this.characters[this.activeIndex].setDirection(dir);
        this.characters[this.activeIndex].flag = flag;
    }

    private void setRoleState(int role, int direction, int speed) {
        this.characters[role].setState(direction, speed);
    }

    /**
     * Keeps (x, y), converted to screen coordinates from Level's view fields, within 48 to 79
     * horizontally and 56 to 103 vertically by scrolling at most speed pixels per axis per frame.
     * Example: screen x 40 with speed 4 scrolls left by min(8, 4) = 4. Returns 1 when
     * Level.viewPixelX and viewPixelY did not change, else 0.
     */
    private int scrollCamera(int x, int y, int speed) {
        int oldX = Level.viewPixelX;
        int oldY = Level.viewPixelY;
        int screenX = x + Level.viewPixelX - Level.viewTileX * MapConfig.tileWidth;
        int screenY = y + Level.viewPixelY - Level.viewTileY * MapConfig.tileHeight;
        if (screenX < 48) {
            this.worldMap.scrollLeft(Math.min(48 - screenX, speed));
        }

        if (screenX >= 80) {
            this.worldMap.scrollRight(Math.min(screenX - 80, speed));
        }

        if (screenY < 56) {
            this.worldMap.scrollUp(Math.min(56 - screenY, speed));
        }

        if (screenY >= 104) {
            this.worldMap.scrollDown(Math.min(screenY - 104, speed));
        }

        return oldX == Level.viewPixelX && oldY == Level.viewPixelY ? 1 : 0;
    }

    /**
     * Reads scene tables in this order: a one-byte length and that many script bytes, then scene
     * count, map offset and event count as shorts, one start offset per scene as shorts, one line
     * count per scene as bytes, and an id byte and flag byte per event. Reading past the end
     * throws IOException to the caller.
     */
    public final void loadScene(DataInputStream stream) throws IOException {
        this.scriptLength = stream.readByte();
        this.scriptData = new byte[this.scriptLength];
        stream.readFully(this.scriptData);
        this.sceneCount = stream.readShort();
        this.mapOffset = stream.readShort();
        this.flagCount = stream.readShort();
        this.eventIds = new byte[this.flagCount];
        this.eventFlags = new byte[this.flagCount];
        this.sceneOffsets = new short[this.sceneCount];
        this.sceneCounts = new byte[this.sceneCount];

        for (int index = 0; index < this.sceneCount; ++index) {
            this.sceneOffsets[index] = stream.readShort();
        }

        stream.readFully(this.sceneCounts);

        for (int index = 0; index < this.flagCount; ++index) {
            this.eventIds[index] = stream.readByte();
            this.eventFlags[index] = stream.readByte();
        }
    }

    /**
     * Draws up to three wrapped lines from firstLine at x 10, from y 111 and 13 pixels apart,
     * revealing one more character per call when animate is set. The page is redrawn from its
     * start every call, so the colour state is rebuilt from the text each frame. Marker letters A
     * to D are not drawn: one switches to its palette colour, the next switches back.
     */
    private void drawTypewriter(Graphics graphics, String text, int x, int y, int color, boolean animate, int maxLines) {
        ++this.typeCounter;
        this.pageDone = false;
        int offset = 0;
        graphics.setColor(color);
        int shownBefore = 0;
        // Unless a highlight was carried over, each frame starts from the default colour.
        if (this.colorState != 2) {
            this.colorState = 0;
            this.textColor = 5113350;
        }

        int line = 0;
        int lineNo = 0;
        // Walks lines from 0 so offset tracks where each line starts in text, but draws only from
        // firstLine on.
        while (lineNo < 3 && line < this.textLengths[0]) {
            if (line >= this.firstLine) {
                int count;
                if (animate) {
                    // Characters shown on this line are typeCounter minus those on earlier visible
                    // lines: with two 9-character lines and typeCounter 12, the first shows 9 and
                    // the second 3.
                    if (this.typeCounter - shownBefore < this.textLengths[line + 1]) {
                        count = this.typeCounter - shownBefore;
                    } else {
                        count = this.textLengths[line + 1];
                        // The page is done when its third line or the text's last line is fully
                        // out.
                        if (lineNo == 2 || line == this.textLengths[0] - 1) {
                            this.pageDone = true;
                        }
                    }
                } else {
                    count = this.textLengths[line + 1];
                    if (lineNo == 2 || line == this.textLengths[0] - 1) {
                        this.pageDone = true;
                    }
                }

                // A line the reveal has not reached yet gives a negative difference, drawn as
                // nothing.
                if (count < 0) {
                    count = 0;
                }

                String part;
                // A slice past the end of the text draws nothing instead of throwing.
                if (offset <= text.length() && offset + count <= text.length()) {
                    part = text.substring(offset, offset + count);
                } else {
                    part = "";
                }

                int lineY = 111 + lineNo * 13;
                if (part.length() != 0) {
                    int charX = 10;
                    for (int index = 0; index < part.length(); ++index) {
                        char ch = part.charAt(index);
                        // Letters A-D toggle a highlight colour instead of being drawn
                        int colorIndex = ch - 65;
                        if (colorIndex >= 0 && colorIndex < this.colorPalette.length) {
                            if (this.colorState == 0) {
                                this.colorState = 1;
                            } else {
                                this.colorState = 0;
                            }

                            if (this.colorState != 0) {
                                this.textColor = this.colorPalette[colorIndex];
                            } else {
                                this.textColor = 5113350;
                            }
                        } else {
                            graphics.setColor(this.textColor);
                            graphics.drawChar(ch, charX, lineY, 20);
                            // x advances by each glyph's own width, so mixed-width text packs
                            // tightly.
                            charX += Device.font.charWidth(ch);
                        }
                    }
                }

                // The full line length counts even when only part is shown, so the next line
                // starts revealing only after this one is complete.
                shownBefore += this.textLengths[line + 1];
                ++lineNo;
            }

            ++line;
            // After ++line, textLengths[line] is the length of the line just passed, so offset
            // becomes the start of the next line.
            offset += this.textLengths[line];
        }
    }

    public final void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        this.party.drawPanel(graphics, x, y, width, height);
    }

    /**
     * Starts the dialogue of scene at its first line and enters mode 1. The text index ORs in
     * sceneIndex, which is 0 here, so it equals sceneOffsets[scene], the same index used for the
     * speaker.
     */
    public final void beginScene(int scene, int unused) {
        this.currentScene = scene;
        this.sceneIndex = 0;
        this.currentSpeaker = this.eventIds[this.sceneOffsets[scene]];
        this.currentText = new StringBuffer().append(this.nameTable.getText(this.currentSpeaker)).append("：")
                .append(this.textTable.getText(this.sceneOffsets[this.currentScene] | this.sceneIndex)).toString();
        // Wrapped to 108 pixels, the width drawTypewriter writes into from x 10.
        this.textLengths = GameContext.wrapText(this.currentText, 108, 7);
        this.firstLine = 0;
        this.pageDone = false;
        this.setMode(1);
    }

    /**
     * Shows the first text entry of a scene as a timed message of the given type.
     */
    public final void showSceneTitle(int scene, int type) {
        this.showMessage(this.textTable.getText(this.sceneOffsets[scene]), type);
    }

    /**
     * messageLength becomes the frames mode 2 keeps the message up: text length plus 6, or 24 when
     * longer than one line. Example with lineLength 8: 4 characters stay 10 frames, 20 characters
     * 24. Type 3 only raises party.messageShowing and keeps the mode; other types enter mode 2,
     * whose prevMode is the caller's screen.
     */
    public final void showMessage(String text, int type) {
        this.currentText = text;
        this.typeCounter = 0;
        this.messageType = type;
        this.messageLength = this.currentText.length();
        if (this.messageLength > lineLength) {
            this.messageLength = 24;
        } else {
            this.messageLength = this.currentText.length() + 6;
        }

        if (type == 3) {
            this.party.messageShowing = true;
            return;
        }
        this.setMode(2);
    }

    /**
     * Splits the text into whole lineLength rows plus a remainder and draws a centred panel: one
     * row gets a panel just wider than the text and 39 pixels tall, several rows get full width
     * and (rows + 3) * 13. Text exactly lineLength long is treated as one short row. Example:
     * lineLength 8 and 20 characters give a 65-pixel panel from y 47 with text at 60, 73 and 86.
     */
    public final void drawMessageBox(Graphics graphics) {
        ++this.typeCounter;
        int length = this.currentText.length();
        int rest = length % lineLength;
        int lines = (length - rest) / lineLength;
        if (length == lineLength) {
            rest = length;
            lines = 0;
        }

        int width;
        int height;
        if (lines == 0) {
            width = fontWidth * rest + 20 + 4;
            height = 39;
        } else {
            width = 128;
            height = (lines + 3) * 13;
        }

        this.drawPanel(graphics, 128 - width >> 1, 160 - height >> 1, width, height);
        graphics.setColor(5113350);
        // In mode 2 a single-row message types out one character per frame; x is centred on the
        // full string width so it does not shift as it grows.
        if (lines <= 0 && this.mode == 2) {
            if (rest != 0) {
                int shown = rest;
                if (lines == 0 && (shown = this.typeCounter) >= rest) {
                    shown = rest;
                }

                graphics.drawSubstring(this.currentText, lines * lineLength, shown, 128 - Device.font.stringWidth(this.currentText) >> 1, (160 - height >> 1) + (lines + 1) * 13, 20);
            }
            return;
        }

        // Multi-row text is drawn at once, centred on x 64.
        for (int line = 0; line < lines; ++line) {
            graphics.drawSubstring(this.currentText, line * lineLength, lineLength, 64, (160 - height >> 1) + (line + 1) * 13, 17);
        }

        if (rest > 0) {
            graphics.drawSubstring(this.currentText, lines * lineLength, rest, 64, (160 - height >> 1) + (lines + 1) * 13, 17);
        }
    }

    /**
     * Opens the yes/no prompt with the first text entry of scene; declining later starts
     * beginScene(action).
     */
    public final void showPrompt(int scene, int action) {
        if (GameCanvas.checkKey0()) {
            return;
        }
        this.setMode(27);
        this.currentText = null;
        this.currentText = this.textTable.getText(this.sceneOffsets[scene]);
        this.promptAction = action;
    }

    /**
     * Loads two or three option texts, each the first text entry of a scene; a negative third
     * leaves two options. The cursor keeps the value it had before.
     */
    public final void showChoice(int first, int second, int third) {
        this.setMode(27);
        this.choiceA.delete(0, this.choiceA.length());
        this.choiceB.delete(0, this.choiceB.length());
        this.choiceC.delete(0, this.choiceC.length());
        this.choiceA.append(this.textTable.getText(this.sceneOffsets[first]));
        this.choiceB.append(this.textTable.getText(this.sceneOffsets[second]));
        if (third >= 0) {
            this.choiceC.append(this.textTable.getText(this.sceneOffsets[third]));
            this.choiceCount = 3;
        } else {
            this.choiceCount = 2;
        }

        this.setMode(29);
    }

    /**
     * Yes/no prompt: confirm steps the script, -7 resets it and starts the promptAction scene. The
     * bottom panel is 39 pixels for one row, otherwise (rows + 2) * 13 plus 13 for a remainder: 20
     * characters with lineLength 8 give 65 pixels from y 95.
     */
    private void drawConfirm(Graphics graphics) {
        if (this.frameTicks > 2) {
            switch (Device.keyCode) {
                case -7:
                    this.task.reset();
                    this.beginScene(this.promptAction, 0);
                    return;
                case -6:
                case -5:
                case 53:
                    this.task.step();
                    return;
                default:
                    break;
            }
        }

        int length = this.currentText.length();
        int rest = length % lineLength;
        int lines = (length - rest) / lineLength;
        if (length == lineLength) {
            rest = length;
            lines = 0;
        }

        int height;
        if (lines == 0) {
            height = 39;
        } else {
            height = (lines + 2) * 13;
            if (rest != 0) {
                height += 13;
            }
        }

        int top = 160 - height;
        this.drawPanel(graphics, 0, top, 128, height);
        graphics.setColor(5113350);
        top += 6;

        for (int line = 0; line < lines; ++line) {
            graphics.drawSubstring(this.currentText, line * lineLength, lineLength, 10, top + line * 13, 20);
        }

        if (rest > 0) {
            graphics.drawSubstring(this.currentText, lines * lineLength, rest, 10, top + lines * 13, 20);
        }

        GameScreen.drawLeftKey("是", 5113350);
        GameScreen.drawRightKey("否", 5113350);
    }

    /**
     * Confirm offsets task.pc by the row index (0, 1 or 2) before stepping; -7 resets the script.
     * Key codes 33792 to 33794 end the frame without drawing the menu.
     */
    private void drawChoiceMenu(Graphics graphics) {
        if (this.frameTicks > 2) {
            switch (Device.keyCode) {
                case -7:
                    this.task.reset();
                    return;
                case -6:
                case -5:
                case 53:
                    this.task.pc = this.task.pc + this.cursor;
                    this.task.step();
                    return;
                case -2:
                case 56:
                    this.cursor = Device.wrapNext(this.cursor, this.choiceCount, true);
                    break;
                case -1:
                case 50:
                    this.cursor = Device.wrapPrev(this.cursor, this.choiceCount, true);
                    break;
                case 33792:
                case 33793:
                case 33794:
                    return;
                default:
                    break;
            }
        }

        // Panel grows with the options: three rows give (3 + 2) * 13 = 65 pixels from y 95.
        int height = (this.choiceCount + 2) * 13;
        int top = 160 - height;
        this.drawPanel(graphics, 0, top, 128, height);
        graphics.setColor(5113350);
        top += 6;

        for (int row = 0; row < this.choiceCount; ++row) {
            int rowY = top + row * 13;
            if (row == this.cursor) {
                graphics.setColor(255);
            } else {
                graphics.setColor(5113350);
            }

            switch (row) {
                case 0:
                    graphics.drawString(this.choiceA.toString(), 64, rowY, 17);
                    break;
                case 1:
                    graphics.drawString(this.choiceB.toString(), 64, rowY, 17);
                    break;
                case 2:
                    graphics.drawString(this.choiceC.toString(), 64, rowY, 17);
                    break;
                default:
                    break;
            }
        }

        GameScreen.drawLeftKey("确定", 5113350);
        GameScreen.drawRightKey("返回", 5113350);
    }

    /**
     * Tiles image 50 every 40 pixels over the 128 by 160 screen, four columns by four rows, the
     * last ones cut at the screen edge.
     */
    public final void drawTiles(Graphics graphics) {
        for (int y = 0; y < 160; y += 40) {
            for (int x = 0; x < 128; x += 40) {
                graphics.drawImage(this.images.getImage(50), x, y, 20);
            }
        }
    }

    /**
     * Paints the map, optional letterbox bars, weather and, in mode 0, the two corner labels.
     * Enemies update only on even frameCount values, so at half the frame rate. Without a map
     * nothing is drawn.
     */
    private void drawBackground(Graphics graphics) {
        if (this.worldMap == null) {
            return;
        }
        this.worldMap.paint(graphics);
        if (this.darkenFlag) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 40);
            graphics.fillRect(0, 120, 128, 40);
        }

        if (this.frameCount % 2 == 0) {
            this.worldMap.updateEnemies();
        }

        GameCanvas weather = this.party;
        // Weather appears only where the map's stateTable entry is non-zero, the same entry that
        // permits riding.
        if (Level.stateTable[Level.mapId] != 0) {
            switch (weather.weatherType) {
                case 1:
                    // Type 1: particles move left by (5 + 4 * size) >> 1 and down one pixel per
                    // frame; past the left edge they re-enter at the right with y folded into 0 to
                    // 52. Size 1 moves 4 pixels left.
                    for (int index = 0; index < weather.particleCount; ++index) {
                        weather.particleY[index]++;
                        weather.particleX[index] -= 5 + (weather.particleSize[index] << 2) >> 1;
                        if (weather.particleX[index] < 0) {
                            weather.particleX[index] += 128;
                            weather.particleY[index] %= 53;
                        }
                        graphics.drawImage(weather.view.images.getImage(1 + weather.particleSize[index]), weather.particleX[index], weather.particleY[index], 3);
                    }
                    break;
                case 2:
                    // Type 2 draws the tiled overlay, then particles move down and right by 5 + 4
                    // * size per frame, wrapping at 128 and 160.
                    weather.view.drawTiles(graphics);
                    for (int index = 0; index < weather.particleCount; ++index) {
                        weather.particleY[index] += 5 + (weather.particleSize[index] << 2);
                        weather.particleX[index] += 5 + (weather.particleSize[index] << 2);
                        if (weather.particleX[index] > 128) {
                            weather.particleX[index] -= 128;
                        }
                        weather.particleY[index] %= 160;
                        graphics.drawImage(weather.view.images.getImage(85 + weather.particleSize[index]), weather.particleX[index], weather.particleY[index], 3);
                    }
                    break;
                case 3:
                    // Type 3: down by 5 + 4 * size and left by twice that; size 1 moves 9 down and
                    // 18 left.
                    for (int index = 0; index < weather.particleCount; ++index) {
                        weather.particleY[index] += 5 + (weather.particleSize[index] << 2);
                        weather.particleX[index] -= 5 + (weather.particleSize[index] << 2) << 1;
                        if (weather.particleX[index] < 0) {
                            weather.particleX[index] += 128;
                        }
                        weather.particleY[index] %= 160;
                        graphics.drawImage(weather.view.images.getImage(44 + weather.particleSize[index]), weather.particleX[index], weather.particleY[index], 3);
                    }
                    break;
                case 4:
                    weather.view.drawTiles(graphics);
                    break;
                default:
                    break;
            }
        }

        if (this.mode == 0) {
            // Corner labels sit at the bottom-left and bottom-right (anchors BOTTOM|LEFT and
            // BOTTOM|RIGHT).
            GameScreen.drawOutlinedString(graphics, "菜单", 2, 157, 16170857, 9062144, 36);
            GameScreen.drawOutlinedString(graphics, "属性", 125, 157, 16170857, 9062144, 40);
        }
    }

    /**
     * Shop equipment list with a two-row window: from selected 2 on the window starts at selected
     * - 1, keeping the cursor on the lower row. Example: selected 3 of 5 shows entries 2 and 3 and
     * highlights the second row. Each row is priced at level 5 and grade shopSlot, and the stats
     * box goes under the highlighted row.
     */
    private void drawPartyList(Graphics graphics, int selected, int top) {
        int length = this.party.craftList.length();
        int first = 0;
        if (selected >= 2) {
            first = selected - 2 + 1;
        }

        int visible = length - first > 2 ? 2 : length - first;
        graphics.setColor(15049564);
        graphics.fillRect(0, 46 + (selected - first) * 13, 128, 13);
        graphics.setColor(8937785);
        graphics.drawRect(0, 46 + (selected - first) * 13, 128, 13);

        for (int row = 0; row < visible; ++row) {
            char item = this.party.craftList.charAt(row + first);
            graphics.setColor(5113350);
            int grade = this.shopSlot;
            this.drawItemText(item, 5, grade, 5, 46 + row * 13, 20);
            graphics.drawImage(this.images.getImage(66), 118, 46 + row * 13 + 13, 40);
            graphics.drawString(calcEquipPrice(item, 5, grade) + "", 100, 46 + row * 13, 24);
        }

        // Scroll marks show when entries exist above or below the window.
        if (selected > 0) {
            Device.drawFrame(this.images.getImage(0), 64, 46, 33, 3);
        }

        if (selected < length - 1) {
            Device.screen.drawImage(this.images.getImage(0), 64, 46 + visible * 13, 17);
        }

        char current = this.party.craftList.charAt(selected);
        int grade = this.shopSlot;
        this.party.drawItemStats(graphics, 46 + (selected - first) * 13 + 13, current, 5, grade);
    }

    /**
     * itemLevel squared and halved, plus 10 per level and 100 per grade, never below 8. Example:
     * itemLevel 6, level 5, grade 0 gives 18 + 50 = 68; the halving floors.
     */
    public static int calcEquipPrice(int item, int level, int grade) {
        int price = GameCanvas.itemLevel[item] * GameCanvas.itemLevel[item] / 2 + level * 10 + grade * 100;
        if (price < 8) {
            price = 8;
        }
        return price;
    }

    /**
     * potionPrice squared and halved, never below 8: a value of 3 gives 4, raised to 8, and 10
     * gives 50.
     */
    public static int calcPotionPrice(int item) {
        int price = GameCanvas.potionPrice[item] * GameCanvas.potionPrice[item] / 2;
        if (price < 8) {
            price = 8;
        }
        return price;
    }

    /**
     * Village screen: left and right switch tabs, reset the cursor and refill the list; up and
     * down move only when the list has entries.
     */
    private void drawVillage(Graphics graphics) {
        int length = this.party.craftList.length();
        if (this.frameTicks > 2) {
            switch (Device.keyCode) {
                case -7:
                    this.setMode(8);
                    break;
                case -4:
                case 54:
                    Device.consumeKey(null);
                    this.menuSelection = Device.wrapNext(this.menuSelection, 3, false);
                    this.cursor = 0;
                    this.fillTabList(this.menuSelection);
                    break;
                case -3:
                case 52:
                    Device.consumeKey(null);
                    this.menuSelection = Device.wrapPrev(this.menuSelection, 3, false);
                    this.cursor = 0;
                    this.fillTabList(this.menuSelection);
                    break;
                case -2:
                case 56:
                    Device.consumeKey(null);
                    if (length > 0) {
                        this.cursor = Device.wrapNext(this.cursor, length, false);
                    }
                    break;
                case -1:
                case 50:
                    Device.consumeKey(null);
                    if (length > 0) {
                        this.cursor = Device.wrapPrev(this.cursor, length, false);
                    }
                    break;
                default:
                    break;
            }
        }

        graphics.drawImage(this.canvas.icons.getImage(4), 0, 0, 20);
        graphics.drawImage(this.images.getImage(47), 8, 9, 20);
        graphics.drawImage(this.images.getImage(48), 4, 34, 20);
        graphics.drawString(this.party.silver + "", 126, 2, 24);
        graphics.drawImage(this.images.getImage(66), 126, 15, 24);

        for (int tab = 0; tab < 3; ++tab) {
            // The selected tab blinks, using images 38 to 40 for 3 of every 7 frames and 41 to 43
            // otherwise.
            if (this.menuSelection == tab && this.frameTicks % 7 < 3) {
                graphics.drawImage(this.images.getImage(tab + 38), 28 + tab * 30, 47, 33);
            } else {
                graphics.drawImage(this.images.getImage(tab + 41), 28 + tab * 30, 47, 33);
            }
        }

        switch (this.menuSelection) {
            case 0:
                this.party.drawPotionList(graphics, this.cursor);
                break;
            case 1:
                this.party.drawCraftList(70, graphics, this.cursor);
                break;
            case 2:
                this.party.drawCraftList(70, graphics, this.cursor);
                break;
            default:
                break;
        }

        GameScreen.drawRightKey("返回", -1);
    }

    /**
     * Loads descTable's text for the vertical page of mode 31, starting unrevealed.
     */
    public final void showPage(int textId, int align) {
        this.pageText.delete(0, this.pageText.length());
        this.pageText.append(this.descTable.getText(textId));
        this.pageFull = false;
        this.textAlign = align;
        this.setMode(31);
    }

    /**
     * Stores what drawReward shows and grants, then enters mode 30.
     */
    public final void showReward(int kind, int itemId, int level, int grade) {
        this.rewardKind = kind;
        this.rewardItemId = itemId;
        this.rewardLevel = level;
        this.rewardGrade = grade;
        this.setMode(30);
    }

    /**
     * The reward is granted only when a key is pressed after the opening frames, then the script
     * steps; consumable counts stay at most 99.
     */
    public final void drawReward(Graphics graphics, int kind, int itemId, int level, int grade) {
        if (this.frameTicks > 2 && Device.keyCode != Device.NONE) {
            if (kind == 0) {
                this.party.addItemEntry(itemId, level, grade);
            } else {
                this.party.itemCounts[itemId]++;
                if (this.party.itemCounts[itemId] > 99) {
                    this.party.itemCounts[itemId] = 99;
                }
            }

            this.task.step();
            return;
        }
        this.drawChestContents(graphics, kind, itemId, level, grade);
    }

    /**
     * Equipment is drawn with its grade colour by drawItemText; any other kind as its name
     * followed by "X1".
     */
    public final void drawChestContents(Graphics graphics, int kind, int itemId, int level, int grade) {
        this.drawPanel(graphics, 0, 62, 128, 36);
        graphics.setColor(5113350);
        graphics.drawString("得到", 64, 67, 17);
        if (kind == 0) {
            this.drawItemText(itemId, level, grade, 64, 80, 17);
            return;
        }
        Device.screen.drawString(this.party.itemNames.getText(itemId) + "X" + 1, 64, 80, 17);
    }

    /**
     * Tab 0 lists consumables by their counts; tabs 1 and 2 use fillListByFlag with different flag
     * values.
     */
    private void fillTabList(int tab) {
        switch (tab) {
            case 0:
                this.party.fillCraftList(this.party.itemCounts);
                return;
            case 1:
                this.party.fillListByFlag(-1, 255);
                return;
            case 2:
                this.party.fillListByFlag(-1, 256);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the slot's item name at x 64 and the given y.
     */
    private void drawRoleRow(int role, int slot, int x, int y, int anchor) {
        short level = this.characters[role].equipLevels[slot];
        short grade = this.characters[role].equipGrades[slot];
        this.drawItemText(this.characters[role].equipIds[slot], level, grade, 64, y, 20);
    }

    /**
     * Grades 0 to 4 pick the name colour; other grades keep the current colour. A negative id
     * draws "无" in the default text colour. Drawing goes through Device.screen.
     */
    public final void drawItemText(int itemId, int level, int grade, int x, int y, int anchor) {
        if (itemId >= 0) {
            switch (grade) {
                case 0:
                    Device.screen.setColor(0);
                    break;
                case 1:
                    Device.screen.setColor(4426009);
                    break;
                case 2:
                    Device.screen.setColor(1580214);
                    break;
                case 3:
                    Device.screen.setColor(16711935);
                    break;
                case 4:
                    Device.screen.setColor(16407309);
                    break;
                default:
                    break;
            }

            Device.screen.drawString(itemId < 0 ? "无" : this.party.equipNames.getText(itemId), x, y, anchor);
            return;
        }
        Device.screen.setColor(5113350);
        Device.screen.drawString("无", x, y, anchor);
    }

    /**
     * Role menu with labels 7 to 9: row 0 opens the save menu when its saved value at index 4 is
     * positive, else requests overlay entry 4; row 1 opens volume (mode 14); row 2 asks to rest
     * through mode 15.
     */
    private void drawRoleMenu(Graphics graphics) {
        if (this.frameTicks > 2) {
            switch (Device.keyCode) {
                case -7:
                    this.setMode(8);
                    break;
                case -6:
                case -5:
                case 53:
                    switch (this.cursor) {
                        case 0:
                            if (Device.readSave(168004, 4) > 0) {
                                this.setMode(18);
                                return;
                            }
                            this.canvas.overlay.request(4, false, false);
                            return;
                        case 1:
                            this.setMode(14);
                            return;
                        case 2:
                            this.menuType = 12;
                            this.setMode(15);
                            break;
                        default:
                            break;
                    }
                    return;
                case -2:
                case 56:
                    this.cursor = Device.wrapNext(this.cursor, 3, true);
                    break;
                case -1:
                case 50:
                    this.cursor = Device.wrapPrev(this.cursor, 3, true);
                    break;
                default:
                    break;
            }
        }

        graphics.drawImage(this.canvas.icons.getImage(4), 0, 0, 20);
        for (int row = 0; row < 3; ++row) {
            int rowY = 46 + row * 13;
            if (row == this.cursor) {
                graphics.setColor(255);
            } else {
                graphics.setColor(0);
            }

            graphics.drawString(this.canvas.menuLabels.getText(row + 7), 64, rowY, 17);
        }

        GameScreen.drawLeftKey("确定", -1);
        GameScreen.drawRightKey("返回", -1);
    }

    /**
     * Three-slot screen used for saving and loading. Saving into an occupied slot asks to
     * overwrite through menuType 13; an empty slot saves at once. Loading loads the selected slot.
     * -7 while saving returns to the map or the role menu; while loading it requests GameScreen
     * state 2.
     */
    public final void drawSaveMenu(Graphics graphics, boolean saving) {
        if (this.frameTicks > 2) {
            switch (Device.keyCode) {
                case -7:
                    if (saving) {
                        if (this.fromSavePoint) {
                            this.setMode(0);
                            this.fromSavePoint = false;
                            break;
                        }
                        this.setMode(12);
                        break;
                    }
                    GameScreen.requestState(2);
                    break;
                case -6:
                case -5:
                case 53:
                    if (saving) {
                        if (Device.readSave(1, this.cursor) == 1) {
                            this.menuType = 13;
                            this.setMode(15);
                            break;
                        }
                        if (this.cursor == 0) {
                            this.party.saveGame(this.cursor);
                            this.showMessage("存储完成！", 2);
                            break;
                        }
                        this.party.saveGame(this.cursor);
                        this.showMessage("存储完成！", 2);
                        break;
                    }
                    this.party.loadGame(this.cursor);
                    break;
                case -2:
                case 56:
                    this.cursor = Device.wrapNext(this.cursor, 3, true);
                    break;
                case -1:
                case 50:
                    this.cursor = Device.wrapPrev(this.cursor, 3, true);
                    break;
                default:
                    break;
            }
        }

        graphics.drawImage(this.canvas.icons.getImage(4), 0, 0, 20);
        graphics.setColor(5113350);
        graphics.drawString("选择存档", 64, 4, 17);

        // Slots are 33 pixels tall from y 31. An empty slot shows its number; otherwise portraits
        // 40 pixels apart show each saved hero with a positive saved entry, and the level read at
        // index role + 8 * slot.
        for (int slot = 0; slot < 3; ++slot) {
            int rowY = 31 + slot * 33;
            if (slot == this.cursor) {
                graphics.setColor(15049564);
                graphics.fillRect(0, rowY, 128, 33);
                graphics.setColor(8937785);
                graphics.drawRect(0, rowY, 128, 33);
                graphics.setColor(255);
            } else {
                graphics.setColor(0);
            }

            if (Device.readSave(1, slot) == 0) {
                graphics.drawString("存档 " + (slot + 1), 64, rowY + 16 - 6, 17);
            } else {
                int portraitX = 0;
                for (int role = 0; role < 8; ++role) {
                    if (Device.readSave(25537, role + (slot << 3)) > 0) {
                        graphics.drawImage(this.images.getImage(role + 22), portraitX, rowY + 4, 20);
                        int level = Device.readSave(3169, role + (slot << 3));
                        graphics.setColor(5113350);
                        graphics.drawString(level + "级", portraitX + 2, rowY + 20, 20);
                        portraitX += 40;
                    }
                }
            }
        }

        GameScreen.drawLeftKey("确定", -1);
        GameScreen.drawRightKey("返回", -1);
    }

    /**
     * Three icons at x 20, 57 and 94 over a bottom panel, the cursor one overlaid with its
     * highlight. Drawing happens before input, so a cursor move shows on the next frame. Confirm
     * opens the chosen screen: 0 mode 9, 1 mode 10, 2 mode 12.
     */
    private void drawSelectMenu(Graphics graphics) {
        int chosen = -1;
        this.drawPanel(graphics, 0, 112, 128, 48);

        for (int item = 0; item < 3; ++item) {
            int itemX = item * 37 + 14 + 6;
            graphics.drawImage(this.images.getImage(item + 27), itemX, 136, 3);
            if (item == this.cursor) {
                graphics.drawImage(this.images.getImage(item + 31), itemX, 136, 3);
            } else {
                graphics.setColor(0);
            }
        }

        if (this.frameTicks > 2) {
            switch (Device.keyCode) {
                case -7:
                    this.setMode(0);
                    break;
                case -6:
                case -5:
                case 53:
                    Device.consumeKey(null);
                    chosen = this.cursor;
                    break;
                case -4:
                case 54:
                    Device.consumeKey(null);
                    this.cursor = Device.wrapNext(this.cursor, 3, true);
                    break;
                case -3:
                case 52:
                    Device.consumeKey(null);
                    this.cursor = Device.wrapPrev(this.cursor, 3, true);
                    break;
                default:
                    break;
            }

            switch (chosen) {
                case 0:
                case 1:
                case 2:
                case 3:
                    if (chosen == 2) {
                        this.setMode(chosen + 9 + 1);
                        return;
                    }
                    this.setMode(chosen + 9);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Overlays one frame of the effect chosen by startTransition and counts transitionStep down;
     * at the end it returns to the map and steps the script.
     */
    private void drawTransition(Graphics graphics) {
        this.drawBackground(graphics);
        switch (this.transitionType) {
            case 0: {
                graphics.setColor(0);
                // Type 0: black bars 5 * step tall at top and bottom; at step 16 each is 80,
                // covering all 160 rows, shrinking away over 17 frames.
                int size = 5 * this.transitionStep;
                graphics.fillRect(0, 0, 128, size);
                graphics.fillRect(0, 160 - size, 128, size);
                --this.transitionStep;
                if (this.transitionStep < 0) {
                    this.setMode(0);
                    this.task.step();
                    return;
                }
                break;
            }
            case 1: {
                graphics.setColor(0);
                // Type 1: same bars but 2 * step tall, 32 pixels each at the start.
                int size = 2 * this.transitionStep;
                graphics.fillRect(0, 0, 128, size);
                graphics.fillRect(0, 160 - size, 128, size);
                --this.transitionStep;
                if (this.transitionStep < 0) {
                    this.setMode(0);
                    this.task.step();
                    return;
                }
                break;
            }
            case 2: {
                graphics.setColor(0);
                // Type 2: side bars 4 * step wide, 64 each at step 16, covering the 128-pixel
                // width.
                int size = 4 * this.transitionStep;
                graphics.fillRect(0, 0, size, 160);
                graphics.fillRect(128 - size, 0, size, 160);
                --this.transitionStep;
                if (this.transitionStep < 0) {
                    this.setMode(0);
                    this.task.step();
                    return;
                }
                break;
            }
            case 3:
                graphics.setColor(0);
                // Type 3 flashes the screen black on even steps and white on odd ones, six frames
                // from step 5.
                if (this.transitionStep % 2 == 0) {
                    Device.fillBackground(0);
                } else {
                    Device.fillBackground(16777215);
                }

                --this.transitionStep;
                if (this.transitionStep < 0) {
                    this.setMode(0);
                    this.task.step();
                    return;
                }
                break;
            case 4:
                graphics.setColor(0);

                // Type 4: three sectors 120 degrees apart on an ellipse larger than the screen,
                // each step * 10 degrees wide with its start advancing 20 degrees per frame, so
                // they rotate and narrow. It ends when step reaches 0, after 12 frames.
                for (int arc = 0; arc < 3; ++arc) {
                    graphics.fillArc(-32, -40, 192, 240, 90 + arc * 120 + (12 - this.transitionStep) * 20, this.transitionStep * 10);
                }

                --this.transitionStep;
                if (this.transitionStep == 0) {
                    this.setMode(0);
                    this.task.step();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets the effect and its length and resets GameScreen.stateTimer. Type 0 turns the letterbox
     * on and type 1 off; other types leave it, and an unknown type keeps the old step.
     */
    public final void startTransition(int type) {
        this.transitionType = type;
        GameScreen.stateTimer = 0;
        switch (type) {
            case 0:
                this.transitionStep = 16;
                this.darkenFlag = true;
                return;
            case 1:
                this.transitionStep = 16;
                this.darkenFlag = false;
                return;
            case 2:
                this.transitionStep = 16;
                return;
            case 3:
                this.transitionStep = 5;
                return;
            case 4:
                this.transitionStep = 12;
                break;
            default:
                break;
        }
    }

    static {
        // fontWidth is one CJK glyph's width; lineLength is how many fit in 108 pixels minus one.
        // With a 12-pixel glyph it is 108 / 12 - 1 = 8.
        fontWidth = Device.font.stringWidth("菜");
        lineLength = 108 / fontWidth - 1;
    }
}
