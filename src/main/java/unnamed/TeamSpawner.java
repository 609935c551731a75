/*
 * Builds and runs one side of a battle. The constructor names the side from slot data, marks each
 * unit alive in a bit mask, makes teams at index 4 and up computer controlled, and places each
 * unit as an Actor. A unit goes either at a fixed point from a layout table or at a random
 * standing spot on the terrain. The constructor then copies the side's weapon stock from
 * GameState.weaponScheme. During play, selectNextUnit cycles through the alive units and
 * disableUnit clears a unit's bit. useWeapon spends ammunition and falls back to the default
 * weapon, and recalcTotalHealth adds up the units' health. isAloneInAlliance compares this side
 * with every side in GameState.sides.
 */
package unnamed;

import java.util.Vector;

public final class TeamSpawner
{

    /**
     * 0 to 3 are human sides and 4 and up are computer sides. The index also picks the side's
     * entries in slotNames.
     */
    private int teamIndex;
    
    public String teamName;
    /**
     * Taken from rosterIndex. isAloneInAlliance uses it as an index, so it must be 0 to 3.
     */
    public int alliance;
	
    /**
     * The side's Actor units in spawn order. Bit i of aliveMask refers to element i.
     */
    public Vector units;
    public int unitCount;
    /**
     * Bit i is set while unit i is alive, so three units start at 0b111, which is 7.
     */
    public int aliveMask;
   
    public Actor currentUnit;
	
    public boolean computerControlled;
    /**
     * teamIndex minus 4 for computer sides.
     */
    public int subteam;
   
    public boolean ready;
    public boolean firstTurn;
    public boolean turnPending;
    
    private GameState world;
    private Game game;
    
    /**
     * Ammunition per weapon id, with 49 ids.
     */
    public byte weaponCounts[];
    /**
     * Index into weaponCounts for the weapon in use.
     */
    public byte activeWeapon;
    public Actor trackedUnit;
	
    /**
     * Index of currentUnit in units, moved by selectNextUnit.
     */
    public int currentIndex;
    
    public int totalHealth;
    public int unitHealth;
    
    public int spawnCount;

    static
    {
        int initHealth[] = {
            100, 100, 30, 65, 40, 40, 40, 45, 40, 55, 
            80, 35
        };
    }
	
    public int activeIndex;
    public int pendingTurns;
    public int shotCount;
    public byte lastWeapon;
    public boolean autoSelect;

    // Whether this side has had its turn in the current round
    public boolean hasPlayed = true;
    // Cached result of isAloneInAlliance(), refreshed by BattleScreen
    public boolean aloneInAlliance;
    // The computer side already walked this turn
    public boolean moved;
    // The computer's chosen heading in degrees, 0 to 359
    public int aimAngle;
    // The computer's chosen shot power, 0 to 400
    public int aimPower;
    // The computer's fuse or flight time in ms
    public int shotTime;
    // Distance in pixels to the nearest enemy
    public int targetDistance;
    // The computer's last walk direction, 0 or 1, flipped on every walk attempt
    public int lastDirection;
    // Fixed-point x where the simulated walk stopped
    public int walkTargetX;
    // A locked side collects no weapon crates during a replay
    public boolean locked;

