/*
 * Drives the pre-game screens: splash images, the main menu, login and registration forms, a
 * nation choice, authors, a quit prompt, and the wait and result messages. onEvent maps an event
 * id to a new state and a layout, and onEventEnd builds the panel for that layout and replaces the
 * current one. tick forwards keys to the panel. In the two waiting states it sends the request
 * once, blinks the wait text and times out, while onMessage turns the server's reply into a result
 * message. Both waits end in state 8, after which late replies and timeouts are ignored.
 */
package unnamed;

import game.Pirates;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoginScreen extends GameScreen
{

  public NetConnection connection;
  /**
   * Current step: 6 waits for a login reply, 7 for a registration reply, and 8 shows a result;
   * other values are set by onEvent for the menu screens.
   */
  public int           state;
  public long          stateStartTime;
  public long          lastTickTime;
  public ActionPanel   panel;
  public Image         background       = null;
  /**
   * Chosen entry of the nation menu, copied when the registration form replaces it and sent as the
   * request flags.
   */
  public int           selectedSlot     = 0;


  public String        username;

  public String        password;

  /**
   * Guards each wait so its request is sent only once; onEvent clears it when a wait starts.
   */
  public boolean       requestSent;



  public LoginScreen(GameView canvas, NetConnection connection)
  {
    super(canvas);

    this.connection = connection;
    stateStartTime = 0;
    lastTickTime = 0;
    panel = null;
    setBackground(30);
  }



  /**
   * Event 9 starts the splash sequence. Each splash's event leads to the next (10, then 14, then
   * 6), and the blank panel's event 4 opens the main menu.
   */
  public final void enter()
  {
    super.init();

    onEvent((byte) 9);
  }



  /**
   * Event 4 skips the splashes and opens the main menu.
   */
  public final void resume()
  {
    super.init();

    onEvent((byte) 4);
  }



private void setBackground(int imageId)
{
  background = ResourceManager.getImage(imageId);
}



private ActionPanel buildPanel(byte layoutType)
{
  switch (layoutType) {
    case 1:
      return buildMainMenu();
    case 2:
      return buildLoginForm();
    case 7:
      return buildNationMenu();
    case 3:
      return buildRegisterForm();
    case 10:
      return buildAuthorsPanel();
    case 4:
      return buildWaitPanel();
    case 6:
      return buildBlankPanel();
    case 8:
      return buildFirstSplash();
    case 9:
      return buildSecondSplash();
    case 12:
      return buildThirdSplash();
    case 11:
      return buildQuitPanel();
    case 5:
      return buildMessagePanel();
  }

  return null;
}



public final void tick()
{
  int pressed = consumePressed();
  int typed = consumeTyped();

  boolean isKey = !isRepeat(pressed, typed);

  if (panel != null) {
    panel.onKey(pressed, typed, isKey);
  }
  switch (state)
  {
    case 6:
      // Waits a little over 100 ms after the wait starts before sending: with stateStartTime 1000,
      // the request goes out on the first tick after now reaches 1101.
      if ((stateStartTime + 100L < now) && (!requestSent))
      {
        requestSent = true;
        SaveRecord req = new SaveRecord((byte) 1);
        req.title = username;
        req.text = password;
        connection.send(req);
      }
      // blink the waiting message
      if (lastTickTime + 500L < now)
      {
        // Toggles every 500 ms between empty and string 22; slot 1 is the wait panel's text line
        // built by buildWaitPanel.
        lastTickTime = now;
        WrappedText infoMsg = (WrappedText)panel.findSlot(1);
        String text = infoMsg.getText();
        if (text.length() > 0)
          infoMsg.setText("");
        else {
          infoMsg.setText(ResourceManager.getString(22));
        }
      }
      // After 60 s with no reply, the wait ends in state 8 with the message panel, whose text slot
      // 1 then gets the failure string.
      if (stateStartTime + 60000L < now)
      {
        state = 8;
        onEventEnd((byte) 5);
        WrappedText infoMsg = (WrappedText)panel.findSlot(1);
        infoMsg.setText(ResourceManager.getString(23));
      }
      break;
    case 7:
      if ((stateStartTime + 100L < now) && (!requestSent))
      {
        requestSent = true;
        SaveRecord req = new SaveRecord((byte) 2);
        req.title = username;
        req.text = password;
        // Registration also sends the nation choice in the flags byte.
        req.flags = (byte)selectedSlot;
        connection.send(req);
      }
      if (lastTickTime + 500L < now)
      {
        lastTickTime = now;
        WrappedText infoMsg = (WrappedText)panel.findSlot(1);
        String text = infoMsg.getText();
        if (text.length() > 0)
          infoMsg.setText("");
        else {
          infoMsg.setText(ResourceManager.getString(22));
        }
      }
      if (stateStartTime + 60000L < now)
      {
        state = 8;
        onEventEnd((byte) 5);
        WrappedText infoMsg = (WrappedText)panel.findSlot(1);
        infoMsg.setText(ResourceManager.getString(24));
      }
  }

  super.tick();
}



/**
 * buildPanel runs while panel still holds the old panel, which buildRegisterForm reads; the old
 * panel is dropped only afterwards. An unknown layout leaves no panel at all.
 */
public final void onEventEnd(byte layoutType)
{
  super.setTextInput(false, false);
  super.reset();

  ActionPanel newPanel = buildPanel(layoutType);
  panel = null;
  if (newPanel != null)
  {
    newPanel.active = true;
    newPanel.setEnabled(true);
    panel = newPanel;
  }
}



public final void paint(Graphics g)
{
  g.setColor(0);
  g.fillRect(0, 0, width, height);

  if (background != null)
  {
    if (height == 320) {
      ImageDraw.drawImageClipped(g, background, 0, 0, background.getWidth(), background.getHeight(), 0, 0);
    }
    else {
      // smaller screens show the lower right part of the 240x320 background
      int hbg = 320 - height;
      // Example: a 176x208 screen skips 64 columns and 112 rows, drawing from (64, 112) of the
      // background.
      int wbg = 240 - width;
      ImageDraw.drawImageClipped(g, background, wbg, hbg, background.getWidth() - wbg, background.getHeight() - hbg, 0, 0);
    }

  }

  if (panel != null)
    panel.paint(g);

  super.paint(g);
}



public final void onMessage(Message m)
{
  switch (m.type)
  {
    case 1:
      // Replies count only during the matching wait; in any other state, including after a
      // timeout, they are ignored.
      if (state == 6)
      {
        state = 8;
        onEventEnd((byte) 5);
        WrappedText infoMsg = (WrappedText)panel.findSlot(1);

        // Subtypes -1 and -5 each get their own message, and any other value gets a general one;
        // the registration reply below does the same with -2.
        if (m.subtype == -1) {
          infoMsg.setText(ResourceManager.getString(27));
        }
        else if (m.subtype == -5) {
          infoMsg.setText(ResourceManager.getString(28));
        }
        else
        {
          infoMsg.setText(ResourceManager.getString(29));
        }
      }
      break;
    case 2:
      if (state == 7)
      {
        state = 8;
        onEventEnd((byte) 5);
        WrappedText infoMsg = (WrappedText)panel.findSlot(1);
        if (m.subtype == -2) {
          infoMsg.setText(ResourceManager.getString(25));
        }
        else
        {
          infoMsg.setText(ResourceManager.getString(26));
        }
      }
  }
}

public final void onEvent(byte eventId)
{
  switch (eventId)
  {
    default:
      break;
    case 1:
      break;
    case 2:
      state = 3;
      onEventEnd((byte) 2);
      break;
    case 4:
      state = 2;
      onEventEnd((byte) 1);
      break;
    case 3:
      state = 4;
      onEventEnd((byte) 3);
      break;
    case 5:
    {
      // Slots 2 and 3 are the name and password fields of the form. Their values are stored before
      // the panel is replaced, since the new panel no longer has those slots.
      EditField loginName = (EditField)panel.findSlot(2);
      EditField loginPass = (EditField)panel.findSlot(3);
      username = loginName.getText();
      password = loginPass.getText();
      requestSent = false;
      state = 6;
      stateStartTime = now;
      lastTickTime = stateStartTime;
      onEventEnd((byte) 4);
      break;
    }
    // Same as event 5, but for the registration form, waiting in state 7.
    case 8:
    {
      EditField loginName = (EditField)panel.findSlot(2);
      EditField loginPass = (EditField)panel.findSlot(3);
      username = loginName.getText();
      password = loginPass.getText();
      requestSent = false;
      state = 7;
      stateStartTime = now;
      lastTickTime = stateStartTime;
      onEventEnd((byte) 4);
      break;
    }
    case 6:
      state = 1;
      onEventEnd((byte) 6);
      break;
    case 14:
      state = 12;
      onEventEnd((byte) 12);
      break;
    case 7:
      state = 5;
      onEventEnd((byte) 7);
      break;
    case 9:
      state = 9;
      onEventEnd((byte) 8);
      break;
    case 10:
      state = 10;
      onEventEnd((byte) 9);
      break;
    case 11:
      state = 11;
      onEventEnd((byte) 10);
      break;
    case 12:
      onEventEnd((byte) 11);
      break;
    case 13:
      // Event 13 matches the 13 given to the quit panel's only entry.
      Pirates.quit();
  }
}



private ActionPanel buildMainMenu()
{
  ScrollMenu menu = new ScrollMenu(this, 1, width, height - 20, 0, 3355443, -1, 1, true);

  // The bytes after 5 in the four entries are 2, 7, 11 and 12, the onEvent ids that open the login
  // form, nation menu, authors panel and quit panel.
  menu.addSummary(101, ResourceManager.getString(30), (byte) 0, (byte) 1, (byte) 5, (byte) 2, (byte) 0, (byte) 1);



  menu.addSummary(102, ResourceManager.getString(31), (byte) 0, (byte) 1, (byte) 5, (byte) 7, (byte) 0, (byte) 1);



  menu.addSummary(103, ResourceManager.getString(94), (byte) 0, (byte) 1, (byte) 5, (byte) 11, (byte) 0, (byte) 1);



  menu.addSummary(104, ResourceManager.getString(100), (byte) 0, (byte) 1, (byte) 5, (byte) 12, (byte) 0, (byte) 1);


  menu.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 0, (byte) 1);

  return menu;
}



