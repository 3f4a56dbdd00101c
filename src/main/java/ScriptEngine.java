import java.io.DataInputStream;

// ---------------------------------------------------------------------------
// ScriptEngine — runs the bytecode scripts used for cutscenes, quest logic
// and event triggers. Each script entry is one command with a variable
// number of byte arguments.
//
// Layout of the script blob (see load()):
//
//   [numScript:2][numSeg:2][headerValue:2]          <- header (3 shorts)
//   [segStart[0..numSeg-1]:short each]              <- segment entry points
//   [cmdLen[0..numScript-1]:byte each]              <- argument count per entry
//   [raw script data bytes]                         <- concatenated commands
//
// Each entry's layout in scriptData:
//   [opcode:byte][arg0:byte][arg1:byte]...     (argument count = cmdLen[i])
// The byte offset of each entry is computed while loading.
//
// Execution model:
// ----------------
// The engine walks the entries linearly within a range [scriptStart, scriptEnd).
// step() advances pc by one and calls execute(). Each opcode handler either
// continues with step() itself, falls through to the step() at the end of
// execute(), or returns and leaves the continuation to the view.
//
// Sub-calls:
// Opcode 12 switches to another segment and remembers where to return.
// When the sub range ends (pc >= scriptEnd), step() restores the saved end
// pointer and resumes at returnPc, or ends when that is past the range.
//
// Conditional branching:
// Opcode 13 compares a variable with a constant. If the comparison holds it
// sets conditionMet and continues with the next entry; otherwise it skips
// one entry. Opcode 14 skips one entry when that flag is set.
//
// State:
// ------
// variables = 100-byte register file used by the scripts.
// running = whether a script is active.
// questMode = jump-table state of opcode 44.
// ---------------------------------------------------------------------------
public final class ScriptEngine {

    // ---- The whole loaded script blob ----
    private int scriptCount;            // number of script entries in the file
    private int segmentCount;           // number of segments
    public int headerValue;             // third header short
    private short[] segmentStarts;      // segment i starts at entry segmentStarts[i]
    private byte[] scriptLengths;       // argument byte count of each entry
    /**
     * Offsets are shorts, so scriptData must stay below 32768 bytes.
     */
    private short[] scriptOffsets;      // byte offset of each entry's opcode within scriptData
    private byte[] scriptData;          // all opcode payloads concatenated

    // ---- Execution state ----
    public boolean running = false;     // true while a script is active
    private int scriptStart;            // start pc of the current segment
    private int scriptEnd;              // one past the last valid pc in the current segment
    public int pc;                      // current program counter (entry index, not byte)

    // ---- Sub-call state (opcode 12) ----
    public boolean inCall = false;      // currently executing a sub-segment
    public int savedEnd = 0;            // scriptEnd of the parent frame
    public int returnPc = 0;            // where to return to after the sub-segment ends

    // ---- Conditional state (opcodes 13/14) ----
    public boolean conditionMet = false;

    // ---- Opcode 44 dispatch state ----
    public boolean questMode = false;
    /**
     * Entry index of the jump table's last entry, set by opcode 44.
     */
    public int questPc = 0;

    // ---- Variables ----
    public byte[] variables;            // 100-byte register file

    // ---- Target set by opcode 9 ----
    public int focusIndex = 0;

    private GameView view;

    public ScriptEngine(GameView gameView) {
        view = gameView;
        // Script arguments reach 255, but only indices 0..99 exist here.
        variables = new byte[100];
    }

    // =========================================================================
    // =========================================================================

    // Decode the script blob into the in-memory tables.
    // See class comment for layout.
    public final void load(DataInputStream in) {
        // Any read error is swallowed. Tables read before the error keep their values; later ones
        // stay null or zero.
        try {
            scriptCount = in.readShort();            // total number of entries

            segmentCount = in.readShort();           // number of segments
            headerValue = in.readShort();            // third header value

            segmentStarts = new short[segmentCount];
            scriptLengths = new byte[scriptCount];
            scriptOffsets = new short[scriptCount];

            // Read segment entry points.
            for (int i = 0; i < segmentCount; i++) {
                segmentStarts[i] = in.readShort();
            }

            // Compute each entry's byte offset inside scriptData by summing
            // (1 opcode byte + scriptLengths[i]) for preceding entries.
            short offset = 0;
            for (int i = 0; i < scriptCount; i++) {
                // Argument counts are signed bytes, so only 0..127 are usable.
                scriptLengths[i] = in.readByte();
                scriptOffsets[i] = offset;
                // Each entry takes its opcode byte plus its arguments: lengths {2, 0, 3} give
                // offsets {0, 3, 4} and an 8-byte scriptData.
                offset += scriptLengths[i] + 1;
            }

            scriptData = new byte[offset];
            in.readFully(scriptData);
        } catch (Exception e) {
        }
    }