    /**
     * Random placement checks game.battleScreen.scene, so the battle screen must exist before a
     * side is built without a custom layout. rosterIndex becomes the alliance, and unitCount units
     * are placed.
     */
    public TeamSpawner(Game game, GameState world, TileMap terrain, int teamIndex, int rosterIndex, int unitCount)
    {
        this.game = game;
        this.world = world;
        this.teamIndex = teamIndex;
        // slotNames holds 5 entries per team: the name at teamIndex*5 and unit names at +1 to +4,
        // so a team has at most four named units.
        teamName = world.slotNames[teamIndex * 5];
        alliance = rosterIndex;
        units = new Vector();
        this.unitCount = unitCount;
        lastWeapon = -1;
        totalHealth = 0;
        aliveMask = 0;
        for(int i = 0; i < this.unitCount; i++)
            aliveMask |= 1 << i;

        // For example, teamIndex 5 gives a computer side with subteam 1.
        if(this.teamIndex < 4)
        {
            computerControlled = false;
        } else
        {
            computerControlled = true;
            subteam = this.teamIndex - 4;
        }
        subteam = subteam;
        int spawnX;
        int spawnY;
        int slotIndex = 0;
        spawnY = 0;
        spawnX = 0;
        for(int i = 0; i < this.unitCount; i++)
        {
            int spawnAttempt = 0;
            boolean valid = false;
            // Each pass of this loop tries one spawn point for unit i until a point is accepted.
            while(!valid)
            {
                spawnAttempt++;
                // With a custom layout, each layoutId gives fixed points per team index and unit i
                // takes entry i, so unitCount must not exceed that table's length. A layout id
                // with no case falls back to random points over a wider range.
                if (GameState.customLayout){
                switch(GameState.layoutId)
        {
        case 0:
            if(teamIndex == 0)
            {
                int xs[] = { 118, 165, 205 };
                int ys[] = { 184, 56, 86 };
                spawnX = xs[i];
                spawnY = ys[i];
            }
            if(teamIndex == 4)
            {
                int xs[] = { 300, 200, 326 };
                int ys[] = { 94, 156, 177 };
                spawnX = xs[i];
                spawnY = ys[i];
            }
            break;

        case 1:
            if(teamIndex == 0)
            {
                int xs[] = { 84, 194, 118 };
                int ys[] = { 82, 154, 184 };
                spawnX = xs[i];
                spawnY = ys[i];
            }
            if(teamIndex == 4)
            {
                int xs[] = { 30, 200 };
                int ys[] = { 112, 156 };
                spawnX = xs[i];
                spawnY = ys[i];
            }
            if(teamIndex == 5)
            {
                int xs[] = { 326, 206 };
                int ys[] = { 177, 157 };
                spawnX = xs[i];
                spawnY = ys[i];
            }
            break;

        case 2:
            if(teamIndex == 0)
            {
                int xs[] = { 362, 294, 212 };
                int ys[] = { 152, 186, 176 };
                spawnX = xs[i];
                spawnY = ys[i];
            }
            if(teamIndex == 4)
            {
                int xs[] = { 145 };
                int ys[] = { 46 };
                spawnX = xs[i];
                spawnY = ys[i];
            }
            if(teamIndex == 5)
            {
                int xs[] = { 83, 200 };
                int ys[] = { 83, 84 };
                spawnX = xs[i];
                spawnY = ys[i];
            }
            if(teamIndex == 6)
            {
                int xs[] = { 298, 118 };
                int ys[] = { 94, 184 };
                spawnX = xs[i];
                spawnY = ys[i];
            }
            break;

        case 3:
            if(teamIndex == 0)
            {
                int xs[] = { 98, 98 };
                int ys[] = { 108, 172 };
                spawnX = xs[i];
                spawnY = ys[i];
            }
            if(teamIndex == 4)
            {
                int xs[] = { 325, 368 };
                int ys[] = { 170, 187 };
                spawnX = xs[i];
                spawnY = ys[i];
            }
            if(teamIndex == 5)
            {
                int xs[] = { 208, 206 };
                int ys[] = { 157, 79 };
                spawnX = xs[i];
                spawnY = ys[i];
            }
            break;

        case 4:
            if(teamIndex == 0)
            {
                int xs[] = { 46, 140 };
                int ys[] = { 160, 164 };
                spawnX = xs[i];
                spawnY = ys[i];
            }
            if(teamIndex == 4)
            {
                int xs[] = { 206, 294, 336, 260 };
                int ys[] = { 78, 110, 94, 146 };
                spawnX = xs[i];
                spawnY = ys[i];
            }
            break;

        case 5:
            if(teamIndex == 0)
            {
                int xs[] = { 16 };
                int ys[] = { 96 };
                spawnX = xs[i];
                spawnY = ys[i];
            }
            if(teamIndex == 4)
            {
                int xs[] = { 98, 208 };
                int ys[] = { 173, 158 };
                spawnX = xs[i];
                spawnY = ys[i];
            }
            if(teamIndex == 5)
            {
                int xs[] = { 294, 176 };
                int ys[] = { 110, 106 };
                spawnX = xs[i];
                spawnY = ys[i];
            }
            break;

        case 6:
            if(teamIndex == 0)
            {
                int xs[] = { 369, 46, 336 };
                int ys[] = { 98, 88, 184 };
                spawnX = xs[i];
                spawnY = ys[i];
            }
            if(teamIndex == 4)
            {
                int xs[] = { 255, 178, 124, 272 };
                int ys[] = { 172, 169, 78, 96 };
                spawnX = xs[i];
                spawnY = ys[i];
            }
            break;

        case 7:
            if(teamIndex == 0)
            {
                int xs[] = { 45, 252, 353 };
                int ys[] = { 160, 108, 178 };
                spawnX = xs[i];
                spawnY = ys[i];
            }
            if(teamIndex == 4)
            {
                int xs[] = { 46, 122 };
                int ys[] = { 88, 77 };
                spawnX = xs[i];
                spawnY = ys[i];
            }
            if(teamIndex == 5)
            {
                int xs[] = { 134, 275 };
                int ys[] = { 200, 96 };
                spawnX = xs[i];
                spawnY = ys[i];
            }
            if(teamIndex == 6)
            {
                int xs[] = { 302, 367 };
                int ys[] = { 155, 97 };
                spawnX = xs[i];
                spawnY = ys[i];
            }
            break;

        case 8:
            if(teamIndex == 0)
            {
                int xs[] = { 61, 135, 38 };
                int ys[] = { 176, 200, 85 };
                spawnX = xs[i];
                spawnY = ys[i];
            }
            if(teamIndex == 4)
            {
                int xs[] = { 302 };
                int ys[] = { 156 };
                spawnX = xs[i];
                spawnY = ys[i];
            }
            if(teamIndex == 5)
            {
                int xs[] = { 100, 146 };
                int ys[] = { 82, 88 };
                spawnX = xs[i];
                spawnY = ys[i];
            }
            if(teamIndex == 6)
            {
                int xs[] = { 272, 368, 238 };
                int ys[] = { 96, 98, 176 };
                spawnX = xs[i];
                spawnY = ys[i];
            }
            break;

        default:
            spawnX = world.randomRange(20, 364);
            spawnY = world.randomRange(20, 236);
            break;
        }
       
 
      }
    else{
                        // Without a custom layout, a random point in 20 to 344 by 20 to 216 is
                        // tried.
                        spawnX = world.randomRange(20, 344);
                        spawnY = world.randomRange(20, 216);
   				}


                // Fixed points are taken on the first try with no ground check, health 100 and
                // this.alliance.
                if(GameState.customLayout)
                {
					
                    Actor unit = new Actor(game,world, world.slotNames[(this.teamIndex * 5 ) + 1 + i], this.alliance, spawnX, spawnY, 100, (byte)0);
                    units.addElement(unit);
                    valid = true;
                }
               
				else { 	if(spawnX % 2 == 1)
                        spawnX++;
                    if(spawnY % 2 == 1)
                        spawnY++;
                    // The occupancy grid packs 32 cells into each int. For example, x 131 becomes
                    // 132, which is cell 66, word 2, bit 2.
                    int mapY = spawnY >> 1;
                    int mapX = spawnX >> 1;
                    int mapStripeX = mapX / 32;
                    int mapBit = mapX - 32 * mapStripeX;
                    
					// A point is accepted only where its cell is empty and the cell below is
					// filled, so the unit stands on ground. inBounds checks the row below.
					if((TileMap.inBounds(mapStripeX, mapY + 1, mapBit)) &&
					   ((TileMap.occupancy[mapY][mapStripeX] & 1 << mapBit) != 1 << mapBit) && ((TileMap.occupancy[mapY + 1][mapStripeX] & 1 << mapBit) == 1 << mapBit))
					{
                        // After 100 attempts any grounded spot is taken without the scene spacing
                        // check, which keeps the loop from running forever.
                        if(spawnAttempt >= 100)
                        {
                            // Health grows by 50 per energy level, so energyIndex 2 gives 200.
                            int maxHealth = 100 + GameState.energyIndex * 50;
                            Actor unit = new Actor(game,world, world.slotNames[(this.teamIndex * 5) + 1 + i], rosterIndex, spawnX, spawnY, maxHealth, (byte)0);
                            units.addElement(unit);
                            // break leaves the while loop and moves on to the next unit. valid is
                            // never set on this path.
                            break;	
                        }
                        else if (game.battleScreen.scene.isClearArea(spawnX, spawnY, 0))
						{
                        	int maxHealth = 100 + GameState.energyIndex * 50;
							Actor unit = new Actor(game,world, world.slotNames[(this.teamIndex * 5) + 1 + i], rosterIndex, spawnX, spawnY, maxHealth, (byte)0);
                            units.addElement(unit);
							break;
                        }
					}
			    }
                
            }
        }
        // Each side starts with its first unit. turnPending makes selectNextUnit take that unit
        // directly.
        currentIndex = 0;
        
        turnPending = true;
        ready = true;
        firstTurn = true;
        // All 49 counts start at 0. Only the 14 ids below get stock, each from column 0 of one
        // weaponScheme row.
        weaponCounts = new byte[49];
        for(int i = 0; i < 49; i++)
            weaponCounts[i] = 0;

        weaponCounts[14] = GameState.weaponScheme[0][0];
        weaponCounts[7] = GameState.weaponScheme[1][0];
        weaponCounts[2] = GameState.weaponScheme[2][0];
        weaponCounts[9] = GameState.weaponScheme[3][0];
        weaponCounts[26] = GameState.weaponScheme[4][0];
        weaponCounts[43] = GameState.weaponScheme[5][0];
        weaponCounts[15] = GameState.weaponScheme[6][0];
        weaponCounts[17] = GameState.weaponScheme[7][0];
        weaponCounts[18] = GameState.weaponScheme[8][0];
        weaponCounts[28] = GameState.weaponScheme[9][0];
        weaponCounts[39] = GameState.weaponScheme[10][0];
        weaponCounts[40] = GameState.weaponScheme[11][0];
        weaponCounts[21] = GameState.weaponScheme[12][0];
        weaponCounts[0] = GameState.weaponScheme[13][0];
        // Weapon 7, stocked from weaponScheme[1][0], is selected and stored as the static default
        // that every side shares. The last side built sets it.
        activeWeapon = 7;
        GameState.defaultWeapon = activeWeapon;
    }