private ActionPanel buildLoginForm()
{
  ScrollMenu menu = new ScrollMenu(this, 1, width, height - 20, 0, 3355443, -1, 1, true);

  menu.addText(1, ResourceManager.getString(32));
  // Slot ids 2 and 3 are the ones onEvent reads. The byte 5 in each note matches the login event
  // 5, and the right event 4 in setModes returns to the main menu.
  menu.addNote(2, "", 6, (byte) 3, (byte) 1, (byte) 1, (byte) 5, (byte) 0, (byte) 1);


  menu.addText(1, ResourceManager.getString(33));
  menu.addNote(3, "", 6, (byte) 3, (byte) 1, (byte) 1, (byte) 5, (byte) 0, (byte) 1);


  menu.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 2, (byte) 4);
  super.setTextInput(true, true);

  return menu;
}



private ActionPanel buildNationMenu()
{
  ScrollMenu menu = new ScrollMenu(this, 1, width, height - 20, 0, 3355443, -1, 1, true);

  menu.addText(0, ResourceManager.getString(34));
  // Entry ids 1 to 4 use strings 35 to 38, the names Fleet.getKindName gives for kinds 1 to 4.
  // Each entry carries 3, the event that opens the registration form.
  menu.addSummary(1, ResourceManager.getString(35), (byte) 0, (byte) 1, (byte) 1, (byte) 3, (byte) 0, (byte) 1);


  menu.addSummary(4, ResourceManager.getString(38), (byte) 0, (byte) 1, (byte) 1, (byte) 3, (byte) 0, (byte) 1);


  menu.addSummary(2, ResourceManager.getString(36), (byte) 0, (byte) 1, (byte) 1, (byte) 3, (byte) 0, (byte) 1);

  menu.addSummary(3, ResourceManager.getString(37), (byte) 0, (byte) 1, (byte) 1, (byte) 3, (byte) 0, (byte) 1);



  menu.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 2, (byte) 4);

  return menu;
}



