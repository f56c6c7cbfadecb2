package src;

/**
 * The level's actors and the rules of play: the hero moved by held keys, pickups, levers and
 * their gates, medusas, statues and the minotaur. Everyone moves smoothly from cell to cell.
 * State is static where Game reads it, so one level's actors live at a time.
 */
public final class Actor {

    /**
     * The level's cells, the same array as Game.tiles.
     */
    public static byte[][] map;
    public static Actor[] all;
    public static Actor hero;
    public static Actor boss;
    public static Actor[] linked;
    public static Actor[] others;
    /**
     * The minotaur's breadth-first search: the path from its cell to the hero's, cell by cell.
     */
    public static int[] pathX;
    public static int[] pathY;
    public static boolean[] visited;
    public static int[] queue;
    public static int[] distances;
    public static int[] parents;
    public static boolean pathReady;
    /**
     * The map the search arrays were made for, so a new level makes them anew.
     */
    public static byte[][] lastMap;

    /**
     * Speeds are pixels x 1024 per ms: the hero crosses a cell in about 200 ms.
     */
    public static final int baseSpeed = 80;
    public static final int fastSpeed = 128;
    public static int speed = baseSpeed;
    /**
     * While above zero, no touch kills the hero.
     */
    public static int invulnerable = 0;
    /**
     * Index in all of the switch being pulled, -1 for none; effectX and effectY are its pixel.
     */
    public static int effectTarget = -1;
    public static int effectX;
    public static int effectY;

    private static final int[] DX = {-1, 1, 0, 0};
    private static final int[] DY = {0, 0, -1, 1};
    /**
     * Where a medusa tries next when blocked: the clockwise turn, the other turn, then back.
     */
    private static final int[] CLOCKWISE = {2, 3, 1, 0};
    private static final int[] ANTICLOCKWISE = {3, 2, 0, 1};
    private static final int[] BACK = {1, 0, 3, 2};

    // Animations by direction (left, right, up, down) and the single ones.
    private static final int ANIM_WALK = 0;
    private static final int ANIM_DIE = 4;
    private static final int ANIM_ROAR = 4;
    private static final int ANIM_STAND = 5;
    private static final int ANIM_PULL = 29;

    private static final int STATE_DYING = 14;
    private static final int STATE_PULLING = 15;
    private static final int STATE_ROARED = 16;
    private static final int ACTION_ROAR = 23;
    private static final int ACTION_CHASE = 26;

    private static Game game;
    /**
     * The switch whose gates swap once the camera has reached them in state 30.
     */
    private static Actor pulled;
    private static int swapDelay;
    private static int pathLength;
    private static int pathStep;
    private static int searchX;
    private static int searchY;

    public byte type;
    public short group;
    public byte initialState;
    public int state;
    /**
     * Pixels x 1024. A switch keeps the cell of its closed gate here instead.
     */
    public int posX;
    public int posY;
    /**
     * A switch's open gate.
     */
    public int altX;
    public int altY;
    public boolean active;
    public boolean visible;
    public boolean shown;
    public int tileX;
    public int tileY;
    public int pixelX;
    public int pixelY;
    public int anim;
    public int frame;
    public int animTime;
    /**
     * 0 left, 1 right, 2 up, 3 down.
     */
    public int direction;
    public Sprite sprite;
    /**
     * The step under way, in cells; both 0 while standing.
     */
    private int stepX;
    private int stepY;

    /**
     * Keeps the Game whose sheets init() takes and whose state the rules change.
     */
    public static void loadSheets(Game owner) {
        game = owner;
    }

