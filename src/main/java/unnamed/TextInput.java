/*
 * A single-line text field whose text never exceeds maxLength, drawn as rendered text inside a
 * box. While focused, it mirrors the screen's shared typedText buffer in both paint and onKey,
 * trimming that buffer to maxLength. onFocus first loads the field's own text into the buffer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextInput extends Widget
{
  public int boxColor;
  public int maxLength;

  public TextInput(GameScreen screen, BitmapFont font, int id, int x, int y, int width, int height, String text, int maxLength, int textColor, int backColor, int boxColor, int borderColor, boolean active, boolean outlined, boolean focusable)
  {
    super(screen, font, id, x, y, width, height, text, textColor, backColor, borderColor, active, outlined, focusable);

    this.boxColor = boxColor;
    this.maxLength = maxLength;
    // A negative length is clamped to 0, which forces the text to empty.
    if (this.maxLength < 0) {
      this.maxLength = 0;
    }

    if (this.text.length() > this.maxLength)
      this.text = this.text.substring(0, this.maxLength);
  }

  public final void paint(Graphics g)
  {
    if (!active) {
      return;
    }
    if (textImage == null) {
      textImage = font.renderShaded(text, textColor, 0, outlined);
    }

    int wi = textImage.getWidth();
    int hi = textImage.getHeight();
    // Keeps the text image one pixel inside the box width, since it is drawn at x + 1.
    if (wi > width - 1)
      wi = width - 1;
    if (hi > height)
      hi = height;
    ImageDraw.drawImageClipped(g, textImage, 0, 0, wi, hi, x + 1, y);

    g.setColor(boxColor);
    g.drawRect(x, y, width, height);

    if (focused)
    {
      if (screen.typedText.length() > maxLength)
        screen.typedText = screen.typedText.substring(0, maxLength);
      setText(screen.typedText);

      // blinking cursor after the text
      if (GameScreen.now / 500L % 2L == 1L)
      {
        g.setColor(boxColor);

        int xm = x + 2 + font.measure(text);
        g.drawLine(x + 2 + font.measure(text), y + 2, xm, y + height - 2);
      }
    }
  }



  private void setText(String txt)
  {
    // Compares references, so the image is re-rendered only when a different String object
    // arrives.
    if (text != txt)
    {
      text = txt;
      if (text.length() > maxLength)
        text = text.substring(0, maxLength);
      textImage = font.renderShaded(text, textColor, 0, outlined);
    }
  }



  public final String getText() {
    return text;
  }



  public final void onKey(int keys, int typed, boolean first)
  {
    super.onKey(keys, typed, first);
    if (focused)
    {
      if (screen.typedText.length() > maxLength)
        screen.typedText = screen.typedText.substring(0, maxLength);
      setText(screen.typedText);
    }
  }



  public final void onFocus()
  {
    screen.typedText = getText();
  }
}