private ActionPanel buildRegisterForm()
{
  // panel is still the nation menu here, since onEventEnd replaces it only after building.
  selectedSlot = panel.selected;
  ScrollMenu menu = new ScrollMenu(this, 1, width, height - 20, 0, 3355443, -1, 1, true);

  menu.addText(1, ResourceManager.getString(32));
  menu.addNote(2, "", 6, (byte) 3, (byte) 1, (byte) 1, (byte) 8, (byte) 0, (byte) 1);


  menu.addText(1, ResourceManager.getString(33));
  menu.addNote(3, "", 6, (byte) 3, (byte) 1, (byte) 1, (byte) 8, (byte) 0, (byte) 1);


  // Fire event 8 sends the registration, and the byte 8 in each note matches it too.
  menu.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 8, (byte) 2, (byte) 4);
  super.setTextInput(true, true);

  return menu;
}



private ActionPanel buildWaitPanel()
{
  ScrollMenu menu = new ScrollMenu(this, 1, width, height - 20, 0, 3355443, -1, 1, true);

  menu.addText(1, ResourceManager.getString(22));

  return menu;
}



private ActionPanel buildMessagePanel()
{
  ScrollMenu menu = new ScrollMenu(this, 1, width, height - 20, 0, 3355443, -1, 1, true);
  // Slot 1 is left empty for the result text, which callers set after the panel is built.
  menu.addText(1, "");
  menu.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 6, (byte) 4);

  return menu;
}



