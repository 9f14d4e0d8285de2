/*
 * Lets the player type a name of up to eight capital letters by tapping an on-screen letter grid,
 * and shows the name with a blinking cursor. handlePointer maps a touch to a letter index and
 * raises the selecting flag. A touch in the delete zone instead drops the last letter at once and
 * asks the parent screen to refresh. update, called repeatedly, commits the pending letter only
 * when its tick counter reaches 3, appending it to nameBuffer and copying the result into name,
 * and paint draws the title, name, pending letter and cursor from that same state. name,
 * nameBuffer and nameLength are static and public, so all instances share them and they must be
 * kept in step.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class NameEntryScreen {

    private GameScreen parent;
    /**
     * Set by a tap and cleared by update once the letter is appended; while it is true, paint
     * shows the pending letter.
     */
    private static boolean selecting = false;
    private boolean cycling = false;
    /**
     * Count of committed letters, capped at 8 by update; delete also uses it as the length to cut
     * name back to.
     */
    public static byte nameLength = 0;
    /**
     * Index into alphabet of the pending letter; -2 means none, so paint checks for a non-negative
     * value before indexing.
     */
    private int letterIndex = -2;
    private char[] alphabet = new char[]{'A','B','C','D','E','F','G','H','I','J','K','L','M','N',
    'O','P','Q','R','S','T','U','V','W','X','Y','Z'};
    /**
     * Text drawn on screen; it is rebuilt from nameBuffer on append and cut by substring on
     * delete, so both hold the same letters.
     */
    public static String name = "";
    public static StringBuffer nameBuffer = new StringBuffer();
    /**
     * Counts update calls and drives both the commit delay and the cursor blink; handlePointer
     * also sets it back to 0 on delete.
     */
    private int blinkTick = 0;

    public  NameEntryScreen(GameScreen parent) {
        this.parent = parent;
    }

    /**
     * The commit is delayed: if selecting is set when blinkTick is 1, the next call makes it 2 and
     * the one after makes it 3, and only then is the letter appended. Once nameLength is 8,
     * further taps are dropped but still clear selecting.
     */
    public final void  update() {
        // Resetting before the increment means each call leaves the counter between 1 and 3.
        if (blinkTick == 3) {
            blinkTick = 0;
        }
        blinkTick++;
        if (selecting && blinkTick >= 3) {
            if (nameLength < 8) {
                // letterIndex is in range here because each tap that sets selecting also sets an
                // index from 0 to 25.
                name = nameBuffer.append(alphabet[letterIndex]).toString();
                nameLength++;
            }
            blinkTick = 0;
            selecting = false;
            // Indexes 0 and 1 go back to -2 after use; higher indexes are left as they are.
            if (letterIndex < 2) {
                letterIndex = -2;
            }
        }
        // Lets other threads, such as the one delivering touches, run between frames.
        Thread.yield();
    }

    /**
     * width and height are not read; the title is centred on GameScreen.screenWidth and the name
     * starts at a fixed x of 75.
     */
    public final void paint(int width, int height, Graphics g) {
        int axisShift = 0;
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
        g.setColor(0);
        // Two black copies, one pixel up-left and one down-right, sit under the white copy and
        // give the title an outline.
        g.drawString("Enter your name", GameScreen.screenWidth / 2 -1, 79, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0);
        g.drawString("Enter your name", GameScreen.screenWidth / 2 + 1, 81, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0xFFFFFF);
        g.drawString("Enter your name", GameScreen.screenWidth / 2, 80, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0xFFFFFF);
        g.drawString(name, 75, 110, Graphics.LEFT | Graphics.TOP);
        // At 8 letters the name is full, so neither the pending letter nor the cursor is drawn.
        if (nameLength <= 7) {
            g.setColor(0xFFFFFF);
            if (selecting && selecting && letterIndex >= 0) {
                // Each letter is taken as 12 pixels wide, so with 3 letters the pending one goes
                // at 75 + 36 = 111, just after the name.
                g.drawChar(alphabet[letterIndex], axisShift + name.length() * 12 + 75, 110, Graphics.LEFT | Graphics.TOP);
            }
            g.setColor(0xFFFFFF);
            // update keeps the counter from 1 to 3 and a delete sets it to 0, so the underscore
            // shows below 3 and hides on 3, which makes it blink.
            if (blinkTick < 3) {
                // The cursor sits 5 pixels right of where the pending letter would be drawn.
                g.drawString("_", axisShift + name.length() * 12 + 80, 110, Graphics.LEFT | Graphics.TOP);
            } else {
                if (blinkTick > 5) {
                    this.blinkTick = 0;
                }
            }
        }
    }

    /**
     * Hit areas form a grid of four rows, each 35 pixels tall, from y 200 to 340, and columns 30
     * pixels wide from x 45, with a first column from 8 to 45. Rows one to three hold seven
     * letters each (A-G, H-N, O-U), row four holds V-Z in columns two to six, and a wide box below
     * them is delete. Bounds are strict, so a touch exactly on a border such as x = 45 matches
     * nothing. For example, (50, 240) falls in row two, column two, giving index 8, 'I'.
     */
    public final void handlePointer(int touchX, int touchY) {
        // Letter taps return at once without calling parent.refresh; the letter appears once
        // update commits it.
        if (touchX > 8 && touchX < 45 && touchY < 235 && touchY > 200) {
            letterIndex = 0;
            selecting = true;
            return;
        }
        if (touchX > 45 && touchX < 75 && touchY < 235 && touchY > 200) {
            letterIndex = 1;
            selecting = true;
            return;
        }
        if (touchX > 75 && touchX < 105 && touchY < 235 && touchY > 200) {
            letterIndex = 2;
            selecting = true;
            return;
        }
        if (touchX > 105 && touchX < 135 && touchY < 235 && touchY > 200) {
            letterIndex = 3;
            selecting = true;
            return;
        }
        if (touchX > 135 && touchX < 165 && touchY < 235 && touchY > 200) {
            letterIndex = 4;
            selecting = true;
            return;
        }
        if (touchX > 165 && touchX < 195 && touchY < 235 && touchY > 200) {
            letterIndex = 5;
            selecting = true;
            return;
        }
        if (touchX > 195 && touchX < 225 && touchY < 235 && touchY > 200) {
            letterIndex = 6;
            selecting = true;
            return;
        }
        if (touchX > 8 && touchX < 45 && touchY < 270 && touchY > 235) {
            letterIndex = 7;
            selecting = true;
            return;
        }
        if (touchX > 45 && touchX < 75 && touchY < 270 && touchY > 235) {
            letterIndex = 8;
            selecting = true;
            return;
        }
        if (touchX > 75 && touchX < 105 && touchY < 270 && touchY > 235) {
            letterIndex = 9;
            selecting = true;
            return;
        }
        if (touchX > 105 && touchX < 135 && touchY < 270 && touchY > 235) {
            letterIndex = 10;
            selecting = true;
            return;
        }
        if (touchX > 135 && touchX < 165 && touchY < 270 && touchY > 235) {
            letterIndex = 11;
            selecting = true;
            return;
        }
        if (touchX > 165 && touchX < 195 && touchY < 270 && touchY > 235) {
            letterIndex = 12;
            selecting = true;
            return;
        }
        if (touchX > 195 && touchX < 225 && touchY < 270 && touchY > 235) {
            letterIndex = 13;
            selecting = true;
            return;
        }
        if (touchX > 8 && touchX < 45 && touchY < 305 && touchY > 270) {
            letterIndex = 14;
            selecting = true;
            return;
        }
        if (touchX > 45 && touchX < 75 && touchY < 305 && touchY > 270) {
            letterIndex = 15;
            selecting = true;
            return;
        }
        if (touchX > 75 && touchX < 105 && touchY < 305 && touchY > 270) {
            letterIndex = 16;
            selecting = true;
            return;
        }
        if (touchX > 105 && touchX < 135 && touchY < 305 && touchY > 270) {
            letterIndex = 17;
            selecting = true;
            return;
        }
        if (touchX > 135 && touchX < 165 && touchY < 305 && touchY > 270) {
            letterIndex = 18;
            selecting = true;
            return;
        }
        if (touchX > 165 && touchX < 195 && touchY < 305 && touchY > 270) {
            letterIndex = 19;
            selecting = true;
            return;
        }
        if (touchX > 195 && touchX < 225 && touchY < 305 && touchY > 270) {
            letterIndex = 20;
            selecting = true;
            return;
        }
        if (touchX > 45 && touchX < 75 && touchY < 340 && touchY > 305) {
            letterIndex = 21;
            selecting = true;
            return;
        }
        if (touchX > 75 && touchX < 105 && touchY < 340 && touchY > 305) {
            letterIndex = 22;
            selecting = true;
            return;
        }
        if (touchX > 105 && touchX < 135 && touchY < 340 && touchY > 305) {
            letterIndex = 23;
            selecting = true;
            return;
        }
        if (touchX > 135 && touchX < 165 && touchY < 340 && touchY > 305) {
            letterIndex = 24;
            selecting = true;
            return;
        }
        if (touchX > 165 && touchX < 195 && touchY < 340 && touchY > 305) {
            letterIndex = 25;
            selecting = true;
            return;
        }
        // The delete zone spans three columns, x 75 to 165, below the letter rows.
        if (touchX > 75 && touchX < 165 && touchY < 375 && touchY > 340) {
            // id is fixed here, so only the delete branch below takes effect.
            int id = -7/* -7 = "del" */;
            if ((id == -6 || id == -21) && nameLength > 0) {
                nameLength = 0;
            }
            // On an empty name nothing is removed and only the refresh below runs.
            if ((id == -7 || id == -22) && nameLength > 0) {
                if (nameLength > 0) {
                    nameLength--;
                }
                if (letterIndex < 2) {
                    letterIndex = -2;
                }
                // Restarting the tick makes the cursor visible right after a delete.
                blinkTick = 0;
                // Cutting name to the new length and dropping the buffer's last char keep name and
                // nameBuffer holding the same letters; for example, "ABC" with length 3 becomes
                // "AB" with length 2.
                name = name.substring(0, nameLength);
                if (nameBuffer.length() > 0) {
                    nameBuffer.deleteCharAt(nameBuffer.length() - 1);
                }
            }
            switch (id) {
                case 50: /* A,B,C */
                    if (letterIndex >= 2) {
                        cycling = false;
                    }
                    if (letterIndex < -1) {
                        cycling = false;
                    }
                    if (!cycling) {
                        letterIndex = -1;
                        cycling = true;
                    }
                    if (cycling) {
                        letterIndex++;
                        if (letterIndex >= 2) {
                            cycling = false;
                        }
                        selecting = true;
                    }
                    break;
                case 51: /* D,E,F */
                    if (letterIndex >= 5) {
                        cycling = false;
                    }
                    if (letterIndex < 2) {
                        cycling = false;
                    }
                    if (!cycling) {
                        letterIndex = 2;
                        cycling = true;
                    }
                    if (cycling) {
                        letterIndex++;
                        if (letterIndex >= 5) {
                            cycling = false;
                        }
                        selecting = true;
                    }
                    break;
                case 52: /* G,H,I */
                    if (letterIndex >= 8) {
                        cycling = false;
                    }
                    if (letterIndex < 5) {
                        cycling = false;
                    }
                    if (!cycling) {
                        letterIndex = 5;
                        cycling = true;
                    }
                    if (cycling) {
                        letterIndex++;
                        if (letterIndex >= 8) {
                            cycling = false;
                        }
                        selecting = true;
                    }
                    break;
                case 53: /* J,K,L */
                    if (letterIndex >= 11) {
                        cycling = false;
                    }
                    if (letterIndex < 8) {
                        cycling = false;
                    }
                    if (!cycling) {
                        letterIndex = 8;
                        cycling = true;
                    }
                    if (cycling) {
                        letterIndex++;
                        if (letterIndex >= 11) {
                            cycling = false;
                        }
                        selecting = true;
                    }
                    break;
                case 54: /* M,N,O */
                    if (letterIndex >= 14) {
                        cycling = false;
                    }
                    if (letterIndex < 11) {
                        cycling = false;
                    }
                    if (!cycling) {
                        letterIndex = 11;
                        cycling = true;
                    }
                    if (cycling) {
                        letterIndex++;
                        if (letterIndex >= 14) {
                            cycling = false;
                        }
                        selecting = true;
                    }
                    break;
                case 55: /* P,Q,R,S */
                    if (letterIndex >= 18) {
                        cycling = false;
                    }
                    if (letterIndex < 14) {
                        cycling = false;
                    }
                    if (!cycling) {
                        letterIndex = 14;
                        cycling = true;
                    }
                    if (cycling) {
                        letterIndex++;
                        if (letterIndex >= 18) {
                            cycling = false;
                        }
                        selecting = true;
                    }
                    break;
                case 56: /* T,U,V */
                    if (letterIndex >= 21) {
                        cycling = false;
                    }
                    if (letterIndex < 18) {
                        cycling = false;
                    }
                    if (!cycling) {
                        letterIndex = 18;
                        cycling = true;
                    }
                    if (cycling) {
                        letterIndex++;
                        if (letterIndex >= 21) {
                            cycling = false;
                        }
                        selecting = true;
                    }
                    break;
                case 57: /* W,X,Y,Z */
                    if (letterIndex >= 25) {
                        cycling = false;
                    }
                    if (letterIndex < 21) {
                        cycling = false;
                    }
                    if (!cycling) {
                        letterIndex = 21;
                        cycling = true;
                    }
                    if (cycling) {
                        letterIndex++;
                        if (letterIndex >= 25) {
                            cycling = false;
                        }
                        selecting = true;
                    }
                    break;
            }
            // Only a touch in the delete zone reaches this refresh.
            parent.refresh();
        }
    }
}
