import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class MapLoader
{

    private static boolean parseMap(byte abyte0[], boolean flag)
    {
        if(GameConfig.eventQueue == null)
            return false;
        ByteArrayInputStream bytearrayinputstream = null;
        DataInputStream datainputstream = null;
        DataInputStream datainputstream1 = null;
        ByteArrayInputStream bytearrayinputstream1 = null;
        BotBrain.spawnWeights = new int[14];
        try
        {
            bytearrayinputstream = new ByteArrayInputStream(abyte0);
            datainputstream = new DataInputStream(bytearrayinputstream);
            if(datainputstream.readByte() != -87)
                return false;
            datainputstream.readByte();
            datainputstream.readInt();
            Device.mapWidth = datainputstream.readByte();
            Device.mapHeight = datainputstream.readByte();
            GameConfig.world.reset();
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
                        GameConfig.applyMapOption(abyte3[0]);
                    }
                    catch(Exception exception6) { }
                    BotBrain.buildCumulativeWeights();
                    return true;
                }
                if(section == 0)
                {
                    for(int j = 0; j < Device.mapWidth; j++)
                    {
                        for(int l = 0; l < Device.mapHeight; l++)
                        {
                            int i = datainputstream1.readByte();
                            if(i > 0)
                            {
                                if(GameConfig.random.nextInt(4) == 0)
                                    i = GameConfig.random.nextInt(9) + 27;
                                else
                                    i = GameConfig.random.nextInt(6);
                                i++;
                            }
                            Device.cells[j][l].ground = i;
                        }

                    }

                    continue;
                }
                if(section == 1)
                {
                    for(int k = 0; k < Device.mapWidth; k++)
                    {
                        for(int i2 = 0; i2 < Device.mapHeight; i2++)
                        {
                            byte byte0 = datainputstream1.readByte();
                            if(byte0 > 0)
                                Device.cells[k][i2].ground = byte0 + 6;
                            Device.cells[k][i2].overlay = byte0;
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
                            Device.requireResource(0);
                        else
                        if(byte10 == 3)
                            Device.requireResource(2);
                        else
                        if(byte10 == 5)
                            Device.requireResource(3);
                        else
                        if(byte10 == 7 || byte10 == 8)
                            continue;
                        if(byte10 == 2)
                        {
                            Device.cells[byte5][byte6].content = new MapObject2((byte)0, (byte)0, (byte)byte5, (byte)byte6, byte13, byte14);
                            Device.cells[byte5 + 2][byte6].content = new MapObject2((byte)0, (byte)0, (byte)(byte5 + 2), (byte)byte6, byte13, byte14);
                        } else
                        if((byte10 != -1 || Device.cells[byte5][byte6].content == null) && (GameConfig.subMode == 7 ? byte5 != 5 || byte6 != 29 : GameConfig.subMode != 17 || byte5 != 10 || byte6 != 10))
                            Device.cells[byte5][byte6].content = new MapObject2((byte)byte10, (byte)byte2, (byte)byte5, (byte)byte6, byte13, byte14);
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
                        int i5 = ((int[])GameConfig.eventQueue.elementAt(Device.objectTypeIndex(byte7, byte8)))[0];
                        int k3 = ((int[])GameConfig.eventQueue.elementAt(Device.objectTypeIndex(byte7, byte8)))[1];
                        int i6 = ((int[])GameConfig.eventQueue.elementAt(Device.objectTypeIndex(byte7, byte8)))[2];
                        int k5 = ((int[])GameConfig.eventQueue.elementAt(Device.objectTypeIndex(byte7, byte8)))[3];
                        if(!GameObject.isCellInMap((byte)j, (byte)k))
                        {
                            // the warning text is built but never shown
                            new StringBuffer().append("WARNING: loading map from byte array: object out of map: ").append(j).append(",").append(k).toString();
                        } else
                        if(byte7 != 6)
                            if(i5 == 0)
                            {
                                if(!GameConfig.lowGfx)
                                    Device.instance.addParticle(new Unit(null, (byte)0, (byte)byte7, (byte)byte8, word1, word2, i6, (byte)0, (byte)k5, k3 >= 2, k3 > 0, k3 == 1 || k3 == 3), true);
                            } else
                            if(i5 == 1 && (!GameConfig.lowGfx || byte7 == 3 || byte7 == 4 || byte7 == 5 || byte7 == 2))
                            {
                                int l = 0;
                                if((k3 == 1 || k3 == 3) && Device.cells[j][k].content == null)
                                {
                                    Device.cells[j][k].content = new MapObject2((byte)-1, (byte)0, (byte)j, (byte)k, (byte)0, (byte)0);
                                    l = 1;
                                }
                                if(word2 % 30 < 22 && l == 0)
                                {
                                    if(Device.cells[j][k].lowerDecor == null)
                                    {
                                        Device.cells[j][k].lowerDecor = (new int[] {
                                            -1, -1, -1
                                        });
                                    }
                                    for(int i2 = 0; i2 < Device.cells[j][k].lowerDecor.length; i2++)
                                    {
                                        if(Device.cells[j][k].lowerDecor[i2] != -1)
                                            continue;
                                        applyEvent(byte7);
                                        Device.decorations.addElement(new GameObject(byte7, byte8, word1, word2));
                                        Device.cells[j][k].lowerDecor[i2] = Device.decorations.size() - 1;
                                        break;
                                    }

                                } else
                                {
                                    if(Device.cells[j][k].upperDecor == null)
                                    {
                                        Device.cells[j][k].upperDecor = (new int[] {
                                            -1, -1, -1
                                        });
                                    }
                                    for(int l2 = 0; l2 < Device.cells[j][k].upperDecor.length; l2++)
                                    {
                                        if(Device.cells[j][k].upperDecor[l2] != -1)
                                            continue;
                                        applyEvent(byte7);
                                        Device.decorations.addElement(new GameObject(byte7, byte8, word1, word2));
                                        Device.cells[j][k].upperDecor[l2] = Device.decorations.size() - 1;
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
                            Spawner structure = new Spawner((byte)tileX, (byte)tileY, kind, arg1, arg2, arg3, arg4, arg5, arg6 == 1, arg7);
                            if(kind == 9)
                            {
                                Device.cells[tileX][tileY].content = new MapObject2((byte)-1, (byte)category, (byte)tileX, (byte)tileY, (byte)0, (byte)0);
                                structure.controller = new Animation(Device.animationData);
                                structure.gridX = tileX;
                                structure.gridY = tileY;
                            }
                            continue;
                        }
                        if(category == 1)
                        {
                            if(kind == 0)
                            {
                                if(!flag)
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
                            if(kind == 0)
                            {
                                if(!flag)
                                    new Building((byte)2, (byte)tileX, (byte)tileY, true);
                            } else
                            if(kind == 1)
                            {
                                if(!flag)
                                    new Building((byte)3, (byte)tileX, (byte)tileY, true);
                            } else
                            if(kind == 2)
                            {
                                if(!flag)
                                    new Building((byte)4, (byte)tileX, (byte)tileY, true);
                            } else
                            if(kind == 3)
                            {
                                if(!flag)
                                    new Building((byte)5, (byte)tileX, (byte)tileY, true);
                            } else
                            if(kind == 4)
                            {
                                if(!flag)
                                    new Building((byte)7, (byte)tileX, (byte)tileY, true);
                                BotBrain.spawnWeights[2]++;
                            } else
                            if(kind == 5)
                            {
                                if(!flag)
                                    new Building((byte)8, (byte)tileX, (byte)tileY, true);
                                BotBrain.spawnWeights[5]++;
                            } else
                            if(kind == 6)
                            {
                                if(!flag)
                                    new Building((byte)9, (byte)tileX, (byte)tileY, true);
                                BotBrain.spawnWeights[3]++;
                            } else
                            if(kind == 7)
                            {
                                if(!flag)
                                    new Building((byte)10, (byte)tileX, (byte)tileY, true);
                            } else
                            if(kind == 8)
                            {
                                if(!flag)
                                    new Building((byte)11, (byte)tileX, (byte)tileY, true);
                                BotBrain.spawnWeights[0]++;
                            } else
                            if(kind == 9 && !flag)
                                new Building((byte)12, (byte)tileX, (byte)tileY, true);
                            if(kind == 10)
                            {
                                if(!flag)
                                    new Building((byte)13, (byte)tileX, (byte)tileY, true);
                                BotBrain.spawnWeights[7]++;
                            }
                            if(kind == 11)
                            {
                                if(!flag)
                                    new Building((byte)14, (byte)tileX, (byte)tileY, true);
                                BotBrain.spawnWeights[12]++;
                            }
                            if(kind == 12)
                            {
                                if(!flag)
                                    new Building((byte)15, (byte)tileX, (byte)tileY, true);
                                BotBrain.spawnWeights[13]++;
                            }
                        } else
                        if(category == 2)
                        {
                            if(kind < 4)
                                new Building((byte)1, (byte)tileX, (byte)tileY, false);
                        } else
                        if(category != 4 && category != 5)
                        {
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
                                if(!Device.extrasEnabled() && (kind == 3 || kind == 4))
                                    continue;
                                if(kind == 5)
                                    Device.requireResource(17);
                                new Trigger((byte)tileX, (byte)tileY, kind, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10);
                                continue;
                            } else
                            if(category == 8)
                            {
                                Projectile weapon = null;
                                if(kind == 0 && Device.weaponSprite != null)
                                    weapon = new Projectile((byte)0, Device.weaponSprite, 10, 0, 0, 0, -5);
                                if(weapon != null)
                                {
                                    int k4 = arg4 > 0 ? arg4 * 25 : -1;
                                    Launcher turret = new Launcher(null, tileX * 30 + 15, tileY * 30 + 15, arg1, arg2, 10, k4, weapon);
                                    turret.paused = arg3 == 0;
                                }
                                continue;
                            }
                        } else
                        if(Device.gameMode() != 2)
                            continue;
                        Device.markers.addElement(new Tile((byte)category, (byte)tileX, (byte)tileY, kind, arg1));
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
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            byte abyte1[] = new byte[1024];
            for(int i; (i = datainputstream.read(abyte1)) != -1;)
                bytearrayoutputstream.write(abyte1, 0, i);
            byte abyte0[] = bytearrayoutputstream.toByteArray();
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
            Device.requireResource(13);
        else
        if(evType == 4)
            Device.requireResource(14);
        else
        if(evType == 5)
            Device.requireResource(15);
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
