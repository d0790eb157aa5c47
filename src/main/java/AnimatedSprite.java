/*
 * Loads a sprite sheet image and a binary layout of source rectangles, of frames made of those
 * rectangles, and of animations made of (frame, duration) pairs, then draws and steps them.
 * Playback can be stepped through the sprite's own tick fields (advanceFrame) or through a
 * caller-owned int[4] cursor (advanceState, switchSequence), so several users can share one loaded
 * sprite. The same class also serves as an effect object: createText and createEffect build
 * instances whose state code picks how update moves them and how drawEffect paints them. update is
 * meant to be called once per tick, and it clears alive when time or loops run out.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite {
   /**
    * Set when advanceFrame wraps past the last pair of an animation; nothing here clears it.
    */
   boolean finished;
   /**
    * Per animation, (frame id, tick duration) pairs at even and odd indices; until load reads the
    * animations it holds one unfilled slot per frame.
    */
   byte[][] frameDurations;
   /**
    * Pair count of each animation; frameId and both step methods use it as the wrap bound.
    */
   byte[] animCounts;
   /**
    * Per frame, 4 bytes per part: region index, flip flags, signed x offset, signed y offset.
    */
   byte[][] frameRegions;
   /**
    * Four entries per region: source x, source y, width, height.
    */
   short[] regionData;
   public Image[] images;
   public String spriteName;
   /**
    * Index into images of the sheet drawRegions reads; loadImage fills only slot 0.
    */
   byte imageOffset = 0;
   /**
    * When set, drawEffect treats frameCursor as a position in frameSequence; otherwise it treats
    * it as a frame index.
    */
   public boolean cycleFrames;
   static final int QUAD_K = 4;
   static final int QUAD_E = 4;
   static final int QUAD_Q = 4;
   static final int QUAD = 4;
   static final int PAIR = 2;
   static final int QUAD_BYTE = 4;

   /**
    * Steps one tick before drawing, so one call per game tick plays the animation at its stored
    * durations.
    */
   public void drawFrame(Graphics graphics, int x, int y, byte anim) {
      this.advanceFrame(anim);
      this.drawAtFrame(graphics, x, y, this.currentFrame);
   }

   public void drawAtFrame(Graphics graphics, int x, int y, byte frame) {
      this.drawRegions(graphics, this.posX + x, this.posY + y, frame);
   }

   /**
    * Plays the animation chosen by initSequence.
    */
   public void draw(Graphics graphics, int x, int y) {
      this.drawFrame(graphics, x, y, this.defaultFrame);
   }

   /**
    * Resets tick state so playback starts at the first pair; call it when switching animations,
    * since drawFrame keeps frameIndex from whatever ran before.
    */
   public void initSequence(byte anim) {
      this.defaultFrame = anim;
      this.frameTick = 0;
      this.frameIndex = 0;
      this.currentFrame = (byte)this.frameId(anim, 0);
   }

   /**
    * Counts ticks against the duration in the current pair's odd slot. Example with pairs
    * (3,2),(5,4): the first call makes tick 1, below 2, so frame 3 stays; the second reaches 2,
    * moves to index 1 and shows frame 5 with the tick reset.
    */
   void advanceFrame(byte anim) {
      ++this.frameTick;
      if(this.frameTick < this.frameDurations[anim][(this.frameIndex << 1) + 1]) {
         return;
      } else {
         ++this.frameIndex;
         if(this.frameIndex > this.animCounts[anim] - 1) {
            this.frameIndex = 0;
            this.finished = true;
         }

         this.currentFrame = (byte)this.frameId(anim, this.frameIndex);
         this.frameTick = 0;
      }
   }

   /**
    * load catches its own read errors; this catch reports anything else, such as initAnchor
    * failing when no regions were read.
    */
   public AnimatedSprite(String name, boolean withAnimations, int imageCount) {
      try {
         this.load(name, withAnimations, imageCount);
      } catch(Exception ex) {
         System.out.println("name  : " + name);
         ex.printStackTrace();
      }
   }

   /**
    * Only the first slot is filled and the rest stay null; a missing image is printed and leaves
    * images[0] null.
    */
   public void loadImage(int count, String name) throws Exception {
      try {
         this.images = new Image[count];
         this.images[0] = Image.createImage("/" + name + ".png");
      } catch (IOException ex) {
         System.out.println(name);
         ex.printStackTrace();
      }

   }

   /**
    * Reads name + ".bin" as regions, then frames, then optionally animations; the stream carries
    * no tags, so this order must match the file. A failed read is printed, the tables keep what
    * was read so far, and initAnchor still runs.
    */
   public void load(String name, boolean withAnimations, int imageCount) {
      this.spriteName = name;

      try {
         this.loadImage(imageCount, name);
         DataInputStream in = new DataInputStream(GameCanvas.openResource(name + ".bin"));
         int regionCount = in.readUnsignedShort();
         this.regionData = new short[regionCount * 4];

         for(int i = 0; i < regionCount; ++i) {
            // Masking with 255 keeps bytes 128..255 positive, so each value lies in 0..255.
            this.regionData[4 * i] = (short)(in.readByte() & 255);
            this.regionData[4 * i + 1] = (short)(in.readByte() & 255);
            this.regionData[4 * i + 2] = (short)(in.readByte() & 255);
            this.regionData[4 * i + 3] = (short)(in.readByte() & 255);
         }

         int frameCount = in.readUnsignedShort();
         this.frameRegions = new byte[frameCount][];
         this.frameDurations = new byte[frameCount][];

         for(int i = 0; i < frameCount; ++i) {
            int partCount = in.readUnsignedByte();
            this.frameRegions[i] = new byte[partCount * 4];
            in.readFully(this.frameRegions[i], 0, partCount * 4);
         }

         if(withAnimations) {
            int animCount = in.readUnsignedShort();
            this.animCounts = new byte[animCount];
            // Replaces the per-frame table allocated above, so from here frameDurations is indexed
            // by animation.
            this.frameDurations = new byte[animCount][];

            for(int i = 0; i < animCount; ++i) {
               int length = in.readUnsignedByte();
               this.animCounts[i] = (byte)length;
               this.frameDurations[i] = new byte[length * 2];
               in.readFully(this.frameDurations[i], 0, length * 2);
            }

            if(this.spriteName.equals("catapult")) {
               System.out.println("start ");

               for(int i = 0; i < this.frameDurations.length; ++i) {
                  for(int j = 0; j < this.frameDurations[i].length; ++j) {
                     System.out.print(this.frameDurations[i][j] + ",");
                  }

                  System.out.println();
               }

               System.out.println("end ");
            }

            // Builds plain frame-id lists for setSequence; an empty animation still gets a
            // one-entry list holding 0, so each built list has at least one entry.
            this.sequences = new byte[this.frameDurations.length][];

            for(int i = 0; i < this.frameDurations.length; ++i) {
               int size = this.frameDurations[i].length / 2;
               if(size == 0) {
                  size = 1;
               }

               byte[] sequence = new byte[size];
               int pos = 0;

               // keep only the frame ids of the (frame, duration) pairs
               for(int j = 0; j < this.frameDurations[i].length; j += 2) {
                  sequence[pos] = this.frameDurations[i][j];
                  ++pos;
               }

               this.sequences[i] = sequence;
            }

            if(this.spriteName.equals("archer_arrow")) {
               System.out.println("ok ");

               for(int i = 0; i < this.sequences.length; ++i) {
                  for(int j = 0; j < this.sequences[i].length; ++j) {
                     System.out.print(this.sequences[i][j] + ",");
                  }

                  System.out.println();
               }

               System.out.println("okend ");
            }
         }

         in.close();
      } catch (Exception ex) {
         System.out.println("name : " + this.spriteName);
         ex.printStackTrace();
      }

      this.initAnchor();
   }

   /**
    * Reads the id unsigned, so ids up to 255 work; an unknown animation or an index outside its
    * pair count gives -1.
    */
   public int frameId(int anim, int index) {
      if(anim < 0 || anim >= this.animCounts.length) {
         return -1;
      } else if(index >= 0 && index < this.animCounts[anim]) {
         return this.frameDurations[anim][index << 1] & 255;
      } else {
         return -1;
      }
   }

   /**
    * Takes the width and height of region 0 as the anchor values, so the file needs at least one
    * region.
    */
   public void initAnchor() {
      this.anchorX = this.regionData[2];
      this.anchorY = this.regionData[3];
   }

   /**
    * Draws each part of a frame from its source rectangle at the part offset, mirrored as its flag
    * bits say. An exception such as a bad frame number is printed and stops the rest of that
    * frame.
    */
   public void drawRegions(Graphics graphics, int x, int y, int frame) {
      if(this.spriteName.equals("golem")) {
         System.out.println("        golem " + x + "  screenY " + y + " $$$" + this.state);
      }

      if(this.spriteName.equals("archer")) {
         System.out.println(" $$$" + this.state);
      }

      try {
         byte[] parts = this.frameRegions[frame];

         for(int p = 0; p < parts.length; p += 4) {
            // Each region takes 4 slots in regionData, hence the shift by 2.
            int region = (parts[p] & 255) << 2;
            int partFlags = parts[p + 1] & 255;
            short srcX = this.regionData[region];
            short srcY = this.regionData[region + 1];
            short width = this.regionData[region + 2];
            short height = this.regionData[region + 3];
            // bit 0 mirrors horizontally, bit 1 vertically
            boolean flipX = (partFlags & 1) != 0;
            boolean flipY = (partFlags & 2) != 0;
            int partX = x + parts[p + 2];
            int partY = y + parts[p + 3];
            // A mirrored part extends back from its offset instead of forward. Example: offset 10,
            // width 16 and flipX give drawX = x - 6, so the part spans x-6..x+10.
            int drawX = partX - (flipX?width:0);
            int drawY = partY - (flipY?height:0);
            if(!GameCanvas.fullScreen) {
               // MIDP Sprite transforms: 2 mirrors horizontally, 1 is mirror plus 180° rotation,
               // which flips vertically, and 3 is the plain 180° rotation that both flips make
               // together. Anchor 3 is HCENTER|VCENTER, so the part's center point is passed.
               int transform;
               if(flipX || flipY) {
                  if(flipX && !flipY) {
                     transform = 2;
                  } else if(!flipX && flipY) {
                     transform = 1;
                  } else {
                     transform = 3;
                  }
               } else {
                  transform = 0;
               }

               graphics.drawRegion(this.images[this.imageOffset], srcX, srcY, width, height, transform, drawX + width / 2, drawY + height / 2, 3);
            } else {
               // The full-screen path passes its own transform codes and the same center point to
               // drawSpriteFull.
               int transform;
               if(flipX || flipY) {
                  if(flipX && !flipY) {
                     transform = 4;
                  } else if(!flipX && flipY) {
                     transform = 5;
                  } else {
                     transform = 2;
                  }
               } else {
                  transform = 6;
               }

               GameCanvas.instance.drawSpriteFull(drawX + width / 2, drawY + height / 2, width, height, srcX, srcY, transform, this.images[this.imageOffset], graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
            }
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Same stepping rule as advanceFrame, but on a caller-owned cursor: [0] frame id, [1]
    * animation, [2] pair index, [3] tick. Returns true only on the call that wraps back to the
    * first pair.
    */
   public boolean advanceState(int[] cursor) {
      boolean ended = false;
      ++cursor[3];
      if(cursor[3] < this.frameDurations[cursor[1]][(cursor[2] << 1) + 1]) {
         return ended;
      } else {
         ++cursor[2];
         if(cursor[2] > this.animCounts[cursor[1]] - 1) {
            cursor[2] = 0;
            ended = true;
         }

         cursor[0] = this.frameId(cursor[1], cursor[2]);
         cursor[3] = 0;
         return ended;
      }
   }

   /**
    * Keeps the cursor when anim is already playing and force is false, passing the caller's result
    * through; otherwise restarts on anim and returns false, since the new animation has not ended.
    */
   public boolean switchSequence(int anim, boolean force, int[] cursor, boolean result) {
      if(anim == cursor[1] && !force) {
         return result;
      } else {
         cursor[1] = anim;
         cursor[2] = 0;
         cursor[3] = 0;
         cursor[0] = this.frameId(cursor[1], cursor[2]);
         return false;
      }
   }

   byte flags;
   /**
    * States 2, 3 and 4 go to drawEffect with the raw offset; other states draw the frame at
    * position plus offset, skipped when inactive or frozen.
    */
   public final void drawSequence(Graphics graphics, int frame, int x, int y, int z) {
      if(this.state != 2 && this.state != 4 && this.state != 3) {
         if(this.active) {
            int drawX = this.posX + x;
            int drawY = this.posY + y;
            if(!this.frozen) {
               this.drawRegions(graphics, drawX, drawY, frame);
            }
         }

      } else {
         this.drawEffect(graphics, x, y);
      }
   }

   /**
    * Frames at or past the frame count are ignored and frameCursor keeps its value.
    */
   public final void setFrame(int frame) {
      if(frame < this.frameRegions.length) {
         this.frameCursor = (byte)frame;
      }

   }

   public final int getFrameCount() {
      return this.frameRegions.length;
   }

   public final int getAnimCount() {
      return this.animCounts.length;
   }

   public final void setPosition(int x, int y) {
      this.posX = (short)x;
      this.posY = (short)y;
   }

   /**
    * Wraps to 0 after the last entry and does nothing without a sequence.
    */
   public final void nextFrame() {
      if(this.frameSequence != null) {
         ++this.frameCursor;
         if(this.frameCursor >= this.frameSequence.length) {
            this.frameCursor = 0;
         }

      }
   }

   /**
    * Resets cursor and elapsed so the new sequence starts at its first frame with a full interval.
    */
   public final void setFrameSequence(byte[] sequence) {
      this.frameSequence = sequence;
      this.frameCursor = 0;
      this.elapsed = 0;
   }

   /**
    * With mirrored set, the second half of sequences is used: with 8 sequences, mirrored anim 1
    * selects sequence 5. A bad index is printed and the current sequence stays.
    */
   public final void setSequence(int anim, boolean mirrored) {
      try {
         if(this.sequences != null && anim <= this.sequences.length) {
            byte[] sequence = this.sequences[anim];
            if(mirrored) {
               sequence = this.sequences[this.sequences.length / 2 + anim];
               if(this.spriteName.equals("archer")) {
                  System.out.println("@@@@@@@@@@@@@@@@@@@@@");

                  for(int i = 0; i < sequence.length; ++i) {
                     System.out.print(sequence[i] + ",");
                  }

                  System.out.println("@@@@@@@@@@@@@end @@@@@@@@@@@@@@@@@@");
               }
            }

            this.setFrameSequence(sequence);
         }
      } catch (Exception ex) {
         System.out.println("cuowu : " + this.spriteName);
         ex.printStackTrace();
      }

   }

   /**
    * While frozen, each draw moves the cursor one step, wrapping by the modulo; frameSequence must
    * be set first.
    */
   public final void drawCurrent(Graphics graphics, int x, int y, int z) {
      if(this.frozen) {
         this.frameCursor = (this.frameCursor + 1) % this.frameSequence.length;
      }

      this.drawSequence(graphics, this.frameSequence[this.frameCursor], x, y, z);
   }

   /**
    * Paints particles for states 2 and 4, a beam for 6 and a dash for 3; otherwise, if active,
    * text or the current frame.
    */
   public void drawEffect(Graphics graphics, int offsetX, int offsetY) {
      try {
         if(this.state == 2 || this.state == 4) {
            graphics.setColor(this.color);

            for(int i = 0; i < 5; ++i) {
               if(this.particleActive[i]) {
                  // Particle positions carry 10 fraction bits; the shift gives pixels relative to
                  // the sprite position.
                  graphics.fillRect(offsetX + (this.particlePos[i][0] >> 10) + this.posX, offsetY + (this.particlePos[i][1] >> 10) + this.posY, (int)this.particleSize[i], (int)this.particleSize[i]);
               }
            }

            return;
         }

         if(this.state == 6) {
            // update toggles frameCursor between 0 and 1 in state 6, so the beam color alternates
            // each tick.
            if(this.frameCursor == 0) {
               graphics.setColor(15718144);
            } else {
               graphics.setColor(16777215);
            }

            // Moving right, a 30-pixel circle starts at posX and a 30-high bar runs from its
            // center to the right screen edge; moving left, the mirror image runs to the left
            // edge. The offsets are not applied here.
            if(this.velX > 0) {
               int barX = this.posX + 15;
               graphics.fillArc(this.posX, this.posY - 15, 30, 30, 0, 360);
               graphics.fillRect(barX, this.posY - 15, GameCanvas.screenWidth - barX, 30);
               return;
            }

            graphics.fillArc(this.posX - 30, this.posY - 15, 30, 30, 0, 360);
            graphics.fillRect(0, this.posY - 15, this.posX - 15, 30);
            return;
         }

         if(this.state == 3) {
            graphics.setColor(0);
            // A 4-pixel dash whose direction follows the sign of velX.
            if(this.velX > 0) {
               graphics.drawLine(this.posX, this.posY, this.posX + 4, this.posY - 2);
               return;
            }

            graphics.drawLine(this.posX - 4, this.posY - 2, this.posX, this.posY);
            return;
         }

         if(!this.active) {
            return;
         }

         int drawX = this.posX + offsetX;
         int drawY = this.posY + offsetY;
         if(this.text != null) {
            String label = this.text;
            // Appends the digit 0 to every label except "0" and "-0", so "12" shows as "120".
            if(!this.text.equals("-0") && !this.text.equals("0")) {
               label = label + 0;
            }

            GameCanvas.drawAlignedText(graphics, label, drawX, drawY, this.kind, 33);
            return;
         }

         // shake while the delay counter runs
         if(this.delay > 0) {
            drawX += GameCanvas.randomRange(-4, 5);
            drawY += GameCanvas.randomRange(-1, 2);
         }

         // frameCursor is public and setFrame bounds it by the frame count, not the sequence
         // length, so it is reset before indexing.
         if(this.cycleFrames) {
            if(this.frameCursor >= this.frameSequence.length) {
               this.frameCursor = 0;
            }

            this.drawRegions(graphics, drawX, drawY, this.frameSequence[this.frameCursor]);
         } else {
            this.drawRegions(graphics, drawX, drawY, this.frameCursor);
         }
      } catch (Exception ex) {
         ex.printStackTrace();
         System.out.println("name  : " + this.spriteName + "  :  " + this.images[0]);
      }

   }

   /**
    * Sizes the sprite to the text in font kind; state 5 with the default lifetime -1 makes update
    * bounce it sideways until the bounce dies out, then remove it.
    */
   public static final AnimatedSprite createText(String text, int velX, int gravity, byte kind) {
      int width = GameCanvas.textWidth(kind, text);
      int height = GameCanvas.fontHeight(kind);
      AnimatedSprite sprite = new AnimatedSprite(width, height);
      sprite.kind = kind;
      sprite.text = text;
      sprite.velX = velX;
      sprite.gravity = gravity;
      sprite.state = 5;
      return sprite;
   }

   /**
    * With a source, shares its loaded tables; otherwise builds a blank sprite, and for states 2
    * and 4 five particles with random velocities and sizes 1 or 2. removeOnEnd lets the default
    * update path kill the sprite after its last loop.
    */
   public static final AnimatedSprite createEffect(AnimatedSprite source, int velX, int velY, int gravity, int lifetime, int duration, byte state) {
      AnimatedSprite sprite;
      if(source != null) {
         sprite = new AnimatedSprite(source);
      } else {
         sprite = new AnimatedSprite(0, 0);
         if(state == 2 || state == 4) {
            if(state == 4) {
               sprite.color = 15658751;
            }

            sprite.particlePos = new int[5][2];
            sprite.particleVel = new short[5][2];
            sprite.particleSize = new byte[5];
            sprite.particleActive = new boolean[5];

            for(int i = 0; i < 5; ++i) {
               sprite.particleActive[i] = true;
               if(state == 4) {
                  // % binds before <<, so each component is -3..3 whole pixels per tick in the
                  // 10-bit fixed point.
                  sprite.particleVel[i][0] = (short)(GameCanvas.random.nextInt() % 4 << 10);
                  sprite.particleVel[i][1] = (short)(GameCanvas.random.nextInt() % 4 << 10);
               } else {
                  // Horizontal speed falls in -4096..4095 and vertical in -2048..2047, about 4 and
                  // 2 pixels per tick at most.
                  sprite.particleVel[i][0] = (short)(Math.abs(GameCanvas.random.nextInt()) % 8192 - 4096);
                  sprite.particleVel[i][1] = (short)(Math.abs(GameCanvas.random.nextInt()) % 4096 - 2048);
               }

               sprite.particleSize[i] = (byte)(Math.abs(GameCanvas.random.nextInt()) % 2 + 1);
            }
         }
      }

      sprite.state = state;
      sprite.lifetime = lifetime;
      sprite.duration = duration;
      sprite.velX = velX;
      sprite.velY = velY;
      sprite.gravity = gravity;
      sprite.removeOnEnd = true;
      return sprite;
   }

   /**
    * Each call adds 50 to elapsed and moves the sprite by its state code; nothing happens once
    * alive is false.
    */
   public void update() {
      if(this.alive) {
         this.elapsed += 50;
         // Counts down to -1 and stops there; drawEffect shakes the sprite while delay is above 0.
         if(this.delay >= 0) {
            --this.delay;
         }

         switch(this.state) {
         case 2:
         case 4:
            this.updateParticles();
            break;
         case 3:
            this.setPosition(this.posX + this.velX, this.posY + this.velY);
            break;
         case 5:
            // Trace with gravity -3: accumY goes -3, -5, -6, -6, -5, -3 while gravity climbs by
            // one per tick, then reaches 0 with gravity 3, which becomes -1 for a smaller hop.
            // Once the halved value truncates to 0, lifetime becomes 1 and the sprite lives 8 more
            // ticks (400 / 50).
            if(this.lifetime == -1) {
               // bounce until the vertical speed dies out
               this.setPosition(this.posX + this.velX, this.posY);
               this.accumY += this.gravity;
               if(this.accumY < 0) {
                  ++this.gravity;
                  break;
               }

               this.accumY = 0;
               this.gravity = -this.gravity / 2;
               if(this.gravity == 0) {
                  this.lifetime = 1;
                  this.elapsed = 0;
               }
               break;
            }

            if(this.elapsed >= 400) {
               this.alive = false;
               break;
            }
            break;
         case 6:
            // Toggles between 0 and 1 to alternate the beam color.
            this.frameCursor = (this.frameCursor + 1) % 2;
            if(this.elapsed >= this.duration) {
               this.alive = false;
            }
            break;
         default:
            // Gravity accumulates into accumY only, not into velY. When elapsed reaches duration
            // the frame advances and elapsed restarts, so duration is the per-frame interval. In
            // state 0, each wrap to frame 0 uses up one lifetime loop, and at zero the last frame
            // is shown and the sprite dies if removeOnEnd is set; -1 loops without limit and 0
            // stops stepping.
            this.setPosition(this.posX + this.velX, this.posY + this.velY);
            this.accumY += this.gravity;
            if(this.lifetime != 0 && this.elapsed >= this.duration) {
               this.nextFrame();
               if(this.state == 0 && this.frameCursor == 0 && this.lifetime > 0) {
                  --this.lifetime;
                  if(this.lifetime <= 0) {
                     this.setFrame(this.getFrameCount() - 1);
                     if(this.removeOnEnd) {
                        this.alive = false;
                     }
                  }
               }

               this.elapsed = 0;
            }
         }

      }
   }

   /**
    * State 2 shifts color down by a fixed step each tick and adds 256 (a quarter pixel) to
    * vertical speed, so particles fall. State 4 moves both speed components 256 toward zero; they
    * start as multiples of 1024, so they reach exactly 0 and stop. Either way the sprite dies once
    * elapsed reaches duration.
    */
   public final void updateParticles() {
      if(this.state != 4) {
         this.color -= 263168;
      }

      for(int i = 0; i < 5; ++i) {
         if(this.particleActive[i]) {
            if(this.state == 4) {
               this.particlePos[i][0] += this.particleVel[i][0];
               this.particlePos[i][1] += this.particleVel[i][1];
               if(this.particleVel[i][0] < 0) {
                  this.particleVel[i][0] += 256;
               } else if(this.particleVel[i][0] > 0) {
                  this.particleVel[i][0] -= 256;
               }

               if(this.particleVel[i][1] < 0) {
                  this.particleVel[i][1] += 256;
               } else if(this.particleVel[i][1] > 0) {
                  this.particleVel[i][1] -= 256;
               }
            } else {
               this.particlePos[i][0] += this.particleVel[i][0];
               this.particlePos[i][1] += this.particleVel[i][1];
               this.particleVel[i][1] += 256;
            }
         }
      }

      if(this.elapsed >= this.duration) {
         this.alive = false;
      }

   }

   /**
    * Assigns the loaded tables, images and frameSequence by reference, so both instances see
    * changes to those arrays; of the per-instance fields, only position, accumY, active, anchor
    * and duration are taken from source.
    */
   public AnimatedSprite(AnimatedSprite source) {
      this.frameDurations = source.frameDurations;
      this.animCounts = source.animCounts;
      this.frameRegions = source.frameRegions;
      this.regionData = source.regionData;
      this.images = source.images;
      this.spriteName = source.spriteName;
      this.cycleFrames = source.cycleFrames;
      this.frameSequence = source.frameSequence;
      this.posX = source.posX;
      this.posY = source.posY;
      this.accumY = source.accumY;
      this.active = source.active;
      this.anchorX = source.anchorX;
      this.anchorY = source.anchorY;
      this.duration = source.duration;
      this.sequences = source.sequences;
   }

   /**
    * For sprites without a loaded sheet; createText passes the text size here, and createEffect
    * passes zeros.
    */
   public AnimatedSprite(int anchorX, int anchorY) {
      this.anchorX = anchorX;
      this.anchorY = anchorY;
   }

   /**
    * Frame-id lists, one per animation, read by setSequence.
    */
   public byte[][] sequences;
   /**
    * Animation played by draw.
    */
   byte defaultFrame;
   GameCanvas canvas = null;
   byte frameTick = 0;
   byte frameIndex = 0;
   byte currentFrame = 0;
   public byte[] particleSize;
   public boolean[] particleActive;
   /**
    * Selects behaviour: 2 and 4 particles, 3 dash, 5 text, 6 beam; other values take the default
    * motion path.
    */
   public byte state = 0;
   /**
    * Per-frame interval on the default path; total life for particle and beam states.
    */
   public int duration;
   public String text;
   public int kind;
   public int[][] particlePos;
   public short[][] particleVel;
   public int color = 16769024;
   public boolean hidden = false;
   public boolean frozen = false;
   public int velX;
   public int velY;
   public int gravity;
   public boolean removeOnEnd;
   /**
    * -1 means no loop limit on the default path and bounce mode for text; 0 stops default frame
    * stepping.
    */
   public int lifetime = -1;
   public int elapsed;
   public int delay = -1;
   public int posX = 0;
   public int posY = 0;
   public int accumY;
   public boolean active = true;
   public int anchorX;
   public int anchorY;
   /**
    * Position in frameSequence for drawCurrent, and for drawEffect when cycleFrames is set;
    * otherwise drawEffect uses it as a frame index.
    */
   public int frameCursor = 0;
   private byte[] frameSequence;
   /**
    * Cleared by update when time or loops run out; update does nothing afterwards.
    */
   public boolean alive = true;
   public byte priority = -1;
   public boolean dirty;
   public int tag;
   public boolean enabled;
   int count = 0;
}
