package worms;

import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import mascot.TextLabel;
import mascot.Mesh;
import mascot.Scene;
import mascot.Sprite;
import mascot.Vertex;

public final class Building extends Mesh {

    public int column;
    public int width;
    public int height;
    public int type;
    public int player;
    public int index;
    public int depth;
    public int offsetX;
    public int health;
    public int span;
    public int maxHeight;
    public int placedX;

    public boolean stable;
    public boolean needsLevelling;

    public int damage;

    public TextLabel healthLabel;

    public boolean active;
    public boolean destroyed;

    public int collapseTimer;

    /**
     * Holds the texture tile row of each wall face, not a height.
     */
    public int[] tileRows;

    // Twelve stats per building type.
    public static final int[] buildingStats = {
        100, 100, 200, 100, 100, 1, 30, 2, 1, 2, 0, 4,
        170, 170, 170, 130, 170, 2, 50, 12, 13, 12, 0, 4,
        180, 180, 180, 130, 180, 2, 75, 8, 9, 8, 11, 4,
        200, 200, 200, 130, 200, 2, 500, 5, 6, 5, 15, 4,
        150, 150, 192, 130, 150, 2, 50, 5, 3, 5, 15, 4,
        150, 150, 150, 130, 150, 2, 50, 5, 10, 5, 15, 4,
        150, 150, 150, 130, 150, 2, 50, 12, 7, 12, 15, 14,
        80, 80, 400, 130, 0, 1, 0, 4, 0, 4, 1, 1,
        150, 150, 250, 130, 0, 2, 0, 2, 1, 2, 0, 4
    };

    /**
     * Each entry is 3*vertex+1, the y component of a vertex at wall-top or roof level in the face
     * order built by init. For example, 4 is vertex 1, the f corner of the first face. Reordering
     * the faces or their corners breaks the sinking.
     */
    public static final int[] topIndices = {4,19,40,16,31,43,58,37,7,28,46,49,55,52};        // vertex coordinates lowered while the building sinks
    /**
     * Each entry is the v coordinate of a ground corner of one of the three wall faces, two per
     * face, with eight texture entries per face. For example, 9 is the first corner of face 1.
     */
    public static final int[] edgeIndices = {1,7,9,15,17,23};   // texture coordinates adjusted while the building sinks
    
    public Building(int id,
                     Scene scene, 
                     Texture texture, 
                     int x, int y, int z)
    {
        // This is the same render command that setSelected(false) sets.
        super(scene, texture, 
            67121168, 
            x, y, z);
        
        index = id;
        healthLabel = new TextLabel(scene, Game.textures[7], true, 16, 16, 3);
    }
    
    public final void shift(int direction) {
        
        // Shift left
        if (direction == 2) {
            if (column > 0) {
                // Left moves need column to be at least originColumn, and right moves need it to be
                // at most originColumn. Other direction values do nothing.
                if (Game.terrain.originColumn - column < 1) {
                    column--;
                    place(column);
                }
            }
        }

        // Shift right
        else if (direction == 3) {
            // This keeps column + span at most 48 after the move.
            if (column+span <= 47) {
                if (column - Game.terrain.originColumn < 1) {
                    column++;
                    place(column);
                }
            }
        }
    }
    
    // Sinks the collapsing building a little further each call.
    public final void update() {
		// The top vertices below drop by the same 3 units.
		height -= 3;
        int i = topCount;
        while (--i >= 0) {
            vertices[topIndices[i]] -= 3;
        }
        if (Game.randomInt(2) == 0) {
            Game.spawnDust(1,0,posX+(width>>1),posY,-20,20,30,60,true,true);
        }
        // maxHeight comes from init and must not be zero. With half the height left, h is half a
        // tile.
        int h = (height*tileHeight)/maxHeight;
        i = edgeCount;
        while (--i >= 0) {
            int tileRow = tileRows[(i>>1)];
            // Moves the bottom texture edge up as the building sinks, so the walls look cut off
            // rather than squashed. At full height h equals tileHeight, which gives y*tileHeight +
            // tileHeight - 1, the value init wrote.
            textureCoords[edgeIndices[i]] = h + (tileRow * tileHeight) -1;
        }
        // The jitter is applied from placedX on every call, so the building shakes without
        // drifting.
        posX = placedX + Game.randomInt(10) - 5;

        // height can end below zero; the building is deactivated either way.
        if (height < 1) {
            active = false;
        }
    }

