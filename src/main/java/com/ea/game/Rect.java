package com.ea.game;

/**
 * A rectangle (x, y, width, height) used for clipping and layout; pooled by ResourceManager.
 */
final class Rect {

    int x;
    int y;
    int width;
    int height;

    final void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    final void copyFrom(Rect r) {
        set(r.x, r.y, r.width, r.height);
    }

    // clip this rect to r; an empty result becomes 0x0 and returns false
    final boolean intersect(Rect r) {
        int right = Math.min(this.x + this.width, r.x + r.width);
        int bottom = Math.min(this.y + this.height, r.y + r.height);
        this.x = Math.max(this.x, r.x);
        this.y = Math.max(this.y, r.y);
        this.width = right - this.x;
        this.height = bottom - this.y;
        if (this.width <= 0 || this.height <= 0) {
            this.width = 0;
            this.height = 0;
            return false;
        }
        return true;
    }

    // this = src moved by (dx, dy)
    final void offsetFrom(Rect src, int dx, int dy) {
        set(src.x + dx, src.y + dy, src.width, src.height);
    }

    // this = src shrunk by dx at the left and right and dy at the top and bottom
    final void inset(Rect src, int dx, int dy) {
        set(src.x + dx, src.y + dy, src.width - 2 * dx, src.height - 2 * dy);
    }
}