    // =========================================================================
    // =========================================================================

    // Start executing from 'segment'. The range ends where the next
    // segment's start pointer begins.
    public final void startSegment(int segment) {
        // running must be true before execute(); otherwise a handler's step() only sends the view
        // to mode 0.
        running = true;
        scriptStart = segmentStarts[segment];
        pc = scriptStart;

        // Last segment runs to end of file; others end at next segment's start.
        if (segment == segmentCount - 1) {
            scriptEnd = scriptCount;
        } else {
            scriptEnd = segmentStarts[segment + 1];
        }

        // Handlers chain step() and execute() recursively, so a long run of continuing entries
        // deepens the Java stack until one returns to the view.
        execute(pc);
    }

    // =========================================================================
    // =========================================================================

    // Advance pc by one and run the next opcode.
    public final void step() {
        if (!running) {
            // no script currently running — return view to world.
            view.setMode(0);
            return;
        }

        // Opcode 44 mode: continue from the jump-table exit point.
        if (!inCall && questMode) {
            // Example: opcode 44 at entry 10 with 3 table entries sets questPc to 13. After the
            // chosen entry runs, this puts pc at 13 and the increment gives 14. While questMode
            // stays set, every step outside a call lands on questPc + 1 again, until opcode 45 or
            // reset() clears it.
            pc = questPc;
        }

        pc++;

        // Reached end of current script range.
        if (pc >= scriptEnd) {
            // Only one level of call exists: inCall, savedEnd and returnPc are single values, so a
            // call made inside a call overwrites the parent's return state.
            if (inCall) {
                // Return from a sub-call: restore the parent's end pointer
                // and resume executing at returnPc, if the call was not the
                // last entry of the parent's range.
                inCall = false;
                scriptEnd = savedEnd;
                pc = returnPc;
                if (pc < scriptEnd) {
                    // returnPc is executed directly, without the pc++ above, because it already
                    // names the next entry.
                    execute(pc);
                    return;
                }
            }
            // Top-level script is done.
            reset();
            return;
        }

        execute(pc);
    }

    // =========================================================================
    // =========================================================================

    // Reset all engine state and return the view to the world.
    public final void reset() {
        // variables and focusIndex keep their values across reset.
        conditionMet = false;
        questMode = false;
        questPc = 0;
        returnPc = 0;
        inCall = false;
        savedEnd = 0;
        scriptEnd = 0;
        scriptStart = 0;
        pc = 0;
        // Mode 0 is set here, so callers such as opcodes 22 and 38 set their own mode or message
        // after calling reset().
        view.setMode(0);
        running = false;
    }

    // =========================================================================
    // =========================================================================

