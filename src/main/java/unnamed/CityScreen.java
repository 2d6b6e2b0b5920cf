/*
 * Runs the in-game screen: a map view, optional land and sea battle panels, one active menu and a
 * queue of popup messages. initLayout must run before the rest, because it builds mapView, which
 * most menus and replies read. Keys reach the panels in tick. Action ids reach onEvent, which
 * picks a menu id, and onEventEnd builds that menu through createPanel and records it in state.
 * Request menus send a SaveRecord through listener and stamp lastActionTime. handleEvent then
 * applies the server's reply to the hero and opens a result menu, or tick opens the failure menu
 * after 10 seconds.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Extends GameScreen, which supplies width, height, the shared clock GameScreen.now, key reading
 * and the text input switch used throughout.
 */
public final class CityScreen extends GameScreen {

	/**
	 * Built in initLayout and null before that, so every use is guarded. Its sprite field is the
	 * hero, a PathFinder, whose gold, backpack, worn slots, troops and quests the replies and
	 * menus read and change.
	 */
	public BoardView mapView;
	/**
	 * Land battle panel, created by reply 24 and cleared by replies 28 and 29. It has focus only
	 * while state is 39.
	 */
	public Arena unitPanel;
	/**
	 * Sea battle panel, built by reply 38 from a Fleet and cleared by replies 35 and 54. It is
	 * navigable only while state is 39.
	 */
	public Battlefield buildingPanel;
	/**
	 * The menu now shown. onEventEnd replaces it, and the builders read its selected and scrollY
	 * to learn what was picked in the outgoing menu.
	 */
	public ActionPanel activePanel;
	/**
	 * Id of the current menu as passed to onEventEnd, or 1 when no menu could be built. tick
	 * compares it with the request menu ids to run timeouts.
	 */
	public byte state;
	/**
	 * Origin of the map and battle area, set in initLayout and handed to BoardView, Arena and
	 * Battlefield.
	 */
	public int offsetX = 0;
	public int offsetY = 0;
	/**
	 * Size of that area in pixels, rounded down to whole 16-pixel cells unless capped at 196.
	 * cellHeight leaves out the bottom 20 pixels.
	 */
	public int cellWidth = 0;
	public int cellHeight = 0;
	/**
	 * Pending popup strings, oldest first. addMessage keeps at most 20, and showNextMessage takes
	 * from the front.
	 */
	public Vector messageQueue;
	/**
	 * Time the current popup was shown, or the last time the queue was polled. 0 means nothing has
	 * been shown yet, which lets the first message appear at once.
	 */
	public long lastMessageTime = 0;
	/**
	 * How long a popup stays up, in milliseconds. tick waits a further 300 ms after that before it
	 * polls again.
	 */
	public long messageDelay = 2000;
	/**
	 * Drawn over everything else, and null when no popup is shown.
	 */
	public TextBlock popup;
	/**
	 * Time a request menu was opened. tick compares it with GameScreen.now to give up after 10
	 * seconds and resets it to 0 when it does.
	 */
	public long lastActionTime;
	/**
	 * Channel that every SaveRecord request goes out on. It is also handed to the map and battle
	 * panels.
	 */
	public NetConnection listener;

	/**
	 * Only stores the sink and sets up an empty queue. The map and battle panels stay null until
	 * initLayout and the battle replies build them.
	 */
	public CityScreen(GameView game, NetConnection sink) {
		super(game);
		listener = sink;
		lastActionTime = 0;
		messageQueue = new Vector();
		popup = null;
		mapView = null;
		unitPanel = null;
		buildingPanel = null;
	}

	/**
	 * Drops the oldest entry when the queue already holds 20, so a burst of messages, such as a
	 * large reward, keeps only the newest 20.
	 */
	private void addMessage(String text) {
		if (messageQueue.size() == 20)
			messageQueue.removeElement(messageQueue.firstElement());
		messageQueue.addElement(text);
	}

	/**
	 * Takes the oldest queued string and wraps it in a 100 by 100 TextBlock placed a little above
	 * the middle of the screen. With an empty queue, popup is left as it is. On a 240 by 320
	 * screen the box starts at x 70, y 95.
	 */
	private void showNextMessage() {
		if (messageQueue.size() > 0) {
			String msg = (String) messageQueue.firstElement();
			messageQueue.removeElement(msg);
			popup = new TextBlock(0, width / 2 - 50, height / 2 - 65, 100, 100,
					msg, 0x00FFFFFF, -1, true);
			popup.setTileImage(90);
		}
	}

	/**
	 * Lays out the play area, opens menu 1 and then builds the BoardView for pathFinder over that
	 * area.
	 */
	public final void initLayout(PathFinder pathFinder) {
		super.init();
		offsetX = 0;
		offsetY = 0;
		cellWidth = width;
		// 20 pixels are kept free at the bottom, as createMenuBase also does for the menus.
		cellHeight = height - 20;
		// Rounds down to whole 16-pixel cells. A 176 by 208 screen gives 176 by 176 and no offset.
		cellWidth = (cellWidth / 16) * 16;
		cellHeight = (cellHeight / 16) * 16;
		// A wider area is capped at 196 and centred on the screen. A width of 240 gives offsetX
		// 22.
		if (cellWidth > 196) {
			offsetX = (width / 2) - (196 / 2);
			cellWidth = 196;
		}
		// A taller area is capped too, but offsetY is centred within cellHeight, not height. A
		// height of 320 gives cellHeight 288 and offsetY 46.
		if (cellHeight > 196) {
			offsetY = (cellHeight / 2) - (196 / 2);
			cellHeight = 196;
		}

		// Runs while mapView is still null, so it only sets state 1 and the world map panel.
		onEventEnd((byte) 1);
		mapView = new BoardView(this, listener, pathFinder, 1, offsetX, offsetY,
				cellWidth, cellHeight);
	}

	/**
	 * Runs one frame: reads the keys once, hands them to each panel, checks request timeouts,
	 * advances the popup queue and lets GameScreen tick. Any throwable is caught and shown in
	 * debugText, and in that case super.tick is skipped for the frame.
	 */
	public final void tick() {
		try {
			int pressedKey = consumePressed();
			int typedKey = consumeTyped();
			// first is false when isRepeat reports a repeat. Every panel gets the same pressed,
			// typed and first values.
			boolean first = !(isRepeat(pressedKey, typedKey));
			// update all panels
			if (mapView != null)
				mapView.update(now, pressedKey, typedKey, first);
			if (unitPanel != null)
				unitPanel.update(now, pressedKey, typedKey, first);
			if (buildingPanel != null)
				buildingPanel.update(now, pressedKey, typedKey, first);
			// The active menu gets the keys last, after the map and battle panels have updated.
			if (activePanel != null)
				activePanel.onKey(pressedKey, typedKey, first);

			// fall back to another menu when no reply came within 10 seconds
			if (state == 10) {
				// Only the equip request menu is timed by state 10. With lastActionTime 5000, the
				// fallback to menu 12 fires on the first tick where now passes 15000.
				if (lastActionTime + 10000 < GameScreen.now) {
					lastActionTime = 0;
					onEventEnd((byte) 12);
				}
			}
			// State 70 is the "you are attacked" panel. It times out back to the map menu 1.
			if (state == 70) {
				if (lastActionTime + 10000 < GameScreen.now) {
					lastActionTime = 0;
					onEventEnd((byte) 1);
				}
			}
			// State 14 is the take-off request (type 7). No reply type in handleEvent leads to 16,
			// so menu 16 is reached only through this timeout or onEvent.
			if (state == 14) {
				if (lastActionTime + 10000 < GameScreen.now) {
					lastActionTime = 0;
					onEventEnd((byte) 16);
				}
			}
			// Waiting for the goods purchase reply: menu 21 falls back to 22, the same buy failed
			// menu that reply 15 opens.
			if (state == 21) {
				if (lastActionTime + 10000 < GameScreen.now) {
					lastActionTime = 0;
					onEventEnd((byte) 22);
				}
			}
			// The goods sale request, menu 26, falls back to the sell failed menu 27.
			if (state == 26) {
				if (lastActionTime + 10000 < GameScreen.now) {
					lastActionTime = 0;
					onEventEnd((byte) 27);
				}
			}
			// The ship purchase request, menu 49, falls back to 50.
			if (state == 49) {
				if (lastActionTime + 10000 < GameScreen.now) {
					lastActionTime = 0;
					onEventEnd((byte) 50);
				}
			}
			// The ship sale request, menu 54, falls back to 55.
			if (state == 54) {
				if (lastActionTime + 10000 < GameScreen.now) {
					lastActionTime = 0;
					onEventEnd((byte) 55);
				}
			}
			// The hire request, menu 32, falls back to the hire failed menu 33.
			if (state == 32) {
				if (lastActionTime + 10000 < GameScreen.now) {
					lastActionTime = 0;
					onEventEnd((byte) 33);
				}
			}
			// The stat raise request, menu 60, falls back to 61.
			if (state == 60) {
				if (lastActionTime + 10000 < GameScreen.now) {
					lastActionTime = 0;
					onEventEnd((byte) 61);
				}
			}
			// The rumour request, menu 65, falls back to 67, the same menu that reply 59 opens.
			if (state == 65) {
				if (lastActionTime + 10000 < GameScreen.now) {
					lastActionTime = 0;
					onEventEnd((byte) 67);
				}
			}
			// The dismiss request, menu 36, falls back to the dismiss failed menu 37.
			if (state == 36) {
				if (lastActionTime + 10000 < GameScreen.now) {
					lastActionTime = 0;
					onEventEnd((byte) 37);
				}
			}
			// update popup message
			if (popup != null) {
				// A popup is cleared once it has been up for messageDelay. The next one waits a
				// further 300 ms.
				if (lastMessageTime + messageDelay < GameScreen.now)
					popup = null;
			} else if (lastMessageTime == 0
					|| (lastMessageTime + messageDelay + 300 < GameScreen.now)) {
				// The poll time is stamped even when the queue is empty, so a message queued just
				// after a poll can wait up to 2300 ms. If a popup is shown at 1000, it is cleared
				// after 3000 and the next one appears after 3300.
				lastMessageTime = GameScreen.now;
				showNextMessage();
			}
			super.tick();
		} catch (Throwable t) {
			// The GMP prefix marks failures in tick, while paint uses GMD.
			GameScreen.debugText = "GMP" + t.getMessage();
			t.printStackTrace();
		}
	}

	/**
	 * Draws back to front: a black fill, then the map, the battle panels, the active menu and the
	 * popup on top.
	 */
	public final void paint(Graphics canvas) {
		try {
			canvas.setColor(0x00000000);
			canvas.fillRect(0, 0, width, height);
			// render map
			if (mapView != null)
				mapView.paint(canvas);
			// render panels
			if (unitPanel != null)
				unitPanel.paint(canvas);
			if (buildingPanel != null)
				buildingPanel.paint(canvas);
			if (activePanel != null)
				activePanel.paint(canvas);
			// render message
			if (popup != null)
				popup.drawContent(canvas);
		} catch (Throwable t) {
			GameScreen.debugText = "GMD" + t.getMessage();
			t.printStackTrace();
		}
		// Sits outside the try, so GameScreen still paints even when a panel throws.
		super.paint(canvas);
	}

