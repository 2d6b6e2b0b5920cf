/*
 * Base widget for screen panels. It holds text, colours, focus state and three label/event byte
 * pairs set by setModes, and paints an optional fill, background image and focus mark. Subclasses
 * such as TextInput override paint, onKey and onFocus. setFocused calls onFocus only on gaining
 * focus, and only for focusable widgets.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Widget extends Actor
{

  public String     text;
  public int     textColor;
  public int     backColor;
  public int     borderColor;
  public boolean    outlined;
  public Image textImage = null;



  public BitmapFont  font           = null;

  public boolean   focused;
  public boolean   focusable;
  public GameScreen        screen;

  public byte          rightLabel;
  public byte          midLabel;
  public byte          leftLabel;
  public byte          rightEvent;
  public byte          fireEvent;
  public byte          leftEvent;

  public Image      arrowIcon        = null;
  public Image backgroundImage   = null;

  /**
   * All labels and events start at 0 until setModes assigns them.
   */
  public Widget(GameScreen screen, BitmapFont font, int id, int x, int y, int width, int height, String text, int textColor, int backColor, int borderColor, boolean active, boolean outlined, boolean focusable)
  {
    super(id, x, y, width, height, active);
    this.screen = screen;
    this.font = font;

    this.text = text;
    this.textColor = textColor;
    this.backColor = backColor;
    this.outlined = outlined;

    focused = false;
    this.focusable = focusable;
    this.borderColor = borderColor;
    this.rightLabel = 0;
    this.midLabel = 0;
    this.leftLabel = 0;
    this.rightEvent = 0;
    this.fireEvent = 0;
    this.leftEvent = 0;

    arrowIcon = ResourceManager.getImage(100);
  }



  public final void resetArrowIcon()
  {
    arrowIcon = ResourceManager.getImage(0);
  }



  public void setBackgroundImage(int indexImage)
  {
    backgroundImage = ResourceManager.getImage(indexImage);
  }



  /**
   * Arguments come as label/event pairs for left, middle and right, in that order; the middle
   * event is stored as fireEvent.
   */
  public final void setModes(byte leftLabel, byte leftEvent, byte midLabel, byte fireEvent, byte rightLabel, byte rightEvent)
  {
    this.leftLabel = leftLabel;
    this.midLabel = midLabel;
    this.rightLabel = rightLabel;
    this.rightEvent = rightEvent;
    this.fireEvent = fireEvent;
    this.leftEvent = leftEvent;
  }



  public final void setFocused(boolean set)
  {
    if (focusable)
    {
      focused = set;
      if (focused)
        onFocus();
    }
  }



  public void paint(Graphics g)
  {
    // A colour of -1 turns the fill off; the same holds for borderColor, which turns the focus
    // mark off.
    if (backColor > -1)
    {
      g.setColor(backColor);
      g.fillRect(x, y, width, height);
    }

    if (backgroundImage != null) {
      ImageDraw.drawImageClipped(g, backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), x, y);
    }

    if ((focused) && (borderColor > -1))

    {
      // arrows on both sides of the focused widget, else an underline
      if (arrowIcon != null)
      {
        // Arrows sit 16 pixels left of the widget and, flipped, just past its right edge;
        // returning here skips the underline.
        ImageDraw.drawImageClipped(g, arrowIcon, 0, 0, arrowIcon.getWidth(), arrowIcon.getHeight(), x - 16, y);

        ImageDraw.drawFlipped(g, arrowIcon, 0, 0, arrowIcon.getWidth(), arrowIcon.getHeight(), x + width, y, true);
        return;
      }
      g.setColor(borderColor);
      g.drawLine(x, y + height, x + width, y + height);
    }
  }



  public void onKey(int keys, int typed, boolean first)
  {
    // Ignores keys while unfocused; the base class does nothing else with them.
    if (!focused)
      return;
  }



  public void onFocus()
  {
  }
}