    /**
     * Takes the sheet and first animation by type and puts the level file's actors on their cell.
     */
    public void init() {
        direction = 3;
        anim = ANIM_STAND + 3;
        animTime = 0;
        frame = 0;
        switch( type ) {
        case 0:
            sprite = game.heroSheet;
            speed = baseSpeed;
            break;
        case 1:
            sprite = game.medusaSheet;
            anim = ANIM_WALK + 3;
            break;
        case 2:
            sprite = game.statueSheet;
            anim = 0;
            break;
        case 6:
        case 7:
            sprite = game.trapSheet;
            // A switch's state is 1 or 2, so this picks anim 0 or 1 for type 6 and 2 or 3 for type
            // 7. For example, type 7 in state 2 gives (1 << 1) + 2 - 1 = 3.
            anim = (type - 6 << 1) + state - 1;
            break;
        case 20:
            sprite = game.heroSheetAlt;
            active = true;
            break;
        default:
            sprite = game.minotaurSheet;
            active = false;
            visible = false;
            break;
        }
        // Types from 20 up start hidden and are left off the grid here; setAction shows and places
        // the minotaur later.
        if( type < 20 ) {
            visible = true;
            shown = true;
        }
        // A switch's posX and posY hold its closed gate's cell, so its pixel comes from its tile;
        // placeOnTile would overwrite that gate.
        if( type == 6 || type == 7 ) {
            pixelX = tileX << 4;
            pixelY = tileY << 4;
        }  else  if( type < 20 ) {
            placeOnTile();
        }
    }

    public void placeOnTile() {
        // A cell is 16 pixels and positions are pixels x 1024, so a cell is 1 << 14 = 16384 units.
        posX = tileX << 14;
        posY = tileY << 14;
        pixelX = tileX << 4;
        pixelY = tileY << 4;
        stepX = 0;
        stepY = 0;
    }

    /**
     * State n with its animation: 0 the hero standing, 23 the minotaur's roar beside the hero, 26
     * its chase from the first marker.
     */
    public void setAction(int n) {
        state = n;
        animTime = 0;
        frame = 0;
        // Actors other than the minotaur only change state and stand facing their current
        // direction.
        if( this != boss ) {
            anim = ANIM_STAND + direction;
            return;
        }
        active = true;
        visible = true;
        shown = true;
        if( n == ACTION_ROAR ) {
            anim = ANIM_ROAR;
            // The minotaur takes the first free cell beside the hero, tried left, right, up, down.
            // If all four are blocked, it keeps its old cell.
            for( int d = 0; d < 4; d++ ) {
                if( !blocksEnemy(hero.tileX + DX[d], hero.tileY + DY[d]) ) {
                    tileX = hero.tileX + DX[d];
                    tileY = hero.tileY + DY[d];
                    break;
                }
            }
        }  else  {
            anim = ANIM_WALK + direction;
            tileX = Game.markers[0][1];
            tileY = Game.markers[0][2];
            // This forces a fresh search on the first chase tick.
            pathReady = false;
        }
        placeOnTile();
    }

    private void setAnim(int a) {
        if( anim != a ) {
            anim = a;
            animTime = 0;
            frame = 0;
        }
    }

    private boolean animDone() {
        return animTime >= sprite.durations[anim];
    }

    /**
     * One tick of every active actor: the hero's moves and the enemies only in play (states 1
     * and 7), the dying hero in state 9, the gate swap in state 30, then each animation.
     */
    public static void updateAll(int dt) {
        boolean play = Game.state == 1 || Game.state == 7;
        if( play ) {
            if( invulnerable > 0 ) {
                invulnerable -= dt;
            }
            hero.updateHero(dt);
        }
        // swapDelay only grows while the earlier terms hold. The gates swap 500 ms after state 30
        // reaches substate 2, by flipping bit 0 of both gate cells.
        if( Game.state == 30 && Game.subState == 2 && pulled != null && (swapDelay += dt) > 500 ) {
            map[pulled.posX][pulled.posY] ^= 1;
            map[pulled.altX][pulled.altY] ^= 1;
            pulled = null;
            // 8192 is half a cell (8 pixels x 1024). The camera goes back from the gates to the
            // hero.
            Game.startCameraMove(Game.camToX, Game.camToY, hero.posX + 8192, hero.posY, 0L, true);
            Game.subState = 3;
        }
        for( int i = 0; i < all.length; i++ ) {
            Actor actor = all[i];
            if( !actor.active ) {
                continue;
            }
            // Enemies freeze while the hero dies, so nothing touches it twice.
            if( play && (actor.type == 1 || actor == boss) && hero.state != STATE_DYING ) {
                actor.updateEnemy(dt, i);
            }
            // Type 20 never animates, and the hero's last frame holds in state 10.
            if( actor.type != 20 && (actor != hero || Game.state != 10) ) {
                actor.animTime += dt;
                actor.frame = actor.sprite.frameAt(actor.anim, actor.animTime);
            }
        }
        // When the roar ends, the minotaur stands in state 0 and the hero moves to state 16.
        if( boss.state == ACTION_ROAR && boss.animDone() ) {
            boss.state = 0;
            hero.state = STATE_ROARED;
        }
        if( Game.state == 9 && hero.animDone() ) {
            game.setState((byte)10);
        }
    }

