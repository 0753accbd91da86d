/*
 * Stand-in for the Nokia UI API, which no registry serves: only what GameCanvas calls.
 * Draws through MIDP 2.0 Graphics.drawRegion; Nokia rotations turn counter-clockwise.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform;
        switch (manipulation) {
            case 90:
                transform = Sprite.TRANS_ROT270;
                break;
            case 180:
                transform = Sprite.TRANS_ROT180;
                break;
            case 270:
                transform = Sprite.TRANS_ROT90;
                break;
            case 8192:
                transform = Sprite.TRANS_MIRROR;
                break;
            case 16384:
                transform = Sprite.TRANS_MIRROR_ROT180;
                break;
            case 8192 + 90:
                transform = Sprite.TRANS_MIRROR_ROT90;
                break;
            case 8192 + 270:
                transform = Sprite.TRANS_MIRROR_ROT270;
                break;
            // Values not listed, such as both flips together or a flip plus 180, are drawn
            // unturned here, while Nokia's DirectGraphics applies any combination.
            default:
                transform = Sprite.TRANS_NONE;
                break;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
