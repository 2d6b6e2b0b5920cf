/*
 * Draws a row of three slots along the bottom of a screen of the given size. Each slot holds a
 * byte state. A nonzero state marks the slot lit and also indexes a caption image that the
 * constructor prerenders once, so paint only blits. When flashing is set, the overlay image is
 * drawn first under each lit slot, and the captions are painted on top of it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SlotPanel {
   public byte leftSlot;
   public byte midSlot;
   public byte rightSlot;
   public boolean leftLit;
   public boolean midLit;
   public boolean rightLit;
   public boolean flashing;
   public Image[] tileImages;
   public Image overlayImage;
   public int palette;
   public boolean mirrored;
   public int rowY;
   public int leftX;
   public int midX;
   public int rightX;

   public SlotPanel(int width, int height, int palette, int variant, boolean mirrored) {
      this.palette = palette;
      this.mirrored = mirrored;
      // Slots are 44 pixels wide, and the row sits 2 pixels above an 18-pixel band at the bottom.
      // For a 176x208 screen, rowY is 188, leftX is 2, midX is 66 and rightX is 130.
      this.rowY = height - 18 - 2;
      this.leftX = 2;
      this.midX = width / 2 - 22;
      this.rightX = width - 44 - 2;
      BitmapFont font = BitmapFont.load(0);
      // Index 0 gets an image of the empty string but is never drawn, since state 0 is unlit. Lit
      // states must stay within 1..19, because paint indexes this array with the state directly.
      this.tileImages = new Image[20];

      for(int index = 0; index < 20; ++index) {
         this.tileImages[index] = font.renderShaded(slotImageName(index), this.palette, 0, this.mirrored);
      }

      this.overlayImage = ResourceManager.getImage(98);
   }

   /**
    * Maps a slot index to a fixed string-resource id. Any index outside 1..19 yields the empty
    * string.
    */
   private static String slotImageName(int slot) {
      switch(slot) {
      case 1:
         return ResourceManager.getString(10);
      case 2:
         return ResourceManager.getString(11);
      case 3:
         return ResourceManager.getString(13);
      case 4:
         return ResourceManager.getString(12);
      case 5:
         return ResourceManager.getString(14);
      case 6:
         return ResourceManager.getString(15);
      case 7:
         return ResourceManager.getString(16);
      case 8:
         return ResourceManager.getString(17);
      case 9:
         return ResourceManager.getString(18);
      case 10:
         return ResourceManager.getString(19);
      case 11:
         return ResourceManager.getString(20);
      case 12:
         return ResourceManager.getString(21);
      case 13:
         return ResourceManager.getString(79);
      case 14:
         return ResourceManager.getString(88);
      case 15:
         return ResourceManager.getString(90);
      case 16:
         return ResourceManager.getString(93);
      case 17:
         return ResourceManager.getString(117);
      case 18:
         return ResourceManager.getString(125);
      case 19:
         return ResourceManager.getString(133);
      default:
         return "";
      }
   }

   /**
    * Only state 0 counts as unlit, so negative byte values are lit.
    */
   private static boolean isActive(byte state) {
      switch(state) {
      case 0:
         return false;
      default:
         return true;
      }
   }

   /**
    * Each setter keeps the lit flag in step with its state; assigning the public state fields
    * directly skips that.
    */
   public final void setStates(byte left, byte mid, byte right) {
      this.leftSlot = left;
      this.midSlot = mid;
      this.rightSlot = right;
      this.leftLit = isActive(left);
      this.midLit = isActive(mid);
      this.rightLit = isActive(right);
   }

   public final void setLeftState(byte left) {
      this.leftSlot = left;
      this.leftLit = isActive(left);
   }

   public final void setMidState(byte mid) {
      this.midSlot = mid;
      this.midLit = isActive(mid);
   }

   /**
    * Overlay passes run before the caption passes so captions land above the overlay, which is
    * drawn unscaled at the slot's left edge rather than centred.
    */
   public final void paint(Graphics graphics) {
      if(this.flashing && this.overlayImage != null) {
         if(this.leftLit) {
            ImageDraw.drawImageClipped(graphics, this.overlayImage, 0, 0, this.overlayImage.getWidth(), this.overlayImage.getHeight(), this.leftX, this.rowY);
         }

         if(this.midLit) {
            ImageDraw.drawImageClipped(graphics, this.overlayImage, 0, 0, this.overlayImage.getWidth(), this.overlayImage.getHeight(), this.midX, this.rowY);
         }

         if(this.rightLit) {
            ImageDraw.drawImageClipped(graphics, this.overlayImage, 0, 0, this.overlayImage.getWidth(), this.overlayImage.getHeight(), this.rightX, this.rowY);
         }
      }

      if(this.leftLit) {
         Image leftImage = this.tileImages[this.leftSlot];
         // Centres the caption on the slot midpoint x + 22. A 30-pixel-wide caption in the left
         // slot starts at 2 + 22 - 15 = 9.
         ImageDraw.drawImageClipped(graphics, leftImage, 0, 0, leftImage.getWidth(), leftImage.getHeight(), this.leftX + 22 - leftImage.getWidth() / 2, this.rowY);
      }

      if(this.midLit) {
         Image midImage = this.tileImages[this.midSlot];
         ImageDraw.drawImageClipped(graphics, midImage, 0, 0, midImage.getWidth(), midImage.getHeight(), this.midX + 22 - midImage.getWidth() / 2, this.rowY);
      }

      if(this.rightLit) {
         Image rightImage = this.tileImages[this.rightSlot];
         ImageDraw.drawImageClipped(graphics, rightImage, 0, 0, rightImage.getWidth(), rightImage.getHeight(), this.rightX + 22 - rightImage.getWidth() / 2, this.rowY);
      }

   }
}
