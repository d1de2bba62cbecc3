package unnamed;

import graphics.BitmapFont;
import graphics.GraphicsUtil;
import graphics.Panel;
import graphics.SpriteGroup;
import graphics.TextBox;
import graphics.TextInput;
import graphics.Widget;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import calrarel.misc.PublicKeys;
import net.RelayConnector;
import sound.MidiPlayer;

// Main screen of the game: key handling for each screen state and reset of the static state.
public final class GameScreen extends Canvas implements PublicKeys {

	public long lastUpdateTime;
	public long lastFrameTime;

	public boolean needsRedraw;

	private boolean started = false;

	private static int debugLevel;

	private String serverHost = "203.0.113.10";

	private static int screenWidth;
	private static int screenHeight;
	private static int screenHeight2;
	private static int bottomMargin;

	public boolean paused = false;

	private int pendingState = -1;
	private int pendingSubState = -1;

	private static int tempX;
	private static int tempY;
	private static int tempZ;

	private int playerDbId;

	public int gameState; // "main" state

	// sub-states for different screens/menus
	public int screenState;

	public int deathStage;

	private Image bufferImage;
	private Graphics frontGraphics;
	private Graphics screenGraphics;
	private Image screenImage;
	private Image backgroundImage;

	private byte cacheKeyA = -1;

	private GameSprite player = null;
	private boolean keyHeld; //is a key being held at the moment?
	private int areaIndex;

	private String userName = null;
	private String password = null;

	private int newCharacterClass;

	private long lastActionTime;

	private static char[] keyBuffer;

	private boolean active = false;

	int frameCount = 0;

	private char[] currentText;
	private int currentCharId = -1;
	private int activeSlot = -1;

	private Panel loginMenu = null;
	private Panel chatPanel = null;
	private TextBox chatLog = null;
	private TextInput chatScrollBar = null;
	private TextInput userNameField = null;
	private TextInput passwordField = null;
	private TextBox statusLabel = null;
	private TextBox hintLabel = null;
	private Panel characterPanel = null;
	private Panel mainMenu = null;
	private Panel characterNamePanel = null;
	private TextInput characterNameField = null;
	private Panel saleMenu = null;
	private TextInput priceField = null;
	private TextInput dropField = null;
	private SpriteGroup charList = null;
	private Panel dialogPanel;
	private BitmapFont primaryFont;

	private int bankSelected;
	private int menuSelection;
	private int itemCount;
	private int goldItemCount;

	private CharacterInfo[] inventory;
	private CharacterInfo[] equipment;

	private char[] nameChars = null;

	private String formattedText = null;

	private static boolean busy2;
	private static boolean connected;
	private static boolean connecting;

	private GameSprite[] actorSlots = new GameSprite[16];
	int[] actorFlags = new int[16];
	private int selectedIndex;
	private GameSprite selectedCharacter = null;
	private CharacterInfo pickupItem = null;

	private static boolean charSelected;
	private static boolean firstRun;

	private int resultCode;
	private int tempIndex2;
	private int innerIndex;
	private int bestValue;
	private int lineIndex;
	private int sortValue;

	private boolean closeRequested;

	private boolean permissionGranted = false;
	private boolean dialogOpen = false;
	private boolean canRevive = true;
	private boolean quitRequested = false;

	private long actionTimer;
	private int gameAction; // latest keycode parsed as game action

	private long cooldownTimer;
	private long cooldownBase = 1400L;

	private int healthBonus;
	private int manaBonus;
	private int attackBonus;
	private int defenseBonus;
	private int skillBonus;
	private int magicBonus;
	private int damageBonus;

	private boolean screenActive = true;
	private boolean confirmDialogActive = false;
	private boolean errorRefresh = false;

	Panel optionsMenu = null;
	Panel itemMenu = null;

	private long bytesSentTotal;
	private long bytesReceivedTotal;

	String lastMessage = null;

	private char[] healthText = "health     +000.0".toCharArray();
	private char[] manaText = "mana       +000.0".toCharArray();
	private char[] damageText = "damage     +000.0".toCharArray();
	private char[] attackText = "attack     +000.0".toCharArray();
	private char[] defenseText = "defense    +000.0".toCharArray();
	private char[] skillText = "skill      +000.0".toCharArray();
	private char[] magicText = "magic      +000.0".toCharArray();
	private char[] pointsText = "Attribute points  000".toCharArray();
	char[] highScoreLine = "1. PLAYERNAME  000000\n\n".toCharArray();
	TextBox highScoreLabel = null;

	// amount added to each attribute per spent point
	int[] attributeSteps = new int[7];
	int attributeSelection;

	CharacterInfo activeWindow = null;

	int scrollX;
	int scrollY;

	private CharacterInfo[] buyList = new CharacterInfo[22];
	int buyCount = 0;
	int shopOffset;
	int shopItemCount;
	boolean shopOpen;

	private int currentSlot = 0;
	private Panel settingsMenu = null;
	private TextBox musicLabel = null;
	private int soundVolume = 30;
	private boolean optionsOpened = false;
	private boolean musicEnabled = true;
	private TextBox creditsLabel = null;
	private byte previousState = 0;
	private MidiPlayer soundPlayer;
	private int[] volumeLevels = {0, 1, 2};
	private boolean fromBattle;
	private int[] questLevels = new int[3];
	private Panel bottomPanel = null;
	Panel questPanel = null;
	SpriteGroup questList = null;
	SpriteGroup highScoreList = null;
	TextBox questText = null;
	TextBox questTitle = null;

	private boolean connectFailed = false;

