/*
 * Builds map files byte by byte, loads them through the program's MapLoader.parseMap into a fresh
 * Device world reached by reflection, and checks the grid, tile objects, decorations and records
 * that come out. One program instance serves the whole class and starts on wiped record stores.
 * The map and load helpers are shared with BotBrainTest, which builds its own rooms with them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** MapLoader: a map file (the binary layout of /maps/*.map) parsed into the world the program's Device holds. */
public class MapLoaderTest {
    static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        Phone.wipe();
        phone = Phone.startToMenu();
    }

    @AfterClass
    public static void end() throws Exception {
        phone.stop();
    }

    /** A w x h map: floor inside a wall border, the given extra wall cells (x, y pairs), then section 2..4 bytes. */
    static byte[] map(int w, int h, int[] walls, byte[] objects, byte[] decorations, byte[][] records) throws Exception {
        // The body is a run of sections, each led by its section byte: section 0 is a w x h grid
        // filled with 1, and section 1 is the wall flags.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(0);
        // Both grids are written column by column (x outer, y inner), so a 6 x 5 map gives 30
        // bytes per grid, and the parser has to read them in the same order.
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                body.write(1);
            }
        }
        body.write(1);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                // A cell is a wall if it is on the border or matches any (x, y) pair of walls, so
                // {3, 1} in the first test walls in cell (3, 1).
                boolean wall = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                for (int i = 0; i < walls.length; i += 2) {
                    wall |= walls[i] == x && walls[i + 1] == y;
                }
                body.write(wall ? 1 : 0);
            }
        }
        DataOutputStream b = new DataOutputStream(body);
        // Sections 2 and 3 are left out when null. Each of their entries is 6 bytes, so the count
        // is length / 6, written as a short for section 2 and as an int for section 3.
        if (objects != null) {
            b.write(2);
            b.writeShort(objects.length / 6);
            b.write(objects);
        }
        if (decorations != null) {
            b.write(3);
            b.writeInt(decorations.length / 6);
            b.write(decorations);
        }
        b.write(4);
        b.writeShort(records.length);
        // Every record is padded with zeros to 19 bytes, so the short records of the tests, such
        // as {0, 1, 1, 0}, still take a full slot. A record longer than 19 bytes makes new byte[]
        // throw.
        for (byte[] r : records) {
            b.write(r);
            b.write(new byte[19 - r.length]);
        }
        // The header starts with the byte 0xA9, which badMagicIsRefused zeroes. Width and height
        // are single bytes, so only their low 8 bits are kept. The body length is written ahead of
        // the body itself.
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream f = new DataOutputStream(file);
        f.write(0xA9);
        f.write(1);
        f.writeInt(0);
        f.write(w);
        f.write(h);
        f.writeInt(body.size());
        f.write(body.toByteArray());
        f.writeInt(1);
        f.write(0);
        return file.toByteArray();
    }

    /** A fresh world (GameConfig.world) with its tables and sprites, holding the parsed map. */
    static Object load(Phone p, byte[] data) throws Exception {
        Object world = p.type("Device").newInstance();
        p.set("GameConfig", "world", world);
        p.call("Device", "loadTables");
        // Tables and resource groups 1, 4, 5, 16 and 12 are loaded before parsing, and
        // refreshTiles runs only once the cells exist.
        for (int g : new int[] {1, 4, 5, 16, 12}) {
            p.call("Device", "requireResource", Integer.valueOf(g));
        }
        assertEquals(Boolean.TRUE, p.call("MapLoader", "parseMap", data, Boolean.FALSE));
        p.call("Device", "refreshTiles");
        return world;
    }

    /**
     * The cells array is indexed [x][y], the same order as the grids written by map.
     */
    static Object cell(Phone p, int x, int y) throws Exception {
        return ((Object[][]) p.get("Device", "cells"))[x][y];
    }

    @Test
    public void mapFileBecomesTheWorld() throws Exception {
        byte[] tileObject = {1, 3, 0, 0, 0, 0};                          // type 0 at (1, 3)
        byte[] decoration = {0, (byte) 135, 0, 75, 0, 1};                // kind 0 variant 1 at pixel (135, 75) = cell (4, 2)
        byte[][] records = {
            {0, 1, 1, 0},                                                // start place at (1, 1)
            {3, 4, 3, 4},                                                // pickup kind 4 at (4, 3)
            {7, 1, 1, 5, 3, 1, 1, 4, 1, -1, -1, 1, 1, 0},                // trigger: goal (4, 1) once the player stands on (1, 1)
        };
        load(phone, map(6, 5, new int[] {3, 1}, tileObject, decoration, records));

        assertEquals(6, phone.getInt("Device", "mapWidth"));
        assertEquals(5, phone.getInt("Device", "mapHeight"));
        // A floor cell has overlay 0 and a positive ground, while the extra wall at (3, 1) has
        // overlay 1 and ground 7. In floorGrid, 1 marks floor and 0 marks walls, the border and
        // the tile object's cell (1, 3).
        assertEquals(0, phone.getInt(cell(phone, 2, 2), "overlay"));
        assertTrue(phone.getInt(cell(phone, 2, 2), "ground") > 0);
        assertEquals(1, phone.getInt(cell(phone, 3, 1), "overlay"));
        assertEquals(7, phone.getInt(cell(phone, 3, 1), "ground"));
        byte[][] floor = (byte[][]) phone.get("Device", "floorGrid");
        assertEquals(1, floor[2][2]);
        assertEquals(0, floor[3][1]);
        assertEquals(0, floor[0][0]);

        Object object = phone.get(cell(phone, 1, 3), "content");
        assertNotNull(object);
        assertEquals(0, phone.getInt(object, "type"));
        assertEquals(0, floor[1][3]);

        assertEquals(1, ((Vector<?>) phone.get("Device", "decorations")).size());
        int[] decor = (int[]) phone.get(cell(phone, 4, 2), "lowerDecor");
        assertEquals(0, decor[0]);

        // Each record goes to its own list: the start place (type 0) goes to enemyList with posX
        // 1. The pickup (type 3) can be found both as a Building and as a Tile at (4, 3), and the
        // trigger (type 7) goes to triggerList.
        Vector<?> spawners = (Vector<?>) phone.get("Device", "enemyList");
        assertEquals(1, spawners.size());
        assertEquals(1, phone.getInt(spawners.get(0), "posX"));
        assertNotNull(phone.call("Building", "findAt", Byte.valueOf((byte) 4), Byte.valueOf((byte) 3)));
        assertEquals(1, ((Vector<?>) phone.get("Device", "triggerList")).size());
        assertNotNull(phone.call("Tile", "find", Byte.valueOf((byte) 4), Byte.valueOf((byte) 3)));
    }

    @Test
    public void badMagicIsRefused() throws Exception {
        // An empty record list still writes section 4 with count 0, so zeroing byte 0 alone is
        // what makes parseMap return false.
        byte[] data = map(4, 4, new int[0], null, null, new byte[0][]);
        data[0] = 0;
        phone.set("GameConfig", "world", phone.type("Device").newInstance());
        assertEquals(Boolean.FALSE, phone.call("MapLoader", "parseMap", data, Boolean.FALSE));
    }
}