    /**
     * The hero: finishes a pull or a step, else starts a step in the held direction, and looks
     * for a switch in the cell it faces.
     */
    private void updateHero(int dt) {
        if( state == STATE_DYING ) {
            return;
        }
        if( state == STATE_PULLING ) {
            if( animDone() ) {
                // effectTarget was set when the pull began, so it indexes the lever.
                Actor lever = all[effectTarget];
                effectTarget = -1;
                state = 0;
                // 3 - state swaps 1 and 2.
                lever.state = 3 - lever.state;
                lever.anim = (lever.type - 6 << 1) + lever.state - 1;
                pulled = lever;
                swapDelay = 0;
                // Summing the two gate cells and shifting by 3 gives the pixel of their midpoint;
                // + 8 centres it in the cell and << 10 makes position units. For example, gate
                // columns 4 and 6 give (10 << 3) + 8 = 88, the centre of column 5.
                Game.startCameraMove(posX + 8192, posY, (lever.posX + lever.altX << 3) + 8 << 10, (lever.posY + lever.altY << 3) + 8 << 10, 0L, true);
                game.setState((byte)30);
            }
            return;
        }
        if( stepX != 0 || stepY != 0 ) {
            if( step(dt, speed) ) {
                enterCell();
            }
            return;
        }
        int flags = Game.inputFlags;
        // With several keys held, left (8) wins over right (4), then up (1), then down (2).
        int dir = (flags & 8) != 0 ? 0 : ((flags & 4) != 0 ? 1 : ((flags & 1) != 0 ? 2 : ((flags & 2) != 0 ? 3 : -1)));
        if( dir >= 0 ) {
            direction = dir;
            int nextX = tileX + DX[dir];
            int nextY = tileY + DY[dir];
            // The exit is two cells wide, at exitX and exitX + 1. It only opens after levelDone,
            // and only when walking up into it.
            if( dir == 2 && Game.levelDone && nextY == Game.exitY && (nextX == Game.exitX || nextX == Game.exitX + 1) ) {
                game.setState((byte)12);
                return;
            }
            if( !blocksHero(nextX, nextY) ) {
                stepX = DX[dir];
                stepY = DY[dir];
                setAnim(ANIM_WALK + dir);
                return;
            }
        }
        // The hero is standing still here, so it checks the cell it faces for a switch.
        setAnim(ANIM_STAND + direction);
        int lever = switchAt(tileX + DX[direction], tileY + DY[direction]);
        if( lever < 0 ) {
            Game.hintTimer = 0;
            return;
        }
        // hintCounter restarts only on the first tick the hero faces a switch, not on every tick.
        if( Game.hintTimer == 0 ) {
            Game.hintCounter = 1500;
        }
        Game.hintTimer = 1;
        if( (Game.inputFlags & 0x10) != 0 ) {
            // Clearing the fire bit makes one press pull only once.
            Game.inputFlags &= ~0x10;
            Game.hintTimer = 0;
            state = STATE_PULLING;
            setAnim(ANIM_PULL + direction);
            effectTarget = lever;
            effectX = all[lever].pixelX;
            effectY = all[lever].pixelY;
        }
    }

