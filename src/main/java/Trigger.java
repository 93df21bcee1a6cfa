/**
 * Models a rectangular map area that watches units. When a unit matching its target rule enters
 * the area, or faces it, the trigger runs an action chosen by kind: waking or firing other
 * triggers, opening or closing the gate, setting the objective, halving health, activating
 * spawners or launchers, or opening the gate once kills match. Every trigger registers itself in
 * Device.triggerList, and triggers find each other there by comparing an area's top-left cell with
 * their own trigger or target cell. update acquires targets and calls activate, which may defer
 * through delayTicks and pending, then may chain to the target trigger and count down its uses.
 */
public final class Trigger
{
  private byte areaX;
  private byte areaY;
  private byte kind;
  private byte targetMode;
  private byte areaWidth;
  private byte areaHeight;
  /**
   * Cell that most kinds act on: trigger lookups for kinds 1, 2, 8 and 10, the objective for 5,
   * enemies for 9 and launchers for 11.
   */
  private byte triggerX;
  private byte triggerY;
  /**
   * Top-left cell of the trigger chained to after an action; hasTarget is set only when this cell
   * lies on the map.
   */
  private byte targetX;
  private byte targetY;
  private byte flags;
  private byte count;
  private byte delay;
  private boolean active;
  private PlayerStats target;
  public boolean triggered;
  private boolean hasTarget;
  private boolean chainsOnTrigger;
  public boolean spawnsItem;
  public boolean needsAdjacent;
  private boolean unlimited;
  public boolean pending;
  /**
   * Ticks to wait before an activation takes effect: delay times 25, so a delay of 2 gives 50.
   */
  public long delayTicks;
  public PlayerStats pendingTarget;
  
  public Trigger(byte areaX, byte areaY, byte kind, byte targetMode, byte areaWidth, byte areaHeight, byte triggerX, byte triggerY, byte targetX, byte targetY, byte flags, byte count, byte delay)
  {
    this.areaX = areaX;
    this.areaY = areaY;
    this.kind = kind;
    
    this.targetMode = targetMode;
    // Outside hard mode, player-only triggers (mode 0) accept any unit whose team is 0 or above.
    if ((!Device.isHardMode()) && (this.targetMode == 0)) {
      this.targetMode = 3;
    }
    if (this.targetMode == 1) {
      active = false;
    }
    this.areaWidth = areaWidth;
    this.areaHeight = areaHeight;
    
    this.triggerX = triggerX;
    this.triggerY = triggerY;
    // For kinds 1, 2, 5 and 6, an off-map trigger cell makes the trigger start out marked as
    // triggered.
    if ((!GameObject.isCellInMap(this.triggerX, this.triggerY)) && ((this.kind == 1) || (this.kind == 2) || (this.kind == 5) || (this.kind == 6))) {
      triggered = true;
    }
    this.targetX = targetX;
    this.targetY = targetY;
    if (GameObject.isCellInMap(this.targetX, this.targetY)) {
      hasTarget = true;
    }
    this.flags = flags;
    int[] bits;
    // When flag bits are present they replace the defaults. Bit 0 activates the trigger, and bit 1
    // makes chaining fire the target instead of only waking it. Bits 2 and 3 stop a unit entering
    // the area from firing the trigger directly. Without bits, active stays false.
    if ((bits = GameConfig.splitBits(this.flags)) != null)
    {
      active = false;
      chainsOnTrigger = false;
      spawnsItem = false;
      needsAdjacent = false;
      for (int i = 0; i < bits.length; i++)
      {
        switch (bits[i])
        {
        case 0: 
          active = true;
          break;
        case 1: 
          chainsOnTrigger = true;
          break;
        case 2: 
          spawnsItem = true;
          break;
        case 3: 
          needsAdjacent = true;
        }
      }
    }
    if (this.kind == 10)
    {
      // A kill-gate trigger keeps the shared gate closed and blocks chaining until the kill count
      // matches.
      chainEnabled = false;
      gateClosed = true;
    }
    this.count = count;
    if (this.count == 0) {
      unlimited = true;
    }
    this.delay = delay;
    // A byte times 25 stays well within int: at most 127 * 25 = 3175.
    delayTicks = (this.delay * 25);
    
    pending = false;
    target = null;
    
    // Registration order decides which of several triggers at the same cell is found first, since
    // every lookup stops at its first match.
    Device.triggerList.addElement(this);
  }
  
  /**
   * Field initializers run before the constructor body, so the false set for kind 10 sticks.
   */
  private boolean chainEnabled = true;
  /**
   * Static, so one kill-gate trigger's state is shared by all triggers.
   */
  public static boolean gateClosed = false;
  
