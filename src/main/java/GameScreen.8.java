import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas
		implements Runnable{

	private static int[] colors;
	private static int jdPcnt;
	private static byte[] trnsTag = "tRNS".getBytes();
	private static byte[] iendTag = "IEND".getBytes();
	private static byte[] readBuffer = new byte[4096];
	private static byte[] pngBuffer = new byte[10369];
	private static int gf;
	private static int sub;
	private static int sp = -1;
	private static int page;
	private static int pgs;
	private static int oy;
	private static int crp;
	private static int prm;
	private static int bpgs;
	private static int kp;
	private static boolean exit2;
	private static int km;
	private static int retScreen;
	private static int ss;
	private static int sct;
	private static int ftyp;
	private static int dcs;
	private static byte[] byteData;
	private static int[] spr1HgtPtr;
	private static boolean bnMode;
	private static int clm;
	private static String[] texts = new String[217];
	private static int[] counters = new int[20];
	private static int nc = 0;
	private static boolean bnRun;
	private static boolean exitPending = false;
	private static DataOutputStream dataOut;
	private static DataInputStream dataIn;
	private static boolean streamOpen;
	private static boolean streamReady;
	public static boolean active;
	private static int tps;
	private static boolean redraw;
	private static boolean repaintAll;
	private static boolean menuOpen;
	private static boolean dialogOpen;
	private static int ctrlb;
	private static int[] slotValues = new int[5];
	private static int aiy;
	private static int cx;
	private static int idx;
	private static int dir;
	private static int menuIndex;
	private static int menuCount;
	private static String[] deadStr;
	private static short[] shortTable = new short[203];
	private static short[] shortList = new short[80];
	private static int textIndex;
	private static String deadStr1;
	private static boolean textReady;
	private static String message;
	private static int[] runStats;
	private static byte[] runFlags;
	private static int lastPick;
	private static int lastDrop;
	private static int lastHit;
	private static int runScore;
	private static int mny;
	private static int runBonus;
	private static int runHits;
	private static byte[] saveData;
	private static boolean saveDirty;
	private static boolean subClrFlg;
	private static int[] effects;
	private static int[] plb;// page table, 47 ints per page
	private static int lvl;
	private static int plh;
	private static int[] mapCells;
	private static byte[] mapBytes;
	private static byte[] tileBytes;
	private static int[] objects;// object table, 6 ints per object
	private static byte[] data;
	private static int[] levelInfo;
	private static byte[] spriteInfo;
	private static int startX;
	private static int startY;
	private static byte[] cardDeck;
	private static int timeBonus;
	private static int stepCount;
	private static int roundNumber;
	private static int moveCount;
	private static int killCount;
	private static int screenState;
	private static int timeLimit;
	private static int timeElapsed;
	private static int prp;
	private static int firstPortal;
	private static int secondPortal;
	private static int comboCount;
	private static int comboTimer;
	private static int shakeTimer;
	private static int flashTimer;
	private static int fadeLevel;
	private static int fadeTarget;
	private static int levelInfoBase;
	private static int pickupCount;
	private static int dropCount;
	private static int bonusRemaining;
	private static int jumpCount;
	private static int portalState;
	private static boolean started;
	private static int[] scores;
	private static int[] objectOrder;
	private static int luckLevel;
	private static boolean gameOver;
	private static int overTimer;
	private static int gameMode;
	private static int lc;
	private static boolean[] unlocked;
	private static short[] linkTable;
	private static boolean exitRequested;

	private static int spawnLinkedEffect(int ownerID, int unused, int x, int y) {
		int effect = addEffect(80, 0, 1200, tileIndex(x, y + 2), false, false);
		// Effects take 8 ints each with 1-based IDs, and field 5 records the owner.
		effects[(effect - 1 << 3) + 5] = ownerID;
		return effect;
	}

	// 14-bit fixed point, 16384 == 1.0
	public static int calcEaseMultiplier(int curDist, int typeDist, int duration, int extra) {
	    int sign = 1;
	    if (curDist < 0) { curDist = -curDist; sign = -1; }
	    // The input is used as a magnitude clamped to 1.0. The result is odd-symmetric, so -x
	    // returns the negation of the result for x.
	    int d = clmp(curDist, 0, 16384);
	    // typeDist + duration must stay below 16384 so this divisor stays positive.
	    int cruiseDist = 16384 - typeDist - duration;
	    int nominalVel = divFixed(11469, cruiseDist);
	    // 4915 is about 0.3 in this scale, giving a linear share of 0.3 * d before the segments
	    // are added.
	    int totalDist = mulFixed(d, 4915);

	    if (typeDist > 0) {
	      int halfAreaPeak = mulFixed(typeDist, nominalVel) / 2;
	      if (d >= typeDist) {
	        totalDist += halfAreaPeak;
	      } else {
	        int t = divFixed(d, typeDist);
	        totalDist += mulFixed(halfAreaPeak, mulFixed(t, t));
	      }
	    }

	    if (d > typeDist) {
	      // The cruise segment adds its velocity times the distance covered in it, capped at its
	      // length.
	      totalDist += mulFixed(min(cruiseDist, d - typeDist), nominalVel);
	      int remaining;
	      if ((remaining = d - (16384 - duration)) > 0) {
	        int halfAreaRelease = mulFixed(duration, nominalVel) / 2;
	        int t = divFixed(remaining, duration);
	        totalDist += mulFixed(halfAreaRelease, 16384 - mulFixed(t, t));
	      }
	    }

	    return sign * totalDist;
	  }

	private static void resetPageTable() { clearInts(plb, 0); clearShorts(linkTable, -1); subClrFlg = true; }
	private static int allocPage(int type, int p2) {
		subClrFlg = true;
		// The table holds 35 pages of 47 ints. A 0 in the first field marks a free page, so type
		// must be nonzero. Page IDs are 1-based, and -1 means none is free.
		for(int ctr = 0 ; ctr < (35*47) ; ctr += 47) {
			if(plb[ctr] == 0) {
				// clear and set page
				for(int i = 0 ; i < 47 ; i++) plb[ctr + i] = 0;
				plb[ctr] = type;
				plb[ctr + 2] = p2;
				plb[ctr + 17] = 100;
				int page = 1 + ctr/47;
				// This runs while the page is still zeroed, so the old state is 0. The state-3
				// entry therefore skips the item handling that only follows state 2.
				setPageState(page, 3);
				int matchCard = findBestSlot(23);
				// Only the low 16 bits of the object's field 2 are kept, with 41 in the upper
				// half. The & binds tighter than the |, so this is (field & 0xffff) | (41 << 16).
				// With no type-23 object the value is 0.
				int pageInt = matchCard == 0 ? 0 : objects[(matchCard-1)*6+2] & 0x0000ffff | 41<<16;
				// The cast sign-extends the low half before scaling to 14-bit fixed point. A field
				// value of 7 gives 7 << 14 = 114688, and 41 in the high half gives p1 = 41 << 14 =
				// 671744.
				int low = (short)pageInt << 14;
				int p1 = (pageInt>>16) << 14;
				plb[(page-1)*47 + 6] = p1;
				plb[(page-1)*47 + 7] = low;
				plb[(page-1)*47 + 5] = pixelColor(p1, low);
				return page;
			}
		}
		return -1;// out of space
	}
	private static void setPageTarget(int pageID, int x, int y) { plb[(pageID-1)*47+8] = x; plb[(pageID-1)*47+9] = y; setPageState(pageID, 1);}
	private static void setPageStatus(int pageID, int status) { plb[(pageID-1)*47+3] = status; plb[(pageID-1)*47+4] = 0;}
	private static boolean addPageItem(int pageID, int itemID) {
		int first_item = (pageID - 1)*47 + 21;
		// Find an open inventory slot, 0=empty
		for(int i = 0 ; i < 25 ; i++)
			if(plb[i + first_item] == 0) { plb[i + first_item] = itemID; return true; }
		return false;// no open inventory slot
	}
	// removes leftmost item
	private static int popPageItem(int pageID) { int temp = plb[(pageID - 1)*47 + 21]; removePageItem(pageID, temp); return temp;}
	private static boolean removePageItem(int pageID, int itemID) {
		// Find the item, then move items in list to the left to cover the space
		int first_item = (pageID - 1)*47 + 21;
		for(int i = 0 ; i < 25 ; i++)
		{
			if(plb[i + first_item] == itemID)
			{
				for(int j = i ; j < 25 ; j ++)
				{
					// Shifting left keeps held items packed from slot 0, so the first 0 ends the
					// list. Only the first match is removed.
					if(j == 24) { plb[j + first_item] = 0; } else { plb[j + first_item] = plb[j + first_item + 1]; }
				}
				return true;
			}
		}
		return false;// did not find item
	}
	private static int indexOfPageItem(int pageID, int itemID) {
		int first_item = (pageID - 1)*47 + 21;
		for(int i = 0 ; i < 25 ; i++)
		{
			if(plb[i + first_item] == itemID) { return i; }
		}
		return -1;// did not find item
	}
	/**
	 * With items packed, the first empty index equals the number held.
	 */
	private static int freePageSlots(int pageID) { int first_item = (pageID - 1)*47 + 21; for(int i = 0 ; i < 25 ; i++) if(plb[i+first_item] == 0) return i; return 21; }
	private static void setPageState(int pageID, int newState) {
		int tableIdx = (pageID-1)*47;
		int currentState = plb[tableIdx + 1];
		// Returning on an unchanged state means the entry work below runs only on a real
		// transition.
		if(newState == currentState) { return; }

		int atk = plb[tableIdx], param = plb[tableIdx+2];
		boolean carrier = atk == 3 || atk == 4;

		plb[tableIdx + 1] = newState;

		int FID = plb[tableIdx + 18];
		int card = FID > 0 ? objects[(FID-1)*6] : 0;
		int bonus = carrier && (card >= 1 && card <= 6) ? 6 : 1;
		if(newState == 2) {
			plb[tableIdx + 15] = plb[tableIdx + 14];
			int walk = bonus;
			if(!carrier) {
				walk = 8;
				if(findAttribute(param, 8) == -1) { walk = 9; }
			}
			setPageStatus(pageID, walk);
		} else if(newState == 3) {
			setPageStatus(pageID, bonus);
			plb[tableIdx + 16] = -1;
			clearNodeTable(pageID);
			if(currentState == 2) {
				if(carrier) {
					advancePage(pageID, 0);
					int item = popPageItem(pageID);
					// Bit 16 ends up on only one page of the pair. It is taken from the linked
					// page if set there, otherwise set on this one.
					int id = (plb[tableIdx + 19] >> 8) & 63;// linked page
					if(id > 0) {
						if((plb[(id-1)*47+19] & 16) != 0) {
							plb[(id-1)*47+19] &= ~16;
						} else {
							plb[tableIdx + 19] |= 16;
						}
					}
					updateUnit(pageID);
					if(item == 14) {
						linkSpecialUnits();
					}
				} else {
					int item = plb[tableIdx + 21];// First inv slot
					if(item > 0) {
						card = objects[(item-1)*6];
						boolean land = true;
						if(card == 18) {
							int HOME = objects[(secondPortal-1)*6+5] & 0xff;
							int pageStatus = HOME > 0 ? plb[(HOME-1)*47+1] : 0;
							// The type-18 item stays held while the page named in the low byte of
							// the second portal's field 5 is in state 3.
							if(pageStatus == 3) { land = false; }
							if(land) portalState = 0;
						}
						if(land)
							popPageItem(pageID);
					}
				}
			}
		} else if(newState == 1) {
			// starting position
			plb[tableIdx + 10] = plb[tableIdx + 6];
			plb[tableIdx + 11] = plb[tableIdx + 7];
			setPageStatus(pageID, 2);
		}
	}
	private static int advancePage(int pageID, int amt) {
		// Field 13 is 14-bit fixed point, rounded up to whole units. For example 20000 gives h =
		// 36383 >> 14 = 2, so advancePage(id, 0) snaps a partial value up to 32768.
		int h = (plb[(pageID-1)*47+13]+16384-1)>>14;
		int n = clmp(h+amt, 0, 5);
		plb[(pageID-1)*47+13] = n << 14;
		int delta = n-h;
		// Nodes of types pageID+150 and pageID+200 are dropped only when the whole-unit count
		// changes.
		if(delta != 0) {
			freeNodesByType(pageID+150);
			freeNodesByType(pageID+200);
		}
		return delta;
	}
	private static void resetScores() { scores[0] = 0; scores[1] = 0; snapshotPosition(); }
	private static void computeMaxLevel() {
		int l;
		for(l = 24 ; l > 0 ; l--) {
			if(getCell(lc, l) != 0) {
				break;
			}
		}
		plh = l;
		lvl = clmp(l, 0, plh);
	}

	private static void handleCommand(int cmd, int deltaLevel, int locNo) {
		if(cmd == 3) {
			if(deltaLevel == 3 || deltaLevel == 1) {
				if(getCell(lc,lvl) < 2) {
					startLevel();
				}else{
					pushStack(4);
				}
			}else if(deltaLevel == 2) {
				// Quit
				exitRequested = true;
				updateStatusSlots();
			} else if(deltaLevel == 4)// adjust level number
				lvl = clmp(lvl+locNo, 0, plh);
		}
	}
	private static void startLevel() {
		int next = lvl+1;
		setByteAt(220, next);
		// Bytes 278-279 are written only once, keeping the first lc seen.
		if(saveData[279] < 1) { saveData[278] = (byte)lc; saveData[279] = 1; saveDirty = true; }
		saveData[280] = 1; saveDirty = true;
		// Byte 224 gets the next level number when that level has a map entry or is the last (25),
		// otherwise 0.
		if(next != 25 && getCell(lc,next) == 0) {
			setByteAt(224, 0);
		}else{
			setByteAt(224, next-1+1);
		}
		flushSaveData();
		loadLevel(true, getByteAt(220));
	}

	// flags 0-11 are bytes, 12-19 are 16-bit values, the rest whole ints
	private static int readFlag(int flgIdx) {
		int mask = 0;
		int shift = 0;
		// Flag n sits at bits (n & 3) * 8 of word n >> 2, so flag 6 is bits 16-23 of word 1. The
		// mask is applied after the shift, so the word's sign bit never leaks into a byte flag.
		if(flgIdx < 12) { mask = 0xff; shift = (flgIdx & 3) << 3; }
		else if(flgIdx < 20) { mask = 0xffff; shift = ((flgIdx >> 1) & 1) << 4; }
		int flagMap = levelInfo[levelInfoBase+(flgIdx>>2)];
		if(mask != 0)
			flagMap = (flagMap >> shift) & mask;
		return flagMap;
	}

	private static int lookupSprite(int sprID, int dataIdx) {
		for (int tbl = 0; tbl < spriteInfo.length; tbl += 6) {
			if (sprID == spriteInfo[tbl]) {
				int data = spriteInfo[tbl + dataIdx];
				// Fields 2-4 are scaled by 100, and only when positive. An unknown sprite gives 0.
				if (dataIdx >= 2 && dataIdx <= 4) if (data > 0) data = data * 100;
				return data;
			}
		}
		return 0;
	}

	private static void loadLevelData(int startRoom) {
		objects = new int[270];
		int indx = 0, cnt = 0;
		for(int i = 0 ; i < 45 ; i++) objectOrder[16+i] = -1;
		// rooms are separated by -1, entries are 3 bytes each
		for(int rms = 0; rms < startRoom; ++rms){
			int i2 = 0;
			// Only room startRoom - 1 is copied; earlier rooms are stepped over 3 bytes at a time.
			// With startRoom 0 nothing is loaded.
			while(data[indx]!=-1)
			{
				if(rms == startRoom-1){
					byte sprTP = data[indx], opn1 = data[indx+1];
					int opn2 = data[indx+2];
					if(sprTP == 4) opn2 += 4;
					else if(sprTP == 5) opn2 += 3;
					objects[i2]=sprTP;
					objects[i2+1]=opn1;
					objects[i2+2]=opn2;
					objects[i2+4]=tileIndex(opn1, opn2);
					// The key sorts by y, then by x. The low 10 bits hold the offset into objects,
					// which stays below 270 and so fits.
					objectOrder[16+(cnt++)]=(opn2<<20)|(opn1<<10)|i2;
					i2+=6;
				}
				indx+=3;
			}
			++indx;// skip over the -1
		}
		quickSort(objectOrder, 16, cnt+16-1);
		for(int j = 0; j < cnt; ++j) {
			// After this the order list holds offsets into objects (multiples of 6), not 1-based
			// IDs.
			objectOrder[16+j] &= 0x3ff;// keep only the object offset
		}

	if(gameMode == 1){
		for(int i = 0; i < 270; i += 6) {
			int typ = objects[i];
			if(typ >= 1 && typ <= 6) objects[i+3] = 0;
		}
	} else {
		for(int i0=1; i0<=6; ++i0){
			// The shift binds looser than the subtraction, so counts come from 182, 184, up to
			// 192, two bytes apart.
			int count = readFlag(i0-1)+getByteAt(182+(i0-1<<1));
			for(int i2=0; i2<count; ++i2) {
				setSlotTurn(i0, 1, false);
			}
			int extra = getByteAt(194+(i0-1<<1));
			for(int i2=0; i2<extra; ++i2) {
				setSlotTurn(i0, 2, false);
			}
		}

		for(int i0=14; i0<=17; ++i0){
			if(hasBonusFlag(i0)) {
				setSlotTurn(i0, 1, false);
			}
			boolean boolFlg = false;
			if(gameMode == 1){
				boolFlg = false;
			}else{
				int booly = getIntAt(174);
				if((booly & (1 << i0)) != 0){
					boolFlg = true;
				}
			}
			if(boolFlg == true) setSlotTurn(i0, 2, false);
		}

		for(int i0=9; i0<=12; ++i0){
			int count = getByteAt(212+(i0-9<<1));
			for(int i2=0; i2<count; ++i2) {
				setSlotTurn(i0,1,false);
			}
		}
		setSlotTurn(7, getLivesCount(), true);
		setSlotTurn(8, getBonusCount(), true);
		getDifficulty();
	}

	int dptr = findBestSlot(19);
	if(dptr>=0) objects[(dptr-1)*6] = 0;
}
	private static boolean hasBonusFlag(int flag_idx) {
			if(gameMode == 1) { return false; }
			boolean boolFlg = false;
			int booly = getIntAt(166);
			if((booly & (1 << flag_idx)) != 0){
				boolFlg = true;
			}
			return boolFlg;
	}

	// also puts the difficulty count into slot 13
	private static int getDifficulty() {
		int ro;
		if(gameMode == 1) {
			ro = mny;
		} else {
			ro = getByteAt(208);
		}
		setSlotTurn(13, ro, true);
		return ro;
	}
	private static void applyDifficulty() {
		final int level = getDifficulty();
		// Difficulty 1-3 gives 120, 140 or 160; any other value gives 100.
		final int yVel = level == 3 ? 160 : level == 2 ? 140 : level == 1 ? 120 : 100;
		plb[(prp-1)*47+17] = yVel;
	}

	private static int getLivesCount() {
		if(gameMode == 1) { int slot = findBestSlot(7); return slot > 0 ? objects[(slot-1)*6+3] : 0; }
		else        { return getByteAt(210); }
	}
	private static int getBonusCount() {
		if(gameMode == 1) { int slot = findBestSlot(8); return slot > 0 ? objects[(slot-1)*6+3] : 0; }
		else        { return getByteAt(206); }
	}

	private static void initSprites() {
		resetSprites();
		registerResource(1677722210, 805306368);
		registerResource(1694499426, 805306371);
		registerResource(1711276642, 1073741824);
		registerResource(1728053858, 1342177280);
		registerResource(1744831074, 1610612736);
	}

	private static void releaseResources() {
		resetState();
		mapCells = null; mapCells=null; tileBytes = null; tileBytes=null; mapBytes = null; mapBytes=null; objects = null; objects=null; data = null; data=null; cardDeck = null; cardDeck=null; unloadSprite(3);
	}
	private static void resetState() {
		resetPageTable();
		setScreenState(1);
		timeBonus = stepCount = roundNumber = moveCount = killCount = timeLimit = timeElapsed = 0;
		pickupCount = dropCount = bonusRemaining = jumpCount = portalState = 0;
		comboCount = comboTimer = shakeTimer = flashTimer = fadeLevel = fadeTarget = 0;
		gameOver = false;
		overTimer = 0;
	}

	private static void startGame() {
		resetState();

		prp = allocPage(1, 1);
		applyDifficulty();

		// mark the first portal so the second search finds another one
		firstPortal = findBestSlot(20);
		objects[(firstPortal-1)*6+5] = 1;
		secondPortal = findBestSlot(20);
		objects[(firstPortal-1)*6+5] = 0;

		timeLimit = readFlag(8) * 1000;
		timeElapsed = 0;
		bonusRemaining = getBonusCount();

		int ngonit = findBestSlot(18);
		startX = objects[(ngonit-1)*6+1];
		startY = objects[(ngonit-1)*6+2];
		updateViewport(startX, startY);
		snapshotPosition();

		updateTarget(true);

		started = true;
		timeBonus = 5000;
		timeLimit += timeBonus;

		boolean lucky = (readFlag(6) & 0x1) != 0;
		if(gameMode == 1) {
			if(roundNumber <= 10) luckLevel = 1;
			else if(roundNumber <= 20) luckLevel = 3;
			else luckLevel = 5;
		} else { luckLevel = lc == 1 ? (lucky == false ? 1 : 5) : (lucky == false ? 1 : 5); }

		if(gameMode != 1) {
			// Nested calls run innermost first, so types 14, 15, 16 and 17 are placed in that
			// order, each taking the previous result as its last argument.
			placeUnit(17, 5, 1, placeUnit(16, 18, 1, placeUnit(15, 8, 1, placeUnit(14, 10, 1, 0))));
		}
		if(gameMode == 1) {
			clearInts(runStats, 0);
			clearBytes(runFlags, 0);
			lastPick = -1;
			lastDrop = -1;
			lastHit = -1;
			runScore = 0;
			mny = 0;
			runBonus = 0;
			runHits = 0;

			updateTimers(0);
		}

		// clear old elements from board
		for(int i = 0 ; i < 270 ; i += 6) {
			boolean clrSlot = false;
			int typ = objects[i];
			// Types 13-17 are always cleared. The counted types 1-12 are cleared only when their
			// count in field 3 is 0. Slot IDs are 1-based, hence 1 + i/6.
			if((typ >= 14 && typ <= 17) || typ == 13) clrSlot = true;
			if(objects[i+3] == 0) {
				if((typ >= 1 && typ <= 6) || (typ >= 9 && typ <= 12) || typ == 8 || typ == 7) clrSlot = true;
			}
			if(clrSlot) {
				clearSlot(1+(i/6));
			}
		}
		refreshPlacements();
		scanCommandSlots();

		if(gameMode != 1) {
			clearBytes(cardDeck, 0);
			int pck = readFlag(7);
			int pcBase = levelInfoBase + 6;
			int pcs = 0;
			int ci = 0;
			int pcb = 0;
			int mval;
			// high bit set: fixed amount of cards, otherwise a random weight
			for(int pc = 0 ; (mval = levelInfo[pcBase + pc]) != -1 ; pc++) {
				boolean const1 = ((mval & 0x80000000) != 0);
				int typeNum = (mval >> 16) & 0x7fff;
				int slot = mval & 0xffff;
				if(const1) {
					while(typeNum-- > 0) { cardDeck[ci++] = (byte)highestSetBit(slot);
					// Cards 256 and 512 count twice toward the target, because each later gets an
					// extra 512 card after it.
					pcb += ((slot == 256 || slot == 512) ? 1 : 0) + 1; }
				} else {
					pcs += typeNum;
				}
			}
			while(pcb < pck) {
				int num = randomBelow(pcs);
				for(int pc = 0 ; (mval = levelInfo[pcBase + pc]) != -1 ; pc++) {
					boolean const1 = ((mval & 0x80000000) != 0);
					int typeNum = (mval >> 16) & 0x7fff;
					int slot = mval & 0xffff;
					// Subtracting weights until num reaches 0 or less picks an entry with chance
					// in proportion to its weight.
					if(!const1 && (num-=typeNum) <= 0) {
						cardDeck[ci++] = (byte)highestSetBit(slot);
						pcb += ((slot == 256 || slot == 512) ? 1 : 0) + 1;
						break;
					}
				}
			}
			byte w_dl[] = cardDeck;
			int w_dLen = ci;
			// Shuffles only the ci cards actually dealt.
			for(int i = 0 ; i < w_dLen-1 ; i++) {
				int nxt = i + (nextRandom() % (w_dLen-i));
				byte tmp = w_dl[i]; w_dl[i] = w_dl[nxt]; w_dl[nxt] = tmp;
			}
			// cards 256 and 512 are followed by an extra 512 card
			for(int i = ci-1 ; i >= 0 ; i--) {
				int bit;
				// Walking backwards keeps each inserted card above i, so it is never visited
				// again. Cards are stored as bit positions, so 1 << card rebuilds the flag. Each
				// insertion drops the deck's last byte.
				if((bit = 1<<cardDeck[i]) == 256 || bit == 512) {
					for(int j = cardDeck.length-1 ; j > i ; j--)
						cardDeck[j] = cardDeck[j-1];
					// After the shift, slot i+1 already holds the same card, so this copy leaves
					// it in place.
					cardDeck[i] = cardDeck[i+1];
					cardDeck[i+1] = (byte)highestSetBit(512);
				}
			}
		}
	}

	private static void setScreenState(int which) {
		if(which != screenState) {
			screenState = which;
			if(which == 2 && prp > 0) {
				moveUnitTo(prp, findBestSlot(18), 0);
			} else if(which == 3) {
			} else if(which == 5) {
				finishRound();
				// Outside mode 1, state 5 passes straight on to 6, which pops the stack.
				if(gameMode != 1) setScreenState(6);
			} else if(which == 6) {
				popStack(25);
			}
		}
	}
}