	/**
	 * Applies a server reply by its type, usually by changing hero data and opening a result menu,
	 * then forwards the same message to the map and battle panels. Types with no case here only
	 * reach the forwarding.
	 */
	public final void handleEvent(Message message) {
		// intercept
		switch (message.type) {
		// Reply to the equip request of menu 10. It moves one unit of the backpack record paramA
		// into worn slot paramB, then opens the equipped menu 11.
		case 12:
			if (mapView != null) {
				PathFinder pathFinder = mapView.sprite;
				Record record = new Record(pathFinder.backpack
						.getById(message.paramA));
				// The new slot entry is built from the backpack entry before one unit is
				// consumed. It is then set to a quantity of 1 before going into slot paramB.
				pathFinder.backpack.consume(record.level, 1);
				record.setQuantity(1);
				Record currentRecord;
				if ((currentRecord = pathFinder.worn
						.removeEntry(message.paramB)) != null) {
					currentRecord.setQuantity(1);
					pathFinder.backpack.add(currentRecord);
				}
				// Any previous occupant of slot paramB is returned to backpack with a quantity of 1
				// before the new record takes the slot.
				pathFinder.worn.putEntry(record, message.paramB);
			}
			// Opened even when mapView is null, so the menu flow goes on without the hero data.
			onEventEnd((byte) 11);
			break;
		// Equip refused: opens menu 12, the same menu the state 10 timeout opens.
		case 13:
			onEventEnd((byte) 12);
			break;
		// Empties slot paramB and returns its record to backpack with a quantity of 1. An already empty
		// slot changes nothing, but menu 15 still opens.
		case 14:
			if (mapView != null) {
				PathFinder pathFinder = mapView.sprite;
				Record currentRecord = pathFinder.worn
						.removeEntry(message.paramB);
				if (currentRecord != null) {
					currentRecord.setQuantity(1);
					pathFinder.backpack.add(currentRecord);
				}
			}
			onEventEnd((byte) 15);
			break;
		// Opens menu 22, the buy failed menu.
		case 15:
			onEventEnd((byte) 22);
			break;
		// Bought item: added to the backpack, with the price in delay taken from gold.
		case 16:
			if (mapView != null) {
				PathFinder pathFinder = mapView.sprite;
				pathFinder.backpack.add(message.item);
				pathFinder.gold = pathFinder.gold - message.delay;
			}
			// Menu 23 is the bought result menu.
			onEventEnd((byte) 23);
			break;
		// Sale refused: opens menu 27, as the state 26 timeout does.
		case 17:
			onEventEnd((byte) 27);
			break;
		// Sold item: its whole quantity is consumed from the backpack and the price in delay is added
		// to gold.
		case 18:
			if (mapView != null) {
				PathFinder pathFinder = mapView.sprite;
				pathFinder.backpack.consume(message.item.level,
						message.item.quantity);
				pathFinder.gold = pathFinder.gold + message.delay;
			}
			// Menu 28 is the sold result menu.
			onEventEnd((byte) 28);
			break;
		// Hire refused: opens menu 33, as the state 32 timeout does.
		case 19:
			onEventEnd((byte) 33);
			break;
		// Bought unit: added to the troops, with the price taken from gold.
		case 20:
			if (mapView != null) {
				PathFinder pathFinder = mapView.sprite;
				pathFinder.troops.addItem(message.warrior);
				pathFinder.gold = pathFinder.gold - message.delay;
			}
			// Menu 34 is the hired result menu.
			onEventEnd((byte) 34);
			break;
		// Dismiss refused: opens menu 37.
		case 21:
			onEventEnd((byte) 37);
			break;
		// Dismiss accepted: passes warriorId and count to troops.reduceCount and opens menu 38.
		case 23:
			if (mapView != null) {
				PathFinder pathFinder = mapView.sprite;
				pathFinder.troops.reduceCount(message.warriorId,
						message.count);
			}
			onEventEnd((byte) 38);
			break;
		// Starts a land battle against NPC index. The map is frozen with setActive(false), and the
		// Arena is built only when both the NPC and the hero exist.
		case 24:
			if (mapView != null) {
				WanderingActor other = mapView.getNpc(message.index);
				PathFinder pathFinder = mapView.sprite;
				if (other != null && pathFinder != null)
					unitPanel = new Arena(this, listener, message.damage,
							pathFinder, other, 1, offsetX, offsetY, cellWidth,
							cellHeight);
				mapView.setActive(false);
				// An NPC in mode 2 opens the sea battle menu 57 unless damage is 8. Otherwise, and
				// when the NPC is missing, the land battle menu 39 opens. Nothing happens when
				// mapView is null.
				if (other != null && other.getMode() == 2 && message.damage != 8)
					onEventEnd((byte) 57);
				else
					onEventEnd((byte) 39);
			}
			break;
		// Places an NPC and a player side by side at tile posX, posY. The NPC goes to pixel x
		// posX*16 and the player 16 pixels to its right, both 8 pixels down. Tile 3, 5 gives 48,
		// 88 and 64, 88. The menu is not changed.
		case 25:
			if (mapView != null) {
				MovingActor enemy = mapView.getNpc(message.index);
				MovingActor target = mapView.getPlayer(message.playerId);
				if (enemy != null && target != null) {
					enemy.facing = 4;
					enemy.moveTo(message.posX * 16, message.posY * 16 + 8);
					// Both actors enter state 3 with the same clock value.
					enemy.setState((byte) 3, GameScreen.now);
					target.facing = 0;
					target.moveTo(message.posX * 16 + 16, message.posY * 16 + 8);
					target.setState((byte) 3, GameScreen.now);
				}
			}
			break;
		// Removes NPC index from the map, drops the Arena, reactivates the map and returns to menu
		// 1.
		case 28:
			if (mapView != null) {
				mapView.removeNpc(message.index);
				unitPanel = null;
				mapView.setActive(true);
				onEventEnd((byte) 1);
			}
			break;
		// Same as 28, but the NPC stays on the map.
		case 29:
			if (mapView != null) {
				unitPanel = null;
				mapView.setActive(true);
				onEventEnd((byte) 1);
			}
			break;
		// Drops the Battlefield, reactivates the map and returns to menu 1. Case 54 below does the
		// same.
		case 35:
			if (mapView != null) {
				buildingPanel = null;
				mapView.setActive(true);
				onEventEnd((byte) 1);
			}
			break;
		// Like 25, but both sides are players: player extra takes the left tile and playerId goes
		// 16 pixels to its right.
		case 36:
			if (mapView != null) {
				MovingActor other = mapView.getPlayer(message.extra);
				MovingActor target = mapView.getPlayer(message.playerId);
				if (other != null && target != null) {
					other.facing = 4;
					other.moveTo(message.posX * 16, message.posY * 16 + 8);
					other.setState((byte) 3, GameScreen.now);
					target.facing = 0;
					target.moveTo(message.posX * 16 + 16, message.posY * 16 + 8);
					target.setState((byte) 3, GameScreen.now);
				}
			}
			break;
		// Returns two players to state 0, but leaves them alone when either id is the hero's own.
		case 37:
			if (mapView != null) {
				if (message.playerId != mapView.sprite.getId()
						&& message.extra != mapView.sprite.getId()) {
					MovingActor other = mapView.getPlayer(message.extra);
					MovingActor target = mapView.getPlayer(message.playerId);
					if (other != null)
						other.setState((byte) 0, GameScreen.now);
					if (target != null)
						target.setState((byte) 0, GameScreen.now);
				}
			}
			break;
		// Builds the Battlefield against player extra only when both it and the hero exist. The
		// map is frozen and menu 39 opens either way.
		case 38:
			if (mapView != null) {
				Fleet other = mapView.getPlayer(message.extra);
				PathFinder pathFinder = mapView.sprite;
				if (other != null && pathFinder != null)
					buildingPanel = new Battlefield(this, listener,
							message.damage, pathFinder, other, 1, offsetX,
							offsetY, cellWidth, cellHeight);
				mapView.setActive(false);
				onEventEnd((byte) 39);
			}
			break;
		// Ship purchase refused: opens menu 50.
		case 41:
			onEventEnd((byte) 50);
			break;
		// Ship bought: addShip receives the map as well as the ship and delay, and menu 51
		// follows.
		case 42:
			if (mapView != null) {
				PathFinder pathFinder = mapView.sprite;
				pathFinder.addShip(mapView, message.ship,
						message.delay);
			}
			onEventEnd((byte) 51);
			break;
		// Ship sale refused: opens menu 55.
		case 43:
			onEventEnd((byte) 55);
			break;
		// Ship sold: the ship's level and count and delay go to removeShips, and menu 56 follows.
		case 44:
			if (mapView != null) {
				PathFinder pathFinder = mapView.sprite;
				pathFinder.removeShips(message.ship.level,
						message.ship.count, message.delay);
			}
			onEventEnd((byte) 56);
			break;
		// Only queues the text. The popup appears on a later tick.
		case 51:
			addMessage(message.text);
			break;
		case 54:
			if (mapView != null) {
				buildingPanel = null;
				mapView.setActive(true);
				onEventEnd((byte) 1);
			}
			break;
		// tileX selects which stat grows by count: 2 attack, 3 defence, 4 navigation, 5 artillery. Any
		// other value changes nothing, and menu 62 opens regardless.
		case 55:
			if (mapView != null) {
				PathFinder pathFinder = mapView.sprite;
				if (message.tileX == 2)
					pathFinder.data.addAttack(message.count);
				if (message.tileX == 3)
					pathFinder.data.addDefense(message.count);
				if (message.tileX == 4)
					pathFinder.data.addNavigation(message.count);
				if (message.tileX == 5)
					pathFinder.data.addArtillery(message.count);
			}
			onEventEnd((byte) 62);
			break;
		// Stat raise refused: opens menu 61.
		case 56:
			onEventEnd((byte) 61);
			break;
		// Rumour accepted: the quest joins the hero's list and menu 66 opens.
		case 58:
			if (mapView != null) {
				PathFinder pathFinder = mapView.sprite;
				pathFinder.addQuest(message.quest);
			}
			onEventEnd((byte) 66);
			break;
		// Rumour refused: opens menu 67, as the state 65 timeout does.
		case 59:
			onEventEnd((byte) 67);
			break;
		// Applies a reward and queues one popup line for each part. Gold and experience are
		// applied only when positive, and items only when roomInfo is not empty. The current menu
		// is left unchanged.
		case 60:
			if (mapView != null) {
				PathFinder pathFinder = mapView.sprite;
				addMessage(message.text);
				// delay holds the gold part and maxHp the experience part of the reward. Each
				// popup line is a resource string followed by the amount.
				if (message.delay > 0) {
					pathFinder.addGold(message.delay);
					addMessage(ResourceManager.getString(129) + message.delay);
				}
				if (message.maxHp > 0) {
					pathFinder.addExperience(message.maxHp);
					addMessage(ResourceManager.getString(128) + message.maxHp);
				}
				int listSize;
				// Each item adds its name, then its quantity and resource string 51 in
				// parentheses, with commas between items. Records A with 2 and B with 1 give A (2
				// x), B (1 x), where x is that string.
				if ((listSize = message.items.size()) > 0) {
					String itemNames = "";
					for (int i = 0; i < listSize; i++) {
						Record record = message.items.getAt(i);
						pathFinder.backpack.add(record);
						itemNames = itemNames
								+ (itemNames.length() > 0 ? ", " : "")
								+ record.name + " (" + record.quantity + " "
								+ ResourceManager.getString(51) + ")";
					}
					addMessage(ResourceManager.getString(130) + itemNames);
				}
				// The quest whose id is in hpCur is removed after the reward is applied.
				pathFinder.removeQuest(message.hpCur);
			}
			break;
		case 61:
			// Only the text-input menu 71 gets new rows. The cast relies on state 71 meaning that
			// activePanel came from createChatPanel.
			if (state == 71) {
				MenuPanel menuPanel = (MenuPanel) activePanel;
				menuPanel.addItem(message.text, (byte) 0, (byte) 1, (byte) 0,
						(byte) 1, (byte) 0, (byte) 1);
			}
			break;
		default:
			break;
		}
		// pass to children
		if (mapView != null)
			mapView.handleMessage(message);
		if (unitPanel != null)
			unitPanel.onCommand(message);
		if (buildingPanel != null)
			buildingPanel.handleMessage(message);
	}