    public final void init(int buildingType, 
                            int buildingPlayer,
                            int startColumn, 
                            int buildingZ, 
                            int buildingWidth, int buildingLength,
                            int xOffset, int zOffset, int buildingDepth, 
                            int buildingHeight, 
                            int roofHeight, 
                            int textureRef[], 
                            int buildingSpan)
    {
        player = buildingPlayer;
        type = buildingType;
        width = buildingWidth;
        depth = buildingDepth;
        offsetX = xOffset;
        height = buildingHeight;
        maxHeight = height;
        column = startColumn;
        span = buildingSpan;
        posZ = buildingZ;

        if (buildingType == 7) {
            setTexture(Game.textures[0],64,64,Sprite.TEXTURE_WIDTH);

        } else {
            // There are four skin entries per team, indexed by player. redrawColumns and applyDamage
            // switch to the skins from textures[3] onward.
            setTexture(Game.textures[1 + Game.teamSkins[(Game.currentTeam<<2) + buildingPlayer]],64,64,Sprite.TEXTURE_WIDTH);
        }
        tileRows = new int[5];
        polygonCount = 5;
        // buildingCount grows by the polygon count, 5 per init, not by one.
        Game.buildingCount += polygonCount;
        
        int originX = 0;
        int originY = 0;
        int originZ = 0;
        
        Vertex a = new Vertex(originX,originY,originZ);
        Vertex b = new Vertex(originX,originY,originZ+buildingLength);
        Vertex c = new Vertex(originX+buildingWidth,originY,originZ+buildingLength);
        Vertex d = new Vertex(originX+buildingWidth,originY,originZ);
        Vertex e = new Vertex(originX+xOffset,originY+buildingHeight,originZ+zOffset);
        Vertex f = new Vertex(originX+xOffset,originY+buildingHeight,originZ+zOffset+buildingLength);
        Vertex g = new Vertex(originX+xOffset+buildingDepth,originY+buildingHeight,originZ+zOffset+buildingLength);
        Vertex h = new Vertex(originX+xOffset+buildingDepth,originY+buildingHeight,originZ+zOffset);
        Vertex i = new Vertex(originX+xOffset+buildingDepth,originY+buildingHeight+roofHeight,originZ+buildingLength);
        Vertex j = new Vertex(originX+xOffset,originY+buildingHeight+roofHeight,originZ+buildingLength);

        // Three walls, the top and the roof. The corner order inside each face is fixed by
        // topIndices and edgeIndices.
        Vertex[][] faces = {{b,f,e,a},
                       {c,g,f,b},
                       {d,h,g,c},
                       {e,f,g,h},
                       {h,i,j,e}};
        
        int vertexCount = faces.length * faces[0].length;
        vertices = new int[vertexCount * 3]; 
        normals = new int[1]; 
        textureCoords = new int[vertexCount * 2]; 
        colors = new int[1];
        
        int pxOffset = 1;
        int pyOffset = 1;

        int horizontalTiles = textureWidth/tileWidth;
        for (int face = 0; face<faces.length; face++) {

            int index = face*8;
            // This local shadows the field index.
            int tile = textureRef[face];
            // textureRef holds row-major tile numbers, one per face, so it needs at least five
            // entries. With 4 tiles across, tile 6 is x = 2, y = 1.
            int x = tile % horizontalTiles;
            int y = tile / horizontalTiles;
            // Stores the tile row of each face, which update() uses to recompute the bottom
            // texture edge.
            tileRows[face] = y;

            // Inset the texture coordinates by one pixel on each side.
            textureCoords[index++] = pxOffset + (x * tileWidth);
            // Corners 0 and 3 of each face are ground corners and 1 and 2 are top corners,
            // matching the bottom and top rows of the tile.
            textureCoords[index++] = pyOffset + (y+1) * tileHeight - 2;

            textureCoords[index++] = pxOffset + (x * tileWidth);
            textureCoords[index++] = pyOffset + (y * tileHeight);

            textureCoords[index++] = -pxOffset + (tileWidth*(x+1));
            textureCoords[index++] = pyOffset + (y * tileHeight);

            textureCoords[index++] = -pxOffset + (tileWidth*(x+1));
            textureCoords[index++] = pyOffset + ((y+1) * tileHeight) - 2;

            // Copy the face vertex coordinates.
            for (int v=0; v<faces[0].length; v++) {
                int ii = face * 12 + v * 3;
                // The cast keeps only 16 bits, so coordinates outside the short range wrap.
                vertices[ii] = (short)faces[face][v].x;
                vertices[ii+1] = (short)faces[face][v].y;
                vertices[ii+2] = (short)faces[face][v].z;
            }
        }

        // Keep the building within the 48 columns.
        if (column + span >= 48) {
            column = 48 - span;
        }
        
        place(column);
        // Starting health is stat 6. It is 0 for types 7 and 8, whose label is then never drawn.
        setHealth(getStat(type, 6));
        healthLabel.moveTo(posX + (width>>1), posY - 8, 0);

        animation = null;
        effect = null;
        damage = 0;
        setSelected(false);
        active = true;
        destroyed = false;
    }
    
