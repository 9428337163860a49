/*
 * Keeps every live effect in one shared list and draws them each tick, dropping any whose draw
 * reports it is over.
 */
package worms;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// The effects on screen. Each is drawn once per tick until its time runs out.
public final class Effects {
    public static final Vector list = new Vector();

    public static void add(Effect effect) {
        list.addElement(effect);
    }

    public static void drawAll(Graphics g) {
        // Walks backwards so removing element i never shifts an element not yet visited.
        int i = list.size();
        while (--i >= 0) {
            Effect e = (Effect) list.elementAt(i);
            if (!e.draw(g)) {
                list.removeElementAt(i);
            }
        }
    }
}
