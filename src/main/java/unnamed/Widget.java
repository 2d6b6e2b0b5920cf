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

  public byte          horizontalAlign;
  public byte          rightMargin;
  public byte          leftMargin;
  public byte          verticalAlign;
  public byte          bottomMargin;
  public byte          topMargin;

  public Image      arrowIcon        = null;
  public Image backgroundImage   = null;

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
    this.horizontalAlign = 0;
    this.rightMargin = 0;
    this.leftMargin = 0;
    this.verticalAlign = 0;
    this.bottomMargin = 0;
    this.topMargin = 0;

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



  public final void setOffsets(byte leftMargin, byte topMargin, byte rightMargin, byte bottomMargin, byte horizontalAlign, byte verticalAlign)
  {
    this.leftMargin = leftMargin;
    this.rightMargin = rightMargin;
    this.horizontalAlign = horizontalAlign;
    this.verticalAlign = verticalAlign;
    this.bottomMargin = bottomMargin;
    this.topMargin = topMargin;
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
        ImageDraw.drawImageClipped(g, arrowIcon, 0, 0, arrowIcon.getWidth(), arrowIcon.getHeight(), x - 16, y);

        ImageDraw.drawFlipped(g, arrowIcon, 0, 0, arrowIcon.getWidth(), arrowIcon.getHeight(), x + width, y, true);
        return;
      }
      g.setColor(borderColor);
      g.drawLine(x, y + height, x + width, y + height);
    }
  }



  public void onPointer(int mx, int my, boolean action)
  {
    if (!focused)
      return;
  }



  public void onFocus()
  {
  }
}