    // Execute the opcode at 'scriptIndex'. The following layout applies:
    //
    // scriptIndex : entry number (0..scriptCount-1)
    // cmd : scriptData[scriptOffsets[scriptIndex]]
    // args[]  : scriptData[scriptOffsets[scriptIndex]+1 .. +1+scriptLengths[scriptIndex]-1]
    //
    // Opcode 0 reads its args as signed bytes, all other opcodes as unsigned bytes.
    private void execute(int scriptIndex) {
        // Do nothing while the canvas reports this state.
        if (GameCanvas.checkKey4()) {
            return;
        }

        // The opcode is a signed byte, so values above 127 read as negative and take the default
        // branch.
        byte op = scriptData[scriptOffsets[scriptIndex]];

        int[] arg = null;
        byte n = scriptLengths[scriptIndex];
        if (n > 0) {
            arg = new int[n];
            for (int i = 0; i < n; i++) {
                // Only opcode 0 keeps the sign, so its arguments can encode -128..127; all others
                // read 0..255.
                if (op == 0) {
                    arg[i] = scriptData[scriptOffsets[scriptIndex] + 1 + i];
                } else {
                    arg[i] = scriptData[scriptOffsets[scriptIndex] + 1 + i] & 0xFF;
                }
            }
        }

        // ---- Opcode dispatch ----
        // Cases that break fall through to the step() at the bottom.

        switch (op) {

            // ----------------------------------------------------------------
            // 0  Set up a move, then request scene 7.
            // ----------------------------------------------------------------
            // 3 args: [0]=first [1]=speed [2]=steps
            // 4 args: [0]=hero (slot +8) [2]=speed [3]=steps
            // 5 args: moveLeader(arg[0], -1, arg[1], arg[2], arg[3], arg[4])
            // 6 args: moveLeader(arg[0] .. arg[5])
            case 0: {
                // These forms are independent ifs. Any other count sets nothing but still requests
                // scene 7.
                if (n == 3) {
                    view.moveFirst = arg[0];
                    view.moveSpeed = arg[1];
                    // The identity also holds for opcode 0's signed arguments: -3 gives -12.
                    view.moveSteps = (arg[2] << 4) / 4;    // = (arg[2] << 2)
                    view.moveMulti = false;
                }
                if (n == 4) {
                    // The 4-argument form does not use arg[1].
                    placeHero(arg[0], arg[2], arg[3]);
                }
                if (n == 5) {
                    // The second target is -1 in this form.
                    moveLeader(arg[0], -1, arg[1], arg[2], arg[3], arg[4]);
                }
                if (n == 6) {
                    moveLeader(arg[0], arg[1], arg[2], arg[3], arg[4], arg[5]);
                }
                view.setMode(7);
                return;
            }

            // ----------------------------------------------------------------
            // 1  DIALOG — show a text dialog.
            // ----------------------------------------------------------------
            // 1 arg:  [0]=dialogId
            // 2 args: [0]=low byte [1]=high byte
            //   → effective dialogId = arg[0] + (arg[1] << 8)
            case 1: {
                if (n == 1) {
                    view.beginScene(arg[0], 0);
                } else {
                    // high/low byte composite id
                    view.beginScene(arg[0] + (arg[1] << 8), 0);
                }
                return;
            }

            // ----------------------------------------------------------------
            // 2  Start a battle.
            // ----------------------------------------------------------------
            case 2: {
                // 2 args: [0]=encounterId [1]=last parameter (0 becomes 1)
                if (n == 2) {
                    // A zero last parameter becomes 1. A count other than 2, 4 or 5 starts no
                    // battle, yet still returns without stepping.
                    view.party.startBattle(arg[0], 1, 0, 0, arg[1] != 0 ? arg[1] : 1);
                }
                // 4 args: [0]=encounterId [1]=second parameter [3]=last parameter (0 becomes 1)
                if (n == 4) {
                    // arg[2] is not passed in this form.
                    view.party.startBattle(arg[0], arg[1], 0, 0, arg[3] != 0 ? arg[3] : 1);
                }
                // 5 args: all parameters explicit
                if (n == 5) {
                    view.party.startBattle(arg[0], arg[1], arg[2], arg[3], arg[4]);
                }
                return;
            }

            // ----------------------------------------------------------------
            // 3  MAP_LOAD — load a new map.
            // ----------------------------------------------------------------
            case 3: {
                // 3 args: [0]=mapId [1], [2] passed on to openMap
                view.openMap(arg[0], arg[1], arg[2]);
                // The break below then runs step(), so the script goes on straight after the map
                // opens.
                view.paused = true;
                break;
            }

            // ----------------------------------------------------------------
            // 4  Request scene 6 and start a transition.
            // ----------------------------------------------------------------
            // 1 arg: [0]=transitionType
            case 4: {
                view.setMode(6);
                view.startTransition(arg[0]);
                return;
            }

            // ----------------------------------------------------------------
            // 6  Step and continue.
            // ----------------------------------------------------------------
            case 6: {
                step();
                return;
            }

            // ----------------------------------------------------------------
            // 7  Center the camera at (arg*16, arg*16).
            // ----------------------------------------------------------------
            case 7: {
                // Tiles become pixels by multiplying by 16: tile (3, 5) centers on (48, 80).
                view.worldMap.centerOn(arg[0] << 4, arg[1] << 4);
                return;
            }

            // ----------------------------------------------------------------
            // 8  CAMERA — reposition the viewport origin.
            // ----------------------------------------------------------------
            // 2 args: tile x/y, shifted by -4/-5
            case 8: {
                // 4 and 5 are half of MapConfig's 8 by 10 visible tiles. Tile (10, 12) sets the
                // origin to (6, 7), while tile 2 gives -2.
                view.worldMap.setView(arg[0] - 4, arg[1] - 5);
                break;
            }

            // ----------------------------------------------------------------
            // 9  Remember a target index and request scene 5.
            // ----------------------------------------------------------------
            // 1 arg: [0]=target index (stored in focusIndex)
            case 9: {
                focusIndex = arg[0];
                view.setMode(5);
                return;
            }

            // ----------------------------------------------------------------
            // 10  Set a character's direction.
            // ----------------------------------------------------------------
            // 2 args: [0]=charIndex [1]=direction
            case 10: {
                // arg[0] indexes characters directly, with no +8 offset.
                view.characters[arg[0]].setDirection(arg[1]);
                break;
            }

            // ----------------------------------------------------------------
            // 12  Call another script segment.
            // ----------------------------------------------------------------
            // [0]=segmentId
            // Behaviour depends on argCount:
            //   N==2 → replace mode: reset, jump to segment arg[0], not in-call.
            //   N!=2 → sub-call mode: save parent state, switch to segment arg[0],
            //          mark inCall=true. When the sub-segment's range ends,
            //          step() returns to the parent.
            case 12: {
                if (n == 2) {
                    // Replace mode: no return.
                    reset();
                    // reset() cleared running first; startSegment sets it again and runs the new
                    // segment at once.
                    startSegment(arg[0]);
                    // This runs only after the new segment's synchronous chain returns, so it also
                    // clears an inCall set during that chain.
                    inCall = false;
                } else {
                    // Sub-call mode. Save our range and remember where to come
                    // back to: the entry after this one.
                    inCall = true;
                    savedEnd = scriptEnd;
                    if (questMode) {
                        // Inside a jump table, the return goes past the whole table rather than to
                        // the entry after this call.
                        returnPc = questPc + 1;
                    } else {
                        // returnPc names the next entry to run; step() executes it without
                        // incrementing.
                        returnPc = pc + 1;
                    }
                    startSegment(arg[0]);
                }
                return;
            }

            // ----------------------------------------------------------------
            // 13  IF — compare a variable to a constant.
            // ----------------------------------------------------------------
            // 3 args: [0]=variableIndex [1]=comparatorCode [2]=targetConstant
            // Comparators: 0 = greater, 1 = equal, 2 = less, other = always true.
            // If the comparison holds, conditionMet is set and the next entry
            // runs; otherwise the next entry is skipped.
            case 13: {
                int varIdx = arg[0];
                // Variables are signed bytes while the constant is unsigned: a stored 200 reads as
                // -56 and never equals constant 200.
                int val = variables[varIdx];
                int constant = arg[2];
                int comparator = arg[1];
                boolean isTrue = false;
                switch (comparator) {
                    case 0: isTrue = (val > constant); break;
                    case 1: isTrue = (val == constant); break;
                    case 2: isTrue = (val < constant); break;
                    default: isTrue = true; break;
                }
                if (isTrue) {
                    // The flag is only set here; opcode 14 or reset() clears it.
                    conditionMet = true;
                } else {
                    // Together with step()'s increment this skips one entry: a false IF at entry 5
                    // continues at entry 7.
                    pc++;
                }
                step();
                return;
            }

            // ----------------------------------------------------------------
            // 14  ELSE — skip the next entry when the flag from 13 is set.
            // ----------------------------------------------------------------
            case 14: {
                if (conditionMet) {
                    conditionMet = false;
                    // Skips the entry after a taken IF and consumes the flag, so a later 14 runs
                    // its own entry.
                    pc++;
                }
                step();
                return;
            }

            // ----------------------------------------------------------------
            // 15  Clear party event flag #arg[0].
            // ----------------------------------------------------------------
            case 15: {
                view.party.eventFlags[arg[0]] = 0;
                break;
            }

            // ----------------------------------------------------------------
            // 16  Set the party's menuOpen flag.
            // ----------------------------------------------------------------
            case 16: {
                view.party.menuOpen = true;
                break;
            }

            // ----------------------------------------------------------------
            // 17  Place a character at grid (x,y) with direction.
            // ----------------------------------------------------------------
            // 4 args for heroes: [0]=charIndex [1]=x [2]=y [3]=direction
            // 5 args for NPCs:   [0]=characterSlot [1]=spriteId [2]=x [3]=y [4]=direction
            case 17: {
                if (n == 4) {
                    // Four arguments address characters directly; the five-argument form adds 8
                    // through showFriend.
                    showHero(arg[0], arg[1], arg[2], arg[3]);
                }
                if (n == 5) {
                    showFriend(arg[0], arg[1], arg[2], arg[3], arg[4]);
                }
                step();
                return;
            }

            // ----------------------------------------------------------------
            // 18  Deactivate a character.
            // ----------------------------------------------------------------
            case 18: {
                view.characters[arg[0]].active = false;
                break;
            }

            // ----------------------------------------------------------------
            // 19  Show a scene title.
            // ----------------------------------------------------------------
            // 2 args: [0]=id [1]=second parameter
            // 3 args: id = arg[0] + (arg[2] << 8), [1]=second parameter
            case 19: {
                if (n == 2) {
                    view.showSceneTitle(arg[0], arg[1]);
                } else {
                    // Here the high byte is the third argument, unlike opcode 1: arg[0] 10 and
                    // arg[2] 2 give 522.
                    view.showSceneTitle(arg[0] + (arg[2] << 8), arg[1]);
                }
                return;
            }

            // ----------------------------------------------------------------
            // 20  Set party event flag #arg[0].
            // ----------------------------------------------------------------
            case 20: {
                view.party.eventFlags[arg[0]] = 1;
                break;
            }

            // ----------------------------------------------------------------
            // 21  SKILL_LEARN — learn a skill.
            // ----------------------------------------------------------------
            // 3 args: [0]=characterIndex [1]=skillCode [2]=showMsg
            // If the skill is already learned → step(). Otherwise it goes into
            // the first free slot, and a message is shown when showMsg != 0.
            case 21: {
                // Slots are scanned in order and the first negative slot ends the scan, so a
                // matching code is only seen in slots before it. When all 30 slots are full and
                // none match, nothing is learned, yet the message still follows.
                for (int i = 0; i < 30; i++) {
                    if (view.characters[arg[0]].skills[i] == arg[1]) {
                        // already learned
                        step();
                        return;
                    }
                    if (view.characters[arg[0]].skills[i] < 0) {
                        view.characters[arg[0]].skills[i] = (byte) arg[1];
                        view.characters[arg[0]].skillCount++;
                        break;
                    }
                }
                if (arg[2] != 0) {
                    // Returns without step(), so the view continues the script after the message.
                    view.showMessage(new StringBuffer().append("\u5b66\u4f1a").append(view.dialogTable.getText(arg[1])).toString(), 1);
                    return;
                }
                break;
            }

            // ----------------------------------------------------------------
            // 22  Reset the engine and request scene 22.
            // ----------------------------------------------------------------
            case 22: {
                // reset() sets mode 0, so mode 22 must be set after it.
                reset();
                view.setMode(22);
                return;
            }

            // ----------------------------------------------------------------
            // 23  Snapshot two stat values of each of the first 8 characters.
            // ----------------------------------------------------------------
            case 23: {
                // Slots 0..7 are the heroes; slots from 8 up are left alone.
                for (int i = 0; i < 8; i++) {
                    view.characters[i].savedMaxHp = view.characters[i].maxHp();
                    view.characters[i].savedMaxMp = view.characters[i].maxMp();
                }
                step();
                return;
            }

            // ----------------------------------------------------------------
            // 24  Add delta to a variable.
            // ----------------------------------------------------------------
            // 2 args: [0]=variableIndex [1]=delta
            case 24: {
                // variables are bytes, so the sum wraps
                variables[arg[0]] += arg[1];
                // Example: 120 plus 10 stores -126.
                break;
            }

            // ----------------------------------------------------------------
            // 25  No-op (returns).
            // ----------------------------------------------------------------
            case 25: {
                return;
            }

            // ----------------------------------------------------------------
            // 27  Show an item given to the party.
            // ----------------------------------------------------------------
            case 27: {
                view.showReward(arg[0], arg[1], arg[2], arg[3]);
                return;
            }

            // ----------------------------------------------------------------
            // 28  Set the active role.
            // ----------------------------------------------------------------
            case 28: {
                view.setActiveRole(arg[0]);
                break;
            }

            // ----------------------------------------------------------------
            // 29  Show a text page.
            // ----------------------------------------------------------------
            case 29: {
                view.showPage(arg[0], arg[1]);
                return;
            }

            // ----------------------------------------------------------------
            // 32  Put the active character on the horse or off it.
            // ----------------------------------------------------------------
            // 1 arg: [0]=mode (0=mount, otherwise dismount)
            case 32: {
                if (arg[0] == 0) {
                    view.characters[view.activeIndex].mount();
                } else {
                    view.characters[view.activeIndex].dismount();
                }
                step();
                return;
            }

            // ----------------------------------------------------------------
            // 33  No-op (returns).
            // ----------------------------------------------------------------
            case 33: {
                return;
            }

            // ----------------------------------------------------------------
            // 34  No-op (returns).
            // ----------------------------------------------------------------
            case 34: {
                return;
            }

            // ----------------------------------------------------------------
            // 35  SHOP — configure the shop and request scene 16.
            // ----------------------------------------------------------------
            // 1 or 3 args: [0]=shopMode [1]=shopY [2]=shopSlot
            // Stops the script afterwards without stepping.
            case 35: {
                view.shopMode = arg[0];
                if (n > 1) {
                    view.shopY = arg[1];
                    // Any count above 1 reads arg[2], so this form needs three arguments.
                    view.shopSlot = arg[2];
                } else {
                    view.shopY = 0;
                    view.shopSlot = 0;
                }
                view.setMode(16);
                // With running false, the next step() only returns the view to mode 0 instead of
                // continuing.
                running = false;
                return;
            }

            // ----------------------------------------------------------------
            // 36  DOOR — open/close a door on the current map.
            // ----------------------------------------------------------------
            // 3 args: [0], [1] = door location [2]=open? (1=open, else close)
            case 36: {
                if (arg[2] == 1) {
                    view.worldMap.toggleDoor(arg[0], arg[1], true);
                } else {
                    view.worldMap.toggleDoor(arg[0], arg[1], false);
                }
                step();
                return;
            }

            // ----------------------------------------------------------------
            // 37  No-op (returns).
            // ----------------------------------------------------------------
            case 37: {
                return;
            }

            // ----------------------------------------------------------------
            // 38  Give or take silver.
            // ----------------------------------------------------------------
            // 2 args: [0]=amount [1]=mode (0/1 = give/take amount*100, 2/3 = give/take amount)
            // Positive: add silver and show a message.
            // Negative: if the party has too little, reset the engine and show a
            //           message; otherwise deduct and show a message.
            case 38: {
                int bonus = 0;
                // Example: amount 5 gives 500 in mode 0 and -5 in mode 3. Other modes leave 0,
                // which takes the deduct branch and reports a loss of 0.
                switch (arg[1]) {
                    case 0: bonus = arg[0] * 100; break;
                    case 1: bonus = -(arg[0] * 100); break;
                    case 2: bonus = arg[0]; break;
                    case 3: bonus = -arg[0]; break;
                }
                if (bonus > 0) {
                    // Award silver
                    view.party.silver += bonus;
                    view.showMessage(new StringBuffer().append("\u5f97\u5230\u94f6\u5b50 ").append(bonus).append(" \u4e24").toString(), 1);
                    return;
                } else {
                    // Deduct silver
                    if (view.party.silver < Math.abs(bonus)) {
                        // Too little silver ends the whole script, not just this entry.
                        reset();
                        view.showMessage("\u4f60\u7684\u94b1\u4e0d\u591f", 1);
                        return;
                    }
                    view.party.silver += bonus;
                    view.showMessage(new StringBuffer().append("\u5931\u53bb\u94f6\u5b50 ").append(Math.abs(bonus)).append(" \u4e24").toString(), 1);
                    return;
                }
            }

            // ----------------------------------------------------------------
            // 39  Show the active character at (x,y) with direction.
            // ----------------------------------------------------------------
            case 39: {
                showHero(view.activeIndex, arg[0], arg[1], arg[2]);
                break;
            }

            // ----------------------------------------------------------------
            // 40  No-op (returns).
            // ----------------------------------------------------------------
            case 40: {
                return;
            }

            // ----------------------------------------------------------------
            // 41  No-op (returns).
            // ----------------------------------------------------------------
            case 41: {
                return;
            }

            // ----------------------------------------------------------------
            // 42  Set or clear a hero's party entries.
            // ----------------------------------------------------------------
            case 42: {
                if (arg[1] == 1) {
                    // Count non-zero entries among the first 8 heroes.
                    int memberCount = 0;
                    // The count is taken before heroJoined[arg[0]] is set, so a hero who has
                    // already joined counts toward the limit of three.
                    for (int i = 0; i < 8; i++) {
                        if (view.party.heroJoined[i] != 0) {
                            memberCount++;
                        }
                    }
                    // Only set the second entry while fewer than 3 are set.
                    if (memberCount < 3) {
                        // With three or more joined heroes, the hero joins without a heroInTeam
                        // entry.
                        view.party.heroInTeam[arg[0]] = 1;
                    }
                    view.party.heroJoined[arg[0]] = (byte) arg[1];
                    view.characters[arg[0]].savedMaxHp = view.characters[arg[0]].maxHp();
                    view.characters[arg[0]].savedMaxMp = view.characters[arg[0]].maxMp();
                } else {
                    view.party.heroJoined[arg[0]] = 0;
                    view.party.heroInTeam[arg[0]] = 0;
                }
                step();
                return;
            }

            // ----------------------------------------------------------------
            // 43  Set a hero item value.
            // ----------------------------------------------------------------
            case 43: {
                view.party.heroItems[arg[0]] = (byte) arg[1];
                break;
            }

            // ----------------------------------------------------------------
            // 44  INIT_DISPATCH — jump-table dispatcher.
            // ----------------------------------------------------------------
            case 44: {
                // arg[0]=variable whose value selects the table entry
                // arg[1]=count of entries following this one
                byte val = variables[arg[0]];
                // Example: arg[1] 3 at entry 10 sets questPc to 13; value 0 runs entry 11 and
                // value 2 runs entry 13.
                questPc = pc + arg[1];
                // A value at or past the count jumps to questPc without setting questMode, so
                // break and step() continue at questPc + 1. A negative byte passes this test:
                // value -2 at entry 10 runs entry 9.
                if (val >= arg[1]) {
                    pc = questPc; // jump out
                    break;
                }
                pc += val + 1;
                // questMode is set before the entry runs, so that entry's step() lands after the
                // table.
                questMode = true;
                execute(pc);
                return;
            }

            // ----------------------------------------------------------------
            // 45  DISPATCH_RETURN — leave the jump table.
            // ----------------------------------------------------------------
            case 45: {
                // The break's step() then increments from this entry, since questMode is now off.
                questPc = 0;
                questMode = false;
                break;
            }

            // ----------------------------------------------------------------
            // 46  Show an overlay when the device value is not positive.
            // ----------------------------------------------------------------
            case 46: {
                // Otherwise the script continues; once the overlay is shown, continuation is left
                // to the view.
                if (Device.getValue(168004, 0 + arg[0]) <= 0) {
                    view.canvas.overlay.showOverlay(arg[0], false, false);
                    return;
                }
                break;
            }

            // ----------------------------------------------------------------
            // 47  Change a map flag byte.
            // ----------------------------------------------------------------
            // 2 args: [0]=mapId-1 [1]=value
            case 47: {
                // Both the array and mapId are addressed with arg[0] + 1: argument 4 means map 5.
                Level.enemiesEnabled[arg[0] + 1] = (byte) arg[1];
                // Enemies spawn at once only on the current map, and only when the value is 1.
                if (Level.mapId == arg[0] + 1 && arg[1] == 1) {
                    view.worldMap.spawnEnemies();
                }
                step();
                return;
            }

            // ----------------------------------------------------------------
            // 48  Set the weather.
            // ----------------------------------------------------------------
            case 48: {
                view.party.setWeather(arg[0]);
                break;
            }

            // ----------------------------------------------------------------
            // 49  Show a friend/NPC sprite.
            // ----------------------------------------------------------------
            // 5 args: [0]=slot [1]=spriteId [2]=x [3]=y [4]=direction
            case 49: {
                showFriend(arg[0], arg[1], arg[2], arg[3], arg[4]);
                break;
            }

            // ----------------------------------------------------------------
            // 50  Set up a hero move and request scene 7.
            // ----------------------------------------------------------------
            // 3 args: [0]=hero (slot +8) [1]=speed [2]=steps
            case 50: {
                placeHero(arg[0], arg[1], arg[2]);
                view.setMode(7);
                return;
            }

            // ----------------------------------------------------------------
            // 51  Deactivate an NPC slot.
            // ----------------------------------------------------------------
            case 51: {
                // Char slot 8+targetIdx is the NPC/extra slot.
                view.characters[arg[0] + 8].active = false;
                break;
            }

            // ----------------------------------------------------------------
            // 52  Change an NPC's direction.
            // ----------------------------------------------------------------
            // 2 args: [0]=targetIndex [1]=direction
            case 52: {
                view.characters[arg[0] + 8].setDirection(arg[1]);
                break;
            }

            // ----------------------------------------------------------------
            // 53  Show a prompt.
            // ----------------------------------------------------------------
            // 2 args: [0]=dialogId [1]=second parameter
            case 53: {
                view.showPrompt(arg[0], arg[1]);
                return;
            }

            // ----------------------------------------------------------------
            // 54  Show a choice dialog.
            // ----------------------------------------------------------------
            // 2 or 3 args: [0]=dialogId [1]=subType [2]=third parameter (-1 if absent)
            case 54: {
                if (n == 2) {
                    view.showChoice(arg[0], arg[1], -1);
                } else {
                    view.showChoice(arg[0], arg[1], arg[2]);
                }
                return;
            }

            // ----------------------------------------------------------------
            // 55  Clear an NPC's animation.
            // ----------------------------------------------------------------
            case 55: {
                // Slot 8+arg[0].
                if (view.characters[arg[0] + 8].sprite != null) {
                    view.characters[arg[0] + 8].sprite.clearAnim();
                }
                step();
                return;
            }

            // ----------------------------------------------------------------
            // 56  Task checkpoint.
            // ----------------------------------------------------------------
            // 1 or 2 args: [0]=taskId [1]=choice
            case 56: {
                switch (n) {
                    case 1:
                        // With one argument: state 0 opens the task with a message, 1 ends the
                        // script, 2 gives the reward, and other states do nothing. Task ids past
                        // the array are ignored.
                        if (arg[0] < view.party.questStates.length) {
                            int val = view.party.questStates[arg[0]];
                            if (val == 0) {
                                // state 0 → 1 (open task)
                                view.party.questStates[arg[0]] = 1;
                                view.showMessage(new StringBuffer().append("\u83b7\u53d6\u4efb\u52a1").append(view.labelTable.getLabel(arg[0])).toString(), 1);
                            } else {
                                if (val == 1) reset();
                                if (val == 2) view.party.giveReward(arg[0]);
                                return;
                            }
                        }
                        break;

                    case 2:
                        if (arg[0] < view.party.questStates.length) {
                            int val = view.party.questStates[arg[0]];
                            if (val == 4) {
                                // State 4 resets here and then runs through the checks below,
                                // where it matches nothing else.
                                reset();
                            }
                            // On state 0, choice 1 opens the task and any other choice ends the
                            // script. Past state 0, choice 1 ends the script; otherwise state 1
                            // ends it and state 2 gives the reward.
                            int choice = arg[1];
                            if (val == 0) {
                                if (choice == 1) {
                                    view.party.questStates[arg[0]] = 1;
                                    view.showMessage(new StringBuffer().append("\u83b7\u53d6\u4efb\u52a1").append(view.labelTable.getLabel(arg[0])).toString(), 1);
                                    return;
                                }
                                reset();
                                return;
                            }
                            if (choice == 1) {
                                reset();
                                return;
                            }
                            if (val == 1) {
                                reset();
                            }
                            if (val == 2) {
                                view.party.giveReward(arg[0]);
                            }
                        }
                        break;
                }
                // Every path returns without step(), so continuation is always left to the view.
                return;
            }

            // ----------------------------------------------------------------
            // 57  Reset a task state to 0.
            // ----------------------------------------------------------------
            // 1 arg: [0]=taskId
            // A task in state 4 is left unchanged.
            case 57: {
                if (arg[0] < view.party.questStates.length && view.party.questStates[arg[0]] != 4) {
                    view.party.questStates[arg[0]] = 0;
                }
                step();
                return;
            }

            // ----------------------------------------------------------------
            // 58  Conditional check on a task state.
            // ----------------------------------------------------------------
            // 3 args: [0]=checkType [1]=taskId [2]=targetVal
            // checkType 0 loads questStates[taskId], other types compare 0.
            // If the value differs from targetVal, the next entry is skipped.
            case 58: {
                int val = 0;
                // Only check type 0 reads a task; other types compare 0, so they continue only
                // when targetVal is 0. arg[1] is not range-checked here, unlike in opcodes 56 and
                // 57.
                switch (arg[0]) {
                    case 0: val = view.party.questStates[arg[1]]; break;
                }
                if (val != arg[2]) {
                    // Together with step()'s increment this skips one entry.
                    pc++;
                }
                break;
            }

            // Unknown opcodes and their arguments are passed over.
            default:
                // Unknown opcode — just step.
                break;
        }

        step();  // default: continue to next opcode
    }