	/**
	 * Handles key events & menu shortcuts.
	 * Key code -6 is the left soft key, -7 the right soft key.
	 */
	public void __keyPressed(int keyCode) {
		try {
			// getGameAction can throw for key codes the device does not map. Falling back to 0
			// keeps the raw soft-key checks below working.
			gameAction = getGameAction(keyCode);
		}catch (Exception e) {
			gameAction = 0;
		}

		// key events for death graphic and overlay menus
		if (deathStage != 0) {
			switch(deathStage) {
			case 1: // death graphic
				if (gameAction == FIRE || keyCode == -6) {
					deathStage = 0;
				}
				break;
			case 2: // overlay menu
				resultCode = GraphicsUtil.pressKey(mainMenu, gameAction, keyCode);

				if (keyCode == -6 || gameAction == FIRE) {
					switch (resultCode) {
					case 0: //Options
						deathStage = 3;
						GraphicsUtil.setSelectedIndex(settingsMenu, 0);
						dialogOpen=false;
						break;
					case 1: //Net Traffic
						// Traffic is shown in whole KB using integer division. For example, 2500
						// bytes in total shows as 2 KB.
						showStatusMessage("Total Network Traffic:\n\n"+
						  ((bytesSentTotal+bytesReceivedTotal+RelayConnector.getBytesSent())/1000L)+" KB");
						break;
					case 2: //Credits
						deathStage = 4;
						previousState = 0;
						if (connected) {
							resetCredits();
							setCenterSoftKey("More");
						}
						else {
							GraphicsUtil.setText(creditsLabel,
								"Fantasy Worlds: Rhynn\n\nby Example Studio\n\n(c) 2000-2005\n\nhttp://studio.example");
							dialogOpen=false;
						}
						break;
					case 3: //Exit Game
						showMessage2("Really Exit?");
						quitRequested = true;
						deathStage=0;
						break;
					}
				}
				else if (keyCode == -7) {
					deathStage=0;
				}
				break;
			case 3: //options menu
				GraphicsUtil.handleKey(settingsMenu, gameAction, keyCode);

				// Options keys act only when a sound player exists and the options have been
				// opened.
				if (soundPlayer != null && optionsOpened) {
					resultCode = GraphicsUtil.getSelectedIndex(settingsMenu);

					if ((keyCode == -6 || gameAction == FIRE) && resultCode == 0) {
						// toggle music
						if (musicEnabled) {
							GraphicsUtil.setTextWithFlag(musicLabel, "Music:  OFF", false);
							if (soundPlayer != null) {
								// musicEnabled is cleared only when a player exists to stop.
								soundPlayer.stopPlayback();
								musicEnabled=false;
							}
						}
						else {
							GraphicsUtil.setTextWithFlag(musicLabel, "Music:  ON", false);
							musicEnabled=true;
							startMusic(0, -1L);
						}
					}
					else if (keyCode == -7) {
						deathStage=2;
						dialogOpen=true;
					}
					else if (resultCode == 1) {
						// adjust volume
						if (gameAction == LEFT) {
							//decrease volume
							if (soundVolume >= 10) {
								if (currentSlot >= 0 && currentSlot < volumeLevels.length) {
									soundVolume -= 10;
									if (soundPlayer != null) soundPlayer.setVolume(soundVolume);
								}
							}
						} else if (gameAction == RIGHT) {
							//increase volume
							if (soundVolume <= 90) {
								if (currentSlot >= 0 && currentSlot < volumeLevels.length) {
									soundVolume += 10;
									if (soundPlayer != null) soundPlayer.setVolume(soundVolume);
								}
							}
						}
					}
				}
				break;
			case 4: //credits
				if (keyCode == -7) {
					// went "back"
					deathStage=2;
					setCenterSoftKey("Select");
					GraphicsUtil.setText(creditsLabel, "\n\nloading credits...\n\n\nplease wait");
				}
				else if ((keyCode == -6 || gameAction == FIRE) && connected) {
					// show next page of credits
					resetCredits();
				}
				break;
			case 5:
				if (keyCode == -6 || gameAction == FIRE) {
					deathStage = 0;

					// Dismissing stage 5 while in game state 24 also advances the game to state
					// 25, sub-state 0.
					if (gameState == 24) {
						gameState = 25;
						screenState = 0;
					}

					canRevive=true;
				}
				break;
			} // switch
			return;
		} // if

		//"confirm quit/logout" dialog
		if (quitRequested) {
			if (keyCode==-6) {
				//logout
				gameState = 20;
				paused = true;

				confirmDialogActive=false;
				quitRequested=false;
			}
			else if (keyCode==-7) {
				// abort logging out
				confirmDialogActive=false;
				quitRequested=false;
			}
			return;
		}

		// Only FIRE or the left soft key leaves the message screen. The saved pending state and
		// sub-state are restored, and the sub-state falls back to 0 when none was saved.
		if (screenState == 50) {
			if (gameAction == FIRE || keyCode == -6) {
				// A pending sub-state of 50 chains to a second message. lastMessage must be shown
				// before it is cleared on the next line.
				if (pendingSubState == 50) {
					showMessage(lastMessage);
				}
				lastMessage = null;

				// back to previous state and sub menu
				if (gameState == 17 && pendingState == 17
					&& pendingSubState == 0) {
					resetToAction();
				}
				else {
					if (pendingState != -1) {
						gameState = pendingState;
						pendingState = -1;
					}
					if (pendingSubState != -1) {
						screenState = pendingSubState;
						pendingSubState = -1;
					}
					else {
						screenState = 0;
					}
				}
				errorRefresh=false;
			}
			return;
		}

		// While screenActive is true, the right soft key always opens the overlay menu here. The
		// -7 branches in the per-state code below are then reached only when screenActive is
		// false.
		if (screenActive && keyCode==-7) {
			// show option menu from all screens

			deathStage = 2;
			// The overlay preselects entry 1 until the options have been opened, and entry 0 after
			// that.
			if (!optionsOpened) {
				GraphicsUtil.setSelectedIndex(mainMenu, 1);
			}
			else {
				GraphicsUtil.setSelectedIndex(mainMenu, 0);
			}
			setCenterSoftKey("Select");
			setOtherSoftKey("Close");

			return;
		}

		switch(gameState) {
		case 0: //login screen just displayed

			if (keyCode == -6 || keyCode == -7 || gameAction == FIRE) {
				if (connected) disconnect();
				gameState = 2;
				screenState = 0;
				connectFailed=true;
				showMessage("Connecting..\n\nPlease be patient.");
				loadScreenImages();
				return;
			}

			break;

		case 1: // choose between login and registration
			GraphicsUtil.processKey(dialogPanel, gameAction, keyCode);

			if (gameAction == FIRE || keyCode == -6) {
				resultCode = GraphicsUtil.getListIndex(charList);
				if (resultCode == 0) {
					if (userName != null) {
						GraphicsUtil.setText(userNameField, userName);
					}
					if (password != null) {
						GraphicsUtil.setText(passwordField, password);
					}
					GraphicsUtil.setLabel(loginMenu, "LOGIN", primaryFont, 0);
					setLeftSoftKey("Login");
					passwordField.masked = true;
					gameState = 9;
					return;
				}
				// The casts let the shared clear routine empty both input fields before
				// registering.
				GraphicsUtil.clearField((TextBox) userNameField);
				GraphicsUtil.clearField((TextBox) passwordField);
				GraphicsUtil.setLabel(loginMenu, "REGISTER", primaryFont, 0);
				setLeftSoftKey("Register");
				passwordField.masked = false;
				gameState = 12;
				showMessage("Remember your\npassword well!\nIt cannot be\nrecovered!");
				// place the hint right below the password field
				hintLabel.hidden = false;
				hintLabel.x = passwordField.x;
				hintLabel.y = passwordField.y + passwordField.height;
				return;
			}
			break;

		case 6: //choosing server from list
			GraphicsUtil.processKey(dialogPanel, gameAction, keyCode);

			if ((gameAction == FIRE || keyCode == -6) && charList.sprites.size() > 0) {
				//login to selected game server
				formattedText = (String) GraphicsUtil.getSelectedItem(charList);
				if (formattedText != null) {
					// Choosing the host already in use skips the reconnect and goes straight to
					// state 5.
					if (formattedText.equals(serverHost)) {
						//same game server selected
						connectFailed=false;
						gameState = 5;
						return;
					}
					// The old connection is closed before serverHost is overwritten with the
					// chosen entry.
					disconnect(); // disconnect from previous game server

					serverHost = formattedText;

					//try game server connection right away
					gameState = 2;
					connectFailed=false;
					showMessage("Connecting to game\nserver..\n\nPlease be patient.");
					return;
				}
			}
			break;
		case 9: //entering username&password
			// Login keys are ignored unless the sub-state is 0.
			if (screenState!=0) return;

			GraphicsUtil.processKey(loginMenu, gameAction, keyCode);

			if (keyCode == -6) {
				if (validateLogin()) {
					setCredentials(userName, password);
					showMessage("Logging in..");

					gameState = 10;
					permissionGranted=false;

					return;
				}

				if (busy2) return;
			}

			break;
		case 11: // character selection
			switch (screenState) {
				case 0:
					GraphicsUtil.processKey(dialogPanel, gameAction, keyCode);

					if (gameAction == FIRE) {
						selectCharacter();
						return;
					}
					else if (keyCode==-6) {
						//options
						screenState = 70;
						GraphicsUtil.setSelectedIndex(optionsMenu, 0);

						setLeftSoftKey("Select");
						setRightSoftKey("Back");
						return;
					}

					break;
				case 70: // character options
					if (keyCode==-7) {
						//back to character selection
						screenState = 0;

						setLeftSoftKey("Options");
						setRightSoftKey("Game");
						return;
					}

					switch (GraphicsUtil.pressKey(optionsMenu, gameAction, keyCode)) {
					case 0: //select character
						selectCharacter();
						break;
					case 1:
						showMessage("Checking permission..");
						gameState = 10;
						permissionGranted = false;
						sendClanLeave(playerDbId);
						break;
					case 2: //rename character
						charSelected=false;
						screenState = 73;
						setLeftSoftKey("Rename");
						setRightSoftKey("Cancel");
						GraphicsUtil.setChars(characterNameField, GraphicsUtil.getSelectedText(charList));
						break;
					case 3: //delete character
						showMessage2("Really Delete?");
						screenState = 75;
						layoutScreen();
						break;
					}

					return;

				case 71: // choose class of a new character
					GraphicsUtil.processKey(dialogPanel, gameAction, keyCode);
					if (keyCode == -6 || gameAction == FIRE) {
						// The chosen list index is cut to a byte before it is stored as the class.
						newCharacterClass = (byte) GraphicsUtil.getListIndex(charList);
						screenState = 72;
						GraphicsUtil.clearText(characterNameField);
						return;
					}
					else if (keyCode==-7) {
						newCharacterClass = 0;
						screenState = 0;
						setLeftSoftKey("Options");
						setRightSoftKey("Game");
						layoutScreen();
						charSelected = true;
						charList.backgroundColor = 13395456;
						sendInt(playerDbId);
						return;
					}
					break;

				case 72: // name of a new character
					GraphicsUtil.processKey(characterNamePanel, gameAction, keyCode);
					if (keyCode==-6) {
						nameChars = GraphicsUtil.getText(characterNameField);

						// An empty or null name keeps the name screen open with an error instead
						// of sending.
						if (nameChars!=null && nameChars.length>0) {
							sendCreateCharacter(nameChars, newCharacterClass);
							newCharacterClass=0;

							//back to character selection dialog
							screenState = 0;

							setLeftSoftKey("Options");
							// Every way back to character selection resets the soft keys, re-marks
							// the selection and sends playerDbId again.
							setRightSoftKey("Game");

							layoutScreen();

							charSelected = true;
							charList.backgroundColor = 13395456;
							sendInt(playerDbId);
						}
						else showError("Character name empty", gameState, screenState);

						nameChars = null;
						return;
					}
					if (keyCode==-7) {
						newCharacterClass = 0;
						screenState = 0;
						setLeftSoftKey("Options");
						setRightSoftKey("Game");
						layoutScreen();
						charSelected = true;
						charList.backgroundColor = 13395456;
						sendInt(playerDbId);
						return;
					}
					break;

				case 73: // rename character
					GraphicsUtil.processKey(characterNamePanel, gameAction, keyCode);
					if (keyCode==-6) {
						nameChars = GraphicsUtil.getText(characterNameField);

						if (nameChars!=null && nameChars.length>0) {
							selectedCharacter =
							  (GameSprite) GraphicsUtil.getSelectedItem(charList);

							if (selectedCharacter!=null) {
								tempIndex2 = selectedCharacter.id;
								sendNamedMessage(tempIndex2, nameChars);
								//and change character's name
								selectedCharacter.name = new String(nameChars);

								//back to character selection dialog
								screenState = 0;

								setLeftSoftKey("Options");
								setRightSoftKey("Game");

								charSelected = true;
								charList.backgroundColor = 13395456;

								GraphicsUtil.setItemText(charList, nameChars, GraphicsUtil.getListIndex(charList));
								selectedCharacter = null;
							}
							else {
								// With no selected character, the error returns to the options
								// sub-state 70 instead of the name screen.
								showError("Unknown error", gameState, 70);
								setLeftSoftKey("Select");
								GraphicsUtil.setSelectedIndex(optionsMenu, 0);
							}
						}
						else showError("Character name empty", gameState, screenState);

						nameChars = null;
						return;
					}
					if (keyCode==-7) {
						screenState = 0;
						setLeftSoftKey("Options");
						setRightSoftKey("Game");
						layoutScreen();
						charSelected = true;
						charList.backgroundColor = 13395456;
						sendInt(playerDbId);
						return;
					}
					break;

				case 75: //delete selected character
					if (keyCode==-6) {
						if (charList.sprites.size()>0) {
							selectedCharacter =
							  (GameSprite) GraphicsUtil.getSelectedItem(charList);
							if (selectedCharacter!=null) {
								resultCode = selectedCharacter.id;

								charSelected=false;
								showMessage("Deleting character..");
								screenState = 74;
								permissionGranted=false;

								sendDialogOpen(resultCode);
								selectedCharacter=null;
							}
							else {
								screenState = 0;
							}
						}
						else {
							screenState = 0;
						}

						// Both outcomes of the delete prompt clear the confirm flag and restore
						// the soft keys.
						confirmDialogActive=false;

						permissionGranted=true;
						setLeftSoftKey("Options");
						setRightSoftKey("Game");
						return;
					}
					if (keyCode==-7) {
						//back
						screenState = 0;

						confirmDialogActive=false;

						permissionGranted=true;
						setLeftSoftKey("Options");
						setRightSoftKey("Game");
					}
					break;
				}
			break;

		case 12: // registration form
			if (screenState!=0) return;

			GraphicsUtil.processKey(loginMenu, gameAction, keyCode);

			if (keyCode == -6 && validateLogin()) {
				setCredentials(userName, password);
				gameState = 13;
				showMessage("registering..");
				hintLabel.hidden = true;
				permissionGranted=false;
				return;
			}
			break;

		case 17: // in game
			// A missing player marks the game inactive, and all in-game keys are then ignored.
			if (player == null) {
				active = false;
			}
			if (!active) return;

			if (areaIndex == 0) {
				switch (screenState) {
				case 0: // character action
					if (keyCode==-6) {
						screenState = 9;
						setLeftSoftKey("Select");
						setRightSoftKey("Back");
						menuSelection = 0;
						GraphicsUtil.setText(statusLabel, "Fight (shortcut: 1)");
						break;
					}
					// FIRE and the number shortcuts are used only when handleStateKey did not take
					// the action.
					if (!handleStateKey(gameAction)) {
						if (gameAction==FIRE) {
							interactWithNearest();
							break;
						}
						//quick-select character action (by pressing pre-assigned num. key)
						if (keyCode != KEY_NUM0 && keyCode != KEY_POUND && keyCode != KEY_STAR) {
							switch (keyCode) {
							case KEY_NUM1:
								handleCommand(0);
								break;
							case KEY_NUM3:
								handleCommand(1);
								break;
							case KEY_NUM7:
								handleCommand(2);
								break;
							case KEY_NUM9:
								// The 9 shortcut clears fromBattle, so backing out of the talk
								// menu returns to the action sub-state instead of the action menu.
								fromBattle=false;
								handleCommand(3);
								break;
							}
						}
					}
					break;

				case 9: // action menu
					resultCode=menuSelection;

					if (keyCode==-7) {
						resetToAction();
					}
					else if (gameAction==FIRE || keyCode==-6) {
						// Talk chosen from the menu sets fromBattle, so Back on the interact menu
						// returns to sub-state 9.
						if (menuSelection==3) fromBattle=true;
						handleCommand(menuSelection);
					}
					else if (gameAction==UP || gameAction==LEFT) {
						menuSelection--;
						// Six entries wrap in both directions, in the range 0 to 5, matching the
						// status texts below.
						if (menuSelection<0) menuSelection=5;
					}
					else if (gameAction==DOWN || gameAction==RIGHT) {
						menuSelection = (menuSelection+1)%6;
					}

					//display only when menu changes
					if (resultCode!=menuSelection && screenState==9) {
						switch (menuSelection) {
						case 0:
							GraphicsUtil.setText(statusLabel, "Fight (shortcut: 1)");
							break;
						case 1:
							GraphicsUtil.setText(statusLabel, "Inventory (shortcut: 3)");
							break;
						case 2:
							GraphicsUtil.setText(statusLabel, "Character (shortcut: 7)");
							break;
						case 3:
							GraphicsUtil.setText(statusLabel, "Talk (shortcut: 9)");
							break;
						case 4:
							GraphicsUtil.setText(statusLabel, "Trade");
							break;
						case 5:
							GraphicsUtil.setText(statusLabel, "Quests");
							break;
						}
					}
					break;

				case 10: // inventory
					tempIndex2=bankSelected;
					if (!moveMenuCursor(gameAction, true)) {
						if (gameAction==FIRE || keyCode==-6) {
							//show item options
							if (bankSelected>=0 && bankSelected<inventory.length
								&& inventory[bankSelected]!=null
								&& buildActionMenu(inventory[bankSelected])) {
								screenState=11;
								setRightSoftKey("Back");
								//place option menu near selected item
								tempIndex2 = bankSelected%11*16;
								if (tempIndex2+itemMenu.minHeight>screenWidth) {
									tempIndex2 -= itemMenu.minHeight-16;
								}
								GraphicsUtil.setPosition((Widget) itemMenu,
								  tempIndex2,
								  20+(bankSelected/11+1)*16);
							}
						}
						else if (keyCode==-7) {
							//close inventory
							bankSelected=0;
							activeWindow=null;
							resetToAction();
						}
					}
					break;

				case 11: // item options
					resultCode = GraphicsUtil.pressKey(itemMenu, gameAction, keyCode);

					closeRequested = false;
					if (keyCode==-6 || gameAction == FIRE) {
						switch (resultCode) {
						case 0:
							equipInventoryItem(bankSelected);
							closeRequested = true;
							break;

						case 1:
							if (bankSelected>=0 && bankSelected<inventory.length) {
								if (inventory[bankSelected]!=null
									&& !equipItem(inventory[bankSelected], true, true)) {
									showStatusMessage("Item could not\nbe equipped!");
								}
							}
							closeRequested = true;

							break;
						case 2:
							if (bankSelected>=0 && bankSelected<inventory.length) {
								if (inventory[bankSelected]!=null)
									unequipItem(inventory[bankSelected], true, true);
							}
							closeRequested = true;
							break;
						case 3: //Set item for sale
							if (bankSelected>=0 && bankSelected<inventory.length) {
								if (inventory[bankSelected]!=null) {
									pickupItem = inventory[bankSelected];
									screenState=90;
									//reset default price
									GraphicsUtil.clearText(priceField);
									if (pickupItem.amount>0) {
										if (pickupItem.amount>1) priceField.drawShadow = true;

										// The sale amount is prefilled with the previous amount if
										// it lies between 1 and the stack size. Otherwise it uses
										// the stack size capped at 999. Unstacked items, with
										// amount 0 or less, get 1.
										if (pickupItem.saleAmount>pickupItem.amount || pickupItem.saleAmount<=0) {
											if (pickupItem.amount<999) {
												GraphicsUtil.setChars(priceField, intToChars(pickupItem.amount));
											}
											else GraphicsUtil.setChars(priceField, intToChars(999));
										}
										else GraphicsUtil.setChars(priceField, intToChars(pickupItem.saleAmount));

									}
									else {
										GraphicsUtil.setChars(priceField, intToChars(1));
										priceField.drawShadow = false;
									}
									GraphicsUtil.refreshField(priceField);

									GraphicsUtil.setSelectedIndex(saleMenu,1);
									GraphicsUtil.setLabel(saleMenu, "Set item for sale", primaryFont, 0);
									GraphicsUtil.showPanel(saleMenu, 0, 0, screenWidth, screenHeight2);
									setLeftSoftKey("OK");
									setRightSoftKey("CANCEL");

									pickupItem = null;
								}
							}
							break;
						case 4:
							clearInventorySlot(bankSelected, true);
							closeRequested = true;
							break;
						case 5: //Drop
							if (bankSelected>=0 && bankSelected<inventory.length) {
								if (inventory[bankSelected]!=null
									&& inventory[bankSelected].amount!=-4) {
									if (inventory[bankSelected].amount>1) {
										//open dialog to choose quantity
										screenState = 94;
										if (inventory[bankSelected].amount<999) {
											GraphicsUtil.setChars(dropField, intToChars(inventory[bankSelected].amount));
										}
										else GraphicsUtil.setChars(dropField, intToChars(999));
										setLeftSoftKey("DROP");
										setRightSoftKey("CANCEL");
									}
									else {
										useItemSlot(bankSelected, 1);
										closeRequested = true;
									}
								}
							}
							break;
						case 6: //Sort inventory
							//selection sort, highest sort key first
							for (tempIndex2=0; tempIndex2<itemCount-1; tempIndex2++) {
								bestValue = (inventory[tempIndex2].category*4+inventory[tempIndex2].subType);
								lineIndex = tempIndex2;
								for (innerIndex=tempIndex2+1; innerIndex<itemCount; innerIndex++) {
									sortValue = (inventory[innerIndex].category*4+inventory[innerIndex].subType);
									if (sortValue>bestValue) {
										bestValue = sortValue;
										lineIndex = innerIndex;
									}
								}
								if (lineIndex!=tempIndex2) {
									pickupItem = inventory[tempIndex2];
									inventory[tempIndex2] = inventory[lineIndex];
									inventory[lineIndex] = pickupItem;
								}
							}

							closeRequested = true;

							break;
						}
					}
					else if (keyCode==-7) {
						closeRequested = true;
					}

					// Every finished or cancelled item action returns to the inventory with its
					// soft keys restored.
					if (closeRequested) {
						//always return to inventory
						screenState = 10;
						resetIdle();

						setLeftSoftKey("Select");
						setRightSoftKey("Close");
					}
					break;

				case 12: // select character to talk to
					moveSelection(gameAction, keyCode, 12, 13);
					// moveSelection switches to sub-state 13 on confirm. Actors of kind 1 go
					// through resetSelection instead of opening chat, so the chat soft keys are
					// skipped.
					if (screenState == 13) {
						if (actorSlots[selectedIndex]!=null
							&& actorSlots[selectedIndex].kind==1) {
							currentCharId = actorSlots[selectedIndex].id;
							currentText = actorSlots[selectedIndex].name.toCharArray();
							resetSelection(actorSlots[selectedIndex].id,0);

							GraphicsUtil.setChars(statusLabel,currentText);

							actionTimer=0L;
							break;
						}
						setLeftSoftKey("Send");
						setRightSoftKey("Back");
					}
					break;

				case 13: // chat
					if (keyCode==-6) {
						// Only a non-empty input is logged locally and sent; the field is cleared
						// afterwards.
						if (chatScrollBar.length > 0) {
							GraphicsUtil.appendText(chatLog, player.name + ": ");
							nameChars = GraphicsUtil.getText(chatScrollBar);
							if (nameChars != null && nameChars.length > 0) {
								GraphicsUtil.appendChars(chatLog, nameChars);
							}
							GraphicsUtil.appendText(chatLog, "\n");
							sendChatMessage(GraphicsUtil.getText(chatScrollBar), currentCharId);
							GraphicsUtil.clearText(chatScrollBar);
						}
						break;
					}
					if (keyCode==-7) {
						resetToAction();
						closeChat();
						break;
					}
					GraphicsUtil.handleKey(chatPanel, gameAction, keyCode);
					break;

				case 14: // say something
					if (keyCode==-6) {
						player.chatText = GraphicsUtil.getText(chatScrollBar);
						if (player.chatText!=null
								&& player.chatText.length>0) {
							// The speech bubble shows for 6500 ms even when not connected; only
							// the send needs a connection.
							if (connected) sendTextMessage(player.chatText);
							player.chatTimeout = 6500L;
						}

						beginActorAction((Actor) player);

						moveSelectedItemIn();

						//"back" to character action menu
						resetToAction();
						break;
					}
					if (keyCode==-7) {
						moveSelectedItemIn();
						resetToAction();
						break;
					}
					GraphicsUtil.handleKey(chatPanel, gameAction, keyCode);
					break;

				case 15: //interact menu
					resultCode = GraphicsUtil.pressKey(characterPanel, gameAction, keyCode);

					if (keyCode==-7) {
						if (fromBattle) screenState = 9;
						else {
							resetToAction();
							fromBattle=true;
						}
						break;
					}
					if (keyCode!=-6 && gameAction != FIRE) {
						break;
					}
					switch(resultCode) {
					case 0:
						// A count of 0 means no one is in range, and the screen returns to where
						// the interact menu was opened from.
						if (collectNearbyCharacters(true, 0, true)==0) {
							if (fromBattle) screenState = 9;
							else {
								resetToAction();
								fromBattle=true;
							}
							showStatusMessage("No one in range.");
						}
						else {
							screenState = 12;
						}
						// The action time is recorded whether or not anyone was found.
						lastActionTime = lastUpdateTime;
						break;
					case 1:
						moveSelectedItemOut();

						screenState = 14;

						setLeftSoftKey("Send");
						setRightSoftKey("Back");
						break;
					case 2: // messages
						if (charList.sprites.size()>0) {
							screenState = 32;
							buildMenu(1);
							setLeftSoftKey("Options");
							setRightSoftKey("Close");
							break;
						}
						if (fromBattle) screenState = 9;
						else {
							resetToAction();
							fromBattle=true;
						}
						showStatusMessage("No new messages.");
						break;
					}
					break;

				case 20:
					if (keyCode==-7) {
						resetToAction();
					}
					break;

				case 21:
					if (keyCode==-7) {
						resetToAction();
						break;
					}
					GraphicsUtil.handleKey(bottomPanel, gameAction, keyCode);
					if (keyCode!=-6 && gameAction!=FIRE) {
						break;
					}
					tempIndex2 = GraphicsUtil.getSelectedIndex(bottomPanel);
					if (tempIndex2>=0) {
						// questLevels maps the chosen line to a level. A value of -1 or lower
						// closes the dialog instead of continuing.
						innerIndex = questLevels[tempIndex2];
						if (innerIndex>-1) {
							resetSelection(currentCharId, innerIndex);
							break;
						}
						resetToAction();
					}
					break;

				case 23: // questbook
					GraphicsUtil.handleListKey(questList, gameAction, keyCode);
					if (gameAction==FIRE) {
						Integer questId = (Integer) GraphicsUtil.getSelectedItem(questList);
						if (questId != null) {
							requestQuestEntry(questId.intValue());
							showMessage("Looking up\nquestbook entry ..");
							screenState = 25;
							permissionGranted = false;
							setRightSoftKey("Cancel");
						}
						break;
					}
					if (keyCode==-6) {
						screenState = 24;
						buildMenu(2);
						GraphicsUtil.setSelectedIndex(optionsMenu, 0);
						setLeftSoftKey("Select");
						setRightSoftKey("Back");
						break;
					}
					if (keyCode==-7) {
						resetToAction();
						GraphicsUtil.setListIndex(questList, 0);
					}
					break;

				case 24: // questbook options
					GraphicsUtil.handleKey(optionsMenu, gameAction, keyCode);
					if (keyCode!=-6 && gameAction!=FIRE) {
						if (keyCode==-7) {
							setOptionsMode(false, true);
						}
						break;
					}
					switch (GraphicsUtil.pressKey(optionsMenu, gameAction, keyCode)) {
					case 0: {
						Integer questId = (Integer) GraphicsUtil.getSelectedItem(questList);
						if (questId != null) {
							requestQuestEntry(questId.intValue());
							showMessage("Looking up\nquestbook entry ..");
							screenState = 25;
							permissionGranted = false;
							setRightSoftKey("Cancel");
						}
						break;
					}
					case 1: {
						Integer questId = (Integer) GraphicsUtil.getSelectedItem(questList);
						if (questId != null) {
							showMessage2("Delete Quest?");
							screenState = 27;
						}
						break;
					}
					}
					break;

				case 25:
					if (keyCode==-7) {
						resetToAction();
						GraphicsUtil.setListIndex(questList, 0);
					}
					break;

				case 26:
					if (keyCode==-7) {
						setOptionsMode(false, true);
					}
					break;

				case 27: // confirm quest deletion
					if (keyCode==-6) {
						Integer questId = (Integer) GraphicsUtil.getSelectedItem(questList);
						if (questId != null) {
							deleteQuest(questId.intValue());
						}
						confirmDialogActive = false;
						permissionGranted = false;
						setRightSoftKey("Cancel");
						showMessage("Deleting quest ..");
						screenState = 28;
						break;
					}
					if (keyCode==-7) {
						confirmDialogActive = false;
						setOptionsMode(false, true);
					}
					break;

				case 28:
					if (keyCode==-7) {
						resetToAction();
						GraphicsUtil.setListIndex(questList, 0);
					}
					break;

				case 29: // select attack target
					moveSelection(gameAction, keyCode, 29, 30);
					if (screenState == 30) {
						// The peaceful-area test uses the player position offset by size*5/2. For
						// example, size 4 adds 10 to each coordinate.
						if (isPeacefulArea(player.posX + player.size * 5 / 2, player.posY + player.size * 5 / 2)) {
							showStatusMessage("Cannot fight in\npeaceful area!");
							screenState = 29;
							break;
						}
						setLeftSoftKey("Attack");
						setRightSoftKey("Back");
					}
					break;

				case 30: // attacking
					// The target must still be in its slot and within the on-screen margin of 28.
					// Otherwise the attack ends with a 3 s status text and a return to the action
					// menu.
					if (selectedIndex>=0 && isOnScreen((Actor)actorSlots[selectedIndex], 28)) {
						if (gameAction!=FIRE && keyCode!=-6) {
							if (keyCode==-7) {
								//pick another target by starting over
								setLeftSoftKey("Sel. Target");
								setRightSoftKey("Back");

								if (collectNearbyCharacters(false, 0, true)==0) {
									showError("No one in range.", gameState, 0);
								}
								else {
									screenState = 29;
								}
								lastActionTime = lastUpdateTime;
								break;
							}
							handleStateKey(gameAction);
							break;
						}

						//send attack to selectedCharacter
						selectedCharacter = actorSlots[selectedIndex];
						// An attack is sent only if the target is in range of the equipped weapon
						// and the previous cooldown has run out. Otherwise the key falls through
						// to interacting with the nearest character.
						if (selectedCharacter!=null
							&& isTargetInRange(selectedCharacter, equipment[0])
							&& cooldownTimer<=0L) {
							// cooldown depends on the equipped weapon
							if (equipment[0]!=null) {
								// The attack cooldown shrinks by 400 ms per point of weapon speed.
								// Speed 3 gives 3800-1200 = 2600 ms; with no weapon the cooldown
								// is 1400 ms.
								cooldownBase = 3800 - equipment[0].speed * 400;
							}
							else cooldownBase = 1400L;
							cooldownTimer = cooldownBase;

							sendPageRequest(selectedCharacter.id);

							// These timers start the local hit animation right after the attack is
							// sent, before any reply arrives.
							selectedCharacter.attackTimer = 450L;
							selectedCharacter.hurtTimer = 1500L;
							selectedCharacter.swingTimer = 450L;
							selectedCharacter.attacking = true;
							selectedCharacter.frame = 0;
						}
						else {
							interactWithNearest();
						}
						selectedCharacter = null;
						break;
					}
					actionTimer = 3000L;
					GraphicsUtil.setText(statusLabel, "Target too far away.");
					resetToAction();
					break;

				case 32: // message list
					GraphicsUtil.handleListKey(charList, gameAction, keyCode);
					if (gameAction==FIRE) {
						openSelectedMessage();
						break;
					}
					if (keyCode==-6) {
						screenState = 33;
						GraphicsUtil.setSelectedIndex(optionsMenu, 0);
						setLeftSoftKey("Select");
						setRightSoftKey("Back");
						break;
					}
					if (keyCode==-7) {
						resetToAction();
						GraphicsUtil.setListIndex(charList, 0);
					}
					break;

				case 33: // message options
					GraphicsUtil.handleKey(optionsMenu, gameAction, keyCode);
					if (keyCode!=-6 && gameAction!=FIRE) {
						if (keyCode==-7) {
							screenState = 32;
							setLeftSoftKey("Options");
							setRightSoftKey("Close");
						}
						break;
					}
					switch (GraphicsUtil.pressKey(optionsMenu, gameAction, keyCode)) {
					case 0:
						openSelectedMessage();
						break;
					case 1: {
						int index = GraphicsUtil.getListIndex(charList);
						GraphicsUtil.removeItem(charList, index);
						screenState = 32;
						setLeftSoftKey("Options");
						setRightSoftKey("Close");
						break;
					}
					}
					break;

				case 77: // spend attribute points
					if (gameAction!=FIRE && keyCode!=-6) {
						if (gameAction==DOWN) {
							// Seven attributes wrap in both directions, in the range 0 to 6.
							attributeSelection = (attributeSelection + 1) % 7;
							break;
						}
						if (gameAction==UP) {
							attributeSelection--;
							if (attributeSelection < 0) {
								attributeSelection = 6;
							}
							break;
						}
						if (keyCode==-7) {
							resetToAction();
						}
						break;
					}
					// A point is spent only while the player has points left. Each point adds that
					// attribute's step to the stat and to its shown bonus.
					if (player != null && player.attributePoints > 0) {
						switch (attributeSelection) {
						case 0:
							player.health += attributeSteps[0];
							healthBonus += attributeSteps[0];
							// The bonus is written into positions 12 to 16 of the template, the
							// "000.0" after the '+'.
							writeNumber(healthText, healthBonus, 12, 16, true);
							break;
						case 1:
							player.mana += attributeSteps[1];
							manaBonus += attributeSteps[1];
							writeNumber(manaText, manaBonus, 12, 16, true);
							break;
						case 2:
							player.damage += attributeSteps[2];
							damageBonus += attributeSteps[2];
							writeNumber(damageText, damageBonus, 12, 16, true);
							break;
						case 3:
							player.attack += attributeSteps[3];
							attackBonus += attributeSteps[3];
							writeNumber(attackText, attackBonus, 12, 16, true);
							break;
						case 4:
							player.defense += attributeSteps[4];
							defenseBonus += attributeSteps[4];
							writeNumber(defenseText, defenseBonus, 12, 16, true);
							break;
						case 5:
							player.skill += attributeSteps[5];
							skillBonus += attributeSteps[5];
							writeNumber(skillText, skillBonus, 12, 16, true);
							break;
						case 6:
							player.magic += attributeSteps[6];
							magicBonus += attributeSteps[6];
							writeNumber(magicText, magicBonus, 12, 16, true);
							break;
						default:
							return;
						}
						player.attributePoints--;
						// Spending the last point clears permissionGranted.
						if (player.attributePoints == 0) {
							permissionGranted = false;
						}
						// The remaining points fill positions 18 to 20, the three digits of
						// "Attribute points  000".
						writeNumber(pointsText, player.attributePoints, 18, 20, false);
						// the server orders the attributes with damage last
						tempIndex2 = attributeSelection;
						if (tempIndex2 == 2) {
							tempIndex2 = 6;
						} else if (tempIndex2 > 2) {
							tempIndex2--;
						}
						sendAttributeIncrease(tempIndex2);
					}
					break;

				case 80: //select shop owner
					moveSelection(gameAction, keyCode, 80, 81);
					if (screenState == 81) {
						// The buy list and counters are cleared before a new shop opens, so
						// nothing carries over from the last shop.
						for (int i=0; i<buyList.length; i++) buyList[i]=null;
						buyCount=0;
						goldItemCount=0;
						resetIdle();

						setLeftSoftKey("Buy");
						setRightSoftKey("Close");

						// The shop owner's id moves to activeSlot, and currentCharId is reset
						// before the item menu is built.
						activeSlot = currentCharId;
						currentCharId=0;

						buildItemMenu(activeSlot);
					}
					break;

				case 81: // shop
					tempIndex2 = buyCount;
					if (!moveMenuCursor(gameAction, false)) {
						if (gameAction!=FIRE && keyCode!=-6) {
							if (keyCode==-7) {
								buyCount=0;
								resetToAction();
							}
							break;
						}
						buyShopItem(buyCount);
					}
					break;

				case 90: // set price
					if (!GraphicsUtil.processKey(saleMenu, gameAction, keyCode)) {
						closeRequested = false;

						if (gameAction!=FIRE && keyCode!=-6) {
							if (keyCode==-7) {
								closeRequested = true;
							}
						}
						else if (bankSelected>=0 && bankSelected<inventory.length
							&& inventory[bankSelected]!=null) {
							int amount = parseInt(GraphicsUtil.getText(priceField));

							// A parsed amount of 0 is rejected. For stacked items the amount may
							// not exceed the stack; unstacked items accept any non-zero amount.
							if (amount!=0
								&& (inventory[bankSelected].amount<=0
								|| amount<=inventory[bankSelected].amount)) {
								inventory[bankSelected].saleState = 1;
								inventory[bankSelected].saleAmount = amount;
								sendItemInteraction(inventory[bankSelected].id, amount);
								closeRequested = true;
							}
							else {
								showStatusMessage("Invalid amount!\nMin.: 1\nMax.: "
								  +inventory[bankSelected].amount);
							}
						}
						else {
							showStatusMessage("Could not set for sale.\nItem was removed!");
							closeRequested = true;
						}

						if (closeRequested) {
							setLeftSoftKey("Select");
							setRightSoftKey("Close");

							screenState = 10;
							resetIdle();
						}
					}
					break;

				case 94: // drop quantity
					closeRequested = false;

					if (gameAction==UP) {
						lineIndex = parseInt(GraphicsUtil.getText(dropField));
						// Up steps by 5, or by 10 from 50, then rounds down to a multiple of 5.
						// For example, 7 becomes 12 and then 10, and 50 becomes 60. When the value
						// already equals the stack size or 999, it wraps back to 5.
						if (lineIndex!=inventory[bankSelected].amount && lineIndex!=999) {
							//move to a multiple of 5 (faster for larger numbers)
							if (lineIndex>=50) lineIndex+=10;
							else lineIndex+=5;
							if (lineIndex%5!=0) lineIndex-=(lineIndex%5);
						}
						else lineIndex=5;
						// The result is clamped to the stack size and capped at 999. With a stack
						// of 8, the sequence is 5, then 10 clamped to 8, then wraps to 5.
						if (lineIndex>inventory[bankSelected].amount || lineIndex<1)
							lineIndex=inventory[bankSelected].amount;
						if (lineIndex>999) lineIndex=999;
						nameChars = intToChars(lineIndex);
						GraphicsUtil.setChars(dropField, nameChars);
						nameChars = null;
					}
					else if (gameAction==DOWN) {
						lineIndex = parseInt(GraphicsUtil.getText(dropField));
						// Down turns 6 to 9 into 5 and wraps from 5 to the full stack size. Other
						// values step down by 5, or by 10 from 60, then round up to a multiple of
						// 5. For example, 12 becomes 7 and then 10, and 63 becomes 53 and then 55.
						if (lineIndex-5<5 && lineIndex-5>0) lineIndex = 5;
						else if (lineIndex-5==0) lineIndex = inventory[bankSelected].amount;
						else {
							if (lineIndex>=60) lineIndex-=10;
							else lineIndex-=5;
							if (lineIndex%5!=0) lineIndex+=(5-(lineIndex%5));
						}
						// Any result below 1 or above the stack size falls back to the whole
						// stack, capped at 999 on the next line.
						if (lineIndex<1 || lineIndex>inventory[bankSelected].amount)
							lineIndex=inventory[bankSelected].amount;
						if (lineIndex>999) lineIndex=999;
						nameChars = intToChars(lineIndex);
						GraphicsUtil.setChars(dropField, nameChars);
						nameChars = null;
					}
					else if (gameAction!=FIRE && keyCode!=-6) {
						if (keyCode==-7) {
							closeRequested = true;
						}
					}
					else if (bankSelected>=0 && bankSelected<inventory.length
						&& inventory[bankSelected]!=null) {
						int amount = parseInt(GraphicsUtil.getText(dropField));
						useItemSlot(bankSelected, amount);
						closeRequested = true;
					}
					else {
						showStatusMessage("Could not drop item.\nItem was removed.");
						closeRequested = true;
					}
					if (closeRequested) {
						setLeftSoftKey("Select");
						setRightSoftKey("Close");
						screenState = 10;
						resetIdle();
					}
					break;
				}
				return;
			}
			break;
		} //switch

	}

	/**
	 * Key repeats are ignored; held keys are tracked through keyHeld instead.
	 */
	public void __keyRepeated(int keyCode) {
	}

	/**
	 * Handles "key released" event.
	 */
	public void __keyReleased(int keyCode) {
		// Any key release clears the held flag, whichever key was held.
		keyHeld = false;
	}

	/**
	 * Static fields outlive any one screen instance in the same VM. They are reset here so a new
	 * instance does not inherit connection or screen state.
	 */
	public static void staticSuperCleaningRoutine() {
		debugLevel = 0;
		screenWidth = 0;
		screenHeight = 0;
		screenHeight2 = 0;
		bottomMargin = 0;
		tempX = 0;
		tempY = 0;
		tempZ = 0;
		keyBuffer = null;
		busy2 = false;
		connected = false;
		connecting = false;
		charSelected = false;
		firstRun = false;
	}

}
