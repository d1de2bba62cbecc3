package unnamed;

import graphics.Renderer;
import graphics.SpriteGroupAlt;
import graphics.TextBoxFont;
import graphics.TileMapFont;
import graphics.WidgetAlt;
import data.KeyValueStoreAlt;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

public final class GameCanvas extends Canvas implements PublicKeys {

	public long timerA;
	public long clockOffset;
	public boolean paused;
	private boolean debugLogging = false;
	private static int debugLevel;
	int frameCounter = 0;
	private String serverHost = "203.0.113.10";
	private static int screenWidth;
	private static int barHeight;
	private static int screenHeight;
	private static int viewHeight;
	public boolean active = false;
	private int hoverIndex = -1;
	private int hoverSlot = -1;
	private static int cursorX;
	private static int colorNormal;
	private int selectedSlot;
	private int characterIndex;
	public int screenState;
	public int subState;
	public int subState2;
	private Image backBuffer;
	private Graphics backGraphics;
	private Graphics backGraphics2;
	private Graphics activeGraphics;
	private boolean initialized;
	private Image backgroundImage;
	private Image backImage1;
	private Image iconSheet2;
	private Image[] enemyImages = new Image[128];
	private byte[][] tileFlags;
	private String worldName = null;
	private String titleText = null;
	private int worldId;
	private int mapWidth;
	private boolean travelPending = false;
	private boolean areaChanged = false;
	private Powerup localPlayer = null;
	private int actionMode;
	private boolean actionPending;
	private int castSlot;
	private int mapUpdateCount;
	private Hashtable actorsById;
	private Hashtable itemsById;
	private String userName = null;
	private String password = null;
	private boolean modeChanged;
	private int nameFilterState = -1;
	private static char[] charBuffer;
	private boolean areaHint = false;
	int packetsThisFrame = 0;
	private String pendingCommand = null;
	private char[] chatTargetName;
	private int chatTargetId = -1;
	private WidgetAlt loginBottomPanel = null;
	private TextBoxFont chatInput = null;
	private TextBoxFont hudIconA = null;
	private TextBoxFont hudPanel = null;
	private TextBoxFont goldLabel = null;
	private TextBoxFont deathLabel = null;
	private TileMapFont characterList = null;
	private int inventoryScroll;
	private int inventoryCount;
	private int secondaryCount;
	private Bonus[] backpackSlots;
	private boolean firstEnter = true;
	private char[] chatLine = null;
	private char[] chatPrefix = null;
	private String settingValue = null;
	private String selectedServer = null;
	private static boolean connectLocked;
	private static boolean connectFailed;
	int[] keyBuffer = new int[16];
	private Powerup pendingActor = null;
	private Bonus pendingItem = null;
	private Effect pendingEffect = null;
	private int[] chatSenderIds = new int[16];
	private static boolean debugDraw;
	private int iconOffsetX;
	private int iconOffsetY;
	private int mapStartRow;
	private int decryptIndex;
	private int scratchB;
	private int scratchC;
	private int scratchD;
	private int scratchE;
	private int scratchF;
	private boolean matchFound;
	private boolean connectionOk = false;
	private boolean busy2 = false;
	private boolean canRevive = true;
	private int menuCursor = 0;
	private int healthBonus;
	private int manaBonus;
	private int attackBonus;
	private int defenseBonus;
	private int currentSkill;
	private int currentMagic;
	private int damageBonus;
	private int activeEffectCount;
	private Powerup[] activeEffects = new Powerup[5];
	SpriteGroupAlt actionMenu = null;
	private long bytesDone;
	private boolean connectionAlive = true;
	String errorText = null;
	private boolean chatDisabled;
	private char[] healthLabel = "health     +000.0".toCharArray();
	private char[] manaLabel = "mana       +000.0".toCharArray();
	private char[] damageLabel = "damage     +000.0".toCharArray();
	private char[] attackLabel = "attack     +000.0".toCharArray();
	private char[] defenseLabel = "defense    +000.0".toCharArray();
	private char[] skillLabel = "skill      +000.0".toCharArray();
	private char[] magicLabel = "magic      +000.0".toCharArray();
	private char[] levelLabel = "Level  00".toCharArray();
	private char[] attributePointsLabel = "Attribute points  000".toCharArray();
	char[] playerNameLine = "1. PLAYERNAME  000000\n\n".toCharArray();
	TextBoxFont chatWindow = null;
	int[] statValues = new int[7];
	int menuIndex;
	Bonus activeMenu = null;
	int viewOffset;
	int viewLimit = 89;
	int viewIndex;
	int viewScroll = 0;
	int experienceProgress;
	int levelExperience;
	boolean busy;
	private KeyValueStoreAlt settingsStore;
	private TextBoxFont creditsLabel = null;
	private byte mode = 0;
	private TextBoxFont loadingLabel = null;
	private long cooldown = 0L;
	private byte[] enemyGfxIds = null;
	private int enemyGfxCount;
	private int enemyGfxIndex;
	private TextBoxFont inputBar = null;
	private TextBoxFont[] itemSlots2 = new TextBoxFont[3];
	private int[] questIds = new int[3];
	private SpriteGroupAlt bottomPanel = null;
	private int npcId;
	private int doneProgress;
	SpriteGroupAlt dialogLayer = null;
	TileMapFont backgroundSprite = null;
	TileMapFont optionsPanel = null;
	TextBoxFont bottomBar = null;
	TextBoxFont questFooter = null;