  public final void update()
  {
    if ((!active) || (Device.units == null)) {
      return;
    }
    if (kind == 10) {
      // A kill-gate trigger re-checks the kill count on every update.
      activate(null);
    }
    if (target != null)
    {
      // A held target is dropped once it leaves the area, or, for needsAdjacent, once it no longer
      // faces the area; it can then be acquired again later.
      if (needsAdjacent)
      {
        if (!isNextToOpen(target)) {
          target = null;
        }
      }
      else if (!coversCell(target.cellX, target.cellY)) {
        target = null;
      }
    }
    // Only acquiring a new target can fire the trigger, so a unit staying in the area fires it
    // once; the first matching unit in Device.units order is taken.
    if (target == null)
    {
      PlayerStats player;
      for (int i = 0; i < Device.units.size(); i++) {
        if (((player = (PlayerStats)Device.units.elementAt(i)) != null) && (matchesTarget(player)) && ((needsAdjacent ? isNextToOpen(player) : coversCell(player.cellX, player.cellY))))
        {
          target = player;
          if ((!needsAdjacent) && (!spawnsItem)) {
            activate(target);
          }
          break;
        }
      }
    }
    // Flags the objective as changed while this area covers the objective cell and holds a target.
    if ((coversCell(Device.objective.x, Device.objective.y)) && (target != null)) {
      Device.objective.changed = true;
    }
  }
  
  public final void activate(PlayerStats player)
  {
    // Deferral returns before the action, the chaining and the count, so none of them happen on
    // this call.
    if (delayTicks > 0L)
    {
      pendingTarget = player;
      pending = true;
      return;
    }
    boolean activateLinked = false;
    boolean resetDelay = false;
    switch (kind)
    {
    // Kinds 8, 2 and 1 share the lookup: 8 also clears the linked trigger's delay so that it fires
    // at once, 2 fires it, and 1 only makes it active.
    case 8: 
      resetDelay = true;
      // falls through
    case 2: 
      activateLinked = true;
      // falls through
    case 1: 
      if (Device.triggerList != null) {
        for (int k = 0; k < Device.triggerList.size(); k++)
        {
          Trigger other;
          if (((other = (Trigger)Device.triggerList.elementAt(k)) != null) && (other.areaX == triggerX) && (other.areaY == triggerY))
          {
            if (activateLinked)
            {
              if ((resetDelay) && (other.delayTicks != 0L)) {
                other.delayTicks = 0L;
              }
              other.activate(player);
              break;
            }
            other.active = true;
            
            break;
          }
        }
      }
      break;
    
    case 3: 
      Device.setGateOpen(true);
      break;
    case 4: 
      Device.setGateOpen(false);
      break;
    case 5: 
      {
        // State 0 is the default; the loop below sets the state from the first covering trigger,
        // in list order, that qualifies.
        Device.objective.state = 0;
        Device.objective.x = triggerX;
        Device.objective.y = triggerY;
        Device.objective.counter = 0;
        
        // first pass counts the matches, second pass fills the array
        Trigger[] covering = null;
        if (Device.triggerList != null) {
          for (int pass = 0; pass < 2; pass++)
          {
            int n = 0;
            for (int k = 0; k < Device.triggerList.size(); k++)
            {
              Trigger other;
              if (((other = (Trigger)Device.triggerList.elementAt(k)) != null) && (!other.triggered) && (other.coversCell(triggerX, triggerY)))
              {
                if (pass == 1) {
                  covering[n] = other;
                }
                n++;
              }
            }
            if (pass == 0)
            {
              if (n <= 0) {
                break;
              }
              covering = new Trigger[n];
            }
          }
        }
        if (covering != null) {
          for (int n = 0; n < covering.length; n++) {
            if (covering[n] != null) {
              if ((covering[n].spawnsItem) || (covering[n].needsAdjacent))
              {
                // An item or adjacency trigger counts if it is already active, or if it is this
                // trigger's chain target and so would be woken.
                if ((covering[n].active) || ((!covering[n].active) && (hasTarget) && (covering[n].areaX == targetX) && (covering[n].areaY == targetY)))
                {
                  if (covering[n].spawnsItem)
                  {
                    Device.objective.state = 1;
                    break;
                  }
                  if (covering[n].needsAdjacent)
                  {
                    Device.objective.state = 2;
                    break;
                  }
                }
              }
              else if ((hasTarget) && (covering[n].areaX == targetX) && (covering[n].areaY == targetY) && (covering[n].delay > 0))
              {
                // State 3 marks the chain target as a plain trigger with a delay.
                Device.objective.state = 3;
                
                break;
              }
            }
          }
        }
      }
      break;
    case 6: 
      Device.objective.state = -1;
      break;
    case 7: 
      // Skipped when called without a unit, such as from a chain that started at a kill-gate
      // trigger.
      if (player != null)
      {
        int damage;
        // Halves the health: 5 becomes 2, and 1 gives 0, which is raised to 1.
        if ((damage = player.health / 2) == 0) {
          damage = 1;
        }
        player.setHealth(damage, -1, -1, true, false);
      }
      break;
    case 9: 
      {
        Spawner[] found = null;
        if (Device.triggerList != null) {
          for (int pass = 0; pass < 2; pass++)
          {
            int n = 0;
            for (int k = 0; k < Device.enemyList.size(); k++)
            {
              Spawner enemy;
              // Enemy positions are compared with the trigger cell directly.
              if (((enemy = (Spawner)Device.enemyList.elementAt(k)) != null) && (enemy.posX == triggerX) && (enemy.posY == triggerY))
              {
                if (pass == 1) {
                  found[n] = enemy;
                }
                n++;
              }
            }
            if (pass == 0)
            {
              if (n <= 0) {
                break;
              }
              found = new Spawner[n];
            }
          }
        }
        if (found != null) {
          for (int k = 0; k < found.length; k++) {
            if (found[k] != null) {
              found[k].active = true;
            }
          }
        }
      }
      break;
    case 10: 
      {
        int total = 0;
        for (int k = 0; k < Device.enemyList.size(); k++) {
          // Adds up every enemy's pending value, which is compared with the shared kill count
          // below.
          total += ((Spawner)Device.enemyList.elementAt(k)).pending;
        }
        // The gate opens only when the total points equal kills exactly.
        if (total - PlayerStats.kills == 0)
        {
          gateClosed = false;
          chainEnabled = true;
          // On a match, the first trigger whose area starts at the trigger cell is made active.
          if (Device.triggerList != null) {
            for (int k = 0; k < Device.triggerList.size(); k++)
            {
              Trigger other;
              if (((other = (Trigger)Device.triggerList.elementAt(k)) != null) && (other.areaX == triggerX) && (other.areaY == triggerY))
              {
                other.active = true;
                break;
              }
            }
          }
        }
      }
      break;
    case 11: 
      {
        Launcher[] found = null;
        for (int pass = 0; pass < 2; pass++)
        {
          int n = 0;
          for (int k = 0; k < Device.launchers.size(); k++)
          {
            Launcher unit;
            if (((unit = (Launcher)Device.launchers.elementAt(k)) != null) && (!unit.expired) && (unit.cellX == triggerX) && (unit.cellY == triggerY))
            {
              if (pass == 1) {
                found[n] = unit;
              }
              n++;
            }
          }
          if (pass == 0) {
            // Pass 0 always allocates, so found is never null here, though it may be empty.
            found = new Launcher[n];
          }
        }
        if (found != null) {
          for (int k = 0; k < found.length; k++) {
            if (found[k] != null)
            {
              found[k].paused = false;
            }
          }
        }
      }
      break;
    }
    // A kill-gate trigger whose count has not yet matched stops here, so it neither chains nor
    // uses up its count.
    if (!chainEnabled) {
      return;
    }
    if ((hasTarget) && (Device.triggerList != null)) {
      for (int i = 0; i < Device.triggerList.size(); i++)
      {
        Trigger other;
        if (((other = (Trigger)Device.triggerList.elementAt(i)) != null) && (other.areaX == targetX) && (other.areaY == targetY)) {
          // chainsOnTrigger fires the target trigger with the same player; otherwise the target is
          // only made active and waits for its own unit.
          if (chainsOnTrigger)
          {
            other.activate(player);
            break;
          }
          other.active = true;
          
          break;
        }
      }
    }
    if (!unlimited)
    {
      // A count of 3 fires three times; the third call sets triggered and skips the delay reload.
      count = ((byte)(count - 1));
      if (count == 0)
      {
        triggered = true;
        return;
      }
    }
    if (!triggered)
    {
      // Reloading delayTicks means the next activate call is deferred again until delayTicks is
      // back at 0.
      pending = false;
      delayTicks = (delay * 25);
    }
  }
  
