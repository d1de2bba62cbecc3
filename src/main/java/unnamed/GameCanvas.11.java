package unnamed;

import graphics.BitmapFont;
import graphics.Renderer;
import graphics.SpriteGroup;
import graphics.TextBoxFont;
import graphics.ThemedTextBoxFont;
import graphics.TileMapFont;
import graphics.WidgetAlt;
import net.ConnectionManager;
import sound.SoundPlayer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import calrarel.misc.PublicKeys;

public final class GameCanvas extends Canvas implements PublicKeys {
    public long timerA;
    public long timerB;
    public boolean enabled;
    private boolean loaded = false;
    private static int debugLevel;
    int frameCounter = 0;
    private String serverHost = "203.0.113.10";
    private static int screenWidth;
    private static int viewHeight;
    private static int screenHeight;
    private static int barHeight;
    public boolean active = false;
    /**
     * Screen and sub-state to return to after the error box; -1 means none.
     */
    private int hoverIndex = -1;
    private int hoverSlot = -1;
    private static int cursorX;
    private static int colorNormal;
    private static int colorHighlight;
    private int selectedSlot;
    public int screenState;
    public int subState;
    public int subState2;
    private Image backBuffer;
    private Graphics backGraphics;
    private Graphics backGraphics2;
    private Image backBuffer2;
    private Image backgroundImage;
    private byte gridCurrentX = -1;
    private Entity localPlayer = null;
    private boolean actionPending;
    private int mapUpdateCount;
    private String userName = null;
    private String password = null;
    private int classId;
    private long lastCheckTime;
    private static char[] charBuffer;
    private boolean areaHint = false;
    int eventCounter = 0;
    private char[] chatTargetName;
    private int chatTargetId = -1;
    private int previousTarget = -1;
    private SpriteGroup loginPanel2 = null;
    private SpriteGroup chatPanel = null;
    private TextBoxFont chatInput = null;
    private ThemedTextBoxFont chatOutput = null;
    private ThemedTextBoxFont usernameField = null;
    private ThemedTextBoxFont passwordField = null;
    private TextBoxFont activeMenu = null;
    private TextBoxFont loginPanel = null;
    private SpriteGroup listPanel = null;
    private SpriteGroup optionsMenu = null;
    private SpriteGroup characterNamePanel = null;
    private ThemedTextBoxFont characterNameField = null;
    private SpriteGroup bottomPanelA = null;
    private ThemedTextBoxFont saleUnitsField = null;
    private ThemedTextBoxFont dropUnitsField = null;
    private TileMapFont characterList = null;
    private SpriteGroup menuPanel;
    private BitmapFont font;
    private int inventoryScroll;
    private int selectedSlot2;
    private int inventoryCount;
    private int secondaryCount;
    private Item[] backpackSlots;
    private Item[] equipSlots;
    private char[] inputChars = null;
    private String selectedServer = null;
    private static boolean loginDisabled;
    private static boolean connectLocked;
    private static boolean connectFailed;
    /**
     * Up to 16 nearby entities; selectedSlot3 indexes this array.
     */
    private Entity[] entityList = new Entity[16];
    int[] keyBuffer = new int[16];
    private int selectedSlot3;
    private Entity currentCharacter = null;
    private Item currentItem = null;
    private static boolean debugDraw;
    private static boolean pendingGameLoad;
    private int resultCode;
    private int charIndex;
    private int tempIndex;
    private int pendingDraw;
    private int lineIndex;
    private int sortValue;
    private boolean closeRequested;
    private boolean busy2 = false;
    private boolean hintAVisible = false;
    private boolean hintBVisible = true;
    private boolean quitRequested = false;
    private long messageTimer;
    private int gameAction;
    private long actionCooldown;
    /**
     * Wait between attacks when unarmed; a weapon replaces it with 3800 - speed * 400.
     */
    private long actionDelay = 1400L;
    private int healthBonus;
    private int manaBonus;
    private int attackBonus;
    private int defenseBonus;
    private int currentSkill;
    private int currentMagic;
    private int damageBonus;
    private boolean isGameTitle = true;
    private boolean blockingOverlayA = false;
    private boolean blockingOverlayB = false;
    SpriteGroup actionMenu = null;
    SpriteGroup drawer = null;
    private long bytesDone;
    private long bytesTotal;
    String errorText = null;
    /**
     * Fixed-width labels edited in place: writeNumber fills positions 12–16, the '000.0' field
     * after the '+'.
     */
    private char[] healthLabel = "health     +000.0".toCharArray();
    private char[] manaLabel = "mana       +000.0".toCharArray();
    private char[] damageLabel = "damage     +000.0".toCharArray();
    private char[] attackLabel = "attack     +000.0".toCharArray();
    private char[] defenseLabel = "defense    +000.0".toCharArray();
    private char[] skillLabel = "skill      +000.0".toCharArray();
    private char[] magicLabel = "magic      +000.0".toCharArray();
    /**
     * Digits at positions 18–20 are rewritten as points are spent.
     */
    private char[] attributePointsLabel = "Attribute points  000".toCharArray();
    char[] playerNameLine = "1. PLAYERNAME  000000\n\n".toCharArray();
    TextBoxFont chatWindow = null;
    int[] statValues = new int[7];
    int counter;
    Item selectedItem = null;
    int choiceIndex;
    int choiceCount;
    /**
     * Shop stock, cleared before each shop request.
     */
    private Item[] itemSlots = new Item[22];
    int shopCursor = 0;
    int menuCursor2;
    int progressValue;
    boolean busy;
    private int currentSound = 0;
    private SpriteGroup soundMenu = null;
    private TextBoxFont musicToggle = null;
    /**
     * Starts at 30 and moves in steps of 10 within 0–100.
     */
    private int soundVolume = 30;
    private boolean hideExtraOptions = false;
    private boolean musicEnabled = true;
    private TextBoxFont creditsLabel = null;
    private byte mode = 0;
    private SoundPlayer soundPlayer;
    /**
     * Its length, 3, bounds the currentSound values for which the volume can change.
     */
    private int[] optionIndices = {0, 1, 2};
    private boolean inventoryOpen;
    /**
     * One quest id per row of bottomPanel; -1 means none.
     */
    private int[] questIds = new int[3];
    private SpriteGroup bottomPanel = null;
    SpriteGroup dialogLayer = null;
    TileMapFont backgroundSprite = null;
    TileMapFont optionsPanel = null;
    TextBoxFont bottomBar = null;
    TextBoxFont questFooter = null;
    private boolean connectTimedOut = false;