    // Retrieves a stat of the given building type from buildingStats.
    public static final int getStat(int type, int stat)
    {
        // type must be 0 to 8 and stat 0 to 11. getStat(3, 6) reads index 42, which is 500.
        return buildingStats[(type*12)+stat];
    }

    // Redraws the columns under the building and switches to the alternate team texture.
    public final void redrawColumns(boolean setIndex)
    {
        int i = column;
        while (i < column + span) {
            // Column i starts at i*128 - 3072, so the 48 columns span -3072 to 3072.
            Game.terrain.drawColumn(i * 128 - 3072, posY, 2, false);
            if (setIndex) {
                Terrain.refreshColumn(i, this);
            }
            i++;
        }
        setTexture(Game.textures[3 + Game.teamSkins[(Game.currentTeam<<2) + player]],64,64,Sprite.TEXTURE_WIDTH);
    }

    // Applies explosion damage, either at once or deferred to the draw loop
    // depending on the play mode.
    public final void applyDamage(int weaponType, boolean hornet, int i, int j, int sqrDistance)
    {
        if (type == 7) {
            return;
        }

        // Total damage is a result of the strength of the weapon (which is firstly diminished by how far away 
        // the bulding is)
        int strength = WormShot.getStat(weaponType,14);
        strength -= sqrDistance;
        if (strength < 1) {
            return;
        }
        redrawColumns(false);
        setTexture(Game.textures[3 + Game.teamSkins[(Game.currentTeam<<2) + player]],64,64,Sprite.TEXTURE_WIDTH);
        
        // Every 1024 points of strength make one point of damage. Strength 5000 gives 4, or 8 in
        // hard mode. Below 1024 the building is still redrawn but loses nothing.
        int damage = (strength>>10);
        if (Game.hardMode) {
            damage <<= 1;
        }

        // In play mode 1 damage is applied at once, but only while showDamage is set; otherwise
        // the hit is dropped and the debug line is skipped. Other modes queue the damage in the
        // field for draw().
        if (Game.playMode == 1) {
            if (!Game.showDamage) {
                return;
            }
            // If this kills the building, destroy() sets health to 0 before setHealth runs, so the
            // label shows 000.
            health -= damage;
            if (health < 1) {
                destroy();
            }
            setHealth(health);
            if (Game.showDamage) {
                Effects.add(Effect.damageLabel(index,health));
            }
            markChanged();

        } else {
            this.damage += damage;
        }
        System.out.println(Game.debugTag + " building at " + column + " received damage = " + this.damage + " force = " + strength + " sqrDist = " + sqrDistance);
    }
    
