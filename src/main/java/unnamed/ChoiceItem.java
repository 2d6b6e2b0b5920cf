package unnamed;

public final class ChoiceItem extends WrappedText {
  public int value;
  
  public int minValue;
  
  public int maxValue;
  
  public int displayMode = 0;
  
  /**
   * Field initializers and these assignments run after the superclass constructor. The text is
   * therefore rebuilt here so that it includes the real value.
   */
  public ChoiceItem(GameScreen paramGameScreen, BitmapFont paramBitmapFont, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, String paramString, int paramInt6, int paramInt7, int paramInt8, int paramInt9, int paramInt10, int paramInt11, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, boolean paramBoolean4) {
    super(paramGameScreen, paramBitmapFont, paramInt1, paramInt2, paramInt3, paramInt4, paramInt5, paramString, paramInt9, paramInt10, paramInt11, paramBoolean1, paramBoolean2, paramBoolean3, paramBoolean4);
    this.value = paramInt6;
    this.minValue = paramInt7;
    this.maxValue = paramInt8;
    setText(this.text);
  }
  
  public final void setText(String paramString) {
    this.text = paramString;
    this.lines = null;
    this.lineCount = 0;
    // Only wrapped text shows the value. Mode 1 shows "(+value)", and any other mode shows
    // "(value)" followed by string 51.
    if (super.wrapEnabled) {
      if (this.displayMode == 1) {
        wrapText(paramString + " (+" + this.value + ")");
      } else {
        wrapText(paramString + " (" + this.value + ") " + ResourceManager.getString(51));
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
  
  // Flags 0x4 and 0x20 step the value down and up within its bounds.
  public final void onPointer(int paramInt1, int paramInt2, boolean paramBoolean) {
    super.onPointer(paramInt1, paramInt2, paramBoolean);
    if (!this.focused)
      return; 
    // The value changes only while focused and when the flag is set. If both bits are present, 0x4
    // takes precedence.
    if (paramBoolean) {
      int i = this.value;
      if ((paramInt1 & 0x4) != 0) {
        i--;
        if (i < this.minValue)
          i = this.minValue; 
      } else if ((paramInt1 & 0x20) != 0) {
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