private ActionPanel buildBlankPanel()
{
  ActionPanel menu = new ActionPanel(this, 1, 0, 0, width, height, true, 0, -1, true);
  // Event 4 leads from the blank panel to the main menu.
  menu.setModes((byte) 0, (byte) 4, (byte) 0, (byte) 4, (byte) 6, (byte) 4);

  return menu;
}



private ActionPanel buildFirstSplash()
{
  ActionPanel menu = new ActionPanel(this, 1, 0, 0, width, height, true, 0, 16777215, true);
  menu.borderWidth = 0;
  menu.autoSelect = false;
  // The image slot is centred on the screen; on a 240x320 screen it sits at (60, 115).
  menu.createSlot(1, "", 33, 0, width / 2 - 60, height / 2 - 45, 120, 90, -1, -1, -1, true, false, false);

  // Event 10 advances to the second splash.
  menu.setModes((byte) 0, (byte) 10, (byte) 0, (byte) 10, (byte) 16, (byte) 10);

  return menu;
}



private ActionPanel buildSecondSplash()
{
  ActionPanel menu = new ActionPanel(this, 1, 0, 0, width, height, true, 0, 16777215, true);
  menu.borderWidth = 0;
  menu.autoSelect = false;
  menu.createSlot(1, "", 32, 0, width / 2 - 60, height / 2 - 24, 120, 49, -1, -1, -1, true, false, false);

  // Event 14 advances to the third splash.
  menu.setModes((byte) 0, (byte) 14, (byte) 0, (byte) 14, (byte) 16, (byte) 14);

  return menu;
}



private ActionPanel buildThirdSplash()
{
  ActionPanel menu = new ActionPanel(this, 1, 0, 0, width, height, true, 0, 0, true);
  menu.borderWidth = 0;
  menu.autoSelect = false;
  menu.createSlot(1, "", 34, 0, width / 2 - 60, height / 2 - 15, 120, 30, -1, 0, -1, true, false, false);

  // Event 6 moves on to the blank panel.
  menu.setModes((byte) 0, (byte) 6, (byte) 0, (byte) 6, (byte) 0, (byte) 6);

  return menu;
}



private ActionPanel buildAuthorsPanel()
{
  ScrollMenu menu = new ScrollMenu(this, 1, width, height - 20, 0, 3355443, -1, 1, true);

  menu.addText(1, ResourceManager.getString(95));
  menu.addText(1, new StringBuffer().append(ResourceManager.getString(96)).append(":").toString());
  menu.addSummary(2, ResourceManager.getString(98), (byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 0, (byte) 1);

  menu.addText(1, new StringBuffer().append(ResourceManager.getString(97)).append(":").toString());
  menu.addSummary(3, ResourceManager.getString(99), (byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 0, (byte) 1);

  menu.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 6, (byte) 4);

  return menu;
}



private ActionPanel buildQuitPanel()
{
  ScrollMenu menu = new ScrollMenu(this, 1, width, height - 20, 0, 3355443, -1, 1, true);
  menu.addSummary(1, ResourceManager.getString(101), (byte) 0, (byte) 1, (byte) 1, (byte) 13, (byte) 0, (byte) 1);

  menu.setModes((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 2, (byte) 4);

  return menu;
}
}