  // checks the cell in front of the player, by its facing direction
  private boolean isNextToOpen(PlayerStats player)
  {
    // Facing 0 checks y + 1, 2 checks y - 1, 1 checks x - 1 and 3 checks x + 1; any other facing
    // never matches.
    if (player.facing == 0)
    {
      if (coversCell(player.cellX, player.cellY + 1)) {
        return true;
      }
    }
    else if (player.facing == 2)
    {
      if (coversCell(player.cellX, player.cellY - 1)) {
        return true;
      }
    }
    else if (player.facing == 1)
    {
      if (coversCell(player.cellX - 1, player.cellY)) {
        return true;
      }
    }
    else if ((player.facing == 3) && 
      (coversCell(player.cellX + 1, player.cellY))) {
      return true;
    }
    return false;
  }
  
  public final boolean matchesTarget(PlayerStats player)
  {
    if (player == null) {
      return false;
    }
    if (player.mode != 0) {
      return false;
    }
    // Units whose mode is not 0 never match; targetMode 1 has no case and, like any unlisted mode,
    // never matches.
    switch (targetMode)
    {
    case 0: 
      if (player == Device.player) {
        return true;
      }
      break;
    case 2: 
      if (player != null) {
        return true;
      }
      break;
    case 3: 
      if (player.team >= 0) {
        return true;
      }
      break;
    case 4: 
      if (player.team < 0) {
        return true;
      }
      break;
    case 5: 
      if (player.team == 0) {
        return true;
      }
      break;
    case 6: 
      if (player.team == 1) {
        return true;
      }
      break;
    }
    return false;
  }
  
  public final boolean coversCell(int x, int y)
  {
    // Half-open rectangle: an area at (4,5) of size 2 by 3 covers x 4 to 5 and y 5 to 7.
    if ((x >= areaX) && (y >= areaY) && (x < areaX + areaWidth) && (y < areaY + areaHeight)) {
      return true;
    }
    return false;
  }
}