    // Marks the building destroyed; update() then sinks it until it is deactivated.
    public final void destroy()
    {
        health = 0;
        damage = 0;
        destroyed = true;
        collapseTimer = 20;
        Game.decrementCounter(player,type);
        redrawColumns(true);

        // Missiles landed on this building are detached. Every other projectile of kind 12
        // explodes, wherever it is.
        for (int i = 0; i<Game.projectileCount; i++) {
            Missile missile = Game.projectiles[i];
            if (missile.landed && missile.building != null && missile.building == this) {
                missile.detach();

            } else if (missile.kind == Missile.CHARGE) {
                missile.explode();
            }
        }

        // A loss by player 0 is counted for player 1; a loss by any other player is counted for
        // player 0.
        if (type == 3) {
            Game.incrementCounter((player == 0) ? 1: 0,Game.counters[57]);
        }
    }
    
    public final void setSelected(boolean selected)
    {
        if (selected) {
            renderCommand = 67121200;
            return;
        }
        renderCommand = 67121168;
    }
    
    public final void markChanged()
    {
        Scene.markRegion(posX, posY + height, posX + width, posY);
    }

    public final void draw(Graphics3D graphics3D)
    {
        // Skip drawing when the building is well outside the visible area.
        if (!destroyed && damage == 0 && posX - 255 > Scene.viewRight) {
            return;
        }
        if (!destroyed && damage == 0 && posX + width + 255 < Scene.viewLeft) {
            return;
        }
        super.draw(graphics3D);
        // Outside play mode 1, damage is queued and drained here one point per drawn frame, from
        // both the queue and health.
        if (damage > 0 && !destroyed && active && Game.playMode != 1) {
            damage--;
            health--;
            if (health < 1) {
                destroy();
            }
            setHealth(health);
            markChanged();
        }
        if (health > 0) {
            healthLabel.draw(graphics3D);
        }
        // For 20 draws after destroy() only the timer runs. Its last tick fires the collapse
        // effects, and later draws sink the building through update().
        if (destroyed) {
            if (collapseTimer > 0) {
                collapseTimer--;
                if (collapseTimer == 0) {
                    Game.vibrate(true);
                    Game.playSound(12,1);
                    Game.spawnExplosion(2,player,-1,posX + (depth >> 1),posY,-40,0,false);
                }

            } else {
                update();
            }
            markChanged();
        }
    }
    
    public final void setHealth(int value)
    {
        health = value;
        healthLabel.reset();
        String str = Integer.toString(value);
        // Zero-pads to three digits: 7 becomes "007" and 42 becomes "042".
        if (value < 100) {
            str = "0" + str;
        }
        if (value < 10) {
            str = "0" + str;
        }
        healthLabel.setText(str,1);
    }