    /**
     * Spends one shot when the count is positive. When the count is then 0, for example 1 becomes
     * 0, the default weapon is selected. A negative count is neither changed nor replaced.
     */
    public final void useWeapon()
    {
        if(weaponCounts[activeWeapon] > 0)
            weaponCounts[activeWeapon]--;
        if(weaponCounts[activeWeapon] == 0)
            activeWeapon = GameState.defaultWeapon;
    }

    /**
     * Counts the teams with units in each alliance, so alliance must be 0 to 3. It returns true
     * when no other such team shares this one's alliance.
     */
    public final boolean isAloneInAlliance()
    {
        int teamsInAlliance[] = new int[4];
        for(int t = 0; t < GameState.sideCount; t++)
        {
            if(GameState.sides[t].unitCount > 0)
                teamsInAlliance[GameState.sides[t].alliance]++;
        }
        // For example, two sides with units in alliance 1 give a count of 2, so the result is
        // false.
        if(teamsInAlliance[alliance] > 1)
            return false;
        else
            return true;
    }

    /**
     * Picks the unit that plays next and sets flag 0x4000 on it. On the side's first pick it takes
     * currentIndex, and stops there if unit 0 is alive. Otherwise it scans forward from
     * currentIndex, wrapping after slot 3, for the next set bit in aliveMask.
     */
    public final void selectNextUnit()
    {
        if(turnPending)
        {
            currentUnit = (Actor)units.elementAt(currentIndex);
            currentUnit.flags |= 0x4000;
            turnPending = false;
            if((aliveMask & 0x1) == 1)
                return;
        }
        int slot = currentIndex;
        boolean selected = false;
        int tries = 0;
        while(!selected) 
        {
            slot++;
            if(slot >= 4)
                slot = 0;
            // For example, with aliveMask 0b0101 and currentIndex 0, slot 1 is dead and slot 2 is
            // alive, so currentIndex becomes 2.
            if((aliveMask & 1 << slot) == 1 << slot)
            {
                currentIndex = slot;
                currentUnit = (Actor)units.elementAt(currentIndex);
                currentUnit.flags |= 0x4000;
                selected = true;
            }
            tries++;
            // After 8 tries, two full rounds of four slots, the loop stops. If no unit is alive,
            // currentIndex and currentUnit keep their old values.
            if(tries == 8)
                selected = true;
        }
    }

    /**
     * Clears the unit's alive bit, so mask 7 with slot 1 gives 5. A bit that is already clear
     * stays clear.
     */
    public final void disableUnit(int slot)
    {
        if((aliveMask & 1 << slot) == 1 << slot)
            aliveMask = aliveMask & ~(1 << slot);
    }

    /**
     * Rebuilds the sum from zero on each call, so repeated calls never add twice. It counts every
     * unit in units, whether alive or not.
     */
    public final void recalcTotalHealth()
    {
        totalHealth = 0;
        for(int i = 0; i < units.size(); i++)
        {
            Actor unit = (Actor)units.elementAt(i);
            // The total is built from each unit's health field.
            totalHealth += unit.health;
        }
    }

}