    /**
     * What the hero finds in the cell it has just entered.
     */
    private void enterCell() {
        // Bit 0x40 marks the cell as visited, and the low six bits are the cell kind. Pickups are
        // kinds 32..39, and clearing them keeps only the two top bits.
        map[tileX][tileY] |= 0x40;
        int cell = map[tileX][tileY] & 0x3F;
        if( cell >= 32 && cell <= 39 ) {
            map[tileX][tileY] &= 0xC0;
            if( cell == 32 ) {
                Game.coinsLeft--;
                Core.coins += 10;
            }  else  if( cell == 33 ) {
                Game.hourglassTimer = 10000;
            }  else  if( cell == 34 ) {
                Game.wingsTimer = 6000;
                speed = fastSpeed;
                // This needs the four actors after actorCount in all. They are shown at the hero's
                // cell.
                for( int i = Game.actorCount; i < Game.actorCount + 4; i++ ) {
                    all[i].shown = true;
                    all[i].tileX = tileX;
                    all[i].tileY = tileY;
                    all[i].pixelX = pixelX;
                    all[i].pixelY = pixelY;
                }
            }  else  if( cell == 35 ) {
                invulnerable = 5000;
            }  else  {
                // Key kinds 36..39 map to keysHeld 0..3.
                Game.keysHeld[cell - 36] = true;
                // This cell has already been cleared above, so the key just taken is not counted
                // as left.
                if( !keyLeft() ) {
                    Game.allKeysHeld = true;
                    // On level 19 the last key leads to the final fight instead of state 11.
                    if( Core.level != 19 ) {
                        game.setState((byte)11);
                    }
                }
            }
        }  else  if( cell == 43 && (tileX != Game.startTileX || tileY != Game.startTileY) ) {
            Game.startTileX = tileX;
            Game.startTileY = tileY;
            Game.checkpointAwake = false;
            Game.checkpointTime = 0;
        }
    }