	/**
	 * Maps an action id raised by a panel to the next menu. Most ids only open a menu. 30 and 51
	 * send a request without changing the menu, 40 only sets GameThread.logoutRequested, and 1 does
	 * nothing.
	 */
	public final void onEvent(byte eventID) {
		switch (eventID) {
		case 1:
			break;
		case 2:
			onEventEnd((byte) 2);
			break;
		case 3:
			onEventEnd((byte) 1);
			break;
		case 4:
			onEventEnd((byte) 3);
			break;
		case 5:
			onEventEnd((byte) 4);
			break;
		case 6:
			onEventEnd((byte) 5);
			break;
		case 7:
			onEventEnd((byte) 6);
			break;
		case 8:
			onEventEnd((byte) 7);
			break;
		case 9:
			onEventEnd((byte) 8);
			break;
		case 10:
			onEventEnd((byte) 9);
			break;
		// Event 11 opens menu 10, whose builder sends the equip request at once and starts the
		// tick timeout.
		case 11:
			onEventEnd((byte) 10);
			break;
		case 12:
			onEventEnd((byte) 13);
			break;
		case 13:
			onEventEnd((byte) 14);
			break;
		case 14:
			onEventEnd((byte) 17);
			break;
		case 15:
			onEventEnd((byte) 18);
			break;
		case 16:
			onEventEnd((byte) 19);
			break;
		case 17:
			onEventEnd((byte) 20);
			break;
		case 18:
			onEventEnd((byte) 21);
			break;
		case 19:
			onEventEnd((byte) 24);
			break;
		case 20:
			onEventEnd((byte) 25);
			break;
		case 21:
			onEventEnd((byte) 26);
			break;
		case 22:
			onEventEnd((byte) 29);
			break;
		case 23:
			onEventEnd((byte) 30);
			break;
		case 24:
			onEventEnd((byte) 31);
			break;
		case 25:
			onEventEnd((byte) 32);
			break;
		case 26:
			onEventEnd((byte) 35);
			break;
		case 27:
			onEventEnd((byte) 36);
			break;
		case 28:
			onEventEnd((byte) 40);
			break;
		case 29:
			onEventEnd((byte) 39);
			break;
		// Sends request 16 with no fields set and leaves the current menu as it is.
		case 30:
			SaveRecord record = new SaveRecord((byte) 16);
			listener.send(record);
			break;
		case 31:
			onEventEnd((byte) 41);
			break;
		// Battle orders go to whichever battle panels exist, and then the battle menu 39 is
		// rebuilt. Events 33, 34 and 35 differ only in the order they give.
		case 32:
			if (unitPanel != null)
				unitPanel.orderAttackSelected();
			if (buildingPanel != null)
				buildingPanel.orderAttackSelected();
			onEventEnd((byte) 39);
			break;
		case 33:
			if (unitPanel != null)
				unitPanel.orderAttackNearest();
			if (buildingPanel != null)
				buildingPanel.orderAttackNearest();
			onEventEnd((byte) 39);
			break;
		case 34:
			if (unitPanel != null)
				unitPanel.orderAllAttackSelected();
			if (buildingPanel != null)
				buildingPanel.orderAllAttackSelected();
			onEventEnd((byte) 39);
			break;
		case 35:
			if (unitPanel != null)
				unitPanel.orderAllAttackNearest();
			if (buildingPanel != null)
				buildingPanel.orderAllAttackNearest();
			onEventEnd((byte) 39);
			break;
		case 36:
			onEventEnd((byte) 42);
			break;
		case 37:
			onEventEnd((byte) 43);
			break;
		case 38:
			onEventEnd((byte) 44);
			break;
		case 39:
			onEventEnd((byte) 45);
			break;
		// Only raises the flag and leaves the current menu in place.
		case 40:
			GameThread.logoutRequested = true;
			break;
		case 41:
			onEventEnd((byte) 46);
			break;
		case 42:
			onEventEnd((byte) 47);
			break;
		case 43:
			onEventEnd((byte) 48);
			break;
		case 44:
			onEventEnd((byte) 49);
			break;
		case 45:
			onEventEnd((byte) 52);
			break;
		case 46:
			onEventEnd((byte) 53);
			break;
		case 47:
			onEventEnd((byte) 54);
			break;
		case 48:
			if (mapView != null) {
				PathFinder pathFinder = mapView.sprite;
				// mount runs before the request is built, so getAdjacentShipId is read after
				// mounting.
				pathFinder.mount();
				SaveRecord record2 = new SaveRecord((byte) 22);
				record2.targetId = pathFinder.getAdjacentShipId();
				listener.send(record2);
			}
			break;
		case 49:
			if (mapView != null) {
				PathFinder pathFinder = mapView.sprite;
				// The request goes out with minValue and maxValue set to 0, before dismount
				// changes the hero.
				SaveRecord record2 = new SaveRecord((byte) 23);
				record2.minValue = 0;
				record2.maxValue = 0;
				listener.send(record2);
				pathFinder.dismount();
			}
			break;
		case 50:
			onEventEnd((byte) 57);
			break;
		case 51:
			// Sends request 24 with no fields set. The menu stays.
			SaveRecord record3 = new SaveRecord((byte) 24);
			listener.send(record3);
			break;
		case 52:
			onEventEnd((byte) 58);
			break;
		case 53:
			onEventEnd((byte) 59);
			break;
		case 54:
			onEventEnd((byte) 60);
			break;
		case 55:
			onEventEnd((byte) 63);
			break;
		case 56:
			onEventEnd((byte) 64);
			break;
		case 57:
			onEventEnd((byte) 65);
			break;
		case 60:
			onEventEnd((byte) 68);
			break;
		case 61:
			onEventEnd((byte) 69);
			break;
		case 62:
			// Opens the text input menu 71.
			onEventEnd((byte) 71);
			break;
		case 63:
			// Sends the text typed in the chat menu as request 30 when it is not empty. Any
			// throwable is swallowed, including a cast failure when activePanel is not a
			// MenuPanel, so nothing is sent in that case.
			try {
				MenuPanel menuPanel = (MenuPanel) activePanel;
				SaveRecord saveRecord = new SaveRecord((byte) 30);
				saveRecord.label = menuPanel.getText();
				if (saveRecord.label.length() > 0)
					listener.send(saveRecord);
			} catch (Throwable t) {
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Switches to menu menuId. The next panel is built before activePanel is cleared because most
	 * builders read activePanel.selected or activePanel.scrollY to learn what was picked in the
	 * outgoing menu.
	 */
	public final void onEventEnd(byte menuId) {
		// Text input is switched off before the builder runs, so only createChatPanel's own
		// setTextInput call can turn it back on.
		super.setTextInput(false, false);
		reset();
		ActionPanel nextMenu = createPanel(menuId);
		if (activePanel != null) {
			// The outgoing menu's selected id becomes the new menu's scrollX, and the outgoing
			// scrollX is passed to select.
			nextMenu.scrollX = activePanel.selected;
			nextMenu.select(activePanel.scrollX);
		}
		// The screen counts as state 1 until a menu is installed, and it stays there when
		// createPanel returns null.
		activePanel = null;
		state = 1;
		if (nextMenu != null) {
			nextMenu.active = true;
			nextMenu.setEnabled(true);
			activePanel = nextMenu;
			state = menuId;
		}

		// delegates
		if (state == 1) {
			if (mapView != null) {
				PathFinder pathFinder;
				if ((pathFinder = mapView.sprite) != null)
					pathFinder.setVisible(true);
			}
		} else {
			if (mapView != null) {
				PathFinder pathFinder;
				if ((pathFinder = mapView.sprite) != null)
					pathFinder.setVisible(false);
			}
		}
		// The battle panels get hasFocus or navigable only in menu 39.
		if (unitPanel != null) {
			if (state == 39)
				unitPanel.hasFocus = true;
			else
				unitPanel.hasFocus = false;
		}
		if (buildingPanel != null) {
			if (state == 39)
				buildingPanel.navigable = true;
			else
				buildingPanel.navigable = false;
		}
	}

	/**
	 * Maps a menu id from 1 to 71 to its builder. Other ids give null. Each builder runs while
	 * activePanel is still the outgoing menu.
	 */
	private ActionPanel createPanel(byte panelId) {
		switch (panelId) {
		case 1:
			return createWorldMapPanel();
		case 2:
			return createMainMenu();
		case 3:
			return createHeroPanel();
		case 4:
			return createWarriorsMenu();
		case 5:
			return createWarriorDetail();
		case 6:
			return createBackpackMenu();
		case 7:
			return createBackpackItemDetail();
		case 8:
			return createEquipmentMenu();
		case 9:
			return createEquipSlotMenu();
		case 10:
			return createEquipRequestPanel();
		case 11:
			return createEquippedPanel();
		case 12:
			return createEquipFailedPanel();
		case 13:
			return createWornItemDetail();
		case 14:
			return createUnequipRequestPanel();
		case 15:
			return createUnequippedPanel();
		case 16:
			return createUnequipFailedPanel();
		case 17:
			return createFittingItemDetail();
		case 18:
			return createGoodsMenu();
		case 19:
			return createGoodsBuyMenu();
		case 20:
			return createGoodsBuyItemDetail();
		case 21:
			return createGoodsBuyRequestPanel();
		case 22:
			return createGoodsBuyFailedPanel();
		case 23:
			return createGoodsBoughtPanel();
		case 24:
			return createGoodsSellMenu();
		case 25:
			return createGoodsSellItemDetail();
		case 26:
			return createGoodsSellRequestPanel();
		case 27:
			return createGoodsSellFailedPanel();
		case 28:
			return createGoodsSoldPanel();
		case 29:
			return createTavernMenu();
		case 30:
			return createTavernHireMenu();
		case 31:
			return createRecruitDetail();
		case 32:
			return createHireRequestPanel();
		case 33:
			return createHireFailedPanel();
		case 34:
			return createHiredPanel();
		case 35:
			return createDismissMenu();
		case 36:
			return createDismissRequestPanel();
		case 37:
			return createDismissFailedPanel();
		case 38:
			return createDismissedPanel();
		case 39:
			return createBattlePanel();
		case 40:
			return createRetreatMenu();
		case 41:
			return createBattleOrdersMenu();
		case 42:
			return createPvpPlayersMenu();
		case 43:
			return createPvpPlayerDetail();
		case 44:
			return createPvpAttackRequestPanel();
		case 45:
			return createExitConfirmMenu();
		case 46:
			return createShipyardMenu();
		case 47:
			return createShipyardBuyMenu();
		case 48:
			return createShipBuyDetail();
		case 49:
			return createShipBuyRequestPanel();
		case 50:
			return createShipBuyFailedPanel();
		case 51:
			return createShipBoughtPanel();
		case 52:
			return createShipyardSellMenu();
		case 53:
			return createShipSellDetail();
		case 54:
			return createShipSellRequestPanel();
		case 55:
			return createShipSellFailedPanel();
		case 56:
			return createShipSoldPanel();
		case 57:
			return createSeaBattlePanel();
		case 58:
			return createWhereAmIPanel();
		case 59:
			return createCharacteristicsMenu();
		case 60:
			return createRaiseStatRequestPanel();
		case 61:
			return createRaiseStatFailedPanel();
		case 62:
			return createStatRaisedPanel();
		case 63:
			return createRumoursMenu();
		case 64:
			return createRumourDetail();
		case 65:
			return createRememberRumourRequestPanel();
		case 66:
			return createRumourRememberedPanel();
		case 67:
			return createRumourIgnoredPanel();
		case 68:
			return createMyRumoursMenu();
		case 69:
			return createMyRumourDetail();
		case 70:
			return createAttackedPanel();
		case 71:
			return createChatPanel();
		default:
			break;
		}
		return null;
	}

	public final ActionPanel getMenu() {
		return activePanel;
	}

	/**
	 * Shared base for most menus: full width and 20 pixels short of the full height.
	 */
	private ScrollMenu createMenuBase() {
		return new ScrollMenu(this, 1, width, height - 20,
				0, 0x333333, -1, 1, true);
	}

	/**
	 * Full-screen menu 1 with no rows. Its mode pair 6, 2 matches onEvent 2, which opens the main
	 * menu.
	 */
	private ActionPanel createWorldMapPanel() {
		ActionPanel introPanel;
		(introPanel = new ActionPanel(this, 1, 0, 0, width, height, true, 0,
				-1, true)).setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1,
				(byte) 6, (byte) 2);
		return introPanel;
	}

	/**
	 * Battle menu 39. Pair 8, 31 matches onEvent 31, the battle orders menu 41, and pair 6, 28
	 * matches onEvent 28, the retreat menu 40.
	 */
	private ActionPanel createBattlePanel() {
		ActionPanel creditsView;
		(creditsView = new ActionPanel(this, 1, 0, 0, width, height, true, 0,
				-1, true)).setModes((byte) 0, (byte) 1, (byte) 8, (byte) 31,
				(byte) 6, (byte) 28);
		return creditsView;
	}

	/**
	 * Menu 57 keeps only the retreat pair 6, 28 of the battle menu.
	 */
	private ActionPanel createSeaBattlePanel() {
		ActionPanel mainMenu;
		(mainMenu = new ActionPanel(this, 1, 0, 0, width, height, true, 0, -1,
				true)).setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1,
				(byte) 6, (byte) 28);
		return mainMenu;
	}

	/**
	 * One row, whose pair 5, 30 matches onEvent 30, which sends request 16. Back pair 7, 29
	 * returns to menu 39.
	 */
	private ActionPanel createRetreatMenu() {
		ScrollMenu buildMenu = createMenuBase();
		ActionPanel panel = buildMenu;
		buildMenu.addSummary(1, ResourceManager.getString(83), (byte) 0,
				(byte) 1, (byte) 5, (byte) 30, (byte) 7, (byte) 1);

		panel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 29);
		return panel;
	}

