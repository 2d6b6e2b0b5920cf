/*
 * A text widget that keeps its text as one line or, with wrapping on, as word-wrapped lines, each
 * rendered once into an image by the font. setText splits the text and sets the height to lines
 * times line height, then layoutLines renders the images. paint only draws those images, clipped
 * to the widget box, plus an optional icon and a focus underline. Changes to text or wrapping go
 * through setText, which keeps lines, lineImages and height in step.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WrappedText extends Widget
{
  public String[] lines;
  
  public int lineCount;
  
  public Image[] lineImages;
  
  public boolean wrapEnabled;
  
  public int lineHeight;
  
  public Image icon;

  public boolean showIcon;
  public boolean centered;
  
  public WrappedText(GameScreen screen, BitmapFont font, int id, int x, int y, int width, int height, String text, int textColor, int backColor, int borderColor, boolean active, boolean outlined, boolean focusable, boolean centered)
  {
    super(screen, font, id, x, y, width, height, text, textColor, backColor, borderColor, active, outlined, focusable);
    this.centered = centered;
    wrapEnabled = false;
    lineCount = 1;
    lines = null;
    lineImages = null;
    icon = null;
    lineHeight = this.font.glyphHeight;
    showIcon = true;
    // Must come after lineHeight is set, since the single-line height uses it.
    setText(text);
  }
  
  public final void setWrapEnabled(boolean isEnabled)
  {
    wrapEnabled = isEnabled;
    // Reflows the current text so the new mode takes effect at once.
    setText(text);
  }
  
  public final void setBackgroundImage(int newIcon)
  {
    icon = ResourceManager.getImage(newIcon);
  }
  
  public final void paint(Graphics g)
  {
    if (!active)
    {
      return;
    }
    
    super.paint(g);
    
    if (icon != null && showIcon)
    {
      ImageDraw.drawImageClipped(g, icon, 0, 0, icon.getWidth(), icon.getHeight(), x, y);
    }
    
    for (int i = 0; i < lineCount; i++)
    {
      // Each line is cut to the widget width and to the height left below it, so lines past the
      // bottom draw nothing.
      int cropX = lineImages[i].getWidth() > width ? width : lineImages[i].getWidth();
      int posX = centered ? x+width/2-cropX/2 : x;
      int posY = y + i * lineHeight;
      int cropY = height - i * lineHeight > lineHeight ? lineHeight : height - i * lineHeight;
      
      if (cropY < 0)
      {
        cropY = 0;
      }
      
      ImageDraw.drawImageClipped(g, lineImages[i], 0, 0, cropX, cropY, posX, posY);
    }
    
    // The underline is drawn only without an arrow icon and with a non-negative border color.
    if (focused && borderColor > -1 && arrowIcon == null)
    {
      g.setColor(borderColor);
      g.drawLine(x, y + height, x + width, y + height);
    }
  }
  
  public void setText(String v)
  {
    text = v;
    lines = null;
    lineCount = 0;
    
    if (wrapEnabled)
    {
      wrapText(text);
    }
    else
    {
      lineCount = 1;
      lines = new String[lineCount];
      lines[0] = text;
      height = lineHeight;
    }
    
    layoutLines();
  }
  
  // Splits the text at spaces into lines no wider than the widget.
  public final void wrapText(String input)
  {
    // Greedy: a word joins the current line while the line still fits with a separating space; a
    // word wider than the widget still gets its own line, unbroken. Example: if "ab cd" fits but
    // "ab cd ef" does not, "ab cd ef" gives "ab cd" and "ef".
    String subString = "";
    String beforeSubString = "";
    int start = 0;
    Vector allLines = new Vector();
    
    if (input.length() > 1)
    {
      for (int i = 0; i < input.length(); i++)
      {
        // A space at index 0 is kept as part of the first word.
        if (input.charAt(i) != ' ' || i <= 0)
        {
          if (i == input.length() - 1)
          {
            subString = input.substring(start, i + 1);
            
            if (beforeSubString.length() > 0 && font.measure(beforeSubString + " " + subString) > width)
            {
              allLines.addElement("" + beforeSubString);
              allLines.addElement(subString);
            }
            else
            {
              allLines.addElement(beforeSubString + (beforeSubString.length() > 0 ? " " : "") + subString);
            }
          }
        }
        else
        {
          subString = input.substring(start, i);
          
          if (beforeSubString.length() > 0 && font.measure(beforeSubString + " " + subString) > width)
          {
            allLines.addElement("" + beforeSubString);
            beforeSubString = "" + subString;
          }
          else
          {
            beforeSubString = beforeSubString + (beforeSubString.length() > 0 ? " " : "") + subString;
          }
          
          // Text ending in a space is closed here, since the last-character branch above only
          // handles non-space endings.
          if (i == input.length() - 1)
          {
            allLines.addElement("" + beforeSubString);
          }
          
          start = i + 1;
        }
      }
    }
    else if (input.length() == 1)
    {
      allLines.addElement(input);
    }
    
    lineCount = allLines.size();
    
    if (lineCount > 0)
    {
      lines = new String[lineCount];
      
      for (int i = 0; i < lineCount; i++)
      {
        lines[i] = (String) allLines.elementAt(i);
      }
    }
    
    height = lineCount * lineHeight;
    allLines.removeAllElements();
  }
  
  public final void layoutLines()
  {
    lineImages = null;
    
    if (lineCount < 1)
    {
      return;
    }
    
    lineImages = new Image[lineCount];
    
    if (lineCount > 1)
    {
      // For several lines the height is recomputed from the glyph height rather than lineHeight.
      height = lineCount * font.glyphHeight;
    }
    
    for (int i = 0; i < lineCount; i++)
    {
      // Rendered once here so that paint only copies images.
      lineImages[i] = font.renderShaded(lines[i], textColor, 0, outlined);
    }
  }
  
  public final String getText()
  {
    return text;
  }
  
  public void onKey(int keys, int typed, boolean first)
  {
    super.onKey(keys, typed, first);
    
    if (!focused)
    {
      return;
    }
  }
  
  public void onFocus()
  {
  }
}
