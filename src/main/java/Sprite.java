/*
 * A map actor driven by a state machine over the SPRITE_* constants, with phase as its facing: 0
 * moves right (x grows) and 1 moves left. update drives autonomous movement: walking with random
 * attempts to climb, climbing, freezing, flashing and falling. tick drives jumping, falling and
 * flashing along with the timed effects (speed boost, invulnerability, disguise). Both query the
 * GameScreen in map through probeTile, probeBlocked and tileBlocksSprite, and call scrollCamera
 * after moving so the view follows when followedByCamera is set. Falling adds 4 to y per call, and
 * landing snaps y to the 25-pixel tile grid.
 */
import javax.microedition.lcdui.Image;

//精灵
public class Sprite extends Actor {

        GameScreen map;
        Image[] images;
        /**
         * Row 0 gives the collision box width and height; tick reads the row-2 height instead when
         * images has more than two entries.
         */
        public byte[][] frameTable;
        byte state;
        //方向,左右
        byte phase = 0;
        int speed;
        int limit;
        boolean climbingUp;
        boolean followedByCamera;
        /**
         * Set by startStun; update counts stunTimer down and clears the flag once it reaches 0.
         */
        boolean stunned = false;
        //状态相关
        final static byte SPRITE_STOPPED = 0;
        final static byte SPRITE_WALKING = 1;
        final static byte SPRITE_CLIMBING = 2;
        final static byte SPRITE_JUMPING = 3;
        final static byte SPRITE_FALLING = 4;
        final static byte SPRITE_CLIMBING_MOVING = 6;
        final static byte SPRITE_FLASH = 7;
        final static byte SPRITE_FREEZED = 8;
        
        
        byte stunTimer;
        //跳跃相关
        byte jumpTimer = 0;

        /**
         * Counted down by tick; a value of 0 means no countdown is running.
         */
        int disguiseTimer = 0;

        byte flashTimer = 0;
        /**
         * Freeze countdown, set to 150 by startFreeze.
         */
        int stateTimer = 0;
        /**
         * State to return to after a flash in tick or after a freeze in update.
         */
        byte previousState;
        byte invulnTimer = 0;
        boolean invulnerable = false;
        /**
         * Counted down by tick; when it runs out the speed boost is taken away.
         */
        int speedBoostTimer = 0;

        /**
         * Every sprite starts in FALLING, so it first drops onto the floor below its start
         * position.
         */
        public Sprite(GameScreen map, Image[] images, byte[][] frameTable, byte phase,
                int speed, int limit, boolean followedByCamera, int x, int y) {
                this.x = x;
                this.y = y;
                disguiseTimer = 0;
                jumpTimer = 0;
                speedBoostTimer = 0;
                stateTimer = 0;
                invulnTimer = 0;
                invulnerable = false;

                boxWidth = frameTable[0][0];
                boxHeight = frameTable[0][1];
                this.followedByCamera = followedByCamera;
                this.images = images;
                this.map = map;
                this.frameTable = frameTable;

                this.phase = phase;
                state = SPRITE_FALLING;
                

                this.speed = speed;
                this.limit = limit;
        }

        /**
         * Sizes the collision box from frameTable row 0 again, after images and frameTable
         * change.
         */
        public void resetAnimation() {
                boxWidth = frameTable[0][0];
                boxHeight = frameTable[0][1];
        }

        /* 向上走 */
        public void moveUp() {
                // A probeTile result of 1 ends the climb by switching to falling; any other result
                // keeps climbing.
                y = y - speed;
                switch (map.probeTile(x, y, (byte) 10, phase)) {
                        case 1:
                                state = SPRITE_FALLING;
                                break;
                }

                map.scrollCamera(x, y, followedByCamera);
        }

        /* 向下走 */
        public void moveDown() {
                y += speed;
                switch (map.probeTile(x, y, (byte) 10, phase)) {
                        case 1:
                                state = SPRITE_FALLING;
                                break;
                }
                map.scrollCamera(x, y, followedByCamera);
        }

        /**
         * With up set it probes 3 pixels below y, otherwise 3 pixels above; a result of 3 marks a
         * climbable tile and switches to CLIMBING.
         */
        public boolean probeVertical(boolean up) {
                int probe = map.probeTile(x, (up) ? y + 3 : y - 3, (byte) 10, phase);
                if (probe == 3) {
                        state = SPRITE_CLIMBING;
                        return true;
                }
                return false;
        }

