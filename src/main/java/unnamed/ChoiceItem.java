package unnamed;

import javax.microedition.lcdui.game.GameCanvas;

public final class ChoiceItem extends WrappedText {
  public int value;
  
  public int minValue;
  
  public int maxValue;
  
  public int displayMode = 0;
  
  /**
   * Field initializers and these assignments run after the superclass constructor. The text is
   * therefore rebuilt here so that it includes the real value.
   */
  public ChoiceItem(GameScreen screen, BitmapFont font, int id, int x, int y, int width, int height, String text, int value, int minValue, int maxValue, int textColor, int backColor, int borderColor, boolean active, boolean outlined, boolean focusable, boolean centered) {
    super(screen, font, id, x, y, width, height, text, textColor, backColor, borderColor, active, outlined, focusable, centered);
    this.value = value;
    this.minValue = minValue;
    this.maxValue = maxValue;
    setText(this.text);
  }
  
  public final void setText(String text) {
    this.text = text;
    this.lines = null;
    this.lineCount = 0;
    // Only wrapped text shows the value. Mode 1 shows "(+value)", and any other mode shows
    // "(value)" followed by string 51.
    if (super.wrapEnabled) {
      if (this.displayMode == 1) {
        wrapText(text + " (+" + this.value + ")");
      } else {
        wrapText(text + " (" + this.value + ") " + ResourceManager.getString(51));
      } 
    } else {
      // Without wrapping the plain text is shown on one line, and height is set to the line
      // height.
      this.lineCount = 1;
      this.lines = new String[this.lineCount];
      this.lines[0] = this.text;
      this.height = this.lineHeight;
    } 
    layoutLines();
  }
  
  public final void onFocus() {}
  
  // LEFT and RIGHT step the value down and up within its bounds.
  public final void onKey(int keys, int typed, boolean first) {
    super.onKey(keys, typed, first);
    if (!this.focused)
      return; 
    // The value changes only while focused and when the flag is set. If both bits are present, LEFT
    // takes precedence.
    if (first) {
      int i = this.value;
      if ((keys & GameCanvas.LEFT_PRESSED) != 0) {
        i--;
        if (i < this.minValue)
          i = this.minValue; 
      } else if ((keys & GameCanvas.RIGHT_PRESSED) != 0) {
        i++;
        if (i > this.maxValue)
          i = this.maxValue; 
      } 
      // The text is rebuilt only when the clamped value actually changed.
      if (i != this.value) {
        this.value = i;
        setText(this.text);
      } 
    } 
  }
}