	// Handles one packet from the server: byte 0 is the length, bytes 1-3 the command code.
	private boolean processMessage(byte[] server_request) {
		if (server_request != null) {
			bytesDone += server_request[0];
			if (debugLogging) writeTimestamp();
			if (debugLevel >= 2) {
				CalraRel.out.println("Message " + (char) server_request[1] + (char) server_request[2] + (char) server_request[3]);
			}
			if (nameFilterState > 0) {
				matchFound = true;
				decryptIndex = 0;
				while (decryptIndex < 4) {
					if (charBuffer[decryptIndex] == 0 || charBuffer[decryptIndex]
							== (char) server_request[1 + decryptIndex]) {
						decryptIndex++;
						continue;
					}
					matchFound = false;
					break;
				}
				if (matchFound) {
					nameFilterState = -1;
				}
			}
			if (server_request[1] == 115) {
				if (server_request[2] == 103 && server_request[3] == 115) {
					if (screenState == 6) {
						decryptIndex = server_request[4];
						scratchB = server_request[5];
						scratchC = server_request[6];
						scratchD = server_request[7];
						if (decryptIndex < 0) decryptIndex += 256;
						if (scratchB < 0) scratchB += 256;
						if (scratchC < 0) scratchC += 256;
						if (scratchD < 0) scratchD += 256;
						settingValue = new StringBuffer().append(decryptIndex).append(".").append(scratchB).append(".").append(scratchC).append(".").append(scratchD).toString();
						Renderer.addEntry(characterList, new String(server_request, 9, server_request[8]), settingValue);
						settingValue = null;
					}
				} else {
					if (server_request[2] == 103 && server_request[3] == 105) {
						int requiredPatch = 0;
						byte requiredMajor = server_request[8];
						int requiredMinor;
						if ((requiredMinor = server_request[9] / 10) == 0) {
							requiredMinor = server_request[9] % 10;
						} else {
							requiredPatch = server_request[9] % 10;
						}
						if (1 >= requiredMajor && 2 >= requiredMinor && 0 >= requiredPatch) {
							if (debugLevel > 0) {
								CalraRel.out.println("Using version: "
										+ server_request[8] + "."
										+ server_request[9] + " OK.");
							}
							screenState = 1;
							showLoginMenu();
							showTopMessage("Select");
						} else {
							if (debugLevel > 0) {
								CalraRel.out.println("Error: Server requires client version: "
										+ server_request[8] + "."
										+ server_request[9]);
							}
							resetSession();
							disconnect();
							showError("Server requires version:\n1.2.0\n\nGet new version at:\nwww.studio.example", 0, 1);
							connectFailed = false;
							menuCursor = 0;
						}
					} else {
						if (server_request[2] == 108 && server_request[3] == 103) {
							sendRegisterRequest("FantasyWorlds");
							return true;
						}
						if (server_request[2] == 108 && server_request[3] == 102) {
							screenState = 9;
							busy2 = true;
							return true;
						}
						if (server_request[2] != 108 || server_request[3] != 111) {
							return false;
						}
						characterIndex = 0;
						selectedSlot = 0;
						if (screenState != 12 && screenState != 9 && screenState != 1) {
							connectionOk = false;
							connectLocked = false;
							screenState = 24;
							showError("Server disconnected.\nLogin again.\nExit.", 20, 0);
						}
						return true;
					}
				}
			} else if (server_request[1] == 103) {
				if (server_request[2] == 106 && server_request[3] == 111) {
					if (pendingCommand == null) {
						pendingCommand = "FantasyWorlds";
						if (screenState == 13) {
							sendFriendRequest(userName, password);
						} else {
							login(userName, password);
						}
					} else if (travelPending) {
						if (debugLevel >= 2) {
							CalraRel.out.println("requesting: " + worldId);
						}
						sendAppear(worldId);
						areaChanged = true;
						screenState = 16;
						subState = 0;
						pendingCommand = worldName;
						travelPending = false;
					}
					return true;
				}
				if (server_request[2] != 108 || server_request[3] != 103 || pendingCommand == null) {
					return false;
				}
				showTopFive();
				screenState = 15;
			} else if (server_request[1] == 97) {
				if (server_request[2] == 112 && server_request[3] == 100) {
					mapUpdateCount++;
					int offset = server_request[4] * this.mapWidth;
					if (server_request[4] >= 0 && this.tileFlags != null && 5 + this.mapWidth <= server_request.length) {
						for (int index = 0; index < this.mapWidth; index++) {
							int column = (index + offset) % this.mapWidth;
							int row = (index + offset) / this.mapWidth;
							if (column < this.tileFlags.length && this.tileFlags[column] != null
									&& row < this.tileFlags[column].length) {
								this.tileFlags[column][row] = server_request[5 + index];
							}
						}
					}
					return true;
				}
				if (server_request[2] == 112 && server_request[3] == 99
						&& server_request[4] == 105 && (subState == 55 || screenState == 10 || busy)) {
					actorsById.clear();
					itemsById.clear();
					actorsById.put(new StringBuffer().append("").append(characterIndex).toString(), localPlayer);
					int id;
					if ((id = readShort(server_request[5], server_request[6])) == worldId && !busy) {
						centerView(readShort(server_request[11], server_request[12]),
								readShort(server_request[13], server_request[14]));
						actionPending = false;
						modeChanged = false;
						sendAreaMove();
					} else {
						busy = false;
						worldId = id;
						if (server_request[0] > 15) {
							worldName = new String(server_request, 16, server_request[15]);
							titleText = new String(server_request, 17 + worldName.length(), server_request[16 + worldName.length()]);
						}
						if (!serverHost.equals(titleText)) {
							busy = true;
							resetSession();
							disconnect();
							serverHost = titleText;
							connect();
							screenState = 4;
						} else {
							actionPending = false;
							modeChanged = false;
							if (worldName == null || worldName.equals("")) {
								showError("Cannot load playfield.", 20, 0);
							} else {
								travelPending = true;
								showStatus("Travelling to\nworld..");
								screenState = 10;
								subState = 0;
								if (localPlayer != null && actorsById != null) {
									actorsById.clear();
									actorsById.put(new StringBuffer().append("").append(characterIndex).toString(), localPlayer);
									if (itemsById != null) {
										itemsById.clear();
									}
								}
								if (pendingCommand != null && !pendingCommand.equals("FantasyWorlds")) {
									sendLogout();
								} else {
									showTopFive();
									screenState = 15;
								}
								mapStartRow = worldName.length() + titleText.length();
								decryptIndex = 18 + mapStartRow;
								scratchB = decryptIndex
										+ server_request[17 + mapStartRow] - 1;
								enemyGfxCount = 0;
								enemyGfxIndex = 0;
								if (scratchB >= decryptIndex) {
									enemyGfxCount = scratchB - decryptIndex + 1;
									enemyGfxIds = new byte[enemyGfxCount];
									System.arraycopy(server_request, decryptIndex, enemyGfxIds, 0, enemyGfxCount);
									enemyGfxIndex = 0;
									matchFound = false;
									decryptIndex = 0;
									while (decryptIndex < enemyImages.length) {
										matchFound = false;
										scratchB = 0;
										while (scratchB < enemyGfxIds.length && !matchFound) {
											if (decryptIndex == enemyGfxIds[scratchB]) {
												matchFound = true;
											}
											scratchB++;
										}
										if (!matchFound) {
											this.enemyImages[decryptIndex] = null;
										}
										decryptIndex++;
									}
									System.gc();
								}
							}
							setGridSize(server_request[7], server_request[8], server_request[9], server_request[10]);
							Renderer.setCaption(loadingLabel, "Loading background gfx 0", false);
							Renderer.layoutHorizontal(loadingLabel, 0, screenWidth);
							loadingLabel.minWidth = loginBottomPanel.minWidth - 8;
							centerView(readShort(server_request[11], server_request[12]), readShort(server_request[13], server_request[14]));
						}
					}
					return true;
				}
			} else if (server_request[1] == 102) {
				if (server_request[2] == 108 && server_request[3] == 103) {
					if (userName != null && password != null) {
						settingsStore.putValue("clientname", userName.trim());
						settingsStore.putValue("clientpass", password.trim());
					}
					selectedSlot = readInt(server_request[4], server_request[5],
							server_request[6], server_request[7]);
					if (debugLevel >= 2) {
						CalraRel.out.println("FW login granted, user DB_ID: " + selectedSlot);
					}
					if (!busy) {
						screenState = 11;
						menuCursor = 0;
						subState = 0;
						showTopMessage("Options");
						buildActionMenu(0);
						debugDraw = true;
						prepareScreen();
						buildScreen();
						sendChatGroup(selectedSlot);
					} else {
						screenState = 10;
						sendCancelCraft(characterIndex);
					}
					return true;
				}
				if (server_request[2] == 108 && server_request[3] == 100) {
					screenState = 1;
					showTopMessage("Select");
					characterIndex = 0;
					pendingCommand = null;
					sendLogout();
					if (server_request[4] >= -1) {
						showError("Login failed.", 1, 0);
						busy2 = true;
					} else if (server_request[4] == -2) {
						showError("Your account has expired!\nSee www.studio.example\nFor information on\nhow to reactivate\nyour account.", 1, 0);
						busy2 = true;
					}
					return true;
				}
				if (server_request[2] == 108 && server_request[3] == 108) {
					characterIndex = 0;
					selectedSlot = 0;
					screenState = 24;
					showError("Someone else has logged in with your username.\nExit.", 20, 0);
					connectionAlive = false;
					return true;
				}
				if (server_request[2] == 114 && server_request[3] == 115) {
					login(userName, password);
					showStatus("User registered.\nLogging in..");
					screenState = 10;
					busy2 = false;
					return true;
				}
				if (server_request[2] == 114 && server_request[3] == 102) {
					screenState = 1;
					showTopMessage("Select");
					characterIndex = 0;
					pendingCommand = null;
					sendLogout();
					showError("User name already taken.", 1, 0);
					return true;
				}
				if (server_request[2] == 99 && server_request[3] == 102) {
					if (screenState == 10) {
						decryptIndex = server_request[4];
						showError(new StringBuffer().append("Action failed.\nMax. characters: ").append(decryptIndex).toString(), 11, 0);
						showTopMessage("Options");
						showBottomMessage("Game");
					}
					return true;
				}
				if (server_request[2] == 99 && server_request[3] == 111) {
					characterList.posY = 0x990000;
					screenState = 11;
					subState = 71;
					showTopMessage("Select");
					showBottomMessage("Cancel");
					debugDraw = false;
					buildScreen();
					return true;
				}
				if (server_request[2] == 99 && server_request[3] == 97) {
					if (!debugDraw) {
						return true;
					}
					pendingActor = new Powerup();
					pendingActor.id = readInt(server_request[4], server_request[5],
							server_request[6], server_request[7]);
					pendingActor.iconId = server_request[8];
					pendingActor.mapX = readShort(server_request[11], server_request[12]);
					pendingActor.mapY = readShort(server_request[13], server_request[14]);
					pendingActor.width = server_request[15];
					pendingActor.height = server_request[16];
					pendingActor.health = readShort(server_request[17], server_request[18]);
					pendingActor.maxHealth = readShort(server_request[19], server_request[20]);
					pendingActor.healthRegen = server_request[21];
					pendingActor.mana = readShort(server_request[22], server_request[23]);
					pendingActor.maxMana = readShort(server_request[24], server_request[25]);
					pendingActor.manaRegen = server_request[26];
					pendingActor.attack = readShort(server_request[27], server_request[28]);
					pendingActor.defense = readShort(server_request[29], server_request[30]);
					pendingActor.skill = readShort(server_request[31], server_request[32]);
					pendingActor.magic = readShort(server_request[33], server_request[34]);
					pendingActor.damage = readShort(server_request[35], server_request[36]);
					pendingActor.gold = readInt(server_request[37], server_request[38],
							server_request[39], server_request[40]);
					pendingActor.level = server_request[41];
					pendingActor.attributePoints = readShort(server_request[42], server_request[43]);
					pendingActor.experience = readInt(server_request[44], server_request[45],
							server_request[46], server_request[47]);
					pendingActor.name = new String(server_request, 50, server_request[48]);
					pendingActor.info = new String(server_request, 50 + server_request[48], server_request[49]);
					pendingActor.objectType = 0;
					pendingActor.frame = 0;
					pendingActor.direction = 4;
					if (characterList.sprites.size() == 0) {
						Renderer.addMenuItem(actionMenu, "Rename", 2, false, true);
						Renderer.addMenuItem(actionMenu, "Delete", 3, false, true);
					}
					Renderer.addEntry(characterList, pendingActor.name, pendingActor);
					Renderer.setEntryIcon(characterList, characterList.sprites.size() - 1, pendingActor.iconId);
					pendingActor = null;
					return true;
				}
				if (server_request[2] == 99 && server_request[3] == 100) {
					if (subState == 74) {
						subState = 0;
						busy2 = true;
						buildScreen();
						debugDraw = true;
						sendChatGroup(selectedSlot);
						return true;
					}
				} else if (server_request[2] == 109 && server_request[3] == 97) {
					statValues[0] = server_request[4];
					statValues[1] = server_request[5];
					statValues[2] = server_request[10];
					statValues[3] = server_request[6];
					statValues[4] = server_request[7];
					statValues[5] = server_request[8];
					statValues[6] = server_request[9];
				} else {
					if (server_request[2] == 117 && server_request[3] == 111) {
						return true;
					}
					if (server_request[2] == 104 && server_request[3] == 108) {
						for (int idx = 0; idx < 10; idx++) {
							if (idx < server_request[11]) {
								playerNameLine[3 + idx] = (char) server_request[12
										+ idx];
							} else {
								playerNameLine[3 + idx] = 0x0020;
							}
						}
						writeDigits(playerNameLine, server_request[6], 0, 0);
						int score = readInt(server_request[7], server_request[8],
								server_request[9], server_request[10]);
						writeNumber(playerNameLine, score, 15, 20, false);
						Renderer.appendText(chatWindow, playerNameLine);
						return true;
					}
					if (server_request[2] == 97 && server_request[3] == 111) {
						byte kind = server_request[8];
						int id = readInt(server_request[4], server_request[5],
								server_request[6], server_request[7]);
						if (kind < 2) {
							if (id == characterIndex) {
								castSlot = 3;
								localPlayer.mapX = readShort(server_request[18], server_request[19]);
								localPlayer.mapY = readShort(server_request[20], server_request[21]);
								centerView(localPlayer.mapX, localPlayer.mapY);
								actionMode = localPlayer.moveState;
								localPlayer.name.toLowerCase().toCharArray();
								areaHint = true;
								actorsById.put(new StringBuffer().append("").append(localPlayer.id).toString(), localPlayer);
								if (firstEnter) {
									sendRemoveItem(characterIndex);
									sendClose();
									firstEnter = false;
								}
								resetToActionMenu();
								writeDigits(hudIconA.text, localPlayer.level, 0, 1);
								writeDigits(hudPanel.text, localPlayer.experience, 2, 7);
								writeDigits(goldLabel.text, localPlayer.gold, 2, 7);
								levelExperience = ((localPlayer.level + 1) * (localPlayer.level + 2) * 100) / 2
										- (localPlayer.level * (localPlayer.level + 1) * 100) / 2;
								experienceProgress = localPlayer.experience - localPlayer.level * (localPlayer.level + 1) * 100 / 2;
							} else if (subState != 55) {
								pendingActor = new Powerup();
								pendingActor.id = readInt(server_request[4], server_request[5],
										server_request[6], server_request[7]);
								pendingActor.objectType = server_request[8];
								pendingActor.iconId = server_request[9];
								pendingActor.stateFlags = readInt(server_request[10], server_request[11],
										server_request[12], server_request[13]);
								pendingActor.frame = server_request[14];
								pendingActor.width = server_request[15];
								pendingActor.height = server_request[16];
								pendingActor.direction = server_request[17];
								pendingActor.mapX = readShort(server_request[18], server_request[19]);
								pendingActor.mapY = readShort(server_request[20], server_request[21]);
								pendingActor.level = server_request[22];
								pendingActor.name = new String(server_request, 25, server_request[23]);
								pendingActor.info = new String(server_request, 25 + server_request[23], server_request[24]);
								pendingActor.moveState = 2;
								if (actorsById.containsKey(new StringBuffer().append("").append(pendingActor.id).toString())) {
									actorsById.remove(new StringBuffer().append("").append(pendingActor.id).toString());
								}
								actorsById.put(new StringBuffer().append("").append(pendingActor.id).toString(), pendingActor);
							}
							pendingActor = null;
						} else if (subState != 55) {
							pendingItem = new Bonus();
							pendingItem.id = readInt(server_request[4], server_request[5],
									server_request[6], server_request[7]);
							pendingItem.objectType = server_request[8];
							pendingItem.iconId = server_request[9];
							pendingItem.stateFlags = readInt(server_request[10], server_request[11],
									server_request[12], server_request[13]);
							pendingItem.frame = server_request[14];
							pendingItem.width = server_request[15];
							pendingItem.height = server_request[16];
							pendingItem.direction = server_request[17];
							pendingItem.mapX = readShort(server_request[18], server_request[19]);
							pendingItem.mapY = readShort(server_request[20], server_request[21]);
							pendingItem.name = new String(server_request, 25, server_request[23]);
							pendingItem.info = new String(server_request, 25 + server_request[23], server_request[24]);
							if (itemsById.containsKey(new StringBuffer().append("").append(pendingItem.id).toString())) {
								itemsById.remove(new StringBuffer().append("").append(pendingItem.id).toString());
							}
							itemsById.put(new StringBuffer().append("").append(pendingItem.id).toString(), pendingItem);
							pendingItem = null;
						}
						return true;
					}
					if (server_request[2] == 114 && server_request[3] == 111) {
						if (server_request[8] < 2) {
							onPlayerLeft(readInt(server_request[4], server_request[5],
									server_request[6], server_request[7]));
						} else {
							pendingItem = (Bonus) itemsById.get(new StringBuffer().append("").append(readInt(server_request[4], server_request[5],
									server_request[6], server_request[7])).toString());
							itemsById.remove(new StringBuffer().append("").append(readInt(server_request[4], server_request[5],
									server_request[6], server_request[7])).toString());
						}
						return true;
					}
					if (server_request[2] == 109 && server_request[3] == 111) {
						int actorId = readInt(server_request[4], server_request[5],
								server_request[6], server_request[7]);
						pendingActor = (Powerup) actorsById.get(new StringBuffer().append("").append(actorId).toString());
						if (pendingActor != null) {
							pendingActor.mapX = (short) readShort(server_request[9], server_request[10]);
							pendingActor.mapY = (short) readShort(server_request[11], server_request[12]);
							pendingActor.moveState = server_request[8];
							pendingActor.stepPhase = (byte) ((pendingActor.stepPhase + 1) % 2);
							if (pendingActor == localPlayer) {
								centerView(localPlayer.mapX, localPlayer.mapY);
								actionPending = false;
							}
						} else if (subState != 55) {
							sendItemRequest(actorId);
						}
						pendingActor = null;
						return true;
					}
					if (server_request[2] == 97 && server_request[3] == 105) {
						int itemId = readInt(server_request[4], server_request[5],
								server_request[6], server_request[7]);
						int slot = -1;
						decryptIndex = 0;
						while (decryptIndex < inventoryCount) {
							if (backpackSlots[decryptIndex] != null
									&& backpackSlots[decryptIndex].id == itemId) {
								unequipItem(backpackSlots[decryptIndex], false, false);
								slot = decryptIndex;
								break;
							}
							decryptIndex++;
						}
						if (inventoryCount < 22 || slot > -1) {
							pendingItem = new Bonus();
							readItemData(pendingItem, server_request);
							if (server_request[50] > 0) {
								equipItem(pendingItem, false, false);
							}
							pendingItem.equipSlot = server_request[50];
							if (slot > -1) {
								activeMenu = null;
								backpackSlots[slot] = pendingItem;
							} else {
								addItem(pendingItem, true);
							}
							if (screenState == 17 && slot == -1) {
								setPendingAction(new StringBuffer().append("Added item: ").append(pendingItem.name).toString(), 3000L, server_request[51]);
							}
							pendingItem = null;
						}
						return true;
					}
					if (server_request[2] == 97 && server_request[3] == 102) {
						if ((server_request[8] & 1) == 1 && subState == 0) {
							if ((server_request[8] & 2) == 2) {
								appendMessage("Can't take quest item.");
							} else {
								appendMessage("Inventory full!");
							}
						}
						if (debugLevel >= 2) {
							CalraRel.out.println("add item failed.");
						}
						return true;
					}
					if (server_request[2] == 99 && server_request[3] == 105) {
						int itemId = readInt(server_request[4], server_request[5],
								server_request[6], server_request[7]);
						int gold = readInt(server_request[8], server_request[9],
								server_request[10], server_request[11]);
						int amount = readShort(server_request[12], server_request[13]);
						if (gold > 0) {
							localPlayer.gold += gold;
							if (localPlayer.gold > 999999) {
								localPlayer.gold = 999999;
							}
							writeDigits(goldLabel.text, localPlayer.gold, 2, 7);
						}
						matchFound = false;
						int slot = 0;
						while (slot < inventoryCount) {
							if (backpackSlots[slot] != null
									&& backpackSlots[slot].id == itemId) {
								if (slot == inventoryScroll && ((subState == 90 || subState == 94) && amount == 0 || subState == 11)) {
									int previousSubState = subState;
									subState = 10;
									resetTimer();
									showTopMessage("Select");
									showBottomMessage("Close");
									if (previousSubState != 11) {
										appendMessage("Item was removed!");
									}
								}
								int stack;
								if ((stack = backpackSlots[slot].quantity) < 0) {
									stack = 1;
								}
								int newCount;
								if ((newCount = stack - amount) <= 0) {
									newCount = -1;
								}
								if (gold > 0) {
									setPendingAction(new StringBuffer().append("Item was bought:\n").append(backpackSlots[slot].name).append("(")
											.append(gold).append(" G)").toString(), 5000L, (byte) 0);
									if (amount > 0) {
										backpackSlots[slot].price = 0;
										backpackSlots[slot].offerState = 0;
									}
								}
								reduceItemDurability(slot, newCount, false, false);
								break;
							}
							slot++;
						}
						return true;
					}
					if (server_request[2] == 104 && server_request[3] == 112) {
						int sourceId = readInt(server_request[4], server_request[5],
								server_request[6], server_request[7]);
						int targetId = readInt(server_request[8], server_request[9],
								server_request[10], server_request[11]);
						Effect source = (Powerup) actorsById
								.get(new StringBuffer().append("").append(sourceId).toString());
						Effect target;
						if ((target = (Powerup) actorsById
								.get(new StringBuffer().append("").append(targetId).toString())) != null) {
							int amount = readShort(server_request[12], server_request[13]);
							target.health = readShort(server_request[14], server_request[15]);
							target.maxHealth = readShort(server_request[16], server_request[17]);
							if (target.id == localPlayer.id) {
								if (source == null) {
									sendItemRequest(sourceId);
								} else {
									source.timeLeft = 900L;
									source.interval = 100L;
									source.looping = true;
									source.frames = 5;
								}
							}
							target.duration = 1800L;
							target.period = 100L;
							target.repeating = true;
							if (amount > 0) {
								target.kind = 1;
							} else {
								target.kind = 2;
							}
						}
						return true;
					}
					if (server_request[2] == 99 && server_request[3] == 107) {
						pendingActor = (Powerup) actorsById
								.get(new StringBuffer().append("").append(readInt(server_request[4], server_request[5],
												server_request[6], server_request[7])).toString());
						if (pendingActor != null) {
							pendingActor.frames = -1;
							if (pendingActor.id != localPlayer.id) {
								onPlayerLeft(pendingActor.id);
								pendingActor.health = 0;
								pendingActor.duration = 600L;
								pendingActor.period = 16L;
								pendingActor.repeating = true;
								pendingActor.kind = 1;
								if (activeEffectCount < 5) {
									activeEffectCount += 1;
								}
								decryptIndex = activeEffectCount - 1;
								while (decryptIndex > 0) {
									activeEffects[decryptIndex] = activeEffects[decryptIndex - 1];
									decryptIndex--;
								}
								activeEffects[0] = pendingActor;
								pendingActor = null;
							} else {
								areaHint = false;
								actionPending = false;
								localPlayer.health = 0;
								screenState = 24;
								subState2 = 5;
								Renderer.setCaption(deathLabel, "You died", false);
								Renderer.setBounds(deathLabel, 0, 0, screenWidth, screenHeight);
								showInfoMessage("REVIVE");
								canRevive = false;
							}
						}
					} else if (server_request[2] == 112 && server_request[3] == 114) {
						screenState = 17;
						resetToActionMenu();
						actorsById.clear();
						itemsById.clear();
						clearEquipment(false);
						localPlayer.experience = readInt(server_request[4], server_request[5],
								server_request[6], server_request[7]);
						levelExperience = 0;
						experienceProgress = 0;
						localPlayer.health = readShort(server_request[8], server_request[9]);
						localPlayer.mana = readShort(server_request[10], server_request[11]);
						firstEnter = true;
						writeDigits(hudPanel.text, localPlayer.experience, 2, 7);
						writeDigits(goldLabel.text, localPlayer.gold, 2, 7);
						sendAreaMove();
					} else {
						if (server_request[2] == 116 && server_request[3] == 115) {
							int senderId = readInt(server_request[4], server_request[5],
									server_request[6], server_request[7]);
							if (subState == 13 && chatTargetId == senderId) {
								if (chatTargetName == null) {
									pendingActor = (Powerup) actorsById.get(new StringBuffer().append("").append(chatTargetId).toString());
									if (pendingActor != null && pendingActor.name != null) {
										chatTargetName = pendingActor.name.toCharArray();
									} else {
										chatTargetName = "UNKNOWN".toCharArray();
									}
									pendingActor = null;
								}
								int messageLength = fieldLength(server_request, 12);
								chatLine = new char[messageLength + 3];
								for (int index = 0;
										index < messageLength && 13 + index < server_request.length; index++) {
									chatLine[index + 2] = (char) server_request[13 + index];
								}
								if (chatTargetName != null) {
									Renderer.appendText(chatInput, chatTargetName);
								}
								chatLine[0] = 0x003A;
								chatLine[1] = 0x0020;
								chatLine[(chatLine.length - 1)] = 0x000A;
								Renderer.appendText(chatInput, chatLine);
								chatLine = null;
							} else if (characterList.sprites.size() < 16) {
								pendingActor = (Powerup) actorsById
										.get(new StringBuffer().append("").append(senderId).toString());
								if (pendingActor != null && pendingActor.name != null) {
									chatPrefix = new StringBuffer().append(pendingActor.name).append(": ").toString().toCharArray();
									settingValue = pendingActor.name;
								} else {
									chatPrefix = "UNKNOWN: ".toCharArray();
									settingValue = "UNKNOWN";
								}
								chatSenderIds[characterList.sprites.size()] = senderId;
								int length = chatPrefix.length;
								int messageLength = fieldLength(server_request, 12);
								chatLine = new char[length + messageLength + 1];
								System.arraycopy(chatPrefix, 0, chatLine, 0, length);
								for (int index = 0; index < messageLength; index++) {
									chatLine[length + index] = (char) server_request[13 + index];
								}
								chatLine[(chatLine.length - 1)] = 0x000A;
								Renderer.addEntry(characterList, settingValue, chatLine);
								Renderer.setEntryIcon(characterList, characterList.sprites.size() - 1, 1);
								chatLine = null;
								chatPrefix = null;
								pendingActor = null;
								settingValue = null;
							}
							return true;
						}
						if (server_request[2] == 116 && server_request[3] == 97) {
							pendingEffect = null;
							pendingEffect = findItemById((long) readInt(server_request[4], server_request[5],
											server_request[6], server_request[7]));
							if (pendingEffect != null) {
								if (server_request[8] == 0) {
									pendingEffect.showName = false;
								} else {
									pendingEffect.showName = true;
								}
								int textLength = fieldLength(server_request, 9);
								pendingEffect.text = new char[textLength];
								for (int index = 0; index < textLength; index++) {
									pendingEffect.text[index] = (char) server_request[10 + index];
								}
								wrapText(pendingEffect);
								pendingEffect.lifetime = 6500L;
								pendingEffect = null;
							}
							return true;
						}
						if (server_request[2] == 111 && server_request[3] == 102
								|| server_request[2] == 105 && server_request[3] == 99) {
							decryptIndex = readInt(server_request[4], server_request[5],
									server_request[6], server_request[7]);
							scratchB = readShort(server_request[8], server_request[9]);
							scratchC = 0;
							while (scratchC < inventoryCount) {
								if (backpackSlots[scratchC] != null
										&& backpackSlots[scratchC].id == decryptIndex) {
									if (server_request[2] == 111) {
										resetSlot(scratchC, false);
										appendMessage("Sale offer failed!\n");
									}
									this.backpackSlots[scratchC].quantity = scratchB;
									activeMenu = null;
									break;
								}
								scratchC++;
							}
							return true;
						}
						if (server_request[2] == 117 && server_request[3] == 105 && server_request[4] == 99) {
							decryptIndex = readInt(server_request[5], server_request[6],
									server_request[7], server_request[8]);
							scratchB = readShort(server_request[9], server_request[10]);
							scratchC = 0;
							while (scratchC < this.inventoryCount) {
								if (backpackSlots[scratchC] != null
										&& backpackSlots[scratchC].id == decryptIndex) {
									backpackSlots[scratchC].quantity += scratchB;
									activeMenu = null;
									if (screenState == 17 && scratchB > 0) {
										setPendingAction(new StringBuffer().append("+").append(scratchB).append(" units: ").append(backpackSlots[scratchC].name).toString(), 3000L, (byte) 0);
									}
									break;
								}
								scratchC++;
							}
							return true;
						}
						if (server_request[2] == 98 && server_request[3] == 108) {
							if (subState == 81) {
								pendingItem = new Bonus();
								readItemData(pendingItem, server_request);
								addItem(pendingItem, false);
								pendingItem = null;
							}
							return true;
						}
						if (server_request[2] == 108 && server_request[3] == 101) {
							if (subState == 81 && secondaryCount == 0) {
								resetToActionMenu();
								appendMessage("Character has no item\nfor sale");
							}
						} else if (server_request[2] == 98 && server_request[3] == 115) {
							int gold;
							if ((gold = readInt(server_request[5], server_request[6],
											server_request[7], server_request[8])) > 0) {
								localPlayer.gold += gold;
								if (localPlayer.gold > 999999) {
									localPlayer.gold = 999999;
								}
								writeDigits(goldLabel.text, localPlayer.gold, 2, 7);
								setPendingAction(new StringBuffer().append("You received gold: +").append(gold).toString(), 4000L, (byte) 0);
							}
							if (server_request[4] == 1 || server_request[4] == 3) {
								appendMessage("Buying item failed.\nYour gold was returned.");
							} else if (server_request[4] == 2) {
								appendMessage("Buying item failed.\nSeller not available\nYour gold was returned.");
								if (subState == 81) {
									resetToActionMenu();
								}
							}
						} else {
							if (server_request[2] == 112 && server_request[3] == 105) {
								decryptIndex = readShort(server_request[4], server_request[5]);
								localPlayer.experience += decryptIndex;
								localPlayer.health += readShort(server_request[6],
										server_request[7]);
								localPlayer.mana += readShort(server_request[8],
										server_request[9]);
								experienceProgress += decryptIndex;
								writeDigits(hudPanel.text, localPlayer.experience, 2, 7);
								if (decryptIndex > 1) {
									setPendingAction(new StringBuffer().append("Received experience: +").append(decryptIndex).toString(), 4000L, server_request[10]);
								}
								return true;
							}
							if (server_request[2] == 105 && server_request[3] == 108) {
								localPlayer.attributePoints += server_request[5];
								if (server_request[4] > 0) {
									localPlayer.level += server_request[4];
									writeDigits(hudIconA.text, localPlayer.level, 0, 1);
									levelExperience = (localPlayer.level + 1) * (localPlayer.level + 2) * 100 / 2
											- (localPlayer.level * (localPlayer.level + 1) * 100) / 2;
									experienceProgress = localPlayer.experience - (localPlayer.level * (localPlayer.level + 1) * 100) / 2;
									setPendingAction(new StringBuffer().append("New character level: ").append(localPlayer.level).append("\nAttributepoints: ").append(localPlayer.attributePoints).append(" (+").append(server_request[5]).append(")").toString(), 6000L, server_request[6]);
								} else {
									setPendingAction(new StringBuffer().append("\nReceived attributepoints: ").append(localPlayer.attributePoints).append(" (+").append(server_request[5]).append(")").toString(), 6000L, server_request[6]);
								}
								if (subState == 77) {
									writeNumber(levelLabel, localPlayer.level, 7, 8, false);
									writeNumber(attributePointsLabel, localPlayer.attributePoints, 18, 20, false);
									if (localPlayer.attributePoints > 0) {
										showTopMessage("Add Point");
									} else {
										busy2 = false;
									}
								}
								return true;
							}
							if (server_request[2] == 105 && server_request[3] == 97) {
								switch (server_request[4]) {
								case 0:
									localPlayer.maxHealth += server_request[5];
									healthBonus += server_request[5];
									writeNumber(healthLabel, healthBonus, 12, 16, true);
									setPendingAction(new StringBuffer().append("Increased max. health: +").append(server_request[5] / 10).append(".").append(server_request[5] % 10).toString(), 4000L, server_request[6]);
									break;
								case 1:
									localPlayer.maxMana += server_request[5];
									manaBonus += server_request[5];
									writeNumber(manaLabel, manaBonus, 12, 16, true);
									setPendingAction(new StringBuffer().append("Increased max. mana: +").append(server_request[5] / 10).append(".").append(server_request[5] % 10).toString(), 4000L, server_request[6]);
									break;
								case 2:
									localPlayer.attack += server_request[5];
									attackBonus += server_request[5];
									writeNumber(attackLabel, attackBonus, 12, 16, true);
									setPendingAction(new StringBuffer().append("Increased attack: +").append(server_request[5] / 10).append(".").append(server_request[5] % 10).toString(), 4000L, server_request[6]);
									break;
								case 3:
									localPlayer.defense += server_request[5];
									defenseBonus += server_request[5];
									writeNumber(defenseLabel, defenseBonus, 12, 16, true);
									setPendingAction(new StringBuffer().append("Increased defense: +").append(server_request[5] / 10).append(".").append(server_request[5] % 10).toString(), 4000L, server_request[6]);
									break;
								case 4:
									localPlayer.skill += server_request[5];
									currentSkill += server_request[5];
									writeNumber(skillLabel, currentSkill, 12, 16, true);
									setPendingAction(new StringBuffer().append("Increased skill: +").append(server_request[5] / 10).append(".").append(server_request[5] % 10).toString(), 4000L, server_request[6]);
									break;
								case 5:
									localPlayer.magic += server_request[5];
									currentMagic += server_request[5];
									writeNumber(magicLabel, currentMagic, 12, 16, true);
									setPendingAction(new StringBuffer().append("Increased magic: +").append(server_request[5] / 10).append(".").append(server_request[5] % 10).toString(), 4000L, server_request[6]);
									break;
								case 6:
									localPlayer.damage += server_request[5];
									damageBonus += server_request[5];
									writeNumber(damageLabel, damageBonus, 12, 16, true);
									setPendingAction(new StringBuffer().append("Increased damage: +").append(server_request[5] / 10).append(".").append(server_request[5] % 10).toString(), 4000L, server_request[6]);
									break;
								}
							} else {
								if (server_request[2] == 117 && server_request[3] == 103) {
									decryptIndex = readInt(server_request[4], server_request[5],
											server_request[6], server_request[7]);
									if (decryptIndex != 0) {
										localPlayer.gold += decryptIndex;
										if (localPlayer.gold > 999999) {
											localPlayer.gold = 999999;
										} else if (localPlayer.gold < 0) {
											localPlayer.gold = 0;
										}
										writeDigits(goldLabel.text, localPlayer.gold, 2, 7);
										if (decryptIndex > 0) {
											setPendingAction(new StringBuffer().append("You received gold: +").append(decryptIndex).append(" G").toString(), 4000L, server_request[8]);
										} else {
											setPendingAction(new StringBuffer().append("Gold was removed: ").append(decryptIndex).append(" G").toString(), 4000L, server_request[8]);
										}
									}
									return true;
								}
								if (server_request[2] == 116 && server_request[3] == 116) {
									int eventCode;
									switch (eventCode = readShort(server_request[4], server_request[5])) {
									case 8:
										actionPending = false;
										modeChanged = false;
										break;
									case 10:
										setPendingAction("You casted 'mass heal'!", 4000L, (byte) 0);
										break;
									case 11:
										setPendingAction("You casted 'mass attack'!", 4000L, (byte) 0);
										break;
									case 12:
										setPendingAction("You casted 'heal' on yourself!",
												4000L, (byte) 0);
										break;
									case 500:
										setPendingAction("You have pressed a button.",
												4000L, (byte) 0);
										break;
									case 501:
										appendMessage("You received maximum\nhealth from a shrine.");
										break;
									case 502:
										appendMessage("You received maximum\nmana from a shrine.");
										break;
									case 512:
										showStatus("Entering portal..");
										subState = 55;
										busy2 = false;
										actionPending = false;
										modeChanged = false;
										break;
									}
									cooldown = 0L;
									chatDisabled = false;
								} else {
									if (server_request[2] == 99 && server_request[3] == 109) {
										settingValue = new String(server_request, 5, server_request[4]);
										appendMessage(settingValue);
										settingValue = null;
										return true;
									}
									if (server_request[2] == 115 && server_request[3] == 99) {
										mode = server_request[4];
										settingValue = new String(server_request, 6, server_request[5]);
										Renderer.setText(creditsLabel, settingValue);
										return true;
									}
									if (server_request[2] == 98 && server_request[3] == 112) {
										String text = new String(server_request, 5, server_request[4]);
										Renderer.setText(inputBar, text);
									} else if (server_request[2] == 99 && server_request[3] == 112) {
										if (subState == 20 || subState == 21) {
											npcId = server_request[4];
											doneProgress = server_request[5];
										}
										if (doneProgress >= 0 && doneProgress < itemSlots2.length) {
											questIds[doneProgress] = readInt(server_request[6], server_request[7], server_request[8], server_request[9]);
											String text = new String(server_request, 11, server_request[10]);
											if (questIds[doneProgress] >= -1) {
												itemSlots2[doneProgress].showShadow = true;
												itemSlots2[doneProgress].posX = 0x404040;
											} else {
												itemSlots2[doneProgress].showShadow = false;
												itemSlots2[doneProgress].posX = 0x800000;
												text = new String(new StringBuffer().append("Quest requires level ").append(-questIds[doneProgress]).append(":\n   ").toString()).concat(text);
											}
											Renderer.setText(itemSlots2[doneProgress], text);
											if (subState != 21) {
												subState = 21;
												showTopMessage("Select");
												showBottomMessage("Quit");
												Renderer.selectItem(bottomPanel, 0);
											}
										}
									} else if (server_request[2] == 100 && server_request[3] == 102) {
										subState = 21;
										npcId = 1;
										doneProgress = 0;
										Renderer.setText(inputBar, "Cannot talk now.");
										Renderer.setText(itemSlots2[doneProgress], "Bye.");
										itemSlots2[doneProgress].showShadow = true;
										itemSlots2[doneProgress].posX = 0x404040;
										questIds[doneProgress] = -1;
										showTopMessage("Select");
										showBottomMessage("Quit");
										Renderer.selectItem(bottomPanel, 0);
									} else if (server_request[2] == 113 && server_request[3] == 111) {
										decryptIndex = readInt(server_request[4], server_request[5],
												server_request[6], server_request[7]);
										settingValue = new String(server_request, 10, server_request[9]);
										if (settingValue != null) {
											Renderer.addEntry(backgroundSprite, settingValue, new Integer(decryptIndex));
											if (server_request[8] == 1) {
												appendMessage("A new quest was\nadded to your\n quest book!");
											}
										}
										settingValue = null;
									} else if (server_request[2] == 113 && server_request[3] == 102) {
										appendMessage("Could not activate\nnew quest!\nMaximum 10 quests\nmay be active");
									} else if (server_request[2] == 113 && server_request[3] == 100) {
										if (subState == 25) {
											Integer integer = null;
											chatLine = null;
											decryptIndex = readInt(server_request[4], server_request[5],
													server_request[6], server_request[7]);
											scratchB = server_request[8];
											if (scratchB < 0) {
												scratchB = -scratchB;
											}
											scratchC = readInt(server_request[9], server_request[10],
													server_request[11], server_request[12]);
											scratchD = readInt(server_request[13], server_request[14],
													server_request[15], server_request[16]);
											for (scratchE = 0;
													scratchE < backgroundSprite.sprites.size(); scratchE++) {
												if ((integer = (Integer) Renderer.getEntryData(backgroundSprite, scratchE)) != null
														&& integer.intValue() == decryptIndex) {
													chatLine = Renderer.getEntryText(backgroundSprite, scratchE);
													break;
												}
											}
											if (chatLine != null) {
												Renderer.clearEntries(optionsPanel);
												Renderer.setIconLayout(optionsPanel, 1, 18, 18);
												switch (scratchB) {
												case 10:
													iconOffsetX = 0;
													iconOffsetY = 0;
													break;
												case 11:
													iconOffsetX = 18;
													iconOffsetY = 0;
													break;
												case 12:
													iconOffsetX = 36;
													iconOffsetY = 0;
													break;
												case 13:
													iconOffsetX = 54;
													iconOffsetY = 0;
													break;
												case 14:
													iconOffsetX = 0;
													iconOffsetY = 18;
													break;
												case 15:
													iconOffsetX = 18;
													iconOffsetY = 18;
													break;
												case 20:
													iconOffsetX = 36;
													iconOffsetY = 18;
													break;
												case 21:
													iconOffsetX = 54;
													iconOffsetY = 18;
													break;
												default:
													iconOffsetX = 18;
													iconOffsetY = 18;
													break;
												}
												Renderer.setEntryImage(optionsPanel, 0, iconSheet2, iconOffsetX, iconOffsetY);
												Renderer.addTextEntry(optionsPanel, chatLine, null);
												Renderer.setEntryIcon(optionsPanel, 0, 0);
												settingValue = new String(server_request, 19, server_request[17]);
												// Up to two section-sign markers are replaced by the two quest values
												if ((scratchE = settingValue.indexOf("\u00a7")) != -1) {
													if ((scratchF = settingValue.indexOf("\u00a7", scratchE + 1)) != -1) {
														selectedServer = settingValue.substring(0, scratchE).concat(new StringBuffer().append(scratchC).append(settingValue.substring(scratchE + 1, scratchF)).toString()).concat(new StringBuffer().append(scratchD).append(settingValue.substring(scratchF + 1, settingValue.length())).toString());
													} else {
														selectedServer = settingValue.substring(0, scratchE).concat(new StringBuffer().append(scratchD).append(settingValue.substring(scratchE + 1, settingValue.length())).toString());
													}
												} else {
													selectedServer = settingValue;
												}
												Renderer.setText(bottomBar, selectedServer);
												settingValue = new String(server_request,
														19 + server_request[17],
														server_request[18]);
												Renderer.setText(questFooter, new StringBuffer().append("Loc.: ").append(settingValue).toString());
												showQuestView(true, true);
											}
											chatLine = null;
											settingValue = null;
											selectedServer = null;
											return false;
										}
									} else if (server_request[2] == 113 && server_request[3] == 117) {
										appendMessage("Your questbook has\nbeen updated!");
									} else if (server_request[2] == 113 && server_request[3] == 108) {
										if (server_request[8] == 1 || server_request[8] == 0) {
											decryptIndex = readInt(server_request[4], server_request[5],
													server_request[6], server_request[7]);
											Integer integer = null;
											for (scratchC = 0;
													scratchC < backgroundSprite.sprites.size(); scratchC++) {
												if ((integer = (Integer) Renderer.getEntryData(backgroundSprite, scratchC)) != null
														&& integer.intValue() == decryptIndex) {
													chatLine = Renderer.getEntryText(backgroundSprite, scratchC);
													if (server_request[8] == 1) {
														appendMessage(new StringBuffer().append("Quest deleted!\n").append(new String(chatLine)).toString());
														Renderer.removeEntry(backgroundSprite, scratchC);
														break;
													}
													appendMessage(new StringBuffer().append("You have to fulfill the quest!\n").append(new String(chatLine)).toString());
													break;
												}
												chatLine = null;
											}
										} else {
											appendMessage("Couldn't delete quest.");
										}
										if (subState == 28) {
											showQuestView(false, true);
										}
									} else if (server_request[2] == 113 && server_request[3] == 99) {
										decryptIndex = readInt(server_request[4], server_request[5],
												server_request[6], server_request[7]);
										Integer integer = null;
										for (scratchC = 0;
												scratchC < backgroundSprite.sprites.size(); scratchC++) {
											if ((integer = (Integer) Renderer.getEntryData(backgroundSprite, scratchC)) != null
													&& integer.intValue() == decryptIndex) {
												chatLine = Renderer.getEntryText(backgroundSprite, scratchC);
												appendMessage(new StringBuffer().append("Quest solved!\n").append(new String(chatLine)).toString());
												Renderer.removeEntry(backgroundSprite, scratchC);
												return false;
											}
											chatLine = null;
										}
										return false;
									}
								}
							}
						}
					}
				}
			}
			return false;
		}
		return false;
	}

	// Length byte at lengthIndex, limited to the bytes that follow it in the packet.
	private static int fieldLength(byte[] message, int lengthIndex) {
		if (message.length <= lengthIndex + 1 || message[lengthIndex] <= 0) {
			return 0;
		}
		return Math.min(message[lengthIndex], message.length - lengthIndex - 1);
	}

}