    // Levels the columns under the span to a common height. With checkGradient the
    // columns are left as they are and only tested for a slope that would become too steep.
    public static final boolean hasSteepGap(boolean checkGradient, int startColumn, int span)
    {
        // Without checkGradient this shifts terrain columns and always returns false. Edges
        // startColumn to startColumn + span inclusive are read.
        int lowestHeight = 100000;

        // Find the lowest column position
        int i = startColumn;
        while (i < startColumn + span + 1) {
            int h = Terrain.heightAt(i);
            if (h < lowestHeight) {
                lowestHeight = h;
            }
            i++;
        }

        // Prefer the height of the first column that is not solid.
        i = startColumn;
        while (i < startColumn + span + 1) {
            if (!Terrain.isSolid(i)) {
                lowestHeight = Terrain.heightAt(i);
                break;
            }
            i++;
        }
        
        // Number of sampled columns, including the neighbours on either side.
        int count = span + 1;
        // Neighbours exist only inside edges 0 to 48. The fill loop below uses the same bounds, so
        // it fills exactly count entries.
        if (startColumn > 0) {
            count += 1;
        }
        if (startColumn + span < 48) {
            count += 1;
        }
        int heights[] = new int[count];
        boolean skipColumn[] = new boolean[count];
        if (checkGradient) {
            i = 0;
            int j = startColumn - 1;
            while (j < startColumn + span + 2) {
                if (j >= 0 && j <= 48) {
                    heights[i] = Terrain.heightAt(j);
                    int slope = Terrain.slopeAt(j);
                    // Edges whose own slope exceeds 65 are left out of the steepness test below.
                    skipColumn[i] = Math.abs(slope) > 65;
                    i++;
                }
                j++;
            }
        }

        // Level block with reference to the lowest column.
        i = startColumn;
        while (i < startColumn + span + 1) {
            int delta = lowestHeight - Terrain.heightAt(i);
            if (delta != 0) {
                if (checkGradient) {
                    // Slot 0 holds the left neighbour only when there is one.
                    heights[i - startColumn + (startColumn > 0 ? 1 : 0)] = lowestHeight;
                } else {
                    Game.terrain.shiftColumn(i, delta);
                }
            }
            i++;
        }

        // Now all layered against the lowest column, check for steepness
        if (checkGradient) {
            i = 1;
            while (i < count) {
                if (!skipColumn[i]) {
                    // 128 is the column width also used by place() and redrawColumns().
                    int angle = Game.angleBetween(0, heights[i-1], 128, heights[i]);

                    if (Math.abs(angle -90) > 65) {
                        return true;
                    }
                }
                i++;
            }
        }

        return false;
    }

    // Checks whether a building of the given span can stand at startColumn and, if given,
    // stores the result and ground height on the building. Bit 0 of the result: stable;
    // bit 1: the ground has to be levelled; bit 2: levelling would leave a steep slope.
    public static final byte updateSupport(int startColumn, int span, Building buildingToUpdate)
    {
        // Spans other than 1 and 2 get no ground check; they stay stable with y 0 unless a
        // platform is found.
        if (startColumn < 0 || startColumn + span > 48) {
            return 0;
        }

        boolean stable = true;
        boolean needsLevelling = false;
        int y = 0;

        // Get left edge height.
        int ay = Terrain.heightAt(startColumn);
        int atype = Terrain.surfaceType(startColumn);

        if (startColumn == 47) {
            y = ay;
        }
        
        if (span == 1) {

            // Get right edge height
            int by = Terrain.heightAt(startColumn + 1);

            boolean slidingCollision = (atype == 3 || atype == 4 || atype == 2);
            boolean uniform = (ay == by);

            boolean aSolid = Terrain.isSolid(startColumn);
            boolean bSolid = Terrain.isSolid(startColumn + 1);

            // The uniform term inside the parentheses is always false here. So levelling needs
            // an uneven site, at least one solid edge and a left type of 0, 3 or 4.
            needsLevelling = !uniform && (uniform || aSolid || bSolid) && (atype == 0 || atype == 3 || atype == 4);

            // Types 3 and 4 can make a site need levelling but never stable, so bit 1 can be set
            // while bit 0 is clear.
            stable = !slidingCollision && (uniform || needsLevelling);

            // A non-solid edge cannot be levelled, so its height wins. With both edges solid, the
            // smaller height is used.
            if (stable) {
                if (!needsLevelling) {
                    y = ay;

                } else if (!aSolid) {
                    y = ay;

                } else if (!bSolid) {
                    y = by;

                } else {
                    y = Math.min(ay,by);
                    
                }
            } else  {
                y = ay;
            }
               
        } else if (span == 2) {
            if (startColumn >= 47) {
                stable = false;

            } else {
                int bx = startColumn+1;
                int by = Terrain.heightAt(bx);
                int btype = Terrain.surfaceType(bx);
                int cx = startColumn+2;
                int cy = Terrain.heightAt(cx);

                boolean slidingCollision = (atype == 3 || btype == 3 || atype == 4 || btype == 4 || atype == 2 || btype == 2);

                boolean uniform = (ay == by && ay == cy);
                boolean aSolid = Terrain.isSolid(startColumn);
                boolean bSolid = Terrain.isSolid(startColumn + 1);
                boolean cSolid = Terrain.isSolid(startColumn + 2);

                boolean flatSurface = (atype == 0 || atype == 3 || atype == 4);
                boolean flatBlock = (btype == 0 || btype == 3 || btype == 4);

                needsLevelling = !uniform && flatSurface && flatBlock;

                // Two non-solid columns of different heights cannot be levelled.
                if (!aSolid && !bSolid && ay != by) {
                    needsLevelling = false;
                }
                if (!bSolid && !cSolid && by != cy) {
                    needsLevelling = false;
                }
                if (!aSolid && !cSolid && ay != cy) {
                    needsLevelling = false;
                }

                stable = !slidingCollision && (uniform || needsLevelling);

                if (stable) {
                    if (!needsLevelling) {
                        y = ay;

                    } else if (!aSolid) {
                        y = ay;

                    } else if (!bSolid) {
                        y = by;

                    } else if (!cSolid) {
                        y = cy;

                    } else {
                        y = Math.min(Math.min(ay,by),cy);
                        
                    }
                } else  {
                    y = ay;
                }
            } 
        }

        // Anything already standing on the columns makes the site unstable.
        for (int i = startColumn; i < startColumn + span; i++) {
            if (Terrain.platformOf(i) != null) {
                stable = false;
                break;
            }
        }

        if (buildingToUpdate != null) {
            buildingToUpdate.stable = stable;
            buildingToUpdate.needsLevelling = needsLevelling;
            buildingToUpdate.posY = y;
        }

        byte result = 0;
        if (stable) {
            result = 1;
        }
        if (needsLevelling) {
            result += 2;
            // With checkGradient set, hasSteepGap only reads the terrain.
            if (hasSteepGap(true, startColumn, span)) {
                result += 4;
            }
        }
        return result;
    }

