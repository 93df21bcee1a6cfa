/*
 * Turns a packed binary map into the game world. loadMap reads a named resource into bytes and
 * hands them to parseMap. parseMap checks the header, sizes the grid in Device and resets the
 * world, then walks a body of tagged sections. These fill ground and overlay layers, tile
 * contents, decorations and particles, then spawners, units, buildings, triggers, launchers and
 * markers. While parsing it counts certain units and buildings into BotBrain.spawnWeights; only
 * once the body is used up does it read a trailer option and build cumulative weights.
 * parseIntList and readLine are separate helpers for comma or tab lists and for lines with ';'
 * comments.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class MapLoader
{

    /**
     * Returns true only when the body has been read to its end. It returns false when eventQueue
     * is missing, the marker byte does not match, or any read or placement throws. Sections may
     * come in any order and may repeat. Section 1 rewrites the ground of cells with a positive
     * overlay, so ground must come before overlay for the overlay value to win.
     */
    private static boolean parseMap(byte mapBytes[], boolean previewOnly)
    {
        if(GameConfig.eventQueue == null)
            return false;
        ByteArrayInputStream mapByteStream = null;
        DataInputStream mapStream = null;
        DataInputStream bodyStream = null;
        ByteArrayInputStream bodyByteStream = null;
        // The weights are reset to 14 zeros on each call that gets past the eventQueue check, even
        // when the parse then fails, so counts from an earlier map never carry over.
        BotBrain.spawnWeights = new int[14];
        try
        {
            mapByteStream = new ByteArrayInputStream(mapBytes);
            mapStream = new DataInputStream(mapByteStream);
            // Header layout: a marker byte that must be -87, one discarded byte, one discarded
            // int, then width and height, each read as a signed byte.
            if(mapStream.readByte() != -87)
                return false;
            mapStream.readByte();
            mapStream.readInt();
            Device.mapWidth = mapStream.readByte();
            Device.mapHeight = mapStream.readByte();
            // The world is reset only after the marker check passes, so a bad marker leaves the
            // previous world untouched, apart from the weights.
            GameConfig.world.reset();
            // The body is a length-prefixed block parsed through its own stream; whatever follows
            // it in mapStream is the trailer.
            int bodyLength = mapStream.readInt();
            byte body[] = new byte[bodyLength];
            mapStream.read(body, 0, bodyLength);
            bodyByteStream = new ByteArrayInputStream(body);
            bodyStream = new DataInputStream(bodyByteStream);
            // Each pass reads one section tag. A tag other than 0 to 4 consumes nothing more, so
            // the next byte is read as another tag. The loop ends only through the end-of-body
            // handler below or an exception.
            while(true)
            {
                byte section;
                try
                {
                    section = bodyStream.readByte();
                }
                catch(Exception exception)
                {
                    // end of the map body; the trailer block carries one option byte
                    bodyByteStream.close();
                    bodyStream.close();
                    try
                    {
                        // Failures while reading the trailer are swallowed, so a map without one
                        // still loads; the weights are built and true is returned either way.
                        int trailerLength = mapStream.readInt();
                        byte trailer[] = new byte[trailerLength];
                        mapStream.read(trailer, 0, trailerLength);
                        GameConfig.applyMapOption(trailer[0]);
                    }
                    catch(Exception ignored) { }
                    BotBrain.buildCumulativeWeights();
                    return true;
                }
                // Section 0 holds one ground byte per cell, with x outer and y inner, so the grid
                // is stored column by column. A positive byte is replaced by a random variant:
                // with chance 1 in 4 a value from 28 to 36, otherwise 1 to 6 (nextInt(6) returning
                // 2 gives 3). Zero and negative bytes are kept as read.
                if(section == 0)
                {
                    for(int x = 0; x < Device.mapWidth; x++)
                    {
                        for(int y = 0; y < Device.mapHeight; y++)
                        {
                            int ground = bodyStream.readByte();
                            if(ground > 0)
                            {
                                if(GameConfig.random.nextInt(4) == 0)
                                    ground = GameConfig.random.nextInt(9) + 27;
                                else
                                    ground = GameConfig.random.nextInt(6);
                                ground++;
                            }
                            Device.cells[x][y].ground = ground;
                        }

                    }

                    continue;
                }
                // Section 1 holds an overlay byte per cell in the same column order. A positive
                // overlay forces ground to overlay + 6, so overlay 3 gives ground 9 and replaces
                // any random value from section 0. The overlay itself is stored even when zero.
                if(section == 1)
                {
                    for(int x = 0; x < Device.mapWidth; x++)
                    {
                        for(int y = 0; y < Device.mapHeight; y++)
                        {
                            byte overlay = bodyStream.readByte();
                            if(overlay > 0)
                                Device.cells[x][y].ground = overlay + 6;
                            Device.cells[x][y].overlay = overlay;
                        }

                    }

                    continue;
                }
                // Section 2 starts with a short count of tile records. Each record is x, y and
                // type, followed by frame, progress and cooldown bytes unless type is -1.
                if(section == 2)
                {
                    short tileObjectCount = bodyStream.readShort();
                    for(int i = 0; i < tileObjectCount; i++)
                    {
                        byte x = bodyStream.readByte();
                        byte y = bodyStream.readByte();
                        byte type = bodyStream.readByte();
                        byte frame;
                        byte progress;
                        byte cooldown;
                        // a type of -1 carries no further bytes
                        if(type != -1)
                        {
                            frame = bodyStream.readByte();
                            progress = bodyStream.readByte();
                            cooldown = bodyStream.readByte();
                        } else
                        {
                            frame = 0;
                            progress = 0;
                            cooldown = 0;
                        }
                        // Types 1, 3 and 5 first request resources 0, 2 and 3. Types 7 and 8 are
                        // skipped only after their bytes are consumed, which keeps the stream
                        // aligned.
                        if(type == 1)
                            Device.requireResource(0);
                        else
                        if(type == 3)
                            Device.requireResource(2);
                        else
                        if(type == 5)
                            Device.requireResource(3);
                        else
                        if(type == 7 || type == 8)
                            continue;
                        // Type 2 fills two cells with type-0 objects of frame 0. Any other type
                        // goes to (x, y), but a -1 record never replaces existing content. Cell
                        // (5, 29) under subMode 7, or (10, 10) under subMode 17, is never written.
                        if(type == 2)
                        {
                            Device.cells[x][y].content = new MapObject2((byte)0, (byte)0, (byte)x, (byte)y, progress, cooldown);
                            // x + 2 must lie inside the grid, or the index exception ends the
                            // whole parse with false.
                            Device.cells[x + 2][y].content = new MapObject2((byte)0, (byte)0, (byte)(x + 2), (byte)y, progress, cooldown);
                        } else
                        if((type != -1 || Device.cells[x][y].content == null) && (GameConfig.subMode == 7 ? x != 5 || y != 29 : GameConfig.subMode != 17 || x != 10 || y != 10))
                            Device.cells[x][y].content = new MapObject2((byte)type, (byte)frame, (byte)x, (byte)y, progress, cooldown);
                    }

                    continue;
                }
                // Section 3 starts with an int count of free objects, each made of pixel x and y
                // shorts plus kind and variant. The tile is pixel / 30, so pixel (95, 65) lies in
                // tile (3, 2). Kind and variant select a descriptor in GameConfig.eventQueue whose
                // first four ints are used as class, flags, energy and friction.
                if(section == 3)
                {
                    int objectCount = bodyStream.readInt();
                    for(int i = 0; i < objectCount; i++)
                    {
                        short pixelX = bodyStream.readShort();
                        short pixelY = bodyStream.readShort();
                        byte kind = bodyStream.readByte();
                        byte variant = bodyStream.readByte();
                        int tileX = pixelX / 30;
                        int tileY = pixelY / 30;
                        int objectClass = ((int[])GameConfig.eventQueue.elementAt(Device.objectTypeIndex(kind, variant)))[0];
                        int flags = ((int[])GameConfig.eventQueue.elementAt(Device.objectTypeIndex(kind, variant)))[1];
                        int energy = ((int[])GameConfig.eventQueue.elementAt(Device.objectTypeIndex(kind, variant)))[2];
                        int friction = ((int[])GameConfig.eventQueue.elementAt(Device.objectTypeIndex(kind, variant)))[3];
                        // Objects outside the map, and any of kind 6, are dropped after their
                        // bytes have been read.
                        if(!GameObject.isCellInMap((byte)tileX, (byte)tileY))
                        {
                            // the warning text is built but never shown
                            new StringBuffer().append("WARNING: loading map from byte array: object out of map: ").append(tileX).append(",").append(tileY).toString();
                        } else
                        if(kind != 6)
                            if(objectClass == 0)
                            {
                                // Class 0 becomes a Unit particle and is skipped under lowGfx. Its
                                // three booleans come from flags: flags >= 2, flags > 0, and flags
                                // equal to 1 or 3. Flags 3 gives true, true, true; flags 2 gives
                                // true, true, false.
                                if(!GameConfig.lowGfx)
                                    Device.instance.addParticle(new Unit(null, (byte)0, (byte)kind, (byte)variant, pixelX, pixelY, energy, (byte)0, (byte)friction, flags >= 2, flags > 0, flags == 1 || flags == 3), true);
                            } else
                            if(objectClass == 1 && (!GameConfig.lowGfx || kind == 3 || kind == 4 || kind == 5 || kind == 2))
                            {
                                // Class 1 is decoration, kept under lowGfx only for kinds 2 to 5.
                                // Flags 1 or 3 on an empty cell put a -1 placeholder into the
                                // cell's content, and the decoration then always goes to the upper
                                // layer.
                                int placeholder = 0;
                                if((flags == 1 || flags == 3) && Device.cells[tileX][tileY].content == null)
                                {
                                    Device.cells[tileX][tileY].content = new MapObject2((byte)-1, (byte)0, (byte)tileX, (byte)tileY, (byte)0, (byte)0);
                                    placeholder = 1;
                                }
                                // Without a placeholder, pixelY % 30 below 22 picks the lower
                                // layer: 65 % 30 = 5 goes lower, while 82 % 30 = 22 goes upper.
                                if(pixelY % 30 < 22 && placeholder == 0)
                                {
                                    // Each layer is a lazily created array of three slots, where
                                    // -1 marks a free slot.
                                    if(Device.cells[tileX][tileY].lowerDecor == null)
                                    {
                                        Device.cells[tileX][tileY].lowerDecor = (new int[] {
                                            -1, -1, -1
                                        });
                                    }
                                    // The object takes the first free slot, which stores its index
                                    // in Device.decorations (size - 1 right after the add). When
                                    // all three slots are taken, the object is dropped and
                                    // applyEvent is not called for it.
                                    for(int slot = 0; slot < Device.cells[tileX][tileY].lowerDecor.length; slot++)
                                    {
                                        if(Device.cells[tileX][tileY].lowerDecor[slot] != -1)
                                            continue;
                                        applyEvent(kind);
                                        Device.decorations.addElement(new GameObject(kind, variant, pixelX, pixelY));
                                        Device.cells[tileX][tileY].lowerDecor[slot] = Device.decorations.size() - 1;
                                        break;
                                    }

                                } else
                                {
                                    // The upper layer uses the same three-slot scheme.
                                    if(Device.cells[tileX][tileY].upperDecor == null)
                                    {
                                        Device.cells[tileX][tileY].upperDecor = (new int[] {
                                            -1, -1, -1
                                        });
                                    }
                                    for(int slot = 0; slot < Device.cells[tileX][tileY].upperDecor.length; slot++)
                                    {
                                        if(Device.cells[tileX][tileY].upperDecor[slot] != -1)
                                            continue;
                                        applyEvent(kind);
                                        Device.decorations.addElement(new GameObject(kind, variant, pixelX, pixelY));
                                        Device.cells[tileX][tileY].upperDecor[slot] = Device.decorations.size() - 1;
                                        break;
                                    }

                                }
                            }
                    }

                    continue;
                }
                // Section 4 starts with a short count of fixed 19-byte records: category, tile x
                // and y, kind, ten argument bytes and five discarded bytes. Records not ended by a
                // continue are also added to Device.markers.
                if(section == 4)
                {
                    short recordCount = bodyStream.readShort();
                    for(int i = 0; i < recordCount; i++)
                    {
                        byte category = bodyStream.readByte();
                        byte tileX = bodyStream.readByte();
                        byte tileY = bodyStream.readByte();
                        byte kind = bodyStream.readByte();
                        byte arg1 = bodyStream.readByte();
                        byte arg2 = bodyStream.readByte();
                        byte arg3 = bodyStream.readByte();
                        byte arg4 = bodyStream.readByte();
                        byte arg5 = bodyStream.readByte();
                        byte arg6 = bodyStream.readByte();
                        byte arg7 = bodyStream.readByte();
                        byte arg8 = bodyStream.readByte();
                        byte arg9 = bodyStream.readByte();
                        byte arg10 = bodyStream.readByte();
                        bodyStream.readByte();
                        bodyStream.readByte();
                        bodyStream.readByte();
                        bodyStream.readByte();
                        bodyStream.readByte();
                        // Category 0 builds a Spawner after requesting the resources its kind
                        // needs. Kind 2 is changed to kind 3 first, so it requests resource 12 and
                        // reaches Spawner as 3. Category 0 never adds a marker.
                        if(category == 0)
                        {
                            if(kind == 2)
                                kind = 3;
                            if(kind == 1)
                                Device.requireResource(6);
                            else
                            if(kind == 4)
                                Device.requireResource(7);
                            else
                            if(kind == 8)
                                Device.requireResource(6);
                            else
                            if(kind == 5)
                            {
                                Device.requireResource(6);
                                Device.requireResource(8);
                            } else
                            if(kind == 7)
                            {
                                Device.requireResource(6);
                                Device.requireResource(9);
                            } else
                            if(kind == 6)
                            {
                                Device.requireResource(6);
                                Device.requireResource(10);
                            } else
                            if(kind == 2)
                                Device.requireResource(11);
                            else
                            if(kind == 3)
                                Device.requireResource(12);
                            else
                            if(kind == 9)
                                Device.requireResource(18);
                            // arg6 reaches Spawner as a boolean that is true only for the value 1.
                            Spawner structure = new Spawner((byte)tileX, (byte)tileY, kind, arg1, arg2, arg3, arg4, arg5, arg6 == 1, arg7);
                            // Kind 9 also fills its cell with a -1 placeholder whose frame byte
                            // carries the category (0 here), and it gets an Animation controller
                            // and a grid position.
                            if(kind == 9)
                            {
                                Device.cells[tileX][tileY].content = new MapObject2((byte)-1, (byte)category, (byte)tileX, (byte)tileY, (byte)0, (byte)0);
                                structure.controller = new Animation(Device.animationData);
                                structure.gridX = tileX;
                                structure.gridY = tileY;
                            }
                            continue;
                        }
                        // Kind 0 creates unit 11 only outside preview; kind 1 creates unit 10 even
                        // in preview. Both are counted in spawnWeights either way.
                        if(category == 1)
                        {
                            if(kind == 0)
                            {
                                if(!previewOnly)
                                    BattleUnit.create((byte)11, (byte)tileX, (byte)tileY, null, null, true);
                                BotBrain.spawnWeights[11]++;
                            } else
                            if(kind == 1)
                            {
                                BattleUnit.create((byte)10, (byte)tileX, (byte)tileY, null, null, true);
                                BotBrain.spawnWeights[10]++;
                            }
                        } else
                        if(category == 3)
                        {
                            // Category 3 maps kinds 0 to 12 onto building types 2, 3, 4, 5, 7, 8,
                            // 9, 10, 11, 12, 13, 14, 15, built only outside preview. Kinds 4, 5,
                            // 6, 8, 10, 11 and 12 are counted into spawnWeights slots 2, 5, 3, 0,
                            // 7, 12 and 13 even in preview.
                            if(kind == 0)
                            {
                                if(!previewOnly)
                                    new Building((byte)2, (byte)tileX, (byte)tileY, true);
                            } else
                            if(kind == 1)
                            {
                                if(!previewOnly)
                                    new Building((byte)3, (byte)tileX, (byte)tileY, true);
                            } else
                            if(kind == 2)
                            {
                                if(!previewOnly)
                                    new Building((byte)4, (byte)tileX, (byte)tileY, true);
                            } else
                            if(kind == 3)
                            {
                                if(!previewOnly)
                                    new Building((byte)5, (byte)tileX, (byte)tileY, true);
                            } else
                            if(kind == 4)
                            {
                                if(!previewOnly)
                                    new Building((byte)7, (byte)tileX, (byte)tileY, true);
                                BotBrain.spawnWeights[2]++;
                            } else
                            if(kind == 5)
                            {
                                if(!previewOnly)
                                    new Building((byte)8, (byte)tileX, (byte)tileY, true);
                                BotBrain.spawnWeights[5]++;
                            } else
                            if(kind == 6)
                            {
                                if(!previewOnly)
                                    new Building((byte)9, (byte)tileX, (byte)tileY, true);
                                BotBrain.spawnWeights[3]++;
                            } else
                            if(kind == 7)
                            {
                                if(!previewOnly)
                                    new Building((byte)10, (byte)tileX, (byte)tileY, true);
                            } else
                            if(kind == 8)
                            {
                                if(!previewOnly)
                                    new Building((byte)11, (byte)tileX, (byte)tileY, true);
                                BotBrain.spawnWeights[0]++;
                            } else
                            if(kind == 9 && !previewOnly)
                                new Building((byte)12, (byte)tileX, (byte)tileY, true);
                            if(kind == 10)
                            {
                                if(!previewOnly)
                                    new Building((byte)13, (byte)tileX, (byte)tileY, true);
                                BotBrain.spawnWeights[7]++;
                            }
                            if(kind == 11)
                            {
                                if(!previewOnly)
                                    new Building((byte)14, (byte)tileX, (byte)tileY, true);
                                BotBrain.spawnWeights[12]++;
                            }
                            if(kind == 12)
                            {
                                if(!previewOnly)
                                    new Building((byte)15, (byte)tileX, (byte)tileY, true);
                                BotBrain.spawnWeights[13]++;
                            }
                        } else
                        if(category == 2)
                        {
                            // Kinds below 4 make building type 1 with a false last argument,
                            // including in preview; other kinds only get a marker.
                            if(kind < 4)
                                new Building((byte)1, (byte)tileX, (byte)tileY, false);
                        } else
                        if(category != 4 && category != 5)
                        {
                            // Categories other than 0 to 5 land here. Category 6 creates units -1,
                            // -2 or -3 for kinds 0 to 2, even in preview, and still adds a marker.
                            // Categories other than 6, 7 and 8 only get a marker.
                            if(category == 6)
                            {
                                if(kind == 0)
                                    BattleUnit.create((byte)-1, (byte)tileX, (byte)tileY, null, null, false);
                                else
                                if(kind == 1)
                                    BattleUnit.create((byte)-2, (byte)tileX, (byte)tileY, null, null, false);
                                else
                                if(kind == 2)
                                    BattleUnit.create((byte)-3, (byte)tileX, (byte)tileY, null, null, false);
                            } else
                            if(category == 7)
                            {
                                // Category 7 builds a Trigger from all ten arguments and never
                                // adds a marker. With extras disabled, kinds 3 and 4 are dropped.
                                if(!Device.extrasEnabled() && (kind == 3 || kind == 4))
                                    continue;
                                if(kind == 5)
                                    Device.requireResource(17);
                                new Trigger((byte)tileX, (byte)tileY, kind, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10);
                                continue;
                            } else
                            if(category == 8)
                            {
                                // Only kind 0 with a loaded Device.weaponSprite becomes a
                                // Launcher. It sits at the tile centre, tileX * 30 + 15 (tile 4
                                // gives 135). Its lifetime is arg4 * 25 when arg4 is positive (2
                                // gives 50), else -1, and arg3 of 0 starts it paused. No marker is
                                // added.
                                Projectile weapon = null;
                                if(kind == 0 && Device.weaponSprite != null)
                                    weapon = new Projectile((byte)0, Device.weaponSprite, 10, 0, 0, 0, -5);
                                if(weapon != null)
                                {
                                    int lifetime = arg4 > 0 ? arg4 * 25 : -1;
                                    Launcher turret = new Launcher(null, tileX * 30 + 15, tileY * 30 + 15, arg1, arg2, 10, lifetime, weapon);
                                    turret.paused = arg3 == 0;
                                }
                                continue;
                            }
                        } else
                        if(Device.gameMode() != 2)
                            continue;
                        // Reached by categories 1, 2, 3 and 6 and any category not handled above,
                        // and by 4 and 5 only when Device.gameMode() is 2.
                        Device.markers.addElement(new Tile((byte)category, (byte)tileX, (byte)tileY, kind, arg1));
                    }

                }
            }
        }
        catch(Exception _ex)
        {
            // Any exception, such as a truncated body or a grid index out of range, makes the load
            // fail; nothing placed before the failure is undone here.
            return false;
        }
        finally
        {
            // Runs after both the true and the false returns. Closing the byte-array streams a
            // second time after the end-of-body handler has no effect.
            try
            {
                if(bodyStream != null)
                    bodyStream.close();
                if(bodyByteStream != null)
                    bodyByteStream.close();
                if(mapStream != null)
                    mapStream.close();
                if(mapByteStream != null)
                    mapByteStream.close();
            }
            catch(Exception _ex) { }
        }
    }

    /**
     * Opens the resource at path through the class named midlet, reads it fully with
     * GameConfig.readAll and parses it. Any Exception gives false, but a NoClassDefFoundError from
     * loadClass is an Error and is not caught here.
     */
    public static boolean loadMap(String path, boolean previewOnly)
    {
        DataInputStream in = null;
        try
        {
            in = new DataInputStream((midletClass == null ? (MapLoader.midletClass = loadClass("midlet")) : MapLoader.midletClass).getResourceAsStream(path));
            byte mapBytes[] = GameConfig.readAll(in);
            boolean parsed = parseMap(mapBytes, previewOnly);
            boolean result = parsed;
            return result;
        }
        catch(Exception _ex)
        {
            boolean result = false;
            
            return result;
        }
        finally{
        	// in stays null when the stream is never built; the resulting NullPointerException is
        	// absorbed by the empty catch.
        	try
        	{
        		in.close();
        	} 
        	catch(Exception _ex){ }
        }
        
    }

    /**
     * Splits text on commas and tabs into ints. Only digits and '-' are kept, so spaces and other
     * characters are ignored: "3, -4\t7" gives {3, -4, 7}. An empty field as in "1,,2", an empty
     * text or a trailing separator makes parseInt throw NumberFormatException.
     */
    public static int[] parseIntList(String text)
    {
        int separators = 0;
        for(int pos = 0; pos < text.length(); pos++)
            if(text.charAt(pos) == ',' || text.charAt(pos) == '\t')
                separators++;

        // One slot per separator plus one for the last field, so the array length always matches
        // the number of fields parsed.
        int values[] = new int[separators + 1];
        String digits = "";
        int index = 0;
        for(int pos = 0; pos < text.length(); pos++)
            if(Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '-')
            {
                digits = new StringBuffer().append(digits).append(text.charAt(pos)).toString();
            } else
            if(text.charAt(pos) == ',' || text.charAt(pos) == '\t')
            {
                values[index++] = Integer.parseInt(digits, 10);
                digits = "";
            }

        // The last field has no separator after it, so it is parsed here.
        values[index] = Integer.parseInt(digits, 10);
        return values;
    }

    /**
     * Reads one line of single-byte characters, ending at '\r', ';' or end of stream, and returns
     * it trimmed. After '\r', one more byte is dropped. After ';', the rest up to the next '\r' or
     * ';' is skipped, but any byte after that '\r' stays. For "a;x\r\nb", the kept '\n' is trimmed
     * off the next line, giving "a" then "b". Null comes only at end of stream with nothing read.
     */
    public static String readLine(DataInputStream in)
		throws IOException
    {
        String line = "";
        int ch;

        while((ch = in.read()) != -1 && ch != '\r' && ch != ';')
            line = new StringBuffer().append(line).append((char)ch).toString();
        if(ch == '\r')
        {
            in.read();
        } else
        if(ch == ';')
        {
            while((ch = in.read()) != -1 && ch != '\r' && ch != ';');
        } else
        if(ch == -1 && line.equals(""))
            return null;
        return line.trim();
    }

    /**
     * Requests resources 13, 14 and 15 for decoration kinds 3, 4 and 5 and nothing for other
     * kinds. It runs only when a decoration gets a slot.
     */
    private static void applyEvent(int evType)
    {
        if(evType == 3)
            Device.requireResource(13);
        else
        if(evType == 4)
            Device.requireResource(14);
        else
        if(evType == 5)
            Device.requireResource(15);
    }

    /**
     * Wraps Class.forName and turns a missing class into NoClassDefFoundError.
     */
    private static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    /**
     * Caches the result of loadClass("midlet"), filled on the first loadMap call.
     */
    private static Class midletClass;

}