        /**
         * Moves speed pixels in the facing direction and returns false, with the step undone, when
         * probeBlocked reports 1; update turns the sprite around on false. The right-hand probe
         * uses the frame width minus 5 and the left-hand probe a fixed 33.
         */
        public boolean walk() {
                int probe;
                switch (phase) {
                        case 0:

                                x += speed;
                                probe = map.probeBlocked(x, y, true, state,
                                        (byte) (frameTable[0][0] - 5), phase);
                                switch (probe) {
                                        case 1:
                                                x -= speed;

                                                map.scrollCamera(x, y, followedByCamera);
                                                return false;

                                }

                                // A result of 2, the same value on which falling continues in
                                // tick, starts a fall while walking.
                                if (map.tileBlocksSprite(x + 4, y, state, phase) == 2) {
                                        state = SPRITE_FALLING;
                                }

                                // Right edge clamp: with mapWidth 500, x is held at 467, and the
                                // camera is not scrolled on that step.
                                if (x > map.mapWidth - 33) {
                                        x = map.mapWidth - 33;

                                } else {

                                        map.scrollCamera(x, y, followedByCamera);

                                }
                                return true;

                        case 1:

                                x = x - speed;

                                probe = map.probeBlocked(x, y, true, state,
                                        (byte) 33, phase);
                                switch (probe) {
                                        case 1:
                                                x += speed;

                                                map.scrollCamera(x, y, followedByCamera);
                                                return false;

                                }

                                if (map.tileBlocksSprite(x, y, state, phase) == 2) {
                                        state = SPRITE_FALLING;
                                }

                                // Left edge: the step is undone, so with speed 3 an x of -2 goes
                                // back to 1.
                                if (x < 0) {
                                        x += speed;

                                } else {

                                        map.scrollCamera(x, y, followedByCamera);

                                }
                                return true;

                }
                // A facing other than 0 or 1 does not move and reports success.
                return true;

        }

        public void update() {
                int probe;

                if (stunned) {
                        stunTimer--;
                        if (stunTimer <= 0) {
                                stunned = false;
                        }
                }

                switch (state) {
                        case SPRITE_WALKING: //移动
                        case SPRITE_STOPPED: //停止
                                // STOPPED turns into WALKING; each update first tries a random
                                // climb down, then a random climb up, and only walks if neither
                                // starts.
                                state = SPRITE_WALKING;
                                //随机尝试攀爬
                                if (GameMidlet.randomInt(GameContext.random, 15) == 0 && probeVertical(true)) {
                                        // climbingUp is the climb direction: false climbs
                                        // down with moveDown and true climbs up with moveUp,
                                        // matching the side probeVertical checked.
                                        climbingUp = false;
                                        break;
                                }
                                if (GameMidlet.randomInt(GameContext.random, 15) == 0 && probeVertical(false)) {
                                        climbingUp = true;
                                        break;
                                }
                                // A blocked walk flips the facing, so the sprite paces back and
                                // forth between obstacles.
                                if (!walk()) {
                                        if (phase == 0) {
                                                phase = 1;
                                        } else {
                                                phase = 0;
                                        }
                                }

                                break;

                        case SPRITE_CLIMBING_MOVING:

                        case SPRITE_CLIMBING: //攀爬

                                // Climbing is recorded as CLIMBING_MOVING, which shares this case, so the
                                // climb repeats every frame until moveUp or moveDown switches to
                                // falling.
                                state = SPRITE_CLIMBING_MOVING;
                                if (climbingUp) {
                                        moveUp();
                                } else {
                                        moveDown();

                                }

                                break;
                        case SPRITE_FREEZED:
                                // Runs for 151 updates from 150, because the state is restored
                                // only when stateTimer goes below 0; while frozen the sprite still
                                // drops 4 pixels per update and lands on a result of 1.
                                stateTimer--;
                                if (stateTimer < 0) {
                                        state = previousState;
                                } else {
                                        y += 4;

                                        probe = map.tileBlocksSprite(x, y, state, phase);

                                        switch (probe) {
                                                case 1:
                                                        // Snaps to one pixel above the 25-pixel tile row: y
                                                        // 103 gives (103 / 25) * 25 - 1 = 99.
                                                        y = ((y / 25) * 25) - 1;
                                                        break;
                                        }

                                        break;
                                }
                                break;
                        case SPRITE_FLASH:

                                // In update a flash ends in FALLING, while in tick it returns to
                                // previousState.
                                flashTimer--;
                                if (flashTimer < 0) {
                                        state = SPRITE_FALLING;
                                }
                                break;
                        case SPRITE_FALLING: //下落

                        /*
                         * Check if below sprite is passable or not
                         */
                                y += 4;

                                probe = map.tileBlocksSprite(x, y, state, phase);

                                switch (probe) {
                                        case 1:
                                                y = ((y / 25) * 25) - 1;

                                                // On landing the sprite picks a random facing before
                                                // it stops.
                                                if (GameMidlet.randomInt(GameContext.random, 2) == 0) {
                                                        phase = 0;
                                                } else {
                                                        phase = 1;
                                                }

                                                state = SPRITE_STOPPED;
                                                break;
                                }

                                map.scrollCamera(x, y, followedByCamera);

                }

        }