    // =========================================================================
    // Helper routines — place/move characters in the world.
    // =========================================================================

    // Show a NPC/friend sprite.
    // friendIndex — NPC index; the character slot is friendIndex + 8
    // spriteId — sprite id to load
    // x, y — grid position
    // direction — facing direction
    private void showFriend(int friendIndex, int spriteId, int x, int y, int direction) {
        // Slots 0..7 are player heroes; 8+ are NPCs/extras.
        int slot = friendIndex + 8;
        try {
            // A failed setKind is swallowed, so the character is still placed.
            view.characters[slot].setKind(spriteId);
        } catch (Exception e) {
        }

        // Position + activation handled by the common showHero helper.
        showHero(slot, x, y, direction);
    }

    // Show/activate character at grid position with given direction.
    private void showHero(int index, int x, int y, int direction) {
        view.characters[index].active = true;
        // Grid to pixel center: x 3 gives 48 + 8 = 56. The shift fixes 16 pixels, while the half
        // tile follows MapConfig.
        view.characters[index].setX((x << 4) + MapConfig.tileWidth / 2);
        view.characters[index].setY((y << 4) + MapConfig.tileHeight / 2);
        view.characters[index].setDirection(direction);
        // Ties the character to whichever map is current when it is shown.
        view.characters[index].mapId = Level.mapId;
    }

    // Set up a single-character move for slot heroIndex + 8.
    private void placeHero(int heroIndex, int speed, int steps) {
        view.moveFirst = heroIndex + 8;
        view.moveSpeed = speed;
        view.moveSteps = (steps << 4) / 4;    // = (steps << 2)
        view.moveMulti = false;
    }

    // Set up a multi-character move: two indices, a range (each +8),
    // speed and step count.
    private void moveLeader(int first, int second, int rangeStart, int rangeEnd, int speed, int steps) {
        view.moveFirst = first;
        view.moveSecond = second;
        // first and second are used as given; only the range gets +8, so range 0..2 covers slots
        // 8..10.
        view.moveRangeStart = rangeStart + 8;
        view.moveRangeEnd = rangeEnd + 8;
        view.moveSpeed = speed;
        // Steps are multiplied by 4: 5 gives 20.
        view.moveSteps = (steps << 4) / 4;
        view.moveMulti = true;
    }
}
