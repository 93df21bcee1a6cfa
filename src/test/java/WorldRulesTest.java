import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.Vector;

import org.junit.Test;

/**
 * World rules under the jobs: a gate that its trigger opens (trigger kind 3) and closes (kind 4), a tent's figure
 * turning to the player, pushed crates coming to rest, and the bots of a hosted match armed and fighting, with a
 * peer's payout.
 */
public class WorldRulesTest extends PhoneTest {
    private Object cell(int x, int y) throws Exception {
        return Array.get(Array.get(phone.get("Device", "cells"), x), y);
    }

    /** A tile object of a type (tileobjects.txt line: 4 gates, 5 tent) put on a free cell of the level, under the world's lock. */
    private Object place(int type, int x, int y) throws Exception {
        Object o = phone.type("MapObject2").getConstructors()[0].newInstance((byte) type, (byte) 0, (byte) x, (byte) y, (byte) 0, (byte) 0);
        synchronized (phone.get(phone.get("GameConfig", "world"), "lock")) {
            phone.set(cell(x, y), "content", o);
            phone.call("Device", "refreshTiles");
        }
        return o;
    }

    /** A trigger of a kind over one cell, active, for any unit of a team, firing once. */
    private void trigger(int kind, int x, int y) throws Exception {
        synchronized (phone.get(phone.get("GameConfig", "world"), "lock")) {
            phone.type("Trigger").getConstructors()[0].newInstance((byte) x, (byte) y, (byte) kind, (byte) 3, (byte) 1, (byte) 1,
                    (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) 1, (byte) 1, (byte) 0);
        }
    }

    private int playerY() throws Exception {
        phone.waitFor("the player standing", 5000, () -> phone.path("Device.player.phase").equals(Byte.valueOf((byte) 0)));
        return phone.getInt(phone.get("Device", "player"), "cellY");
    }

    @Test
    public void gateOpensAndClosesByItsTriggersAndTentFigureTurns() throws Exception {
        phone = Phone.startToMenu();
        phone.choose(1);
        CampaignTest.playing(phone);
        phone.call("Device", "requireResource", 3); // the tent's sprites, as MapLoader asks for them
        Object tent = place(5, 1, 3);
        Object gate = place(4, 2, 4);
        // the closed gate at (2, 4) stops the player walking down from (2, 2)
        phone.holdUntil(Phone.DOWN, 2000, () -> false);
        assertEquals(3, playerY());
        // a kind 3 trigger on the player's cell opens it: the player walks through
        trigger(3, 2, 3);
        phone.goTo(2, 5);
        assertEquals(5, playerY());
        // a kind 4 trigger there closes it again: the way back is barred
        trigger(4, 2, 5);
        phone.waitFor("the gate back", 2000, () -> phone.get(cell(2, 4), "content") == gate);
        phone.holdUntil(Phone.UP, 2000, () -> false);
        assertEquals(5, playerY());
        // the tent's figure looks at the player below it (middle frame), and the tent never broke the world update
        phone.waitFor("the tent's figure turned", 3000, () -> phone.getInt(phone.get(tent, "animation"), "frame") == 2);
        // a push down a column of crates: the one behind gets half (12), and both come to rest again
        Object front = place(1, 2, 2), back = place(1, 2, 3);
        synchronized (phone.get(phone.get("GameConfig", "world"), "lock")) {
            phone.call(front, "pushAway", 0, 24);
        }
        phone.waitFor("the crates at rest", 3000, () -> !(Boolean) phone.get(front, "moving") && !(Boolean) phone.get(back, "moving"));
        assertFalse(((String) phone.get("GameConfig", "logBuffer")).contains("world update"));
    }

    @Test
    public void botsOfAHostedMatchGetWeaponsAndAttack() throws Exception {
        phone = Phone.startToMenu();
        // the host's load path (GameMenu's Create game, then its start): a server world with two bots
        Object world = phone.type("Device").getConstructor().newInstance();
        phone.set("GameConfig", "world", world);
        phone.set("Device", "isServer", true);
        phone.set("Device", "connType", 1);
        phone.set("Device", "currentMap", "arena.map");
        phone.set("GameConfig", "gameState", (byte) 1);
        phone.set("GameConfig", "botCount", 2);
        // team balance "humans vs bots": both bots are the host's enemies (the default alternates teams: one
        // bot would side with the host and the two bots could wipe each other out before reaching it)
        phone.set("GameConfig", "teamBalance", (byte) 2);
        // a fixed draw for the bots' weapons and walks: a bot that sees the still player from beyond its
        // weapon's reach stands and fires from there, so some draws never reach the player
        phone.set("GameConfig", "random", new java.util.Random(7));
        phone.call(phone.get("GameConfig", "menu"), "startLevel", 1, false);
        phone.waitFor("the match", 30000, () -> (Boolean) phone.get(world, "loaded"));
        Object menu = phone.get("GameConfig", "menu");
        phone.waitFor("the host's armory", 10000, () -> phone.getInt(menu, "screenMode") == 42);
        phone.key('1'); // Resume
        Vector<?> units = (Vector<?>) phone.get("Device", "units");
        assertEquals(3, units.size());
        for (int i = 1; i < 3; i++) {
            assertNotNull(phone.get(units.get(i), "brain"));
            assertTrue(phone.getInt(units.get(i), "extraCount") >= 0 && phone.getInt(units.get(i), "lastSlot") >= 0);
        }
        // the world runs; the host's player stands still and the bots come and hurt it
        Object player = phone.get("Device", "player");
        // a peer's post of a payout (code 0, sub 2: 500 gold) at a cell whose y is 5 pays as the sender paid
        int[] gold = (int[]) phone.get("Device", "gold");
        int before = gold[0] + gold[1] + gold[2] + gold[3];
        phone.call(world, "trySend", new byte[] { (Byte) phone.get("Device", "T_POST"), 0, 0, (Byte) phone.get(player, "id"), 4, 5, 2 }, false);
        assertEquals(before + 500, gold[0] + gold[1] + gold[2] + gold[3]);
        int full = phone.getInt(player, "maxHealth");
        phone.waitFor("a bot's hit", 90000, () -> phone.getInt(player, "health") < full);
    }
}