        public void tick() {

                int probe;

                // When the boost runs out speed drops by 2, so a boost from startSpeedBoost (speed
                // 6) ends at 4.
                if (speedBoostTimer > 0) {
                        speedBoostTimer--;
                        if (speedBoostTimer <= 0) {
                                speed -= 2;
                                speedBoostTimer = 0;
                        }
                }
                // Starting at 30, invulnerability ends on the 31st tick, when the timer goes below
                // 0.
                if (invulnerable) {
                        invulnTimer--;
                        if (invulnTimer < 0) {
                                invulnerable = false;
                        }
                }
                if (disguiseTimer > 0) {
                        disguiseTimer--;
                        if (disguiseTimer <= 0) {
                                disguiseTimer = 0;
                                // When the countdown reaches 0, the sprite takes back the player's
                                // own images and frame table, then flashes.
                                images = map.playerImages;
                                frameTable = map.playerFrames;
                                startFlash();
                        }
                }

                switch (state) {

                        case SPRITE_JUMPING:
                                System.out.println("jump");
                                jumpTimer--;

                                if (jumpTimer < 0) {
                                        state = SPRITE_FALLING;
                                        break;
                                }

                                // With k = 20 - jumpTimer running from 1 to 20, y moves up by k
                                // for k up to 10 (55 pixels in total), then down by k - 10
                                // (another 55), so the arc ends at the starting height.
                                y += (20 - jumpTimer) <= 10 ? -1 * (20 - jumpTimer) : 1 * (20 - jumpTimer - 10);

                                // Keeps y at least the frame height so the top of the sprite does
                                // not go above 0.
                                if (images.length > 2) {
                                        if (y - frameTable[ 2][1] < 0) {
                                                y = frameTable[ 2][1];
                                        }
                                } else {
                                        if (y - frameTable[ 0][1] < 0) {
                                                y = frameTable[ 0][1];
                                        }
                                }

                                // Hitting a blocking tile mid-jump cuts the arc short and starts a
                                // fall.
                                if (map.tileBlocksSprite(x, y, (byte) 0, phase) == 1) {
                                        state = SPRITE_FALLING;
                                }

                                // A jump always scrolls the camera, whatever followedByCamera is
                                // set to.
                                map.scrollCamera(x, y, true);
                                break;

                        case SPRITE_FALLING: //下落

                        /*
                         * Check if below sprite is passable or not
                         */
                                y += 4;

                                // When facing right the probe looks 4 pixels ahead, the same
                                // offset walk uses.
                                probe = map.tileBlocksSprite(x + ((phase == 0) ? 4 : 0),
                                        y, state, phase);

                                switch (probe) {
                                        case 1:

                                                y = ((y / 25) * 25) - 1;

                                                state = SPRITE_STOPPED;
                                                break;

                                        case 2:
                                                state = SPRITE_FALLING;
                                                break;

                                }

                                map.scrollCamera(x, y, followedByCamera);
                                break;

                        case SPRITE_FLASH:
                                flashTimer--;
                                if (flashTimer < 0) {
                                        state = previousState;

                                }
                                break;

                }

        }

        /**
         * The jump lasts 21 ticks before tick switches to FALLING.
         */
        public void startJump() {

                state = SPRITE_JUMPING;
                jumpTimer = 20;

        }

        /**
         * A flash lasts 33 updates, from 32 down to -1, and then ends in previousState or FALLING
         * depending on whether tick or update runs it.
         */
        public void startFlash() {
                previousState = state;
                flashTimer = 32;
                state = SPRITE_FLASH;

        }

        public void startFreeze() {
                // Re-freezing while frozen restarts the timer but keeps the state from before the
                // first freeze.
                if (state != SPRITE_FREEZED) {
                        previousState = state;
                }
                state = SPRITE_FREEZED;
                stateTimer = 150;

        }

        public void startInvulnerable() {
                invulnerable = true;
                invulnTimer = 30;

        }

        public void startSpeedBoost() {
                // Speed is set to 6 rather than increased, so repeated calls only restart the
                // 250-tick timer.
                speed = 6;
                speedBoostTimer = 250;

        }

        public void startStun() {
                // Lasts 10 updates; only update counts it down.
                stunned = true;
                stunTimer = 10;

        }
}