    /**
     * Central key handler. Overlays take priority in this order: the subState2 overlays, the quit
     * question, the error box (subState 50), the title-screen options key, and only then the
     * current screenState.
     */
    public void __keyPressed(int keyCode) {
      try {
        // Canvas.getGameAction throws for invalid key codes; falling back to 0 lets the key-code
        // checks below still run.
        this.gameAction = this.getGameAction(keyCode);
      } catch(Exception ex) {
        this.gameAction = 0;
      }

      // -6 and -7 are the left and right soft keys, game action 8 is FIRE
      if(this.subState2 != 0) {
        switch(this.subState2) {
          case 1:
            // The info overlay closes only on FIRE or the left soft key; other keys are swallowed.
            if(this.gameAction != 8 && keyCode != -6) {
              return;
            }

            this.subState2 = 0;
            return;
          case 2:
            this.resultCode = Renderer.handleMenuKey(this.optionsMenu, this.gameAction, keyCode);
            // Options rows: 0 sound settings, 1 traffic total, 2 credits, 3 quit question.
            if(keyCode == -6 || this.gameAction == 8) {
              switch(this.resultCode) {
                case 0:
                  this.subState2 = 3;
                  Renderer.setSelectedIndex(this.soundMenu, 0);
                  this.hintAVisible = false;
                  return;
                case 1:
                  // Traffic adds bytesDone, bytesTotal and the connection's sent bytes, then
                  // divides by 1000 with truncation: 2,599 bytes show as 2 KB.
                  this.appendMessage(new StringBuffer().append("Total Network Traffic:\n\n").append((this.bytesDone + this.bytesTotal + ConnectionManager.getSentBytes()) / 1000L).append(" KB").toString());
                  break;
                case 2:
                  this.subState2 = 4;
                  this.mode = 0;
                  // While connectLocked, sendMode goes out and the left soft key reads More;
                  // otherwise a built-in text fills creditsLabel.
                  if(connectLocked) {
                    this.sendMode();
                    this.showInfoMessage("More");
                  } else {
                    Renderer.setText(this.creditsLabel, "Fantasy Worlds: Rhynn\n\nby Example Studio\n\n(c) 2000-2005\n\nhttp://studio.example");
                    this.hintAVisible = false;
                  }
                  break;
                case 3:
                  this.showInfo("Really Exit?");
                  this.quitRequested = true;
                  this.subState2 = 0;
              }
            } else if(keyCode == -7) {
              this.subState2 = 0;
              return;
            }
            break;
          case 3:
            Renderer.handlePanelKey(this.soundMenu, this.gameAction, keyCode);

            // Sound keys apply only when a player exists and hideExtraOptions is set. Otherwise
            // this sub-state only forwards keys to the panel.
            if(this.soundPlayer != null && this.hideExtraOptions) {
              this.resultCode = Renderer.getSelectedIndex(this.soundMenu);
              // Only FIRE or the left soft key on row 0 reaches the music toggle below. The right
              // soft key goes back to the options menu, and row 1 takes LEFT/RIGHT for volume.
              if((keyCode != -6 && this.gameAction != 8) || this.resultCode != 0) {
                if(keyCode == -7) {
                  this.subState2 = 2;
                  this.hintAVisible = true;
                  return;
                }

                if(this.resultCode == 1) {
                  if(this.gameAction == 2) {
                    // Volume moves in steps of 10 within 0–100: LEFT does nothing at 0, and RIGHT
                    // does nothing at 100. From the start value of 30 it can reach any of 0, 10,
                    // …, 100.
                    if(this.soundVolume < 10) {
                      return;
                    }

                    // The level changes only while currentSound indexes optionIndices (0–2).
                    if(this.currentSound >= 0 && this.currentSound < this.optionIndices.length) {
                      this.soundVolume -= 10;
                      if(this.soundPlayer != null) {
                        this.soundPlayer.setVolume(this.soundVolume);
                      }
                    }

                    return;
                  }

                  if(this.gameAction == 5) {
                    if(this.soundVolume > 90) {
                      return;
                    }

                    if(this.currentSound >= 0 && this.currentSound < this.optionIndices.length) {
                      this.soundVolume += 10;
                      if(this.soundPlayer != null) {
                        this.soundPlayer.setVolume(this.soundVolume);
                      }
                    }

                    return;
                  }
                }

                return;
              }

              // Turning music on restarts sound 0; turning it off stops the player.
              if(this.musicEnabled) {
                Renderer.setLabel(this.musicToggle, "Music:  OFF", false);
                if(this.soundPlayer != null) {
                  this.soundPlayer.stop();
                  this.musicEnabled = false;
                }
              } else {
                Renderer.setLabel(this.musicToggle, "Music:  ON", false);
                this.musicEnabled = true;
                this.startSound(0, -1L);
              }

              return;
            }
            break;
          case 4:
            // Leaving the credits puts the placeholder text back, so the next visit starts from
            // "loading credits...".
            if(keyCode == -7) {
              this.subState2 = 2;
              this.showInfoMessage("Select");
              Renderer.setText(this.creditsLabel, "\n\nloading credits...\n\n\nplease wait");
              return;
            }

            if((keyCode == -6 || this.gameAction == 8) && connectLocked) {
              this.sendMode();
              return;
            }
            break;
          case 5:
            if(this.gameAction == 8 || keyCode == -6) {
              this.subState2 = 0;
              // Closing this overlay on screen 24 moves on to screen 25 at sub-state 0.
              if(this.screenState == 24) {
                this.screenState = 25;
                this.subState = 0;
              }

              this.hintBVisible = true;
            }
        }

        return;
      } else if(this.quitRequested) {
        if(keyCode == -6) {
          this.screenState = 20;
          this.active = true;
          this.blockingOverlayA = false;
          this.quitRequested = false;
          return;
        }

        if(keyCode == -7) {
          this.blockingOverlayA = false;
          this.quitRequested = false;
          return;
        }

        return;
      } else if(this.subState == 50) {
        if(this.gameAction == 8 || keyCode == -6) {
          // A return sub-state of 50 shows errorText again as a status message.
          if(this.hoverSlot == 50) {
            this.showStatus(this.errorText);
          }

          this.errorText = null;
          // An error on the game screen that returns to its base state goes through
          // resetToActionMenu instead of a plain state change.
          if(this.screenState == 17 && this.hoverIndex == 17 && this.hoverSlot == 0) {
            this.resetToActionMenu();
          } else {
            if(this.hoverIndex != -1) {
              this.screenState = this.hoverIndex;
              this.hoverIndex = -1;
            }

            if(this.hoverSlot != -1) {
              this.subState = this.hoverSlot;
              this.hoverSlot = -1;
            } else {
              this.subState = 0;
            }
          }

          this.blockingOverlayB = false;
        }

        return;
      } else if(this.isGameTitle && keyCode == -7) {
        this.subState2 = 2;
        if(!this.hideExtraOptions) {
          Renderer.setSelectedIndex(this.optionsMenu, 1);
        } else {
          Renderer.setSelectedIndex(this.optionsMenu, 0);
        }

        this.showInfoMessage("Select");
        this.showInfoRightLabel("Close");
      } else {
        switch(this.screenState) {
          case 0:
            // Either soft key or FIRE starts connecting; an existing connection is dropped first.
            if(keyCode == -6 || keyCode == -7 || this.gameAction == 8) {
              if(connectLocked) {
                this.disconnect();
              }

              this.screenState = 2;
              this.subState = 0;
              this.connectTimedOut = true;
              this.showStatus("Connecting..\n\nPlease be patient.");
              this.prepareScreen();
            }
            break;
          case 1:
            Renderer.handleFormKey(this.menuPanel, this.gameAction, keyCode);

            if(this.gameAction == 8 || keyCode == -6) {
              this.resultCode = Renderer.getSelectedRow(this.characterList);
              // Row 0 is login, prefilled with any stored credentials and a masked password. Any
              // other row is registration, with cleared fields and a visible password.
              if(this.resultCode == 0) {
                if(this.userName != null) {
                  Renderer.setInput(this.usernameField, this.userName);
                }

                if(this.password != null) {
                  Renderer.setInput(this.passwordField, this.password);
                }

                Renderer.setTitle(this.loginPanel2, "LOGIN", this.font, 0);
                this.showTopMessage("Login");
                this.passwordField.masked = true;
                this.screenState = 9;
              } else {
                Renderer.clearText((TextBoxFont)this.usernameField);
                Renderer.clearText((TextBoxFont)this.passwordField);
                Renderer.setTitle(this.loginPanel2, "REGISTER", this.font, 0);
                this.showTopMessage("Register");
                this.passwordField.masked = false;
                this.screenState = 12;
                this.showStatus("Remember your\npassword well!\nIt cannot be\nrecovered!");
                // During registration loginPanel is hidden and placed below the password field;
                // screen 12 shows it again on submit.
                this.loginPanel.visible = false;
                this.loginPanel.x = this.passwordField.x;
                this.loginPanel.y = this.passwordField.y + this.passwordField.height;
              }
            }
            break;
          default:
            break;
          case 6:
            Renderer.handleFormKey(this.menuPanel, this.gameAction, keyCode);

            if((this.gameAction == 8 || keyCode == -6) && this.characterList.sprites.size() > 0) {
              this.selectedServer = (String)Renderer.getSelectedObject(this.characterList);
              if(this.selectedServer != null) {
                // Picking the host already in use skips reconnecting and goes to screen 5. Another
                // host drops the connection and reconnects through screen 2.
                if(this.selectedServer.equals(this.serverHost)) {
                  this.connectTimedOut = false;
                  this.screenState = 5;
                } else {
                  this.disconnect();
                  this.serverHost = this.selectedServer;
                  this.screenState = 2;
                  this.connectTimedOut = false;
                  this.showStatus("Connecting to game\nserver..\n\nPlease be patient.");
                }

                return;
              }
            }
            break;
          case 9:
            // Keys are ignored while a sub-state is open over the login form.
            if(this.subState != 0) {
              return;
            }

            Renderer.handleFormKey(this.loginPanel2, this.gameAction, keyCode);

            if(keyCode == -6) {
              // Only the left soft key with validateLogin passing stores the credentials and moves
              // to screen 10.
              if(this.validateLogin()) {
                this.setCredentials(this.userName, this.password);
                this.showStatus("Logging in..");
                this.screenState = 10;
                this.busy2 = false;
              } else if(loginDisabled) {
                return;
              }
            }
            break;
          case 11:
            switch(this.subState) {
              case 0:
                Renderer.handleFormKey(this.menuPanel, this.gameAction, keyCode);

                // FIRE enters with the selected character at once; the left soft key opens the
                // action menu instead.
                if(this.gameAction == 8) {
                  this.selectCharacter();
                  return;
                } else {
                  if(keyCode == -6) {
                    this.subState = 70;
                    Renderer.setSelectedIndex(this.actionMenu, 0);
                    this.showTopMessage("Select");
                    this.showBottomMessage("Back");
                    return;
                  }
                }
                break;
              case 70:
                if(keyCode == -7) {
                  this.subState = 0;
                  this.showTopMessage("Options");
                  this.showBottomMessage("Game");
                  return;
                }

                // Action rows: 0 select, 1 permission check through screen 10, 2 rename with the
                // current name prefilled, 3 delete question.
                switch(Renderer.handleMenuKey(this.actionMenu, this.gameAction, keyCode)) {
                  case 0:
                    this.selectCharacter();
                    break;
                  case 1:
                    this.showStatus("Checking permission..");
                    this.screenState = 10;
                    this.busy2 = false;
                    this.sendPickupItem(this.selectedSlot);
                    break;
                  case 2:
                    debugDraw = false;
                    this.subState = 73;
                    this.showTopMessage("Rename");
                    this.showBottomMessage("Cancel");
                    Renderer.setInputChars(this.characterNameField, Renderer.getSelectedText(this.characterList));
                    break;
                  case 3:
                    this.showInfo("Really Delete?");
                    this.subState = 75;
                    this.buildScreen();
                }

                return;
              case 71:
                Renderer.handleFormKey(this.menuPanel, this.gameAction, keyCode);

                // The right soft key leaves class choice. Every cancel path here rebuilds the
                // screen, restores the list colour and calls sendCraftItem for selectedSlot.
                if(keyCode != -6 && this.gameAction != 8) {
                  if(keyCode == -7) {
                    this.classId = 0;
                    this.subState = 0;
                    this.showTopMessage("Options");
                    this.showBottomMessage("Game");
                    this.buildScreen();
                    debugDraw = true;
                    this.characterList.selectionColor = 13395456;
                    this.sendCraftItem(this.selectedSlot);
                    return;
                  }
                } else {
                  // The class row is narrowed to a byte before it is stored.
                  this.classId = (byte)Renderer.getSelectedRow(this.characterList);
                  this.subState = 72;
                  Renderer.clearInput(this.characterNameField);
                  return;
                }
                break;
              case 72:
                Renderer.handleFormKey(this.characterNamePanel, this.gameAction, keyCode);

                if(keyCode == -6) {
                  this.inputChars = Renderer.getInputChars(this.characterNameField);
                  // A null or empty name keeps the dialog open and shows an error that returns to
                  // this same state.
                  if(this.inputChars != null && this.inputChars.length > 0) {
                    this.sendTargetName(this.inputChars, this.classId);
                    this.classId = 0;
                    this.subState = 0;
                    this.showTopMessage("Options");
                    this.showBottomMessage("Game");
                    this.buildScreen();
                    debugDraw = true;
                    this.characterList.selectionColor = 13395456;
                    this.sendCraftItem(this.selectedSlot);
                  } else {
                    this.showError("Character name empty", this.screenState, this.subState);
                  }

                  this.inputChars = null;
                  return;
                }

                if(keyCode == -7) {
                  this.classId = 0;
                  this.subState = 0;
                  this.showTopMessage("Options");
                  this.showBottomMessage("Game");
                  this.buildScreen();
                  debugDraw = true;
                  this.characterList.selectionColor = 13395456;
                  this.sendCraftItem(this.selectedSlot);
                  return;
                }
                break;
              case 73:
                Renderer.handleFormKey(this.characterNamePanel, this.gameAction, keyCode);

                if(keyCode == -6) {
                  this.inputChars = Renderer.getInputChars(this.characterNameField);
                  if(this.inputChars != null && this.inputChars.length > 0) {
                    this.currentCharacter = (Entity)Renderer.getSelectedObject(this.characterList);
                    // The name changes locally and in the list row right after the request is
                    // sent. With no selected character, the error returns to the action menu (70).
                    if(this.currentCharacter != null) {
                      this.charIndex = this.currentCharacter.id;
                      this.sendPlayerMessage(this.charIndex, this.inputChars);
                      this.currentCharacter.name = new String(this.inputChars);
                      this.subState = 0;
                      this.showTopMessage("Options");
                      this.showBottomMessage("Game");
                      debugDraw = true;
                      this.characterList.selectionColor = 13395456;
                      Renderer.setRowText(this.characterList, this.inputChars, Renderer.getSelectedRow(this.characterList));
                      this.currentCharacter = null;
                    } else {
                      this.showError("Unknown error", this.screenState, 70);
                      this.showTopMessage("Select");
                      Renderer.setSelectedIndex(this.actionMenu, 0);
                    }
                  } else {
                    this.showError("Character name empty", this.screenState, this.subState);
                  }

                  this.inputChars = null;
                  return;
                }

                if(keyCode == -7) {
                  this.subState = 0;
                  this.showTopMessage("Options");
                  this.showBottomMessage("Game");
                  this.buildScreen();
                  debugDraw = true;
                  this.characterList.selectionColor = 13395456;
                  this.sendCraftItem(this.selectedSlot);
                  return;
                }
                break;
              case 75:
                if(keyCode == -6) {
                  // Deletion needs a non-empty list and a selected character; if either is
                  // missing, it simply returns to sub-state 0.
                  if(this.characterList.sprites.size() > 0) {
                    this.currentCharacter = (Entity)Renderer.getSelectedObject(this.characterList);
                    if(this.currentCharacter != null) {
                      this.resultCode = this.currentCharacter.id;
                      debugDraw = false;
                      this.showStatus("Deleting character..");
                      this.subState = 74;
                      this.busy2 = false;
                      this.sendChangeDir(this.resultCode);
                      this.currentCharacter = null;
                    } else {
                      this.subState = 0;
                    }
                  } else {
                    this.subState = 0;
                  }

                  this.blockingOverlayA = false;
                  this.busy2 = true;
                  this.showTopMessage("Options");
                  this.showBottomMessage("Game");
                  return;
                }

                if(keyCode == -7) {
                  this.subState = 0;
                  this.blockingOverlayA = false;
                  this.busy2 = true;
                  this.showTopMessage("Options");
                  this.showBottomMessage("Game");
                }
            }
            break;
          case 12:
            if(this.subState != 0) {
              return;
            }

            Renderer.handleFormKey(this.loginPanel2, this.gameAction, keyCode);

            if(keyCode == -6 && this.validateLogin()) {
              this.setCredentials(this.userName, this.password);
              this.screenState = 13;
              this.showStatus("registering..");
              this.loginPanel.visible = true;
              this.busy2 = false;
              return;
            }
            break;
          case 17:
            // Game keys need a local player and areaHint; without a player, areaHint is forced off
            // so nothing below runs.
            if(this.localPlayer == null) {
              this.areaHint = false;
            }

            if(!this.areaHint) {
              return;
            }

            // Keys are ignored while mapUpdateCount is non-zero.
            if(this.mapUpdateCount == 0) {
              switch(this.subState) {
                case 0:
                  if(keyCode == -6) {
                    this.subState = 9;
                    this.showTopMessage("Select");
                    this.showBottomMessage("Back");
                    this.selectedSlot2 = 0;
                    Renderer.setText(this.activeMenu, "Fight (shortcut: 1)");
                  } else if(!this.setActionMode(this.gameAction)) {
                    if(this.gameAction == 8) {
                      this.useNearestItem();
                    } else if(keyCode != 48 && keyCode != 35 && keyCode != 42) {
                      switch(keyCode) {
                        case 49:
                          this.handleMenuAction(0);
                          break;
                        case 51:
                          this.handleMenuAction(1);
                          break;
                        case 55:
                          this.handleMenuAction(2);
                          break;
                        case 57:
                          // inventoryOpen records how the talk menu was reached: false through
                          // shortcut 9, true through the action menu (row 3). Sub-state 15 uses it
                          // to decide whether Back returns to the action menu.
                          this.inventoryOpen = false;
                          this.handleMenuAction(3);
                      }
                    }
                  }
                  break;
                case 9:
                  this.resultCode = this.selectedSlot2;
                  if(keyCode == -7) {
                    this.resetToActionMenu();
                  } else if(keyCode != -6 && this.gameAction != 8) {
                    if(this.gameAction != 2 && this.gameAction != 1) {
                      if(this.gameAction == 5 || this.gameAction == 6) {
                        // Six action rows; UP/LEFT and RIGHT/DOWN wrap between 0 and 5.
                        this.selectedSlot2 = (this.selectedSlot2 + 1) % 6;
                      }
                    } else {
                      this.selectedSlot2 -= 1;
                      if(this.selectedSlot2 < 0) {
                        this.selectedSlot2 = 5;
                      }
                    }
                  } else {
                    if(this.selectedSlot2 == 3) {
                      this.inventoryOpen = true;
                    }

                    this.handleMenuAction(this.selectedSlot2);
                  }

                  // The hint text is rewritten only when the row changed and the menu is still
                  // open.
                  if(this.resultCode != this.selectedSlot2 && this.subState == 9) {
                    switch(this.selectedSlot2) {
                      case 0:
                        Renderer.setText(this.activeMenu, "Fight (shortcut: 1)");
                        break;
                      case 1:
                        Renderer.setText(this.activeMenu, "Inventory (shortcut: 3)");
                        break;
                      case 2:
                        Renderer.setText(this.activeMenu, "Character (shortcut: 7)");
                        break;
                      case 3:
                        Renderer.setText(this.activeMenu, "Talk (shortcut: 9)");
                        break;
                      case 4:
                        Renderer.setText(this.activeMenu, "Trade");
                        break;
                      case 5:
                        Renderer.setText(this.activeMenu, "Quests");
                    }
                  }
                  break;
                case 10:
                  this.charIndex = this.inventoryScroll;
                  if(!this.moveMenuCursor(this.gameAction, true)) {
                    if(this.gameAction != 8 && keyCode != -6) {
                      if(keyCode == -7) {
                        this.inventoryScroll = 0;
                        this.selectedItem = null;
                        this.resetToActionMenu();
                      }
                    } else if(this.inventoryScroll >= 0 && this.inventoryScroll < this.backpackSlots.length && this.backpackSlots[this.inventoryScroll] != null && this.drawConnectState(this.backpackSlots[this.inventoryScroll])) {
                      // The item menu opens only for an in-range, non-null slot that also passes
                      // drawConnectState.
                      this.subState = 11;
                      this.showBottomMessage("Back");
                      // place the item menu next to the selected slot, inside the screen
                      this.charIndex = this.inventoryScroll % 11 * 16;
                      // The grid is 11 slots wide with 16-pixel cells, so slot 15 starts at x = 4
                      // * 16 = 64. A menu that would pass the right edge moves left by width - 16,
                      // which lines its right edge up with the slot's right edge: slot 10 at x 160
                      // with a 60-wide menu moves to 116.
                      if(this.charIndex + this.drawer.width > screenWidth) {
                        this.charIndex -= this.drawer.width - 16;
                      }

                      // The menu opens one row below the slot: slot 15 is in row 1, giving y = 20
                      // + 2 * 16 = 52.
                      Renderer.setPosition((WidgetAlt)this.drawer, this.charIndex, 20 + (this.inventoryScroll / 11 + 1) * 16);
                    }
                  }
                  break;
                case 11:
                  this.resultCode = Renderer.handleMenuKey(this.drawer, this.gameAction, keyCode);
                  this.closeRequested = false;
                  if(this.gameAction != 8 && keyCode != -6) {
                    if(keyCode == -7) {
                      this.closeRequested = true;
                    }
                  } else {
                    // Item menu rows: 0 use, 1 equip, 2 unequip, 3 set for sale, 4 resetSlot, 5
                    // drop, 6 sort. All rows except 3 and a multi-unit drop return to the grid.
                    switch(this.resultCode) {
                      case 0:
                        this.applyItemEffect(this.inventoryScroll);
                        this.closeRequested = true;
                        break;
                      case 1:
                        if(this.inventoryScroll >= 0 && this.inventoryScroll < this.backpackSlots.length && this.backpackSlots[this.inventoryScroll] != null && !this.equipItem(this.backpackSlots[this.inventoryScroll], true, true)) {
                          this.appendMessage("Item could not\nbe equipped!");
                        }

                        this.closeRequested = true;
                        break;
                      case 2:
                        if(this.inventoryScroll >= 0 && this.inventoryScroll < this.backpackSlots.length && this.backpackSlots[this.inventoryScroll] != null) {
                          this.unequipItem(this.backpackSlots[this.inventoryScroll], true, true);
                        }

                        this.closeRequested = true;
                        break;
                      case 3:
                        if(this.inventoryScroll >= 0 && this.inventoryScroll < this.backpackSlots.length && this.backpackSlots[this.inventoryScroll] != null) {
                          this.currentItem = this.backpackSlots[this.inventoryScroll];
                          this.subState = 90;
                          Renderer.clearInput(this.saleUnitsField);
                          // A stack (count > 0) is prefilled with its earlier saleAmount if that
                          // lies in 1..count. Otherwise it gets the whole stack, capped at 999. A
                          // count of 0 or below fixes the field at 1 and locks it.
                          if(this.currentItem.count > 0) {
                            if(this.currentItem.count > 1) {
                              this.saleUnitsField.editable = true;
                            }

                            if(this.currentItem.saleAmount > this.currentItem.count || this.currentItem.saleAmount <= 0) {
                              if(this.currentItem.count < 999) {
                                Renderer.setInputChars(this.saleUnitsField, this.intToChars(this.currentItem.count));
                              } else {
                                Renderer.setInputChars(this.saleUnitsField, this.intToChars(999));
                              }
                            } else {
                              Renderer.setInputChars(this.saleUnitsField, this.intToChars(this.currentItem.saleAmount));
                            }
                          } else {
                            Renderer.setInputChars(this.saleUnitsField, this.intToChars(1));
                            this.saleUnitsField.editable = false;
                          }

                          Renderer.refreshInput(this.saleUnitsField);
                          Renderer.setSelectedIndex(this.bottomPanelA, 1);
                          Renderer.setTitle(this.bottomPanelA, "Set item for sale", this.font, 0);
                          Renderer.setBounds(this.bottomPanelA, 0, 0, screenWidth, screenHeight);
                          this.showTopMessage("OK");
                          this.showBottomMessage("CANCEL");
                          this.currentItem = null;
                        }
                        break;
                      case 4:
                        this.resetSlot(this.inventoryScroll, true);
                        this.closeRequested = true;
                        break;
                      case 5:
                        // Items with count -4 cannot be dropped. A stack of more than one asks for
                        // an amount, prefilled with the stack capped at 999; a single item is
                        // dropped at once.
                        if(this.inventoryScroll >= 0 && this.inventoryScroll < this.backpackSlots.length && this.backpackSlots[this.inventoryScroll] != null && this.backpackSlots[this.inventoryScroll].count != -4) {
                          if(this.backpackSlots[this.inventoryScroll].count > 1) {
                            this.subState = 94;
                            if(this.backpackSlots[this.inventoryScroll].count < 999) {
                              Renderer.setInputChars(this.dropUnitsField, this.intToChars(this.backpackSlots[this.inventoryScroll].count));
                            } else {
                              Renderer.setInputChars(this.dropUnitsField, this.intToChars(999));
                            }

                            this.showTopMessage("DROP");
                            this.showBottomMessage("CANCEL");
                          } else {
                            this.consumeItem(this.inventoryScroll, 1);
                            this.closeRequested = true;
                          }
                        }
                        break;
                      case 6:
                        // selection sort of the backpack, highest category first
                        for(this.charIndex = 0; this.charIndex < this.inventoryCount - 1; ++this.charIndex) {
                          // The sort key is category * 4 + subCategory, so category 2 /
                          // subCategory 1 (key 9) comes before category 2 / subCategory 0 (key 8).
                          // The key keeps categories apart only while subCategory stays below 4.
                          // The first inventoryCount slots are read and must all be non-null. Only
                          // a strictly larger key moves the pick, so on equal keys the earlier
                          // slot stays.
                          this.pendingDraw = this.backpackSlots[this.charIndex].category * 4 + this.backpackSlots[this.charIndex].subCategory;
                          this.lineIndex = this.charIndex;

                          for(this.tempIndex = this.charIndex + 1; this.tempIndex < this.inventoryCount; ++this.tempIndex) {
                            this.sortValue = this.backpackSlots[this.tempIndex].category * 4 + this.backpackSlots[this.tempIndex].subCategory;
                            if(this.sortValue > this.pendingDraw) {
                              this.pendingDraw = this.sortValue;
                              this.lineIndex = this.tempIndex;
                            }
                          }

                          if(this.lineIndex != this.charIndex) {
                            this.currentItem = this.backpackSlots[this.charIndex];
                            this.backpackSlots[this.charIndex] = this.backpackSlots[this.lineIndex];
                            this.backpackSlots[this.lineIndex] = this.currentItem;
                          }
                        }

                        this.closeRequested = true;
                    }
                  }

                  if(this.closeRequested) {
                    this.subState = 10;
                    this.resetTimer();
                    this.showTopMessage("Select");
                    this.showBottomMessage("Close");
                  }
                  break;
                case 12:
                  this.handleCursorMove(this.gameAction, keyCode, 12, 13);
                  if(this.subState == 13) {
                    // Only an entity of type 1 becomes a private chat target. Any other selection
                    // stays in sub-state 13 with Send and Back labels.
                    if(this.entityList[this.selectedSlot3] != null && this.entityList[this.selectedSlot3].type == 1) {
                      this.chatTargetId = this.entityList[this.selectedSlot3].id;
                      this.chatTargetName = this.entityList[this.selectedSlot3].name.toCharArray();
                      this.abortAndWait(this.entityList[this.selectedSlot3].id, 0);
                      Renderer.setTextChars(this.activeMenu, this.chatTargetName);
                      this.messageTimer = 0L;
                    } else {
                      this.showTopMessage("Send");
                      this.showBottomMessage("Back");
                    }
                  }
                  break;
                case 13:
                  if(keyCode == -6) {
                    // The line is echoed into the local chat as "name: text" plus a newline, then
                    // sent to chatTargetId, then the input is cleared.
                    if(this.chatOutput.textLength > 0) {
                      Renderer.appendText(this.chatInput, new StringBuffer().append(this.localPlayer.name).append(": ").toString());
                      this.inputChars = Renderer.getInputChars(this.chatOutput);
                      if(this.inputChars != null && this.inputChars.length > 0) {
                        Renderer.appendChars(this.chatInput, this.inputChars);
                      }

                      Renderer.appendText(this.chatInput, "\n");
                      this.sendTextWithId(Renderer.getInputChars(this.chatOutput), this.chatTargetId);
                      Renderer.clearInput(this.chatOutput);
                    }
                  } else if(keyCode == -7) {
                    this.resetToActionMenu();
                    this.cancelItemMove();
                  } else {
                    Renderer.handlePanelKey(this.chatPanel, this.gameAction, keyCode);
                  }
                  break;
                case 14:
                  if(keyCode == -6) {
                    this.localPlayer.chatText = Renderer.getInputChars(this.chatOutput);
                    // Only non-empty text is sent, and only while connectLocked. It shows above
                    // the player for 6500 whether or not it was sent.
                    if(this.localPlayer.chatText != null && this.localPlayer.chatText.length > 0) {
                      if(connectLocked) {
                        this.sendText(this.localPlayer.chatText);
                      }

                      this.localPlayer.chatTimer = 6500L;
                    }

                    this.wrapText((Sprite)this.localPlayer);
                    this.moveItemToBelt();
                    this.resetToActionMenu();
                  } else if(keyCode == -7) {
                    this.moveItemToBelt();
                    this.resetToActionMenu();
                  } else {
                    Renderer.handlePanelKey(this.chatPanel, this.gameAction, keyCode);
                  }
                  break;
                case 15:
                  this.resultCode = Renderer.handleMenuKey(this.listPanel, this.gameAction, keyCode);
                  if(keyCode == -7) {
                    if(this.inventoryOpen) {
                      this.subState = 9;
                    } else {
                      this.resetToActionMenu();
                      this.inventoryOpen = true;
                    }
                  } else if(keyCode == -6 || this.gameAction == 8) {
                    switch(this.resultCode) {
                      case 0:
                        // A result of 0 means nobody to talk to; lastCheckTime is stamped either
                        // way.
                        if(this.collectNearbyEntities(true, 0, true) == 0) {
                          if(this.inventoryOpen) {
                            this.subState = 9;
                          } else {
                            this.resetToActionMenu();
                            this.inventoryOpen = true;
                          }

                          this.appendMessage("No one in range.");
                        } else {
                          this.subState = 12;
                        }

                        this.lastCheckTime = this.timerA;
                        break;
                      case 1:
                        this.moveItemFromBelt();
                        this.subState = 14;
                        this.showTopMessage("Send");
                        this.showBottomMessage("Back");
                        break;
                      case 2:
                        // Messages opens sub-state 32 only when characterList has rows.
                        if(this.characterList.sprites.size() > 0) {
                          this.subState = 32;
                          this.buildActionMenu(1);
                          this.showTopMessage("Options");
                          this.showBottomMessage("Close");
                        } else {
                          if(this.inventoryOpen) {
                            this.subState = 9;
                          } else {
                            this.resetToActionMenu();
                            this.inventoryOpen = true;
                          }

                          this.appendMessage("No new messages.");
                        }
                    }
                  }
                  break;
                case 20:
                  if(keyCode == -7) {
                    this.resetToActionMenu();
                  }
                  break;
                case 21:
                  if(keyCode == -7) {
                    this.resetToActionMenu();
                    break;
                  }

                  Renderer.handlePanelKey(this.bottomPanel, this.gameAction, keyCode);
                  if(keyCode == -6 || this.gameAction == 8) {
                    this.charIndex = Renderer.getSelectedIndex(this.bottomPanel);
                    if(this.charIndex >= 0) {
                      // questIds has three entries, and -1 marks a row without a quest, which
                      // closes the menu.
                      this.tempIndex = this.questIds[this.charIndex];
                      if(this.tempIndex > -1) {
                        this.abortAndWait(this.chatTargetId, this.tempIndex);
                      } else {
                        this.resetToActionMenu();
                      }
                    }
                  }
                  break;
                case 23:
                  Renderer.handleListKey(this.backgroundSprite, this.gameAction, keyCode);
                  if(this.gameAction == 8) {
                    Integer integer;
                    // FIRE looks up the selected entry at once; the left soft key opens the quest
                    // action menu instead.
                    if((integer = (Integer)Renderer.getSelectedObject(this.backgroundSprite)) != null) {
                      this.sendDelete(integer.intValue());
                      this.showStatus("Looking up\nquestbook entry ..");
                      this.subState = 25;
                      this.busy2 = false;
                      this.showBottomMessage("Cancel");
                    }
                  } else if(keyCode == -6) {
                    this.subState = 24;
                    this.buildActionMenu(2);
                    Renderer.setSelectedIndex(this.actionMenu, 0);
                    this.showTopMessage("Select");
                    this.showBottomMessage("Back");
                  } else if(keyCode == -7) {
                    this.resetToActionMenu();
                    Renderer.setSelectedRow(this.backgroundSprite, 0);
                  }
                  break;
                case 24:
                  Renderer.handlePanelKey(this.actionMenu, this.gameAction, keyCode);
                  if(keyCode != -6 && this.gameAction != 8) {
                    if(keyCode == -7) {
                      this.showQuestList(false, true);
                    }
                  } else {
                    Integer integer = null;
                    switch(Renderer.handleMenuKey(this.actionMenu, this.gameAction, keyCode)) {
                      case 0:
                        if((integer = (Integer)Renderer.getSelectedObject(this.backgroundSprite)) != null) {
                          this.sendDelete(integer.intValue());
                          this.showStatus("Looking up\nquestbook entry ..");
                          this.subState = 25;
                          this.busy2 = false;
                          this.showBottomMessage("Cancel");
                        }
                        break;
                      case 1:
                        if((integer = (Integer)Renderer.getSelectedObject(this.backgroundSprite)) != null) {
                          this.showInfo("Delete Quest?");
                          this.subState = 27;
                        }
                    }
                  }
                  break;
                case 25:
                  if(keyCode == -7) {
                    this.resetToActionMenu();
                    Renderer.setSelectedRow(this.backgroundSprite, 0);
                  }
                  break;
                case 26:
                  if(keyCode == -7) {
                    this.showQuestList(false, true);
                  }
                  break;
                case 27:
                  if(keyCode == -6) {
                    Integer integer = null;
                    // The overlay closes and the wait screen shows even when no quest is selected.
                    if((integer = (Integer)Renderer.getSelectedObject(this.backgroundSprite)) != null) {
                      this.sendLock(integer.intValue());
                    }

                    this.blockingOverlayA = false;
                    this.busy2 = false;
                    this.showBottomMessage("Cancel");
                    this.showStatus("Deleting quest ..");
                    this.subState = 28;
                  } else if(keyCode == -7) {
                    this.blockingOverlayA = false;
                    this.showQuestList(false, true);
                  }
                  break;
                case 28:
                  if(keyCode == -7) {
                    this.resetToActionMenu();
                    Renderer.setSelectedRow(this.backgroundSprite, 0);
                  }
                  break;
                case 29:
                  this.handleCursorMove(this.gameAction, keyCode, 29, 30);
                  if(this.subState == 30) {
                    // A solid result at this point counts as a peaceful area, so targeting is
                    // refused and the selection stays open.
                    if(this.isSolid(this.localPlayer.posX + this.localPlayer.size * 5 / 2, this.localPlayer.posY + this.localPlayer.size * 5 / 2)) {
                      this.appendMessage("Cannot fight in\npeaceful area!");
                      this.subState = 29;
                    } else {
                      this.showTopMessage("Attack");
                      this.showBottomMessage("Back");
                    }
                  }
                  break;
                case 30:
                  // The selected target must pass isInViewRange with range 28. Otherwise targeting
                  // ends, and the message stays for 3000 on messageTimer.
                  if(this.selectedSlot3 >= 0 && this.isInViewRange((Sprite)this.entityList[this.selectedSlot3], 28)) {
                    if(this.gameAction == 8 || keyCode == -6) {
                      this.currentCharacter = this.entityList[this.selectedSlot3];
                      // An attack is sent only when canAttackWith allows this target with the
                      // equipped weapon (null when unarmed) and the previous cooldown has run out.
                      // Otherwise FIRE falls back to useNearestItem.
                      if(this.currentCharacter != null && this.canAttackWith(this.currentCharacter, this.equipSlots[0]) && this.actionCooldown <= 0L) {
                        if(this.equipSlots[0] != null) {
                          // Weapon speed cuts the wait between attacks by 400 per point from a
                          // base of 3800, so speed 5 gives 1800; unarmed attacks use 1400.
                          this.actionDelay = 3800 - this.equipSlots[0].speed * 400;
                        } else {
                          this.actionDelay = 1400L;
                        }

                        this.actionCooldown = this.actionDelay;
                        this.sendAttackPlayer(this.currentCharacter.id);
                        this.currentCharacter.flashTimer = 450L;
                        this.currentCharacter.damageTimer = 1500L;
                        this.currentCharacter.shakeTimer = 450L;
                        this.currentCharacter.hit = true;
                        this.currentCharacter.animFrame = 0;
                      } else {
                        this.useNearestItem();
                      }

                      this.currentCharacter = null;
                    } else if(keyCode == -7) {
                      this.showTopMessage("Sel. Target");
                      this.showBottomMessage("Back");
                      if(this.collectNearbyEntities(false, 0, true) == 0) {
                        this.showError("No one in range.", this.screenState, 0);
                      } else {
                        this.subState = 29;
                      }

                      this.lastCheckTime = this.timerA;
                    } else {
                      this.setActionMode(this.gameAction);
                    }
                  } else {
                    this.messageTimer = 3000L;
                    Renderer.setText(this.activeMenu, "Target too far away.");
                    this.resetToActionMenu();
                  }
                  break;
                case 32:
                  Renderer.handleListKey(this.characterList, this.gameAction, keyCode);

                  if(this.gameAction == 8) {
                    this.handleQuestSelect();
                  } else if(keyCode == -6) {
                    this.subState = 33;
                    Renderer.setSelectedIndex(this.actionMenu, 0);
                    this.showTopMessage("Select");
                    this.showBottomMessage("Back");
                  } else if(keyCode == -7) {
                    this.resetToActionMenu();
                    Renderer.setSelectedRow(this.characterList, 0);
                  }
                  break;
                case 33:
                  Renderer.handlePanelKey(this.actionMenu, this.gameAction, keyCode);
                  if(keyCode != -6 && this.gameAction != 8) {
                    if(keyCode == -7) {
                      this.subState = 32;
                      this.showTopMessage("Options");
                      this.showBottomMessage("Close");
                    }
                  } else {
                    switch(Renderer.handleMenuKey(this.actionMenu, this.gameAction, keyCode)) {
                      case 0:
                        this.handleQuestSelect();
                        break;
                      case 1:
                        int selectedRow = Renderer.getSelectedRow(this.characterList);
                        Renderer.removeRow(this.characterList, selectedRow);
                        this.subState = 32;
                        this.showTopMessage("Options");
                        this.showBottomMessage("Close");
                    }
                  }
                  break;
                case 77:
                  if(this.gameAction != 8 && keyCode != -6) {
                    if(this.gameAction == 6) {
                      // Seven stat rows; DOWN and UP wrap around between 0 and 6.
                      this.counter = (this.counter + 1) % 7;
                    } else if(this.gameAction == 1) {
                      this.counter -= 1;
                      if(this.counter < 0) {
                        this.counter = 6;
                      }
                    } else if(keyCode == -7) {
                      this.resetToActionMenu();
                    }
                  } else if(this.localPlayer != null && this.localPlayer.attributePoints > 0) {
                    switch(this.counter) {
                      case 0:
                        this.localPlayer.maxHealth += this.statValues[0];
                        this.healthBonus += this.statValues[0];
                        // Positions 12–16 are the '000.0' field after the '+' in each 17-character
                        // label.
                        this.writeNumber(this.healthLabel, this.healthBonus, 12, 16, true);
                        break;
                      case 1:
                        this.localPlayer.maxMana += this.statValues[1];
                        this.manaBonus += this.statValues[1];
                        this.writeNumber(this.manaLabel, this.manaBonus, 12, 16, true);
                        break;
                      case 2:
                        this.localPlayer.damage += this.statValues[2];
                        this.damageBonus += this.statValues[2];
                        this.writeNumber(this.damageLabel, this.damageBonus, 12, 16, true);
                        break;
                      case 3:
                        this.localPlayer.attack += this.statValues[3];
                        this.attackBonus += this.statValues[3];
                        this.writeNumber(this.attackLabel, this.attackBonus, 12, 16, true);
                        break;
                      case 4:
                        this.localPlayer.defense += this.statValues[4];
                        this.defenseBonus += this.statValues[4];
                        this.writeNumber(this.defenseLabel, this.defenseBonus, 12, 16, true);
                        break;
                      case 5:
                        this.localPlayer.skill += this.statValues[5];
                        this.currentSkill += this.statValues[5];
                        this.writeNumber(this.skillLabel, this.currentSkill, 12, 16, true);
                        break;
                      case 6:
                        this.localPlayer.magic += this.statValues[6];
                        this.currentMagic += this.statValues[6];
                        this.writeNumber(this.magicLabel, this.currentMagic, 12, 16, true);
                        break;
                      default:
                        return;
                    }

                    // One point is spent per press, and only after a row in 0–6 was applied;
                    // reaching zero clears busy2.
                    --this.localPlayer.attributePoints;
                    if(this.localPlayer.attributePoints == 0) {
                      this.busy2 = false;
                    }

                    this.writeNumber(this.attributePointsLabel, this.localPlayer.attributePoints, 18, 20, false);
                    // map the menu row to the stat index sent to the server
                    this.charIndex = this.counter;
                    // Menu rows and server stat indices differ only around damage. Rows 0 and 1
                    // keep their index, row 2 (damage) is sent as 6, and rows 3–6 move down by
                    // one, so attack (row 3) goes out as 2 and magic (row 6) as 5.
                    if(this.charIndex == 2) {
                      this.charIndex = 6;
                    } else if(this.charIndex > 2) {
                      --this.charIndex;
                    }

                    this.sendStat(this.charIndex);
                  }
                  break;
                case 80:
                  this.handleCursorMove(this.gameAction, keyCode, 80, 81);
                  if(this.subState == 81) {
                    // Entering the shop clears all 22 slots and the cursor before the stock
                    // request. The talk target moves to previousTarget and chatTargetId drops to
                    // 0.
                    for(int index = 0; index < this.itemSlots.length; ++index) {
                      this.itemSlots[index] = null;
                    }

                    this.shopCursor = 0;
                    this.secondaryCount = 0;
                    this.resetTimer();
                    this.showTopMessage("Buy");
                    this.showBottomMessage("Close");
                    this.previousTarget = this.chatTargetId;
                    this.chatTargetId = 0;
                    this.sendBlock(this.previousTarget);
                  }
                  break;
                case 81:
                  this.charIndex = this.shopCursor;
                  if(!this.moveMenuCursor(this.gameAction, false)) {
                    if(this.gameAction != 8 && keyCode != -6) {
                      if(keyCode == -7) {
                        this.shopCursor = 0;
                        this.resetToActionMenu();
                      }
                    } else {
                      this.buyShopItem(this.shopCursor);
                    }
                  }
                  break;
                case 90:
                  if(!Renderer.handleFormKey(this.bottomPanelA, this.gameAction, keyCode)) {
                    this.closeRequested = false;
                    if(this.gameAction != 8 && keyCode != -6) {
                      if(keyCode == -7) {
                        this.closeRequested = true;
                      }
                    } else if(this.inventoryScroll >= 0 && this.inventoryScroll < this.backpackSlots.length && this.backpackSlots[this.inventoryScroll] != null) {
                      int amount;
                      // A non-zero amount is accepted when the stack's count is 0 or less, or when
                      // the amount does not exceed count. The error message shows count as the
                      // maximum.
                      if((amount = this.charsToInt(Renderer.getInputChars(this.saleUnitsField))) != 0 && (this.backpackSlots[this.inventoryScroll].count <= 0 || amount <= this.backpackSlots[this.inventoryScroll].count)) {
                        this.backpackSlots[this.inventoryScroll].forSale = 1;
                        this.backpackSlots[this.inventoryScroll].saleAmount = amount;
                        this.sendPosition(this.backpackSlots[this.inventoryScroll].id, amount);
                        this.closeRequested = true;
                      } else {
                        this.appendMessage(new StringBuffer().append("Invalid amount!\nMin.: 1\nMax.: ").append(this.backpackSlots[this.inventoryScroll].count).toString());
                      }
                    } else {
                      this.appendMessage("Could not set for sale.\nItem was removed!");
                      this.closeRequested = true;
                    }

                    if(this.closeRequested) {
                      this.showTopMessage("Select");
                      this.showBottomMessage("Close");
                      this.subState = 10;
                      this.resetTimer();
                    }
                  }
                  break;
                case 94:
                  this.closeRequested = false;
                  if(this.gameAction == 1) {
                    this.lineIndex = this.charsToInt(Renderer.getInputChars(this.dropUnitsField));
                    // UP raises the drop amount. From the full stack or from 999 it wraps to 5.
                    // Otherwise it adds 10 from 50 up, or 5 below 50, then rounds down to a
                    // multiple of 5. With 23 shown this gives 28, rounded to 25; with 55 it gives
                    // 65.
                    if(this.lineIndex != this.backpackSlots[this.inventoryScroll].count && this.lineIndex != 999) {
                      if(this.lineIndex >= 50) {
                        this.lineIndex += 10;
                      } else {
                        this.lineIndex += 5;
                      }

                      if(this.lineIndex % 5 != 0) {
                        this.lineIndex -= this.lineIndex % 5;
                      }
                    } else {
                      this.lineIndex = 5;
                    }

                    // Anything above the stack or below 1 becomes the full stack. With a stack of
                    // 12, a step from 10 to 15 lands on 12, and the next UP wraps to 5.
                    if(this.lineIndex > this.backpackSlots[this.inventoryScroll].count || this.lineIndex < 1) {
                      this.lineIndex = this.backpackSlots[this.inventoryScroll].count;
                    }

                    // The field never shows more than 999, the same cap used when it was first
                    // filled; DOWN applies it too.
                    if(this.lineIndex > 999) {
                      this.lineIndex = 999;
                    }

                    this.inputChars = this.intToChars(this.lineIndex);
                    Renderer.setInputChars(this.dropUnitsField, this.inputChars);
                    this.inputChars = null;
                  } else if(this.gameAction == 6) {
                    this.lineIndex = this.charsToInt(Renderer.getInputChars(this.dropUnitsField));
                    // DOWN lowers the drop amount. 6–9 snap to 5, and exactly 5 wraps to the full
                    // stack. Otherwise it subtracts 10 from 60 up, or 5 below 60, then rounds up
                    // to a multiple of 5. With 23 shown this gives 18, rounded to 20; with 65 it
                    // gives 55.
                    if(this.lineIndex - 5 < 5 && this.lineIndex - 5 > 0) {
                      this.lineIndex = 5;
                    } else if(this.lineIndex - 5 == 0) {
                      this.lineIndex = this.backpackSlots[this.inventoryScroll].count;
                    } else {
                      if(this.lineIndex >= 60) {
                        this.lineIndex -= 10;
                      } else {
                        this.lineIndex -= 5;
                      }

                      if(this.lineIndex % 5 != 0) {
                        this.lineIndex += 5 - this.lineIndex % 5;
                      }
                    }

                    // A result outside 1..count falls back to the full stack.
                    if(this.lineIndex < 1 || this.lineIndex > this.backpackSlots[this.inventoryScroll].count) {
                      this.lineIndex = this.backpackSlots[this.inventoryScroll].count;
                    }

                    if(this.lineIndex > 999) {
                      this.lineIndex = 999;
                    }

                    this.inputChars = this.intToChars(this.lineIndex);
                    Renderer.setInputChars(this.dropUnitsField, this.inputChars);
                    this.inputChars = null;
                  } else if(this.gameAction != 8 && keyCode != -6) {
                    if(keyCode == -7) {
                      this.closeRequested = true;
                    }
                  } else if(this.inventoryScroll >= 0 && this.inventoryScroll < this.backpackSlots.length && this.backpackSlots[this.inventoryScroll] != null) {
                    int amount = this.charsToInt(Renderer.getInputChars(this.dropUnitsField));
                    // The typed amount goes to consumeItem unchanged.
                    this.consumeItem(this.inventoryScroll, amount);
                    this.closeRequested = true;
                  } else {
                    this.appendMessage("Could not drop item.\nItem was removed.");
                    this.closeRequested = true;
                  }

                  if(this.closeRequested) {
                    this.showTopMessage("Select");
                    this.showBottomMessage("Close");
                    this.subState = 10;
                    this.resetTimer();
                  }
              }
            }
        }

      }
    }

    public void __keyRepeated(int keyCode) {
    }

    public void __keyReleased(int keyCode) {
      // Releasing any key clears actionPending.
      this.actionPending = false;
    }

    /**
     * Static fields outlive a single canvas; this puts each back to its zero default (0, false or
     * null).
     */
    public static void staticSuperCleaningRoutine() {
      debugLevel = 0;
      screenWidth = 0;
      viewHeight = 0;
      screenHeight = 0;
      barHeight = 0;
      cursorX = 0;
      colorNormal = 0;
      colorHighlight = 0;
      charBuffer = null;
      loginDisabled = false;
      connectLocked = false;
      connectFailed = false;
      debugDraw = false;
      pendingGameLoad = false;
    }
}