    private static boolean keyLeft() {
        for( int x = 0; x < map.length; x++ ) {
            for( int y = 0; y < map[x].length; y++ ) {
                int cell = map[x][y] & 0x3F;
                if( cell >= 36 && cell <= 39 ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Medusas walk straight and turn where blocked; the minotaur follows its path to the hero.
     * Either kills on touch, but for the final fight on level 20 once every sword piece is held.
     */
    private void updateEnemy(int dt, int index) {
        if( type == 1 ) {
            if( stepX == 0 && stepY == 0 ) {
                // A medusa keeps its heading while it can, then turns clockwise, then
                // anticlockwise, then reverses. If all four are blocked, it stays put.
                int[] tries = {direction, CLOCKWISE[direction], ANTICLOCKWISE[direction], BACK[direction]};
                for( int i = 0; i < 4; i++ ) {
                    if( !blocksEnemy(tileX + DX[tries[i]], tileY + DY[tries[i]]) ) {
                        startStep(tries[i]);
                        break;
                    }
                }
            }
            // At half the base speed a medusa crosses a cell in about 410 ms.
            step(dt, baseSpeed >> 1);
        }  else  if( state == ACTION_CHASE ) {
            if( stepX == 0 && stepY == 0 ) {
                // The search reruns only when the hero has changed cell since the last one, or a
                // chase has just begun.
                if( !pathReady || hero.tileX != searchX || hero.tileY != searchY ) {
                    searchPath();
                }
                if( pathStep < pathLength ) {
                    int nextX = pathX[pathStep];
                    int nextY = pathY[pathStep];
                    pathStep++;
                    // Path cells are side by side, so the next cell fixes the direction.
                    startStep(nextX < tileX ? 0 : (nextX > tileX ? 1 : (nextY < tileY ? 2 : 3)));
                }
            }
            // At 60 units per ms the minotaur crosses a cell in about 273 ms.
            step(dt, baseSpeed * 3 >> 2);
        }
        // A touch means the two are less than 12 pixels apart on both axes.
        if( Math.abs(pixelX - hero.pixelX) >= 12 || Math.abs(pixelY - hero.pixelY) >= 12 ) {
            return;
        }
        if( this == boss && Core.level == 19 && Game.allKeysHeld ) {
            Game.menuMode = 10;
            game.setState((byte)20);
        }  else  if( invulnerable <= 0 ) {
            killAt(index, hero.pixelX, hero.pixelY);
            // After a kill, the minotaur restarts its chase from the first marker.
            if( this == boss ) {
                setAction(ACTION_CHASE);
            }
        }
    }

    private void startStep(int dir) {
        direction = dir;
        stepX = DX[dir];
        stepY = DY[dir];
        setAnim(ANIM_WALK + dir);
    }

    /**
     * Moves toward the next cell; returns true on arriving, when tileX and tileY become that cell.
     */
    private boolean step(int dt, int velocity) {
        // This is (tileX + stepX) << 14, because + binds before <<.
        int targetX = tileX + stepX << 14;
        int targetY = tileY + stepY << 14;
        int move = dt * velocity;
        // An axis with no step is already on its cell, so Math.max leaves it there. A standing
        // actor arrives at once and stays on its tile.
        posX = stepX > 0 ? Math.min(posX + move, targetX) : Math.max(posX - move, targetX);
        posY = stepY > 0 ? Math.min(posY + move, targetY) : Math.max(posY - move, targetY);
        pixelX = posX >> 10;
        pixelY = posY >> 10;
        if( posX != targetX || posY != targetY ) {
            return false;
        }
        tileX += stepX;
        tileY += stepY;
        stepX = 0;
        stepY = 0;
        return true;
    }

    /**
     * Breadth-first search over the cells the minotaur may enter, from its cell to the hero's;
     * the path is then read back through parents.
     */
    private void searchPath() {
        int w = map.length;
        int size = w * map[0].length;
        // The arrays are sized to the map and made again only when a different map array is in
        // use.
        if( lastMap != map ) {
            lastMap = map;
            visited = new boolean[size];
            queue = new int[size];
            distances = new int[size];
            parents = new int[size];
            pathX = new int[size];
            pathY = new int[size];
        }
        for( int i = 0; i < size; i++ ) {
            visited[i] = false;
        }
        // A cell's index is y * w + x, where w is the map's first dimension.
        int start = tileY * w + tileX;
        int target = hero.tileY * w + hero.tileX;
        int head = 0;
        int tail = 1;
        queue[0] = start;
        visited[start] = true;
        distances[start] = 0;
        // The search stops as soon as the hero's cell is reached, so each cell's distance is its
        // shortest step count.
        while( head < tail && !visited[target] ) {
            int cell = queue[head++];
            for( int d = 0; d < 4; d++ ) {
                int x = cell % w + DX[d];
                int y = cell / w + DY[d];
                int next = y * w + x;
                // The hero's cell is accepted even when it would block an enemy.
                if( !visited[next] && (next == target || !blocksEnemy(x, y)) ) {
                    visited[next] = true;
                    distances[next] = distances[cell] + 1;
                    parents[next] = cell;
                    queue[tail++] = next;
                }
            }
        }
        pathLength = 0;
        pathStep = 0;
        if( visited[target] ) {
            pathLength = distances[target];
            // The cell at distance d goes to slot d - 1, so slot 0 is the first step. When the
            // minotaur already stands on the hero's cell, the path is empty. If the hero is out of
            // reach, pathLength stays 0 and the minotaur waits.
            for( int cell = target; cell != start; cell = parents[cell] ) {
                pathX[distances[cell] - 1] = cell % w;
                pathY[distances[cell] - 1] = cell / w;
            }
        }
        searchX = hero.tileX;
        searchY = hero.tileY;
        pathReady = true;
    }

    /**
     * Walls, urns, pillars, closed gates, statues and switches stop the hero.
     */
    private static boolean blocksHero(int x, int y) {
        int cell = map[x][y] & 0x3F;
        // Kind 43, the checkpoint, never blocks the hero.
        return Game.isBlocking(cell, false) || cell >= 40 && cell <= 42 || cell == 44 || occupied(x, y);
    }

    private static boolean blocksEnemy(int x, int y) {
        return Game.isBlocking(map[x][y], true) || occupied(x, y);
    }

    private static boolean occupied(int x, int y) {
        for( int i = 0; i < all.length; i++ ) {
            Actor actor = all[i];
            // Only active statues and switches take up a cell.
            if( actor.active && (actor.type == 2 || actor.type == 6 || actor.type == 7) && actor.tileX == x && actor.tileY == y ) {
                return true;
            }
        }
        return false;
    }

    private static int switchAt(int x, int y) {
        for( int i = 0; i < all.length; i++ ) {
            if( all[i].active && (all[i].type == 6 || all[i].type == 7) && all[i].tileX == x && all[i].tileY == y ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Puts the hero at (x, y) to play its dying animation, then Game's state 9. Only in play and
     * not while dying. source is the killer's index in all, -1 when time ran out.
     */
    public static void killAt(int source, int x, int y) {
        if( Game.state != 1 && Game.state != 7 || hero.state == STATE_DYING ) {
            return;
        }
        hero.stepX = 0;
        hero.stepY = 0;
        hero.pixelX = x;
        hero.pixelY = y;
        // Positions are pixels x 1024.
        hero.posX = x << 10;
        hero.posY = y << 10;
        hero.state = STATE_DYING;
        hero.setAnim(ANIM_DIE);
        game.setState((byte)9);
    }
}