    // Place the building on its leftmost column
    public final void place(int column)
    {
        this.column = column;
        // Centres the building across its span columns of 128 units each. Column 10, span 2,
        // width 200 gives 1280 + 28 = 1308, and placedX becomes 1308 - 3072 = -1764.
        int x = column * 128 + ((128 * span - width) >> 1);

        // Must run before setPosition, since it sets posY.
        updateSupport(column, span, this);

        placedX = x - 3072;
        setPosition(placedX, posY, posZ);
        // Reads posX after setPosition, so it uses the new position.
        int centerX = posX + (width>>1);

        // Move the health label above the building.
        healthLabel.moveTo(centerX, posY - 4, 0);

        // Set and move the building status icon.
        Game.statusIcon.setFrame(stable ? 58 : 59, false);
        Game.statusIcon.setPosition(centerX, posY + height, -50);
    }
    
    public final boolean tryDamage(int weaponType)
    {
        // Refuses hits once health minus queued damage is already below 1. Type 7 absorbs hits
        // without losing health.
        if (health - damage < 1) {
            return false;
        }

        if (type == 7) {
            return true;
        }

        redrawColumns(false);

        // Unlike applyDamage, no distance is subtracted here.
        int damage = WormShot.getStat(weaponType, 14) >> 10;
        if (Game.hardMode) {
            damage <<= 1;
        }

        if (Game.playMode == 1) {
            if (!Game.showDamage) {
                return true;
            }

            health -= damage;

            if (health < 1) {
                destroy();
            }

            setHealth(health);

            if (Game.showDamage) {
                Effects.add(Effect.damageLabel(index, health));
                
            }
            markChanged();

        } else {
            this.damage += damage;
        }

        return true;
    }

    /**
     * These must stay below the arrays they measure. Static fields initialize in textual order, so
     * reading a length from a still-null array would fail class initialization.
     */
    public static final int topCount = topIndices.length;
    public static final int edgeCount = edgeIndices.length;
    
}
