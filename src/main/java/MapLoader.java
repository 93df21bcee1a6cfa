import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class MapLoader
{

    private static boolean parseMap(byte abyte0[], boolean flag)
    {
        if(Game.objectTypes == null)
            return false;
        ByteArrayInputStream bytearrayinputstream = null;
        DataInputStream datainputstream = null;
        DataInputStream datainputstream1 = null;
        ByteArrayInputStream bytearrayinputstream1 = null;
        Stats.counts = new int[14];
        try
        {
            bytearrayinputstream = new ByteArrayInputStream(abyte0);
            datainputstream = new DataInputStream(bytearrayinputstream);
            if(datainputstream.readByte() != -87)
                return false;
            datainputstream.readByte();
            datainputstream.readInt();
            Level.width = datainputstream.readByte();
            Level.height = datainputstream.readByte();
            Game.world.reset();
            int i1 = datainputstream.readInt();
            byte abyte1[] = new byte[i1];
            datainputstream.read(abyte1, 0, i1);
            bytearrayinputstream1 = new ByteArrayInputStream(abyte1);
            datainputstream1 = new DataInputStream(bytearrayinputstream1);
            while(true)
            {
                byte section;
                try
                {
                    section = datainputstream1.readByte();
                }
                catch(Exception exception)
                {
                    // end of the map body; the trailer block carries one option byte
                    bytearrayinputstream1.close();
                    datainputstream1.close();
                    try
                    {
                        int k1 = datainputstream.readInt();
                        byte abyte3[] = new byte[k1];
                        datainputstream.read(abyte3, 0, k1);
                        Game.applyMapOption(abyte3[0]);
                    }
                    catch(Exception exception6) { }
                    Stats.refresh();
                    return true;
                }
                if(section == 0)
                {
                    for(int j = 0; j < Level.width; j++)
                    {
                        for(int l = 0; l < Level.height; l++)
                        {
                            int i = datainputstream1.readByte();
                            if(i > 0)
                            {
                                if(Game.random.nextInt(4) == 0)
                                    i = Game.random.nextInt(9) + 27;
                                else
                                    i = Game.random.nextInt(6);
                                i++;
                            }
                            Level.tiles[j][l].ground = i;
                        }

                    }

                    continue;
                }
                if(section == 1)
                {
                    for(int k = 0; k < Level.width; k++)
                    {
                        for(int i2 = 0; i2 < Level.height; i2++)
                        {
                            byte byte0 = datainputstream1.readByte();
                            if(byte0 > 0)
                                Level.tiles[k][i2].ground = byte0 + 6;
                            Level.tiles[k][i2].overlay = byte0;
                        }

                    }

                    continue;
                }
                if(section == 2)
                {
                    short word0 = datainputstream1.readShort();
                    for(int i3 = 0; i3 < word0; i3++)
                    {
                        byte byte5 = datainputstream1.readByte();
                        byte byte6 = datainputstream1.readByte();
                        byte byte10 = datainputstream1.readByte();
                        byte byte2;
                        byte byte13;
                        byte byte14;
                        // a type of -1 carries no further bytes
                        if(byte10 != -1)
                        {
                            byte2 = datainputstream1.readByte();
                            byte13 = datainputstream1.readByte();
                            byte14 = datainputstream1.readByte();
                        } else
                        {
                            byte2 = 0;
                            byte13 = 0;
                            byte14 = 0;
                        }
                        if(byte10 == 1)
                            Level.requireResource(0);
                        else
                        if(byte10 == 3)
                            Level.requireResource(2);
                        else
                        if(byte10 == 5)
                            Level.requireResource(3);
                        else
                        if(byte10 == 7 || byte10 == 8)
                            continue;
                        if(byte10 == 2)
                        {
                            Level.tiles[byte5][byte6].object = new TileObject((byte)0, (byte)0, (byte)byte5, (byte)byte6, byte13, byte14);
                            Level.tiles[byte5 + 2][byte6].object = new TileObject((byte)0, (byte)0, (byte)(byte5 + 2), (byte)byte6, byte13, byte14);
                        } else
                        if((byte10 != -1 || Level.tiles[byte5][byte6].object == null) && (Game.levelId == 7 ? byte5 != 5 || byte6 != 29 : Game.levelId != 17 || byte5 != 10 || byte6 != 10))
                            Level.tiles[byte5][byte6].object = new TileObject((byte)byte10, (byte)byte2, (byte)byte5, (byte)byte6, byte13, byte14);
                    }

                    continue;
                }
                if(section == 3)
                {
                    int i4 = datainputstream1.readInt();
                    for(int i = 0; i < i4; i++)
                    {
                        short word1 = datainputstream1.readShort();
                        short word2 = datainputstream1.readShort();
                        byte byte7 = datainputstream1.readByte();
                        byte byte8 = datainputstream1.readByte();
                        int j = word1 / 30;
                        int k = word2 / 30;
                        int i5 = ((int[])Game.objectTypes.elementAt(Level.objectTypeIndex(byte7, byte8)))[0];
                        int k3 = ((int[])Game.objectTypes.elementAt(Level.objectTypeIndex(byte7, byte8)))[1];
                        int i6 = ((int[])Game.objectTypes.elementAt(Level.objectTypeIndex(byte7, byte8)))[2];
                        int k5 = ((int[])Game.objectTypes.elementAt(Level.objectTypeIndex(byte7, byte8)))[3];
                        if(!Decoration.isInside((byte)j, (byte)k))
                        {
                            // the warning text is built but never shown
                            new StringBuffer().append("WARNING: loading map from byte array: object out of map: ").append(j).append(",").append(k).toString();
                        } else
                        if(byte7 != 6)
                            if(i5 == 0)
                            {
                                if(!Game.limitedMode)
                                    Level.units.add(new Unit(null, (byte)0, (byte)byte7, (byte)byte8, word1, word2, i6, (byte)0, (byte)k5, k3 >= 2, k3 > 0, k3 == 1 || k3 == 3), true);
                            } else
                            if(i5 == 1 && (!Game.limitedMode || byte7 == 3 || byte7 == 4 || byte7 == 5 || byte7 == 2))
                            {
                                int l = 0;
                                if((k3 == 1 || k3 == 3) && Level.tiles[j][k].object == null)
                                {
                                    Level.tiles[j][k].object = new TileObject((byte)-1, (byte)0, (byte)j, (byte)k, (byte)0, (byte)0);
                                    l = 1;
                                }
                                if(word2 % 30 < 22 && l == 0)
                                {
                                    if(Level.tiles[j][k].lowerDecor == null)
                                    {
                                        Level.tiles[j][k].lowerDecor = (new int[] {
                                            -1, -1, -1
                                        });
                                    }
                                    for(int i2 = 0; i2 < Level.tiles[j][k].lowerDecor.length; i2++)
                                    {
                                        if(Level.tiles[j][k].lowerDecor[i2] != -1)
                                            continue;
                                        applyEvent(byte7);
                                        Level.decorations.addElement(new Decoration(byte7, byte8, word1, word2));
                                        Level.tiles[j][k].lowerDecor[i2] = Level.decorations.size() - 1;
                                        break;
                                    }

                                } else
                                {
                                    if(Level.tiles[j][k].upperDecor == null)
                                    {
                                        Level.tiles[j][k].upperDecor = (new int[] {
                                            -1, -1, -1
                                        });
                                    }
                                    for(int l2 = 0; l2 < Level.tiles[j][k].upperDecor.length; l2++)
                                    {
                                        if(Level.tiles[j][k].upperDecor[l2] != -1)
                                            continue;
                                        applyEvent(byte7);
                                        Level.decorations.addElement(new Decoration(byte7, byte8, word1, word2));
                                        Level.tiles[j][k].upperDecor[l2] = Level.decorations.size() - 1;
                                        break;
                                    }

                                }
                            }
                    }

                    continue;
                }
                if(section == 4)
                {
                    short word3 = datainputstream1.readShort();
                    for(int l = 0; l < word3; l++)
                    {
                        byte category = datainputstream1.readByte();
                        byte tileX = datainputstream1.readByte();
                        byte tileY = datainputstream1.readByte();
                        byte kind = datainputstream1.readByte();
                        byte arg1 = datainputstream1.readByte();
                        byte arg2 = datainputstream1.readByte();
                        byte arg3 = datainputstream1.readByte();
                        byte arg4 = datainputstream1.readByte();
                        byte arg5 = datainputstream1.readByte();
                        byte arg6 = datainputstream1.readByte();
                        byte arg7 = datainputstream1.readByte();
                        byte arg8 = datainputstream1.readByte();
                        byte arg9 = datainputstream1.readByte();
                        byte arg10 = datainputstream1.readByte();
                        datainputstream1.readByte();
                        datainputstream1.readByte();
                        datainputstream1.readByte();
                        datainputstream1.readByte();
                        datainputstream1.readByte();
                        if(category == 0)
                        {
                            if(kind == 2)
                                kind = 3;
                            if(kind == 1)
                                Level.requireResource(6);
                            else
                            if(kind == 4)
                                Level.requireResource(7);
                            else
                            if(kind == 8)
                                Level.requireResource(6);
                            else
                            if(kind == 5)
                            {
                                Level.requireResource(6);
                                Level.requireResource(8);
                            } else
                            if(kind == 7)
                            {
                                Level.requireResource(6);
                                Level.requireResource(9);
                            } else
                            if(kind == 6)
                            {
                                Level.requireResource(6);
                                Level.requireResource(10);
                            } else
                            if(kind == 2)
                                Level.requireResource(11);
                            else
                            if(kind == 3)
                                Level.requireResource(12);
                            else
                            if(kind == 9)
                                Level.requireResource(18);
                            Structure structure = new Structure((byte)tileX, (byte)tileY, kind, arg1, arg2, arg3, arg4, arg5, arg6 == 1, arg7);
                            if(kind == 9)
                            {
                                Level.tiles[tileX][tileY].object = new TileObject((byte)-1, (byte)category, (byte)tileX, (byte)tileY, (byte)0, (byte)0);
                                structure.animation = new Animation(Level.animationData);
                                structure.tileX = tileX;
                                structure.tileY = tileY;
                            }
                            continue;
                        }
                        if(category == 1)
                        {
                            if(kind == 0)
                            {
                                if(!flag)
                                    Effect.spawn((byte)11, (byte)tileX, (byte)tileY, null, null, true);
                                Stats.counts[11]++;
                            } else
                            if(kind == 1)
                            {
                                Effect.spawn((byte)10, (byte)tileX, (byte)tileY, null, null, true);
                                Stats.counts[10]++;
                            }
                        } else
                        if(category == 3)
                        {
                            if(kind == 0)
                            {
                                if(!flag)
                                    new Item((byte)2, (byte)tileX, (byte)tileY, true);
                            } else
                            if(kind == 1)
                            {
                                if(!flag)
                                    new Item((byte)3, (byte)tileX, (byte)tileY, true);
                            } else
                            if(kind == 2)
                            {
                                if(!flag)
                                    new Item((byte)4, (byte)tileX, (byte)tileY, true);
                            } else
                            if(kind == 3)
                            {
                                if(!flag)
                                    new Item((byte)5, (byte)tileX, (byte)tileY, true);
                            } else
                            if(kind == 4)
                            {
                                if(!flag)
                                    new Item((byte)7, (byte)tileX, (byte)tileY, true);
                                Stats.counts[2]++;
                            } else
                            if(kind == 5)
                            {
                                if(!flag)
                                    new Item((byte)8, (byte)tileX, (byte)tileY, true);
                                Stats.counts[5]++;
                            } else
                            if(kind == 6)
                            {
                                if(!flag)
                                    new Item((byte)9, (byte)tileX, (byte)tileY, true);
                                Stats.counts[3]++;
                            } else
                            if(kind == 7)
                            {
                                if(!flag)
                                    new Item((byte)10, (byte)tileX, (byte)tileY, true);
                            } else
                            if(kind == 8)
                            {
                                if(!flag)
                                    new Item((byte)11, (byte)tileX, (byte)tileY, true);
                                Stats.counts[0]++;
                            } else
                            if(kind == 9 && !flag)
                                new Item((byte)12, (byte)tileX, (byte)tileY, true);
                            if(kind == 10)
                            {
                                if(!flag)
                                    new Item((byte)13, (byte)tileX, (byte)tileY, true);
                                Stats.counts[7]++;
                            }
                            if(kind == 11)
                            {
                                if(!flag)
                                    new Item((byte)14, (byte)tileX, (byte)tileY, true);
                                Stats.counts[12]++;
                            }
                            if(kind == 12)
                            {
                                if(!flag)
                                    new Item((byte)15, (byte)tileX, (byte)tileY, true);
                                Stats.counts[13]++;
                            }
                        } else
                        if(category == 2)
                        {
                            if(kind < 4)
                                new Item((byte)1, (byte)tileX, (byte)tileY, false);
                        } else
                        if(category != 4 && category != 5)
                        {
                            if(category == 6)
                            {
                                if(kind == 0)
                                    Effect.spawn((byte)-1, (byte)tileX, (byte)tileY, null, null, false);
                                else
                                if(kind == 1)
                                    Effect.spawn((byte)-2, (byte)tileX, (byte)tileY, null, null, false);
                                else
                                if(kind == 2)
                                    Effect.spawn((byte)-3, (byte)tileX, (byte)tileY, null, null, false);
                            } else
                            if(category == 7)
                            {
                                if(!Level.extrasEnabled() && (kind == 3 || kind == 4))
                                    continue;
                                if(kind == 5)
                                    Level.requireResource(17);
                                new Creature((byte)tileX, (byte)tileY, kind, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10);
                                continue;
                            } else
                            if(category == 8)
                            {
                                Weapon weapon = null;
                                if(kind == 0 && Level.weaponSprite != null)
                                    weapon = new Weapon((byte)0, Level.weaponSprite, 10, 0, 0, 0, -5);
                                if(weapon != null)
                                {
                                    int k4 = arg4 > 0 ? arg4 * 25 : -1;
                                    Turret turret = new Turret(null, tileX * 30 + 15, tileY * 30 + 15, arg1, arg2, 10, k4, weapon);
                                    turret.inactive = arg3 == 0;
                                }
                                continue;
                            }
                        } else
                        if(Level.getMode() != 2)
                            continue;
                        Level.triggers.addElement(new MapTrigger((byte)category, (byte)tileX, (byte)tileY, kind, arg1, arg2, arg3, arg4, arg5, arg6, arg7));
                    }

                }
            }
        }
        catch(Exception _ex)
        {
            return false;
        }
        finally
        {
            try
            {
                if(datainputstream1 != null)
                    datainputstream1.close();
                if(bytearrayinputstream1 != null)
                    bytearrayinputstream1.close();
                if(datainputstream != null)
                    datainputstream.close();
                if(bytearrayinputstream != null)
                    bytearrayinputstream.close();
            }
            catch(Exception _ex) { }
        }
    }

    public static boolean loadMap(String s, boolean flag)
    {
        DataInputStream datainputstream = null;
        try
        {
            datainputstream = new DataInputStream((midletClass == null ? (MapLoader.midletClass = loadClass("midlet")) : MapLoader.midletClass).getResourceAsStream(s));
            byte abyte0[] = new byte[datainputstream.available()];
            datainputstream.readFully(abyte0);
            boolean flag1 = parseMap(abyte0, flag);
            boolean flag2 = flag1;
            return flag2;
        }
        catch(Exception _ex)
        {
            boolean flag3 = false;
            
            return flag3;
        }
        finally{
        	try
        	{
        		datainputstream.close();
        	} 
        	catch(Exception _ex){ }
        }
        
    }

    public static int[] parseIntList(String s)
    {
        int i = 0;
        for(int j = 0; j < s.length(); j++)
            if(s.charAt(j) == ',' || s.charAt(j) == '\t')
                i++;

        int ai[] = new int[i + 1];
        String s1 = "";
        int k = 0;
        for(int l = 0; l < s.length(); l++)
            if(Character.isDigit(s.charAt(l)) || s.charAt(l) == '-')
            {
                s1 = new StringBuffer().append(s1).append(s.charAt(l)).toString();
            } else
            if(s.charAt(l) == ',' || s.charAt(l) == '\t')
            {
                ai[k++] = Integer.parseInt(s1, 10);
                s1 = "";
            }

        ai[k] = Integer.parseInt(s1, 10);
        return ai;
    }

    public static String readLine(DataInputStream datainputstream)
		throws IOException
    {
        String s = "";
        int j;

        while((j = datainputstream.read()) != -1 && j != '\r' && j != ';')
            s = new StringBuffer().append(s).append((char)j).toString();
        if(j == '\r')
        {
            datainputstream.read();
        } else
        if(j == ';')
        {
            while((j = datainputstream.read()) != -1 && j != '\r' && j != ';');
        } else
        if(j == -1 && s.equals(""))
            return null;
        return s.trim();
    }

    private static void applyEvent(int evType)
    {
        if(evType == 3)
            Level.requireResource(13);
        else
        if(evType == 4)
            Level.requireResource(14);
        else
        if(evType == 5)
            Level.requireResource(15);
    }

    private static Class loadClass(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    private static Class midletClass;

}