	private ActionPanel createPvpPlayersMenu() {
		ScrollMenu unitMenu = createMenuBase();
		unitMenu.addText(-100, ResourceManager.getString(89));
		// Lists only fleets on tiles near the player. Each row's id is the fleet id, which
		// createPvpPlayerDetail and createPvpAttackRequestPanel read back.
		if (mapView != null) {
			IntMap cache = mapView.players;
			Object[] items = cache.values;
			for (int i = 0; i < cache.size; i++) {
				Fleet fleet;
				if ((fleet = (Fleet) items[i]) != null) {
					if (fleet.tile.isNear(mapView.sprite.tile)) {
						// Row pairs 12, 37 and 15, 38 match onEvent 37 and 38, which open the
						// detail menu 43 and the attack request menu 44.
						String text = "<" + fleet.getText() + ">";
						unitMenu.addSummary(fleet.getId(), text, (byte) 12,
								(byte) 37, (byte) 15, (byte) 38, (byte) 7,
								(byte) 1);
					}
				}
			}
		}
		// Back pair 7, 3 returns to menu 1.
		unitMenu.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 3);
		return unitMenu;
	}

	/**
	 * Shows the fleet picked in menu 42 by its id: string 44 with stats.level, 45 with
	 * fleet.level, then attack, defence, navigation and artillery under strings 46 to 49. If the
	 * fleet is gone, the menu is empty but still gets back pair 7, 36 to menu 42.
	 */
	private ActionPanel createPvpPlayerDetail() {
		ScrollMenu unitView = createMenuBase();
		int unitId = activePanel.selected;
		Fleet fleet;
		if (mapView != null) {
			if ((fleet = mapView.getPlayer(unitId)) != null) {
				String unitName = fleet.getText();
				int unitLevel = fleet.level;
				int unitCount = fleet.stats.level;
				int unitAttack = fleet.stats.attack;
				int unitDefense = fleet.stats.defense;
				int unitAgility = fleet.stats.navigation;
				int unitRange = fleet.stats.artillery;
				String unitType = fleet.getKindName();
				unitView.addSummary(1, ResourceManager.getString(43) + unitName,
						(byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 0,
						(byte) 1);
				unitView.addSummary(2, ResourceManager.getString(92) + ": "
						+ unitType, (byte) 0, (byte) 1, (byte) 0, (byte) 1,
						(byte) 0, (byte) 1);
				unitView.addSummary(3, ResourceManager.getString(44)
						+ unitCount, (byte) 0, (byte) 1, (byte) 0, (byte) 1,
						(byte) 0, (byte) 1);
				unitView.addSummary(4, ResourceManager.getString(45)
						+ unitLevel, (byte) 0, (byte) 1, (byte) 0, (byte) 1,
						(byte) 0, (byte) 1);
				unitView.addSummary(5, ResourceManager.getString(46)
						+ unitAttack, (byte) 0, (byte) 1, (byte) 0, (byte) 1,
						(byte) 0, (byte) 1);
				unitView.addSummary(6, ResourceManager.getString(47)
						+ unitDefense, (byte) 0, (byte) 1, (byte) 0, (byte) 1,
						(byte) 0, (byte) 1);
				unitView.addSummary(7, ResourceManager.getString(48)
						+ unitAgility, (byte) 0, (byte) 1, (byte) 0, (byte) 1,
						(byte) 0, (byte) 1);
				unitView.addSummary(8, ResourceManager.getString(49)
						+ unitRange, (byte) 0, (byte) 1, (byte) 0, (byte) 1,
						(byte) 0, (byte) 1);
			}
		}
		unitView.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 36);
		return unitView;
	}

	/**
	 * Sends attack request 17 only for a fleet that is still near and of a different kind from the
	 * hero. Otherwise string 91 is shown with back pair 7, 36 to menu 42.
	 */
	private ActionPanel createPvpAttackRequestPanel() {
		ScrollMenu upgradeMenu = createMenuBase();
		int unitId = activePanel.selected;
		if (mapView != null) {
			Fleet fleet;
			if ((fleet = mapView.getPlayer(unitId)) == null) {
				upgradeMenu.addText(0, ResourceManager.getString(91));
				upgradeMenu.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1,
						(byte) 7, (byte) 36);
			} else if (fleet.tile.isNear(mapView.sprite.tile)
					&& fleet.kind != mapView.sprite.kind) {
				upgradeMenu.addText(0, ResourceManager.getString(22));
				// extra is the target fleet id, posY the hero's team, and minValue and maxValue
				// the hero's tile x and y.
				SaveRecord request = new SaveRecord((byte) 17);
				request.extra = fleet.getId();
				request.posY = mapView.sprite.team;
				request.minValue = mapView.sprite.tile.x;
				request.maxValue = mapView.sprite.tile.y;
				listener.send(request);
				upgradeMenu.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1,
						(byte) 0, (byte) 1);
			} else {
				upgradeMenu.addText(0, ResourceManager.getString(91));
				upgradeMenu.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1,
						(byte) 7, (byte) 36);
			}
		}
		return upgradeMenu;
	}

	/**
	 * Rows 1 to 4 carry pairs 5, 32 to 5, 35, the four order events in onEvent. Back pair 7, 29
	 * returns to the battle menu.
	 */
	private ActionPanel createBattleOrdersMenu() {
		ScrollMenu helpPanel = createMenuBase();
		helpPanel.addSummary(1,
				"<" + ResourceManager.getString(84) + ">", (byte) 0, (byte) 1,
				(byte) 5, (byte) 32, (byte) 0, (byte) 1);
		helpPanel.addSummary(2,
				"<" + ResourceManager.getString(85) + ">", (byte) 0, (byte) 1,
				(byte) 5, (byte) 33, (byte) 0, (byte) 1);
		helpPanel.addSummary(3,
				"<" + ResourceManager.getString(86) + ">", (byte) 0, (byte) 1,
				(byte) 5, (byte) 34, (byte) 0, (byte) 1);
		helpPanel.addSummary(4,
				"<" + ResourceManager.getString(87) + ">", (byte) 0, (byte) 1,
				(byte) 5, (byte) 35, (byte) 0, (byte) 1);
		helpPanel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 29);
		return helpPanel;
	}

	/**
	 * Nine rows, each pair matching an onEvent case: 52 to menu 58, 4 to 3, 53 to 59, 5 to 4, 7 to
	 * 6, 9 to 8, 60 to 68, 62 to 71 and 39 to 45. Back pair 7, 3 goes to menu 1.
	 */
	private ActionPanel createMainMenu() {
		ScrollMenu resourceMenu = createMenuBase();
		resourceMenu.addSummary(1, ResourceManager.getString(108), (byte) 0,
				(byte) 1, (byte) 5, (byte) 52, (byte) 7, (byte) 1);
		resourceMenu.addSummary(2, ResourceManager.getString(39), (byte) 0,
				(byte) 1, (byte) 5, (byte) 4, (byte) 7, (byte) 1);
		resourceMenu.addSummary(3, ResourceManager.getString(114), (byte) 0,
				(byte) 1, (byte) 5, (byte) 53, (byte) 7, (byte) 1);
		resourceMenu.addSummary(4, ResourceManager.getString(40), (byte) 0,
				(byte) 1, (byte) 5, (byte) 5, (byte) 7, (byte) 1);
		resourceMenu.addSummary(5, ResourceManager.getString(41), (byte) 0,
				(byte) 1, (byte) 5, (byte) 7, (byte) 7, (byte) 1);
		resourceMenu.addSummary(6, ResourceManager.getString(42), (byte) 0,
				(byte) 1, (byte) 5, (byte) 9, (byte) 7, (byte) 1);
		resourceMenu.addSummary(7, ResourceManager.getString(127), (byte) 0,
				(byte) 1, (byte) 5, (byte) 60, (byte) 7, (byte) 1);
		resourceMenu.addSummary(8, ResourceManager.getString(132), (byte) 0,
				(byte) 1, (byte) 5, (byte) 62, (byte) 7, (byte) 1);
		resourceMenu.addSummary(9, ResourceManager.getString(100), (byte) 0,
				(byte) 1, (byte) 5, (byte) 39, (byte) 7, (byte) 1);
		resourceMenu.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 3);
		return resourceMenu;
	}

	/**
	 * One row, whose pair 5, 40 matches onEvent 40, which sets the logout flag. Back pair 7, 3
	 * goes to menu 1.
	 */
	private ActionPanel createExitConfirmMenu() {
		ScrollMenu settingsView = createMenuBase();
		ActionPanel panel = settingsView;
		settingsView.addSummary(1, ResourceManager.getString(101), (byte) 0,
				(byte) 1, (byte) 5, (byte) 40, (byte) 7, (byte) 1);

		panel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 3);
		return panel;
	}

	/**
	 * Row ids 1, 20, 2, 3 and 4 in display order: name, type name, gold under string 50,
	 * data.level under 44 and experience under 45. Back pair 7, 2 returns to the main menu.
	 */
	private ActionPanel createHeroPanel() {
		ScrollMenu statusView = createMenuBase();
		PathFinder pathFinder;
		if (mapView != null) {
			if ((pathFinder = mapView.sprite) != null) {
				String name = pathFinder.getText();
				int experience = pathFinder.experience;
				int energy = pathFinder.gold;
				int maxPoints = pathFinder.data.level;
				statusView.addSummary(1, ResourceManager.getString(43) + name,
						(byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 0,
						(byte) 1);
				statusView.addSummary(20,
						ResourceManager.getString(92) + ": "
								+ pathFinder.getTypeName(), (byte) 0, (byte) 1,
						(byte) 0, (byte) 1, (byte) 0, (byte) 1);
				statusView.addSummary(2, ResourceManager.getString(50)
						+ energy, (byte) 0, (byte) 1, (byte) 0, (byte) 1,
						(byte) 0, (byte) 1);
				statusView.addSummary(3, ResourceManager.getString(44)
						+ maxPoints, (byte) 0, (byte) 1, (byte) 0, (byte) 1,
						(byte) 0, (byte) 1);
				statusView.addSummary(4, ResourceManager.getString(45)
						+ experience, (byte) 0, (byte) 1, (byte) 0, (byte) 1,
						(byte) 0, (byte) 1);
			}
		}
		statusView.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 2);
		return statusView;
	}

	private ActionPanel createCharacteristicsMenu() {
		ScrollMenu stockView = createMenuBase();
		PathFinder pathFinder;
		if (mapView != null) {
			if ((pathFinder = mapView.sprite) != null) {
				int baseAttack = pathFinder.data.attack;
				int baseDefense = pathFinder.data.defense;
				int baseAgility = pathFinder.data.navigation;
				int baseRange = pathFinder.data.artillery;
				int maxPoints = pathFinder.data.level;
				// Points left equal data.level minus the four spent stats, clamped at 0. With level 20
				// and spent 5, 4, 3 and 2, 6 points remain, and each row below may take up to 6.
				int leftPoints = maxPoints - baseAttack - baseDefense
						- baseAgility - baseRange;
				if (leftPoints < 0)
					leftPoints = 0;
				// With nothing left to spend, the stats appear as plain rows with their bonuses.
				// Otherwise they are adjustable rows 2 to 5, which createRaiseStatRequestPanel maps to request
				// types.
				if (leftPoints == 0) {
					// Bonuses come from the hero's getAttack and related getters and are shown
					// after the spent values.
					int attackBonus = pathFinder.getAttack();
					int defenseBonus = pathFinder.getDefense();
					int agilityBonus = pathFinder.getNavigation();
					int rangeBonus = pathFinder.getArtillery();
					stockView.addSummary(5, ResourceManager.getString(46)
							+ baseAttack + "(+" + attackBonus + ")", (byte) 0,
							(byte) 1, (byte) 0, (byte) 1, (byte) 0, (byte) 1);
					stockView.addSummary(6, ResourceManager.getString(47)
							+ baseDefense + "(+" + defenseBonus + ")",
							(byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 0,
							(byte) 1);
					stockView.addSummary(7, ResourceManager.getString(48)
							+ baseAgility + "(+" + agilityBonus + ")",
							(byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 0,
							(byte) 1);
					stockView.addSummary(8, ResourceManager.getString(49)
							+ baseRange + "(+" + rangeBonus + ")", (byte) 0,
							(byte) 1, (byte) 0, (byte) 1, (byte) 0, (byte) 1);
					stockView.addText(9, "");
					stockView
							.addText(10, ResourceManager.getString(120));
				} else {
					stockView.addSummary(1, ResourceManager.getString(115)
							+ leftPoints + ResourceManager.getString(116),
							(byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 0,
							(byte) 1);
					// Each adjustable row carries pair 17, 54, matching onEvent 54, which opens
					// the request menu 60.
					stockView.addHighlightedEntry(2,
							ResourceManager.getString(46) + baseAttack, 0, 0,
							leftPoints, (byte) 0, (byte) 1, (byte) 17,
							(byte) 54, (byte) 0, (byte) 1);
					stockView.addHighlightedEntry(3,
							ResourceManager.getString(47) + baseDefense, 0, 0,
							leftPoints, (byte) 0, (byte) 1, (byte) 17,
							(byte) 54, (byte) 0, (byte) 1);
					stockView.addHighlightedEntry(4,
							ResourceManager.getString(48) + baseAgility, 0, 0,
							leftPoints, (byte) 0, (byte) 1, (byte) 17,
							(byte) 54, (byte) 0, (byte) 1);
					stockView.addHighlightedEntry(5,
							ResourceManager.getString(49) + baseRange, 0, 0,
							leftPoints, (byte) 0, (byte) 1, (byte) 17,
							(byte) 54, (byte) 0, (byte) 1);
				}
			}
		}
		// Back pair 7, 2 returns to the main menu.
		stockView.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 2);
		return stockView;
	}

	/**
	 * Request types 25 to 28 match rows 2 to 5 of createCharacteristicsMenu. Any other selection sends type
	 * 0. The amount defaults to 0 here when the row has no entry, unlike the other builders, which
	 * default to 1.
	 */
	private ActionPanel createRaiseStatRequestPanel() {
		ScrollMenu taskPanel = createMenuBase();
		int selected = activePanel.selected;
		ChoiceItem entry;
		// Throws ClassCastException if the selected entry exists but is not a ChoiceItem.
		int amount = (entry = (ChoiceItem) activePanel.findSlot(selected)) == null ? 0
				: entry.value;
		// Starts the state 60 timeout. With no reply in 10 seconds, tick opens menu 61.
		lastActionTime = GameScreen.now;
		PathFinder pathFinder;
		if (mapView != null && (pathFinder = mapView.sprite) != null) {
			taskPanel.addText(0, ResourceManager.getString(22));
			// request type depends on the chosen stat
			int requestType = 0;
			if (selected == 2) {
				requestType = 25;
			} else if (selected == 3) {
				requestType = 26;
			} else if (selected == 4) {
				requestType = 27;
			} else if (selected == 5) {
				requestType = 28;
			}
			SaveRecord request;
			(request = new SaveRecord((byte) requestType)).posY = amount;
			listener.send(request);
		}
		taskPanel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 0,
				(byte) 1);
		return taskPanel;
	}

	/**
	 * Result menus 61 and 62 share back pair 7, 53, matching onEvent 53, which rebuilds menu 59
	 * from the current points.
	 */
	private ActionPanel createRaiseStatFailedPanel() {
		ScrollMenu tipsPanel = createMenuBase();
		ActionPanel panel = tipsPanel;
		tipsPanel.addText(0, ResourceManager.getString(118));

		panel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 53);
		return panel;
	}

	private ActionPanel createStatRaisedPanel() {
		ScrollMenu mapPanel = createMenuBase();
		ActionPanel panel = mapPanel;
		mapPanel.addText(0, ResourceManager.getString(119));

		panel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 53);
		return panel;
	}

	/**
	 * Lists troops with their unit ids as row ids. Pair 12, 6 matches onEvent 6, the detail menu
	 * 5, and 13, 26 matches onEvent 26, the dismiss menu 35.
	 */
	private ActionPanel createWarriorsMenu() {
		ScrollMenu unitList = createMenuBase();
		PathFinder pathFinder;
		if (mapView != null) {
			if ((pathFinder = mapView.sprite) != null) {
				EntityList inventory = pathFinder.troops;
				for (int i = 0; i < inventory.size(); i++) {
					Unit2 item;
					if ((item = inventory.getAt(i)) != null) {
						String name = item.getText();
						int count = item.count;
						unitList.addSummary(item.getId(), "<" + name + "> "
								+ count + " " + ResourceManager.getString(51),
								(byte) 12, (byte) 6, (byte) 13, (byte) 26,
								(byte) 0, (byte) 1);
					}
				}
			}
		}
		unitList.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 2);
		return unitList;
	}

	/**
	 * Needs a positive unit id from the troops list; otherwise only back pair 7, 5 to menu 4 is
	 * set. Rows 1 to 5 show profile life, damage, level, attack and defence under strings 53, 52,
	 * 44, 46 and 47.
	 */
	private ActionPanel createWarriorDetail() {
		ScrollMenu buildingView = createMenuBase();
		int spriteId;
		PathFinder pathFinder;
		if ((spriteId = activePanel.selected) > 0) {
			if (mapView != null) {
				if ((pathFinder = mapView.sprite) != null) {
					EntityList itemList = pathFinder.troops;
					Unit2 item;
					if ((item = itemList.findById(spriteId)) != null) {
						String name = item.getText();
						int itemId = item.getId();
						String text = "<" + name + ">";
						buildingView.addText(0, text);
						buildingView.addIcon(itemId, ((AnimatedSprite) item)
								.sheetId, 3);
						StageData stats;
						if ((stats = item.profile) != null) {
							int buildTime = stats.life;
							int energyCost = stats.damage;
							int capacity = stats.level;
							int strength = stats.attack;
							int speed = stats.defense;
							// The hero's attack and defence are shown in parentheses as bonuses
							// next to the item's own values.
							int workerBuff = pathFinder.data.attack;
							int pressureBuff = pathFinder.data.defense;
							buildingView.addText(1,
									ResourceManager.getString(53)
											+ buildTime);
							buildingView.addText(2,
									ResourceManager.getString(52)
											+ energyCost);
							buildingView.addText(3,
									ResourceManager.getString(44)
											+ capacity);
							buildingView.addText(4,
									ResourceManager.getString(46)
											+ strength + " (+" + workerBuff + ")");
							buildingView.addText(5,
									ResourceManager.getString(47)
											+ speed + " (+" + pressureBuff + ")");
						}
					}
				}
			}
		}
		buildingView.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1,
				(byte) 7, (byte) 5);
		return buildingView;
	}

	/**
	 * The dismiss entry's upper bound is the unit count, and it is enabled only when that count is
	 * positive. Its pair 13, 27 matches onEvent 27, the request menu 36.
	 */
	private ActionPanel createDismissMenu() {
		ScrollMenu queueView = createMenuBase();
		int spriteId;
		PathFinder pathFinder;
		if ((spriteId = activePanel.selected) > 0) {
			if (mapView != null) {
				if ((pathFinder = mapView.sprite) != null) {
					EntityList itemList = pathFinder.troops;
					Unit2 item;
					if ((item = itemList.findById(spriteId)) != null) {
						String name = item.getText();
						int quantity = item.count;
						int itemId = item.getId();
						queueView.addText(0, ResourceManager.getString(79));
						queueView.addText(0, "<" + name + ">");
						int progress = quantity;
						int canAct = quantity > 0 ? 1 : 0;
						queueView.addEntry(itemId,
								ResourceManager.getString(80), canAct, canAct,
								progress, (byte) 0, (byte) 1, (byte) 13,
								(byte) 27, (byte) 0, (byte) 1);
					}
				}
			}
		}
		queueView.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 5);
		return queueView;
	}

	private ActionPanel createDismissRequestPanel() {
		ScrollMenu buildPanel = createMenuBase();
		int spriteId = activePanel.selected;
		ChoiceItem entry;
		// The amount defaults to 1 when the selected row has no entry.
		int amount = (entry = (ChoiceItem) activePanel.findSlot(spriteId)) == null ? 1
				: entry.value;
		// Starts the state 36 timeout. Request 12 carries the unit id as groupId and the amount as
		// posY.
		lastActionTime = GameScreen.now;
		PathFinder pathFinder;
		EntityList itemList;
		Unit2 item;
		// The request goes out only for a positive id that is still among the hero's troops.
		if (spriteId > 0 && mapView != null
				&& (pathFinder = mapView.sprite) != null
				&& (item = (itemList = pathFinder.troops).findById(spriteId)) != null) {
			buildPanel.addText(0, ResourceManager.getString(22));
			SaveRecord request;
			(request = new SaveRecord((byte) 12)).groupId = item.getId();
			request.posY = amount;
			listener.send(request);
		}
		// Unlike the other request menus, this one keeps back pair 7, 5 to menu 4.
		buildPanel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 5);
		return buildPanel;
	}

	/**
	 * Result menus 37 and 38 both return to the troops list through pair 7, 5.
	 */
	private ActionPanel createDismissFailedPanel() {
		ScrollMenu detailView = createMenuBase();
		ActionPanel panel = detailView;
		detailView.addText(0, ResourceManager.getString(82));

		panel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 5);
		return panel;
	}

	private ActionPanel createDismissedPanel() {
		ScrollMenu detailView = createMenuBase();
		ActionPanel panel = detailView;
		detailView.addText(0, ResourceManager.getString(81));

		panel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 5);
		return panel;
	}

	/**
	 * Rows use the record level as their id, the key getById reads in the detail menu. Pair 12, 8
	 * matches onEvent 8, menu 7. An empty backpack shows string 62.
	 */
	private ActionPanel createBackpackMenu() {
		ScrollMenu cityList = createMenuBase();
		PathFinder pathFinder;
		if (mapView != null && (pathFinder = mapView.sprite) != null) {
			ItemList equipment;
			int count;
			if ((count = (equipment = pathFinder.backpack).size()) > 0) {
				for (int i = 0; i < equipment.size(); i++) {
					Record record;
					if ((record = equipment.getAt(i)) != null) {
						String name = record.name;
						int points = record.quantity;
						cityList.addSummary(record.level, "<" + name + "> "
								+ points + " " + ResourceManager.getString(51),
								(byte) 12, (byte) 8, (byte) 0, (byte) 1,
								(byte) 0, (byte) 1);
					}
				}
			} else {
				cityList.addText(0, ResourceManager.getString(62));
			}
		}
		cityList.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 2);
		return cityList;
	}

	private ActionPanel createBackpackItemDetail() {
		ScrollMenu detailView = createMenuBase();
		int recordId;
		PathFinder pathFinder;
		ItemList itemList;
		Record record;
		if ((recordId = activePanel.selected) > 0 && mapView != null
				&& (pathFinder = mapView.sprite) != null
				&& (record = (itemList = pathFinder.backpack).getById(recordId)) != null) {
			String name = record.name;
			String description = record.description;
			detailView.addText(0, "<" + name + ">");
			detailView.addSummary(1, description, (byte) 0, (byte) 1,
					(byte) 0, (byte) 1, (byte) 0, (byte) 1);
		}
		// Back pair 7, 7 returns to the backpack, menu 6.
		detailView.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 7);
		return detailView;
	}

	/**
	 * Six slots, numbered 1 to 6, each with a label from strings 54 to 59, a row whose id is the
	 * slot number, and a spacer. A filled slot adds pair 12, 12 to its worn detail menu 13. Filled
	 * or not, pair 5, 10 opens the slot menu 9.
	 */
	private ActionPanel createEquipmentMenu() {
		ScrollMenu cellPanel = createMenuBase();
		PathFinder pathFinder;
		if (mapView != null && (pathFinder = mapView.sprite) != null) {
			StatsTable slots = pathFinder.worn;
			cellPanel.addText(0, ResourceManager.getString(54));
			Record slot1;
			if ((slot1 = slots.getEntry(1)) != null) {
				cellPanel.addSummary(1, "<" + slot1.name + ">", (byte) 12,
						(byte) 12, (byte) 5, (byte) 10, (byte) 0, (byte) 1);
			} else {
				cellPanel.addSummary(1, "<" + ResourceManager.getString(60)
						+ ">", (byte) 0, (byte) 1, (byte) 5, (byte) 10,
						(byte) 0, (byte) 1);
			}
			cellPanel.addText(0, "                 ");
			cellPanel.addText(0, ResourceManager.getString(55));
			Record slot2;
			if ((slot2 = slots.getEntry(2)) != null) {
				cellPanel.addSummary(2, "<" + slot2.name + ">", (byte) 12,
						(byte) 12, (byte) 5, (byte) 10, (byte) 0, (byte) 1);
			} else {
				cellPanel.addSummary(2, "<" + ResourceManager.getString(60)
						+ ">", (byte) 0, (byte) 1, (byte) 5, (byte) 10,
						(byte) 0, (byte) 1);
			}
			cellPanel.addText(0, "                 ");
			cellPanel.addText(0, ResourceManager.getString(56));
			Record slot3;
			if ((slot3 = slots.getEntry(3)) != null) {
				cellPanel.addSummary(3, "<" + slot3.name + ">", (byte) 12,
						(byte) 12, (byte) 5, (byte) 10, (byte) 0, (byte) 1);
			} else {
				cellPanel.addSummary(3, "<" + ResourceManager.getString(60)
						+ ">", (byte) 0, (byte) 1, (byte) 5, (byte) 10,
						(byte) 0, (byte) 1);
			}
			cellPanel.addText(0, "                 ");
			cellPanel.addText(0, ResourceManager.getString(57));
			Record slot4;
			if ((slot4 = slots.getEntry(4)) != null) {
				cellPanel.addSummary(4, "<" + slot4.name + ">", (byte) 12,
						(byte) 12, (byte) 5, (byte) 10, (byte) 0, (byte) 1);
			} else {
				cellPanel.addSummary(4, "<" + ResourceManager.getString(60)
						+ ">", (byte) 0, (byte) 1, (byte) 5, (byte) 10,
						(byte) 0, (byte) 1);
			}
			cellPanel.addText(0, "                 ");
			cellPanel.addText(0, ResourceManager.getString(58));
			Record slot5;
			if ((slot5 = slots.getEntry(5)) != null) {
				cellPanel.addSummary(5, "<" + slot5.name + ">", (byte) 12,
						(byte) 12, (byte) 5, (byte) 10, (byte) 0, (byte) 1);
			} else {
				cellPanel.addSummary(5, "<" + ResourceManager.getString(60)
						+ ">", (byte) 0, (byte) 1, (byte) 5, (byte) 10,
						(byte) 0, (byte) 1);
			}
			cellPanel.addText(0, "                 ");
			cellPanel.addText(0, ResourceManager.getString(59));
			Record slot6;
			if ((slot6 = slots.getEntry(6)) != null) {
				cellPanel.addSummary(6, "<" + slot6.name + ">", (byte) 12,
						(byte) 12, (byte) 5, (byte) 10, (byte) 0, (byte) 1);
			} else {
				cellPanel.addSummary(6, "<" + ResourceManager.getString(60)
						+ ">", (byte) 0, (byte) 1, (byte) 5, (byte) 10,
						(byte) 0, (byte) 1);
			}
		}
		cellPanel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 2);
		return cellPanel;
	}

	private ActionPanel createEquipSlotMenu() {
		ScrollMenu cellDetail = createMenuBase();
		int slotId = activePanel.selected;
		int found = 0;
		// Keeps the slot id so that createEquipRequestPanel can send it together with the chosen record
		// level.
		cellDetail.scrollY = slotId;
		if (mapView != null) {
			PathFinder pathFinder;
			if ((pathFinder = mapView.sprite).worn.hasEntry(slotId)) {
				// This remove row's id is the slot id minus 10, so it never collides with the
				// record levels used as ids for the equip rows below. createUnequipRequestPanel reverses
				// the offset.
				cellDetail.addSummary(slotId - 10, ResourceManager.getString(67),
						(byte) 0, (byte) 1, (byte) 5, (byte) 13, (byte) 0,
						(byte) 1);
			}
			if (pathFinder != null) {
				ItemList equipment = pathFinder.backpack;
				// Only backpack records that fit the slot are listed. Pair 12, 14 opens the detail
				// menu 17, and 5, 11 the equip request menu 10.
				for (int i = 0; i < equipment.size(); i++) {
					Record record;
					if ((record = equipment.getAt(i)) != null
							&& record.isKindOf(slotId)) {
						found++;
						String name = record.name;
						cellDetail.addSummary(record.level, name, (byte) 12,
								(byte) 14, (byte) 5, (byte) 11, (byte) 0,
								(byte) 1);
					}
				}
			}
		}
		// found counts only the equip rows, so an occupied slot with nothing fitting shows the
		// remove row together with string 61.
		if (found == 0) {
			cellDetail.addText(0, ResourceManager.getString(61));
		}
		cellDetail.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 9);
		return cellDetail;
	}

	private ActionPanel createEquipRequestPanel() {
		ScrollMenu upgradePanel = createMenuBase();
		int selected = activePanel.selected;
		// selected is the record level picked in createEquipSlotMenu. scrollY is the slot stored
		// there. Request type 6 carries both.
		int context = activePanel.scrollY;
		// Starts the state 10 timeout, which falls back to menu 12.
		lastActionTime = GameScreen.now;
		PathFinder pathFinder;
		if (mapView != null && (pathFinder = mapView.sprite) != null) {
			upgradePanel.addText(0, ResourceManager.getString(22));
			SaveRecord request;
			(request = new SaveRecord((byte) 6)).sourceId = selected;
			request.slot = context;
			listener.send(request);
		}
		upgradePanel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1,
				(byte) 0, (byte) 1);
		return upgradePanel;
	}

	/**
	 * Starts the state 70 timeout, which returns to menu 1 after 10 seconds.
	 */
	private ActionPanel createAttackedPanel() {
		ScrollMenu loadingPanel = createMenuBase();
		lastActionTime = GameScreen.now;
		loadingPanel.addText(0, ResourceManager.getString(131));
		loadingPanel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1,
				(byte) 0, (byte) 1);
		return loadingPanel;
	}

	private ActionPanel createUnequipRequestPanel() {
		ActionPanel gatherPanel = createMenuBase();
		// Adds back the 10 that createEquipSlotMenu subtracted from the remove row's id. Slot 3, for
		// example, gives row id -7, and the request goes out with slot 3.
		int slot = activePanel.selected + 10;
		// Starts the state 14 timeout. This builder sends without checking mapView and adds no
		// text row.
		lastActionTime = GameScreen.now;
		SaveRecord request;
		(request = new SaveRecord((byte) 7)).slot = slot;
		listener.send(request);
		gatherPanel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 0,
				(byte) 1);
		return gatherPanel;
	}

	/**
	 * Menus 11, 12, 15 and 16 differ only in their string. Back pair 7, 9 returns to the equipment
	 * menu 8.
	 */
	private ActionPanel createEquippedPanel() {
		ScrollMenu trainPanel = createMenuBase();
		ActionPanel panel = trainPanel;
		trainPanel.addText(0, ResourceManager.getString(64));

		panel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 9);
		return panel;
	}

	private ActionPanel createEquipFailedPanel() {
		ScrollMenu repairPanel = createMenuBase();
		ActionPanel panel = repairPanel;
		repairPanel.addText(0, ResourceManager.getString(63));

		panel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 9);
		return panel;
	}

	private ActionPanel createUnequippedPanel() {
		ScrollMenu defensePanel = createMenuBase();
		ActionPanel panel = defensePanel;
		defensePanel.addText(0, ResourceManager.getString(65));

		panel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 9);
		return panel;
	}

	private ActionPanel createUnequipFailedPanel() {
		ScrollMenu workPanel = createMenuBase();
		ActionPanel panel = workPanel;
		workPanel.addText(0, ResourceManager.getString(66));

		panel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 9);
		return panel;
	}

	private ActionPanel createWornItemDetail() {
		ScrollMenu levelPanel = createMenuBase();
		int slotId;
		PathFinder pathFinder;
		StatsTable slots;
		Record record;
		// Reached from a filled slot in menu 8, whose row id is the slot number that picks the
		// worn record.
		if ((slotId = activePanel.selected) > 0 && mapView != null
				&& (pathFinder = mapView.sprite) != null
				&& (record = (slots = pathFinder.worn).getEntry(slotId)) != null) {
			String name = record.name;
			String description = record.description;
			levelPanel.addText(0, "<" + name + "> ");
			levelPanel.addSummary(1, description, (byte) 0, (byte) 1, (byte) 0,
					(byte) 1, (byte) 7, (byte) 9);
		}
		levelPanel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 9);
		return levelPanel;
	}

	private ActionPanel createFittingItemDetail() {
		ScrollMenu rankingPanel = createMenuBase();
		int recordId = activePanel.selected;
		int context = activePanel.scrollY;
		// Copies the slot id forward in scrollY. The description row's id is that slot, so
		// returning through pair 7, 10 to onEvent 10 rebuilds menu 9 for the same slot.
		rankingPanel.scrollY = context;
		PathFinder pathFinder;
		ItemList equipment;
		Record record;
		if (recordId > 0 && mapView != null
				&& (pathFinder = mapView.sprite) != null
				&& (record = (equipment = pathFinder.backpack).getById(recordId)) != null) {
			String name = record.name;
			String description = record.description;
			rankingPanel.addText(0, "<" + name + ">");
			rankingPanel.addSummary(context, description, (byte) 0, (byte) 1,
					(byte) 0, (byte) 1, (byte) 0, (byte) 1);
		}
		rankingPanel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 10);
		return rankingPanel;
	}

	private ActionPanel createGoodsMenu() {
		ScrollMenu alliancePanel = createMenuBase();
		Level trader;
		// The two rows appear only next to a town: pair 5, 16 opens the buy list 19, and 5, 19 the
		// sell list 24.
		if (mapView != null && (trader = mapView.getNearbyTown()) != null) {
			alliancePanel.addSummary(1, ResourceManager.getString(71), (byte) 0,
					(byte) 1, (byte) 5, (byte) 16, (byte) 0, (byte) 1);
			alliancePanel.addSummary(2, ResourceManager.getString(72), (byte) 0,
					(byte) 1, (byte) 5, (byte) 19, (byte) 0, (byte) 1);
		}
		alliancePanel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 3);
		return alliancePanel;
	}

	/**
	 * Pair 12, 17 opens the item detail 20, and 5, 18 the buy request 21. Back pair 7, 15 returns
	 * to menu 18. Each entry's upper bound is the number of units affordable.
	 */
	private ActionPanel createGoodsBuyMenu() {
		ScrollMenu recordPanel = createMenuBase();
		if (mapView != null) {
			PathFinder pathFinder = mapView.sprite;
			Level trader;
			if ((trader = mapView.getNearbyTown()) != null) {
				ItemList goods;
				int goodsCount = (goods = trader.items).size();
				recordPanel.addText(-100, ResourceManager.getString(71) + ":");
				if (goodsCount > 0) {
					for (int i = 0; i < goods.size(); i++) {
						Record record;
						if ((record = goods.getAt(i)) != null) {
							String name = record.name;
							int price = record.price;
							int recordId = record.level;
							recordPanel.addText(-100, "< " + name + " > ");
							// Integer division gives the number of units affordable, and buying is
							// enabled only when at least 1 is affordable. Gold 250 at price 60,
							// for example, gives 4.
							int affordable;
							int canBuy = (affordable = pathFinder.gold
									/ record.price) > 0 ? 1 : 0;
							recordPanel.addEntry(recordId, price + " "
									+ ResourceManager.getString(69), canBuy,
									canBuy, affordable, (byte) 12, (byte) 17,
									(byte) 5, (byte) 18, (byte) 0, (byte) 1);
						}
					}
				} else {
					recordPanel.addText(0, ResourceManager.getString(68));
				}
			}
		}
		recordPanel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 15);
		return recordPanel;
	}

	private ActionPanel createGoodsBuyItemDetail() {
		ScrollMenu chatPanel = createMenuBase();
		int recordId = activePanel.selected;
		Level trader;
		ItemList goods;
		Record record;
		// Looks the record up in the town's goods by the level picked in menu 19. Back pair 7, 16
		// returns there.
		if (mapView != null && (trader = mapView.getNearbyTown()) != null
				&& (record = (goods = trader.items).getById(recordId)) != null) {
			String name = record.name;
			String description = record.description;
			chatPanel.addText(0, "<" + name + ">");
			chatPanel.addSummary(record.level, description, (byte) 0, (byte) 1,
					(byte) 0, (byte) 1, (byte) 7, (byte) 16);
		}
		chatPanel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 16);
		return chatPanel;
	}

	private ActionPanel createGoodsBuyRequestPanel() {
		ScrollMenu playerPanel = createMenuBase();
		int selected = activePanel.selected;
		ChoiceItem entry;
		int amount = (entry = (ChoiceItem) activePanel.findSlot(selected)) == null ? 1
				: entry.value;
		// Starts the state 21 timeout. Request 9 carries the record level as sourceId, the town id
		// as posX and the amount as posY, which is 1 if the row has no entry.
		lastActionTime = GameScreen.now;
		MovingActor trader;
		if (mapView != null && (trader = mapView.getNearbyTown()) != null) {
			playerPanel.addText(0, ResourceManager.getString(22));
			SaveRecord request;
			(request = new SaveRecord((byte) 9)).sourceId = selected;
			request.posX = trader.getId();
			request.posY = amount;
			listener.send(request);
		}
		playerPanel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 0,
				(byte) 1);
		return playerPanel;
	}

	/**
	 * Menus 22 and 23 return to the buy list through pair 7, 16.
	 */
	private ActionPanel createGoodsBuyFailedPanel() {
		ScrollMenu newsPanel = createMenuBase();
		ActionPanel panel = newsPanel;
		newsPanel.addText(0, ResourceManager.getString(70));

		panel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 16);
		return panel;
	}

	private ActionPanel createGoodsBoughtPanel() {
		ScrollMenu tradePanel = createMenuBase();
		ActionPanel panel = tradePanel;
		tradePanel.addText(0, ResourceManager.getString(73));

		panel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 16);
		return panel;
	}

	/**
	 * Lists only backpack records whose level the town also trades. Pair 12, 20 opens the detail
	 * menu 25, and 5, 21 the sell request 26.
	 */
	private ActionPanel createGoodsSellMenu() {
		ScrollMenu targetPanel = createMenuBase();
		if (mapView != null) {
			PathFinder pathFinder = mapView.sprite;
			Level trader;
			if ((trader = mapView.getNearbyTown()) != null) {
				ItemList equipment = pathFinder.backpack;
				ItemList goods = trader.items;
				targetPanel.addText(-100, ResourceManager.getString(72) + ":");
				if (goods.size() > 0 && equipment.size() > 0) {
					int found = 0;
					for (int i = 0; i < equipment.size(); i++) {
						Record record = equipment.getAt(i);
						Record offer = goods.getById(record.level);
						// A record counts only when the town has an offer at its level. The sell
						// price comes from that offer, so a town price of 60 gives 45, and 5 gives
						// 3 after integer division.
						if (record != null && offer != null) {
							found++;
							String name = record.name;
							// sell price is 75% of the trader's price
							int sellPrice = offer.price * 75 / 100;
							int recordId = record.level;
							int points;
							int canSell = (points = record.quantity) > 0 ? 1 : 0;
							targetPanel.addText(-100, "<" + name + "> "
									+ points + " "
									+ ResourceManager.getString(51));
							targetPanel.addEntry(recordId, sellPrice + " "
									+ ResourceManager.getString(69), canSell,
									canSell, points, (byte) 12, (byte) 20,
									(byte) 5, (byte) 21, (byte) 0, (byte) 1);
						}
					}
					if (found == 0) {
						targetPanel.addText(0, ResourceManager.getString(68));
					}
				} else {
					targetPanel.addText(0, ResourceManager.getString(68));
				}
			}
		}
		targetPanel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 15);
		return targetPanel;
	}

	private ActionPanel createGoodsSellItemDetail() {
		ScrollMenu unlockPanel = createMenuBase();
		int recordId = activePanel.selected;
		Level trader;
		ItemList goods;
		Record record;
		// The description comes from the town's goods, not the backpack. Back pair 7, 19 returns
		// to menu 24.
		if (mapView != null && (trader = mapView.getNearbyTown()) != null
				&& (record = (goods = trader.items).getById(recordId)) != null) {
			String name = record.name;
			String description = record.description;
			unlockPanel.addText(0, "<" + name + ">");
			unlockPanel.addSummary(record.level, description, (byte) 0,
					(byte) 1, (byte) 0, (byte) 1, (byte) 7, (byte) 19);
		}
		unlockPanel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 19);
		return unlockPanel;
	}

	private ActionPanel createGoodsSellRequestPanel() {
		ScrollMenu statsPanel = createMenuBase();
		int selected = activePanel.selected;
		ChoiceItem entry;
		int amount = (entry = (ChoiceItem) activePanel.findSlot(selected)) == null ? 1
				: entry.value;
		// Starts the state 26 timeout. Request 10 has the same fields as request 9.
		lastActionTime = GameScreen.now;
		MovingActor trader;
		if (mapView != null && (trader = mapView.getNearbyTown()) != null) {
			statsPanel.addText(0, ResourceManager.getString(22));
			SaveRecord request;
			(request = new SaveRecord((byte) 10)).sourceId = selected;
			request.posX = trader.getId();
			request.posY = amount;
			listener.send(request);
		}
		statsPanel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 0,
				(byte) 1);
		return statsPanel;
	}

	/**
	 * Menus 27 and 28 return to the sell list through pair 7, 19.
	 */
	private ActionPanel createGoodsSellFailedPanel() {
		ScrollMenu alertPanel = createMenuBase();
		ActionPanel panel = alertPanel;
		alertPanel.addText(0, ResourceManager.getString(75));

		panel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 19);
		return panel;
	}

	private ActionPanel createGoodsSoldPanel() {
		ScrollMenu reportPanel = createMenuBase();
		ActionPanel panel = reportPanel;
		reportPanel.addText(0, ResourceManager.getString(74));

		panel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 19);
		return panel;
	}

	private ActionPanel createTavernMenu() {
		ScrollMenu marketPanel = createMenuBase();
		Level trader;
		// The single row, shown only near a town, carries pair 5, 23, matching onEvent 23 and the
		// hire list 30.
		if (mapView != null && (trader = mapView.getNearbyTown()) != null) {
			marketPanel.addSummary(1, ResourceManager.getString(76), (byte) 0,
					(byte) 1, (byte) 5, (byte) 23, (byte) 0, (byte) 1);
		}
		marketPanel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 3);
		return marketPanel;
	}

	/**
	 * Pair 12, 24 opens the recruit detail 31, and 5, 25 the hire request 32. Back pair 7, 22
	 * returns to menu 29.
	 */
	private ActionPanel createTavernHireMenu() {
		ScrollMenu armyPanel = createMenuBase();
		if (mapView != null) {
			PathFinder pathFinder = mapView.sprite;
			Level trader;
			if ((trader = mapView.getNearbyTown()) != null) {
				EntityList offers = trader.warriors;
				armyPanel.addText(-100, ResourceManager.getString(76) + ":");
				if (offers.size() > 0) {
					for (int i = 0; i < offers.size(); i++) {
						Unit2 item;
						if ((item = offers.getAt(i)) != null) {
							String name = item.getText();
							int price = item.cost;
							int itemId = item.getId();
							armyPanel.addText(-100, "<" + name + "> ");
							// Integer division gives the number of units affordable. Gold 250 at
							// price 60 gives 4.
							int affordable;
							int canBuy = (affordable = pathFinder.gold
									/ item.cost) > 0 ? 1 : 0;
							armyPanel.addEntry(itemId, price + " "
									+ ResourceManager.getString(69), canBuy,
									canBuy, affordable, (byte) 12, (byte) 24,
									(byte) 5, (byte) 25, (byte) 0, (byte) 1);
						}
					}
				} else {
					armyPanel.addText(0, ResourceManager.getString(68));
				}
			}
		}
		armyPanel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 22);
		return armyPanel;
	}

	private ActionPanel createRecruitDetail() {
		ScrollMenu detailView = createMenuBase();
		int spriteId;
		Level trader;
		EntityList offers;
		Unit2 item;
		// Same rows as the troops detail, but without the hero's bonuses. Back pair 7, 23 returns
		// to the hire list 30.
		if ((spriteId = activePanel.selected) > 0 && mapView != null
				&& (trader = mapView.getNearbyTown()) != null
				&& (item = (offers = trader.warriors).findById(spriteId)) != null) {
			String name = item.getText();
			int itemId = item.getId();
			detailView.addText(0, "<" + name + ">");
			StageData stats;
			if ((stats = item.profile) != null) {
				int buildTime = stats.life;
				int energyCost = stats.damage;
				int capacity = stats.level;
				int strength = stats.attack;
				int speed = stats.defense;
				detailView.addIcon(itemId, ((AnimatedSprite) item).sheetId, 3);
				detailView.addText(1, ResourceManager.getString(53) + buildTime);
				detailView.addText(2, ResourceManager.getString(52) + energyCost);
				detailView.addText(3, ResourceManager.getString(44) + capacity);
				detailView.addText(4, ResourceManager.getString(46) + strength);
				detailView.addText(5, ResourceManager.getString(47) + speed);
			}
		}
		detailView.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 23);
		return detailView;
	}

	private ActionPanel createHireRequestPanel() {
		ScrollMenu queueView = createMenuBase();
		int selected = activePanel.selected;
		ChoiceItem entry;
		int amount = (entry = (ChoiceItem) activePanel.findSlot(selected)) == null ? 1
				: entry.value;
		// Starts the state 32 timeout. The request carries the selected id as groupId and the
		// chosen amount.
		lastActionTime = GameScreen.now;
		MovingActor trader;
		if (mapView != null && (trader = mapView.getNearbyTown()) != null) {
			queueView.addText(0, ResourceManager.getString(22));
			SaveRecord request;
			(request = new SaveRecord((byte) 11)).groupId = selected;
			request.posX = trader.getId();
			request.posY = amount;
			listener.send(request);
		}
		queueView.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 0,
				(byte) 1);
		return queueView;
	}

	/**
	 * Menus 33 and 34 return to the hire list through pair 7, 23.
	 */
	private ActionPanel createHireFailedPanel() {
		ScrollMenu detailView = createMenuBase();
		ActionPanel panel = detailView;
		detailView.addText(0, ResourceManager.getString(78));

		panel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 23);
		return panel;
	}

	private ActionPanel createHiredPanel() {
		ScrollMenu detailView = createMenuBase();
		ActionPanel panel = detailView;
		detailView.addText(0, ResourceManager.getString(77));

		panel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 23);
		return panel;
	}

	private ActionPanel createShipyardMenu() {
		ScrollMenu messagesPanel = createMenuBase();
		Level trader;
		// Near a town, pair 5, 42 opens the ship list 47, and 5, 45 the ship sale list 52.
		if (mapView != null && (trader = mapView.getNearbyTown()) != null) {
			messagesPanel.addSummary(1, ResourceManager.getString(102),
					(byte) 0, (byte) 1, (byte) 5, (byte) 42, (byte) 0, (byte) 1);
			messagesPanel.addSummary(2, ResourceManager.getString(103),
					(byte) 0, (byte) 1, (byte) 5, (byte) 45, (byte) 0, (byte) 1);
		}
		messagesPanel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1,
				(byte) 7, (byte) 3);
		return messagesPanel;
	}

	/**
	 * Ships are keyed by level. Each entry's upper bound is gold divided by price, so 1000 gold at
	 * 300 gives 3. Pair 12, 43 opens the detail menu 48, and 5, 44 the request menu 49.
	 */
	private ActionPanel createShipyardBuyMenu() {
		ScrollMenu detailView = createMenuBase();
		if (mapView != null) {
			PathFinder pathFinder = mapView.sprite;
			Level trader;
			if ((trader = mapView.getNearbyTown()) != null) {
				UnitList stock;
				int stockCount = (stock = trader.ships).size();
				detailView.addText(-100, ResourceManager.getString(102) + ":");
				if (stockCount > 0) {
					for (int i = 0; i < stock.size(); i++) {
						Player gear;
						if ((gear = stock.getUnit(i)) != null) {
							String name = gear.title;
							int price = gear.price;
							int gearId = gear.level;
							detailView.addText(-100, "<" + name + "> ");
							int affordable;
							int canBuy = (affordable = pathFinder.gold
									/ gear.price) > 0 ? 1 : 0;
							detailView.addEntry(gearId, price + " "
									+ ResourceManager.getString(69), canBuy,
									canBuy, affordable, (byte) 12, (byte) 43,
									(byte) 5, (byte) 44, (byte) 0, (byte) 1);
						}
					}
				} else {
					detailView.addText(0, ResourceManager.getString(68));
				}
			}
		}
		detailView.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 41);
		return detailView;
	}

	private ActionPanel createShipBuyRequestPanel() {
		ScrollMenu collectPanel = createMenuBase();
		int selected = activePanel.selected;
		ChoiceItem entry;
		int amount = (entry = (ChoiceItem) activePanel.findSlot(selected)) == null ? 1
				: entry.value;
		// Starts the state 49 timeout. Request 20 puts the ship level in targetId.
		lastActionTime = GameScreen.now;
		MovingActor trader;
		if (mapView != null && (trader = mapView.getNearbyTown()) != null) {
			collectPanel.addText(0, ResourceManager.getString(22));
			SaveRecord request;
			(request = new SaveRecord((byte) 20)).targetId = selected;
			request.posX = trader.getId();
			request.posY = amount;
			listener.send(request);
		}
		collectPanel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 0,
				(byte) 1);
		return collectPanel;
	}

	private ActionPanel createShipBuyDetail() {
		ScrollMenu compareView = createMenuBase();
		int gearId = activePanel.selected;
		Level trader;
		UnitList stock;
		Player gear;
		// Rows 1 to 7 show the town ship's stats under strings 53, 52, 44 and 46 to 49. Back pair
		// 7, 42 returns to menu 47.
		if (mapView != null && (trader = mapView.getNearbyTown()) != null
				&& (gear = (stock = trader.ships).getMountedUnit(gearId)) != null) {
			String name = gear.title;
			compareView.addText(0, "<" + name + ">");
			StageData stats;
			if ((stats = gear.stats) != null) {
				int buildTime = stats.life;
				int energyCost = stats.damage;
				int capacity = stats.level;
				int attack = stats.attack;
				int defense = stats.defense;
				int agility = stats.navigation;
				int range = stats.artillery;
				compareView.addSummary(1, ResourceManager.getString(53)
						+ buildTime, (byte) 0, (byte) 1, (byte) 0, (byte) 1,
						(byte) 0, (byte) 1);
				compareView.addSummary(2, ResourceManager.getString(52)
						+ energyCost, (byte) 0, (byte) 1, (byte) 0, (byte) 1,
						(byte) 0, (byte) 1);
				compareView.addSummary(3, ResourceManager.getString(44)
						+ capacity, (byte) 0, (byte) 1, (byte) 0, (byte) 1,
						(byte) 0, (byte) 1);
				compareView.addSummary(4, ResourceManager.getString(46)
						+ attack, (byte) 0, (byte) 1, (byte) 0, (byte) 1,
						(byte) 0, (byte) 1);
				compareView.addSummary(5, ResourceManager.getString(47)
						+ defense, (byte) 0, (byte) 1, (byte) 0, (byte) 1,
						(byte) 0, (byte) 1);
				compareView.addSummary(6, ResourceManager.getString(48)
						+ agility, (byte) 0, (byte) 1, (byte) 0, (byte) 1,
						(byte) 0, (byte) 1);
				compareView.addSummary(7, ResourceManager.getString(49)
						+ range, (byte) 0, (byte) 1, (byte) 0, (byte) 1,
						(byte) 0, (byte) 1);
			}
		}
		compareView.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 42);
		return compareView;
	}

	/**
	 * Menus 50 and 51 return to the ship list through pair 7, 42.
	 */
	private ActionPanel createShipBuyFailedPanel() {
		ScrollMenu summaryView = createMenuBase();
		ActionPanel panel = summaryView;
		summaryView.addText(0, ResourceManager.getString(104));

		panel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 42);
		return panel;
	}

	private ActionPanel createShipBoughtPanel() {
		ScrollMenu minerPanel = createMenuBase();
		ActionPanel panel = minerPanel;
		minerPanel.addText(0, ResourceManager.getString(105));

		panel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 42);
		return panel;
	}

	/**
	 * Lists the hero's own ships that the town also trades, at 75 percent of the town's price, so
	 * 300 gives 225. Pair 12, 46 opens the detail menu 53, and 5, 47 the request menu 54.
	 */
	private ActionPanel createShipyardSellMenu() {
		ScrollMenu exitPanel = createMenuBase();
		if (mapView != null) {
			PathFinder pathFinder = mapView.sprite;
			Level trader;
			if ((trader = mapView.getNearbyTown()) != null) {
				UnitList ownGear = pathFinder.units;
				UnitList stock = trader.ships;
				exitPanel.addText(-100, ResourceManager.getString(103) + ":");
				if (stock.size() > 0 && ownGear.size() > 0) {
					int found = 0;
					for (int i = 0; i < ownGear.size(); i++) {
						Player gear = ownGear.getUnit(i);
						Player offer = stock.getMountedUnit(gear.level);
						if (gear != null && offer != null) {
							found++;
							String name = gear.title;
							// sell price is 75% of the trader's price
							int sellPrice = offer.price * 75 / 100;
							int gearId = gear.level;
							int count;
							int canSell = (count = gear.count) > 0 ? 1 : 0;
							exitPanel.addText(-100, "<" + name + "> " + count
									+ " " + ResourceManager.getString(51));
							exitPanel.addEntry(gearId, sellPrice + " "
									+ ResourceManager.getString(69), canSell,
									canSell, count, (byte) 12, (byte) 46,
									(byte) 5, (byte) 47, (byte) 0, (byte) 1);
						}
					}
					if (found == 0) {
						exitPanel.addText(0, ResourceManager.getString(68));
					}
				} else {
					exitPanel.addText(0, ResourceManager.getString(68));
				}
			}
		}
		exitPanel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 41);
		return exitPanel;
	}

	private ActionPanel createShipSellDetail() {
		ScrollMenu quitPanel = createMenuBase();
		int gearId = activePanel.selected;
		Level trader;
		UnitList stock;
		Player gear;
		// Shows the town's version of the ship picked in menu 52. Back pair 7, 45 returns there.
		if (mapView != null && (trader = mapView.getNearbyTown()) != null
				&& (gear = (stock = trader.ships).getMountedUnit(gearId)) != null) {
			String name = gear.title;
			quitPanel.addText(0, "<" + name + ">");
			StageData stats;
			if ((stats = gear.stats) != null) {
				int buildTime = stats.life;
				int energyCost = stats.damage;
				int capacity = stats.level;
				int attack = stats.attack;
				int defense = stats.defense;
				int agility = stats.navigation;
				int range = stats.artillery;
				quitPanel.addSummary(1, ResourceManager.getString(53)
						+ buildTime, (byte) 0, (byte) 1, (byte) 0, (byte) 1,
						(byte) 0, (byte) 1);
				quitPanel.addSummary(2, ResourceManager.getString(52)
						+ energyCost, (byte) 0, (byte) 1, (byte) 0, (byte) 1,
						(byte) 0, (byte) 1);
				quitPanel.addSummary(3, ResourceManager.getString(44)
						+ capacity, (byte) 0, (byte) 1, (byte) 0, (byte) 1,
						(byte) 0, (byte) 1);
				quitPanel.addSummary(4, ResourceManager.getString(46)
						+ attack, (byte) 0, (byte) 1, (byte) 0, (byte) 1,
						(byte) 0, (byte) 1);
				quitPanel.addSummary(5, ResourceManager.getString(47)
						+ defense, (byte) 0, (byte) 1, (byte) 0, (byte) 1,
						(byte) 0, (byte) 1);
				quitPanel.addSummary(6, ResourceManager.getString(48)
						+ agility, (byte) 0, (byte) 1, (byte) 0, (byte) 1,
						(byte) 0, (byte) 1);
				quitPanel.addSummary(7, ResourceManager.getString(49)
						+ range, (byte) 0, (byte) 1, (byte) 0, (byte) 1,
						(byte) 0, (byte) 1);
			}
		}
		quitPanel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 45);
		return quitPanel;
	}

	private ActionPanel createShipSellRequestPanel() {
		ScrollMenu clockPanel = createMenuBase();
		int selected = activePanel.selected;
		ChoiceItem entry;
		int amount = (entry = (ChoiceItem) activePanel.findSlot(selected)) == null ? 1
				: entry.value;
		// Starts the state 54 timeout. Request 21 carries the same fields as request 20.
		lastActionTime = GameScreen.now;
		MovingActor trader;
		if (mapView != null && (trader = mapView.getNearbyTown()) != null) {
			clockPanel.addText(0, ResourceManager.getString(22));
			SaveRecord request;
			(request = new SaveRecord((byte) 21)).targetId = selected;
			request.posX = trader.getId();
			request.posY = amount;
			listener.send(request);
		}
		clockPanel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 0,
				(byte) 1);
		return clockPanel;
	}

	/**
	 * Menus 55 and 56 return to the sell list through pair 7, 45.
	 */
	private ActionPanel createShipSellFailedPanel() {
		ScrollMenu cancelPanel = createMenuBase();
		ActionPanel panel = cancelPanel;
		cancelPanel.addText(0, ResourceManager.getString(107));

		panel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 45);
		return panel;
	}

	private ActionPanel createShipSoldPanel() {
		ScrollMenu okPanel = createMenuBase();
		ActionPanel panel = okPanel;
		okPanel.addText(0, ResourceManager.getString(106));

		panel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 45);
		return panel;
	}

	private ActionPanel createWhereAmIPanel() {
		ScrollMenu listPanel = createMenuBase();
		MovingActor actor;
		// Shows the place name and the hero's tile as two degree and minute pairs, y first.
		if (mapView != null && (actor = mapView.sprite) != null) {
			int tileX = actor.tile.x;
			int tileY = actor.tile.y;
			String placeName = mapView.describeTile(tileX, tileY);
			// convert tile coordinates to degrees and minutes
			int degreesX = tileX / 60;
			// Each coordinate splits into whole sixties and a remainder, and a fixed offset is
			// added to the sixties. x 130 gives 2 and 10, shown as 61 and 10. y 75 gives 1 and 15,
			// shown as 14 and 15.
			int minutesX = tileX - degreesX * 60;
			degreesX += 59;
			int degreesY = tileY / 60;
			int minutesY = tileY - degreesY * 60;
			degreesY += 13;
			listPanel.addText(1, "<" + placeName + ">");
			listPanel.addText(1, ResourceManager.getString(109));
			listPanel.addText(2, degreesY + ResourceManager.getString(110)
					+ minutesY + ResourceManager.getString(111));
			listPanel.addText(3, ResourceManager.getString(112));
			listPanel.addText(4, degreesX + ResourceManager.getString(110)
					+ minutesX + ResourceManager.getString(111));
			listPanel.addText(5, ResourceManager.getString(113));
		}
		listPanel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 2);
		return listPanel;
	}

	private ActionPanel createRumoursMenu() {
		ScrollMenu splashPanel = createMenuBase();
		if (mapView != null) {
			PathFinder pathFinder = mapView.sprite;
			Level trader;
			// Pair 12, 56 opens the rumour detail 64. Back pair 7, 3 goes to menu 1.
			if ((trader = mapView.getNearbyTown()) != null) {
				ItemTable quests;
				int questCount = (quests = trader.quests).size();
				splashPanel.addText(-100, ResourceManager.getString(121) + ":");
				if (questCount > 0) {
					int shown = 0;
					for (int i = 0; i < quests.size(); i++) {
						ResourceEntry quest;
						if ((quest = quests.getAt(i)) != null) {
							String name = quest.name;
							int questId = quest.id;
							int minLevel = quest.minLevel;
							// Lists only quests whose minLevel is at most data.level. If every quest
							// is filtered out, the empty text is shown.
							if (pathFinder.data.level >= minLevel) {
								splashPanel.addSummary(questId, name, (byte) 0,
										(byte) 1, (byte) 12, (byte) 56,
										(byte) 7, (byte) 3);
								shown++;
							}
						}
					}
					if (shown == 0) {
						splashPanel.addText(0, ResourceManager.getString(122));
					}
				} else {
					splashPanel.addText(0, ResourceManager.getString(122));
				}
			}
		}
		splashPanel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 3);
		return splashPanel;
	}

	private ActionPanel createRumourDetail() {
		ScrollMenu detailPanel = createMenuBase();
		int questId = activePanel.selected;
		Level trader;
		ItemTable quests;
		ResourceEntry quest;
		// The row's pair 18, 57 matches onEvent 57, the request menu 65. Back pair 7, 55 returns
		// to the rumour list 63.
		if (mapView != null && (trader = mapView.getNearbyTown()) != null
				&& (quest = (quests = trader.quests).getByKey(questId)) != null) {
			String description = quest.description;
			detailPanel.addSummary(quest.id, "" + description + "...", (byte) 0,
					(byte) 1, (byte) 18, (byte) 57, (byte) 7, (byte) 55);
		}
		detailPanel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 55);
		return detailPanel;
	}

	private ActionPanel createRememberRumourRequestPanel() {
		ScrollMenu specialPanel = createMenuBase();
		int questId = activePanel.selected;
		// Starts the state 65 timeout. The quest id comes from the row picked in
		// createRumourDetail.
		lastActionTime = GameScreen.now;
		MovingActor trader;
		if (mapView != null && (trader = mapView.getNearbyTown()) != null) {
			specialPanel.addText(0, ResourceManager.getString(22));
			SaveRecord request;
			(request = new SaveRecord((byte) 29)).sub = questId;
			request.posX = trader.getId();
			listener.send(request);
		}
		specialPanel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 0,
				(byte) 1);
		return specialPanel;
	}

	/**
	 * Menus 66 and 67 return to the rumour list through pair 7, 55.
	 */
	private ActionPanel createRumourRememberedPanel() {
		ScrollMenu backPanel = createMenuBase();
		ActionPanel panel = backPanel;
		backPanel.addText(0, ResourceManager.getString(124));

		panel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 55);
		return panel;
	}

	private ActionPanel createRumourIgnoredPanel() {
		ScrollMenu nextPanel = createMenuBase();
		ActionPanel panel = nextPanel;
		nextPanel.addText(0, ResourceManager.getString(123));

		panel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 55);
		return panel;
	}

	private ActionPanel createMyRumoursMenu() {
		ScrollMenu selectPanel = createMenuBase();
		PathFinder pathFinder;
		// Lists the hero's remembered quests. Pair 12, 61 opens the detail menu 69, and back pair
		// 7, 2 returns to the main menu. An empty list shows string 126.
		if (mapView != null && (pathFinder = mapView.sprite) != null) {
			ItemTable quests;
			int questCount;
			if ((questCount = (quests = pathFinder.quests).size()) > 0) {
				for (int i = 0; i < quests.size(); i++) {
					ResourceEntry quest;
					if ((quest = quests.getAt(i)) != null) {
						selectPanel.addSummary(quest.id, "<" + quest.name + ">",
								(byte) 12, (byte) 61, (byte) 0, (byte) 1,
								(byte) 7, (byte) 2);
					}
				}
			} else {
				selectPanel.addText(0, ResourceManager.getString(126));
			}
		}
		selectPanel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 2);
		return selectPanel;
	}

	private ActionPanel createMyRumourDetail() {
		ScrollMenu infoPanel = createMenuBase();
		int questId = this.activePanel.selected;
		PathFinder pathFinder;
		ItemTable quests;
		ResourceEntry quest;
		// Looks the quest up by key in the hero's list. Both pairs 7, 60 lead back to menu 68.
		if (mapView != null && (pathFinder = mapView.sprite) != null
				&& (quest = (quests = pathFinder.quests).getByKey(questId)) != null) {
			String description = quest.description;
			infoPanel.addSummary(quest.id, "" + description + "...", (byte) 0,
					(byte) 1, (byte) 0, (byte) 1, (byte) 7, (byte) 60);
		}
		infoPanel.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 7,
				(byte) 60);
		return infoPanel;
	}

	/**
	 * Builds the text input menu 71. Its pair 19, 63 matches onEvent 63, which sends the typed
	 * text, and 7, 3 returns to menu 1. Reply 61 appends rows to this menu.
	 */
	private ActionPanel createChatPanel() {
		MenuPanel inputPanel = new MenuPanel(this, 1, width, height - 20, 0,
				0xFFFFFF, 0, 0xFFFFFF, true);
		ActionPanel panel = inputPanel;
		inputPanel.setText("", 30, (byte) 0, (byte) 1, (byte) 0, (byte) 1,
				(byte) 0, (byte) 1);
		panel.setModes((byte) 3, (byte) 1, (byte) 19, (byte) 63, (byte) 7,
				(byte) 3);
		// Runs after onEventEnd has switched text input off, so input stays on while this menu is
		// shown.
		super.setTextInput(true, true);
		return panel;
	}
}
