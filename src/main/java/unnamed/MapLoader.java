/*
 * Builds the game map from a binary map resource. loadMapResource reads the whole resource through
 * the class named midlet and hands the bytes to loadMapData. loadMapData checks a header byte,
 * sets the map size and calls Game.initMap. It then walks a buffer of typed layers that fill
 * Game.cells, add actors, and create spawners, units, triggers, pawns and items. Throughout, it
 * registers required assets with Game.requireAsset and tallies BotAi.cumulativeWeights. The load
 * counts as successful only when the layer buffer ends cleanly; the trailing sections are then
 * read and BotAi.afterMapLoad runs. parseIntList and readLine are separate text helpers for
 * comma/tab number lists and semicolon-commented lines.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class MapLoader {
	
	/**
	 * Cached after the first lookup in loadMapResource, so Class.forName runs once per process.
	 */
	private static Class midletClass;
	
	/**
	 * Returns true only after every layer is read and BotAi.afterMapLoad has run. Any exception
	 * inside a layer body makes it return false, and cells, lists or assets already written by
	 * earlier layers are left as they are.
	 */
	private static boolean loadMapData(final byte[] data, final boolean previewOnly) {
		// Entity records are resolved through GameState.eventQueue, so without it nothing is
		// parsed and the map is untouched.
		if (GameState.eventQueue == null) {
			return false;
		}
		final byte OBJECTS = 0;
		final byte GROUND = 1;
		final byte BLOCKS = 2;
		final byte ENTITIES = 3;
		final byte ITEMS = 4;
		boolean result = false;
		ByteArrayInputStream byteArrayInputStream = null;
		DataInputStream in = null;
		DataInputStream dataInputStream2 = null;
		ByteArrayInputStream byteArrayInputStream2 = null;
		// The weight counters are reset before parsing, so the tallies in the spawner section
		// reflect only this map.
		BotAi.cumulativeWeights = new int[14];
		try {
			byteArrayInputStream = new ByteArrayInputStream(data);
			in = new DataInputStream(byteArrayInputStream);
			final byte version = in.readByte();
			if (version != -87) {
				return false;
			}
			// One byte and one int of the header are skipped.
			in.readByte();
			in.readInt();
			Game.mapWidth = in.readByte();
			Game.mapHeight = in.readByte();
			// initMap runs after the width and height are stored and before any layer indexes
			// Game.cells.
			Game.initMap();
			// The whole layer section is copied into its own buffer, so hitting its end does not
			// end the outer stream. The trailing sections after it stay readable.
			final int layerLength = in.readInt();
			final byte[] layerData = new byte[layerLength];
			in.read(layerData, 0, layerLength);
			byteArrayInputStream2 = new ByteArrayInputStream(layerData);
			dataInputStream2 = new DataInputStream(byteArrayInputStream2);
			while (true) {
				byte layerType;
				try {
					// Only a failure to read the next layer type ends the loop successfully; a
					// layer body cut short throws to the outer catch instead.
					layerType = dataInputStream2.readByte();
				}
				catch (Exception ex2) {
					// end of the layer data: read the trailing sections
					byteArrayInputStream2.close();
					dataInputStream2.close();
					try {
						final int extraLength = in.readInt();
						final byte[] extraData = new byte[extraLength];
						in.read(extraData, 0, extraLength);
						// Only the first byte of the extra section is used, and only when
						// extraDataMode is non-zero. A missing or empty section is ignored by the
						// catch below.
						if (GameState.extraDataMode != 0) {
							GameState.applyExtraData(extraData[0]);
						}
					}
					catch (Exception ex3) {}
					try {
						final int textLength = in.readInt();
						final StringBuffer text = new StringBuffer();
						// The length is in bytes and each readChar takes two, so a length of 10
						// reads 5 characters.
						for (int i = 0; i < textLength / 2; ++i) {
							text.append(in.readChar());
						}
					}
					catch (Exception ex4) {}
					BotAi.afterMapLoad();
					result = true;
					break;
				}
				if (layerType == OBJECTS) {
					// Both grid layers are stored column by column, x outer and y inner, one byte
					// per cell.
					for (int x = 0; x < Game.mapWidth; ++x) {
						for (int y = 0; y < Game.mapHeight; ++y) {
							final byte tileType = dataInputStream2.readByte();
							Game.cells[x][y].groundType = tileType;
						}
					}
				}
				else if (layerType == GROUND) {
					for (int x = 0; x < Game.mapWidth; ++x) {
						for (int y = 0; y < Game.mapHeight; ++y) {
							final byte groundType = dataInputStream2.readByte();
							Game.cells[x][y].groundVariant = groundType;
						}
					}
				}
				else if (layerType == BLOCKS) {
					// Each block entry has x, y and type. The three more bytes follow only when
					// type is not -1; for -1 they default to zero.
					final short blockCount = dataInputStream2.readShort();
					byte blockVariant = 0;
					byte standHeight = 0;
					byte halfHeight = 0;
					for (int i = 0; i < blockCount; ++i) {
						final byte x2 = dataInputStream2.readByte();
						final byte y2 = dataInputStream2.readByte();
						final byte type = dataInputStream2.readByte();
						if (type != -1) {
							blockVariant = dataInputStream2.readByte();
							standHeight = dataInputStream2.readByte();
							halfHeight = dataInputStream2.readByte();
						}
						else {
							blockVariant = 0;
							standHeight = 0;
							halfHeight = 0;
						}
						if (type == 1) {
							Game.requireAsset(0);
						}
						else if (type == 2) {
							Game.requireAsset(1);
						}
						else if (type == 3) {
							Game.requireAsset(2);
						}
						else if (type == 5) {
							Game.requireAsset(3);
						}
						else if (type == 7) {
							Game.requireAsset(4);
						}
						else if (type == 8) {
							// Type 8 entries are read fully but place no object.
							continue;
						}
						Game.cells[x2][y2].object = new MapObject(type, blockVariant, x2, y2, standHeight, halfHeight);
					}
				}
				else if (layerType == ENTITIES) {
					final int itemCount = dataInputStream2.readInt();
				nextItem:
					for (int j = 0; j < itemCount; ++j) {
						final short originalX = dataInputStream2.readShort();
						final short originalY = dataInputStream2.readShort();
						final byte catalogTypeIndex = dataInputStream2.readByte();
						final byte hasParam2 = dataInputStream2.readByte();
						// Coordinates are in units of 30 per cell, so (95, 50) falls in cell (3,
						// 1).
						final int pixelX = originalX / 30;
						final int pixelY = originalY / 30;
						// The catalog type and its second byte pick one event-queue row of at
						// least four ints: actor kind, spawn mode and two parameters.
						final int actorIndex = ((int[])GameState.eventQueue.elementAt(Game.typeIndex(catalogTypeIndex, hasParam2)))[0];
						final int spawnMode = ((int[])GameState.eventQueue.elementAt(Game.typeIndex(catalogTypeIndex, hasParam2)))[1];
						final int paramA = ((int[])GameState.eventQueue.elementAt(Game.typeIndex(catalogTypeIndex, hasParam2)))[2];
						final int paramB = ((int[])GameState.eventQueue.elementAt(Game.typeIndex(catalogTypeIndex, hasParam2)))[3];
						if (!Actor.isValidTile((byte)pixelX, (byte)pixelY)) {
							final StringBuffer sb = new StringBuffer("WARNING: loading map from byte array: object out of map: ");
							sb.append(pixelX).append(",").append(pixelY);
							continue;
						}
						if (catalogTypeIndex == 6) {
							continue;
						}
						// Kind 0 becomes a Projectile, skipped in fullscreen. A spawn mode of 1 or
						// more sets its last flag, and 2 or more also sets the one before it.
						if (actorIndex == 0) {
							if (!GameState.fullscreen) {
								Game.actorLayer.addActor(new Projectile(null, (byte)0, catalogTypeIndex, hasParam2, originalX, originalY, paramA, (byte)0, (byte)paramB, spawnMode >= 2, spawnMode > 0), true);
							}
							continue;
						}
						if (actorIndex != 1) {
							continue;
						}
						// In fullscreen only catalog types 2 to 5 are loaded as actors.
						if (GameState.fullscreen && catalogTypeIndex != 3 && catalogTypeIndex != 4 && catalogTypeIndex != 5 && catalogTypeIndex != 2) {
							continue;
						}
						int tileValid = 0;
						// Modes 1 and 3 put a type -1 placeholder object on an empty cell, and
						// that sends the actor to respawnSlots below.
						if ((spawnMode == 1 || spawnMode == 3) && Game.cells[pixelX][pixelY].object == null) {
							Game.cells[pixelX][pixelY].object = new MapObject((byte)(-1), (byte)0, (byte)pixelX, (byte)pixelY, (byte)0, (byte)0);
							tileValid = 1;
						}
						// The y offset inside the cell picks the slot list. y = 50 gives offset 20
						// (below 22) and goes to actorSlots; y = 55 gives 25 and goes to
						// respawnSlots.
						if (originalY % 30 < 22 && tileValid == 0) {
							if (Game.cells[pixelX][pixelY].actorSlots == null) {
								Game.cells[pixelX][pixelY].actorSlots = new int[] { -1, -1, -1 };
							}
							// Each list holds at most three actors per cell, stored as indexes
							// into Game.actorList. A fourth actor for the same list is dropped
							// without being created.
							for (int m = 0; m < Game.cells[pixelX][pixelY].actorSlots.length; ++m) {
								if (Game.cells[pixelX][pixelY].actorSlots[m] == -1) {
									markProgress(catalogTypeIndex);
									Game.actorList.addElement(new Actor((byte)catalogTypeIndex, hasParam2, originalX, originalY));
									Game.cells[pixelX][pixelY].actorSlots[m] = Game.actorList.size() - 1;
									continue nextItem;
								}
							}
							continue;
						}
						if (Game.cells[pixelX][pixelY].respawnSlots == null) {
							Game.cells[pixelX][pixelY].respawnSlots = new int[] { -1, -1, -1 };
						}
						for (int m = 0; m < Game.cells[pixelX][pixelY].respawnSlots.length; ++m) {
							if (Game.cells[pixelX][pixelY].respawnSlots[m] == -1) {
								markProgress(catalogTypeIndex);
								Game.actorList.addElement(new Actor((byte)catalogTypeIndex, hasParam2, originalX, originalY));
								Game.cells[pixelX][pixelY].respawnSlots[m] = Game.actorList.size() - 1;
								break;
							}
						}
					}
				}
				else if (layerType == ITEMS) {
					// Each record is nineteen bytes; the last five are read and ignored.
					final short spawnerCount = dataInputStream2.readShort();
					for (int i = 0; i < spawnerCount; ++i) {
						final byte category = dataInputStream2.readByte();
						final byte cellX = dataInputStream2.readByte();
						final byte cellY = dataInputStream2.readByte();
						final byte subtype = dataInputStream2.readByte();
						final byte amount = dataInputStream2.readByte();
						final byte slots = dataInputStream2.readByte();
						final byte interval = dataInputStream2.readByte();
						final byte mode = dataInputStream2.readByte();
						final byte variant = dataInputStream2.readByte();
						final byte hiddenFlag = dataInputStream2.readByte();
						final byte aiParam = dataInputStream2.readByte();
						final byte extra1 = dataInputStream2.readByte();
						final byte extra2 = dataInputStream2.readByte();
						final byte extra3 = dataInputStream2.readByte();
						dataInputStream2.readByte();
						dataInputStream2.readByte();
						dataInputStream2.readByte();
						dataInputStream2.readByte();
						dataInputStream2.readByte();
						// Category 0 makes a Spawner, which adds itself to Device.enemyList, after
						// registering the assets its unit type needs. The mode byte becomes the
						// brain subtype and the hidden flag byte 1 makes it start inactive.
						if (category == 0) {
							if (subtype == 1) {
								Game.requireAsset(6);
							}
							else if (subtype == 4) {
								Game.requireAsset(7);
							}
							else if (subtype == 8) {
								Game.requireAsset(6);
							}
							else if (subtype == 5) {
								Game.requireAsset(6);
								Game.requireAsset(8);
							}
							else if (subtype == 7) {
								Game.requireAsset(6);
								Game.requireAsset(9);
							}
							else if (subtype == 6) {
								Game.requireAsset(6);
								Game.requireAsset(10);
							}
							else if (subtype == 2) {
								Game.requireAsset(11);
							}
							else if (subtype == 3) {
								Game.requireAsset(12);
							}
							else if (subtype == 9) {
								Game.requireAsset(18);
							}
							final Spawner spawner = new Spawner(cellX, cellY, subtype, amount, slots, interval, mode, variant, hiddenFlag == 1, aiParam);
							// A type 9 spawner also blocks its cell with a placeholder object and
							// gets an animation for its open and close frames.
							if (subtype == 9) {
								Game.cells[cellX][cellY].object = new MapObject((byte)(-1), category, cellX, cellY, (byte)0, (byte)0);
								spawner.controller = new Animation(Game.spawnAnimData);
								spawner.gridX = cellX;
								spawner.gridY = cellY;
							}
						}
						else {
							if (category == 1) {
								if (subtype == 0) {
									// The weight tallies rise even in preview mode; only the
									// object creation is skipped. Subtype 1 here, category 2 and
									// category 6 create their objects in preview too.
									if (!previewOnly) {
										Unit2.create((byte)11, cellX, cellY, null, null, true);
									}
									++BotAi.cumulativeWeights[11];
								}
								else if (subtype == 1) {
									Unit2.create((byte)10, cellX, cellY, null, null, true);
									++BotAi.cumulativeWeights[10];
								}
							}
							else if (category == 3) {
								if (subtype == 0) {
									if (!previewOnly) {
										new Unit((byte)2, cellX, cellY, true);
									}
								}
								else if (subtype == 1) {
									if (!previewOnly) {
										new Unit((byte)3, cellX, cellY, true);
									}
								}
								else if (subtype == 2) {
									if (!previewOnly) {
										new Unit((byte)4, cellX, cellY, true);
									}
								}
								else if (subtype == 3) {
									if (!previewOnly) {
										new Unit((byte)5, cellX, cellY, true);
									}
								}
								else if (subtype == 4) {
									if (!previewOnly) {
										new Unit((byte)7, cellX, cellY, true);
									}
									++BotAi.cumulativeWeights[2];
								}
								else if (subtype == 5) {
									if (!previewOnly) {
										new Unit((byte)8, cellX, cellY, true);
									}
									++BotAi.cumulativeWeights[5];
								}
								else if (subtype == 6) {
									if (!previewOnly) {
										new Unit((byte)9, cellX, cellY, true);
									}
									++BotAi.cumulativeWeights[3];
								}
								else if (subtype == 7) {
									if (!previewOnly) {
										new Unit((byte)10, cellX, cellY, true);
									}
								}
								else if (subtype == 8) {
									if (!previewOnly) {
										new Unit((byte)11, cellX, cellY, true);
									}
									++BotAi.cumulativeWeights[0];
								}
								else if (subtype == 9 && !previewOnly) {
									new Unit((byte)12, cellX, cellY, true);
								}
								if (subtype == 10) {
									if (!previewOnly) {
										new Unit((byte)13, cellX, cellY, true);
									}
									++BotAi.cumulativeWeights[7];
								}
								if (subtype == 11) {
									if (!previewOnly) {
										new Unit((byte)14, cellX, cellY, true);
									}
									++BotAi.cumulativeWeights[12];
								}
								if (subtype == 12) {
									if (!previewOnly) {
										new Unit((byte)15, cellX, cellY, true);
									}
									++BotAi.cumulativeWeights[13];
								}
							}
							else if (category == 2) {
								if (subtype < 4) {
									new Unit((byte)1, cellX, cellY, false);
								}
							}
							else if (category != 4 && category != 5) {
								if (category == 6) {
									if (subtype == 0) {
										Unit2.create((byte)(-1), cellX, cellY, null, null, false);
									}
									else if (subtype == 1) {
										Unit2.create((byte)(-2), cellX, cellY, null, null, false);
									}
									else if (subtype == 2) {
										Unit2.create((byte)(-3), cellX, cellY, null, null, false);
									}
								}
								else {
									if (category == 7) {
										// Trigger subtypes 3 and 4 are loaded only when
										// Game.getNext() is true.
										if (!Game.getNext() && (subtype == 3 || subtype == 4)) {
											continue;
										}
										if (subtype == 5) {
											Game.requireAsset(17);
										}
										new Trigger(cellX, cellY, subtype, amount, slots, interval, mode, variant, hiddenFlag, aiParam, extra1, extra2, extra3);
										continue;
									}
									if (category == 8) {
										Shot shot = null;
										// A pawn needs subtype 0 and a loaded shot sprite;
										// otherwise the record is dropped.
										if (subtype == 0 && Game.shotSprite != null) {
											shot = new Shot((byte)0, Game.shotSprite, 10, 0, 0, 0, -5);
										}
										if (shot != null) {
											int attack_randomness = -1;
											if (mode > 0) {
												// Mode 3 gives randomness 75; mode 0 or below leaves
												// -1. The pawn sits at the cell centre, so cell 2
												// gives 75, and it loops when interval is 0.
												attack_randomness = mode * 25;
											}
											new Pawn(null, cellX * 30 + 15, cellY * 30 + 15, amount, slots, 10, attack_randomness, shot).looping = (interval == 0);
										}
										continue;
									}
								}
							}
							else if (Game.currentMode() != 2) {
								continue;
							}
							// Records of categories 1, 2, 3, 6 and any other value not matched
							// above reach this line as well and are also added to itemList.
							Game.itemList.addElement(new ItemType(category, cellX, cellY, subtype, amount));
						}
					}
				}
			}
		}
		catch (Exception ex) {
			result = false;
		}
		finally {
			// The streams are closed in any outcome, and errors from closing are ignored so they
			// cannot change the result.
			try {
				if (dataInputStream2 != null) {
					dataInputStream2.close();
				}
				if (byteArrayInputStream2 != null) {
					byteArrayInputStream2.close();
				}
				if (in != null) {
					in.close();
				}
				if (byteArrayInputStream != null) {
					byteArrayInputStream.close();
				}
			}
			catch (Exception ex7) {}
		}
		return result;
	}
	
	/**
	 * Returns the result of loadMapData, or false when the resource cannot be opened or read.
	 */
	public static boolean loadMapResource(final String mapName, final boolean previewOnly) {
		boolean result = false;
		DataInputStream dataInputStream = null;
		try {
			dataInputStream = new DataInputStream(((midletClass == null) ? (midletClass = loadClass("midlet")) : midletClass).getResourceAsStream(mapName));
			// The buffer is sized from available(), so parsing sees only the bytes the stream
			// reports before any read.
			final byte[] mapData = new byte[dataInputStream.available()];
			dataInputStream.readFully(mapData);
			result = loadMapData(mapData, previewOnly);
		}
		catch (Exception ex) {
			return result;
		}
		finally {
			try {
				if (dataInputStream != null) {
					dataInputStream.close();
				}
			}
			catch (Exception ex2) {}
		}
		return result;
	}
	
	/**
	 * Separators are counted first to size the array: "1,-2\t3" gives three entries, 1, -2 and 3.
	 * Characters other than digits, '-', ',' and tab are ignored. An empty field, such as a
	 * trailing comma or an empty string, makes Integer.parseInt throw NumberFormatException.
	 */
	public static int[] parseIntList(final String text) {
		int numbers = 0;
		for (int i = 0; i < text.length(); ++i) {
			if (text.charAt(i) == ',' || text.charAt(i) == '\t') {
				++numbers;
			}
		}
		final int[] ret = new int[numbers + 1];
		String current = "";
		int index = 0;
		for (int i2 = 0; i2 < text.length(); ++i2) {
			if (Character.isDigit(text.charAt(i2)) || text.charAt(i2) == '-') {
				current = new StringBuffer().append(current).append(text.charAt(i2)).toString();
			}
			else if (text.charAt(i2) == ',' || text.charAt(i2) == '\t') {
				ret[index++] = Integer.parseInt(current, 10);
				current = "";
			}
		}
		ret[index] = Integer.parseInt(current, 10);
		return ret;
	}
	
	/**
	 * Reads bytes up to a carriage return, a semicolon or end of stream. After a carriage return
	 * it drops one more byte, taken to be the line feed. After a semicolon it skips the comment up
	 * to and including the next carriage return or semicolon. The text is trimmed, so "abc ;note"
	 * gives "abc". Null is returned only at end of stream with nothing read.
	 */
	public static String readLine(final DataInputStream dataInputStream) throws IOException {
		String result = "";
		int data;
		while ((data = dataInputStream.read()) != -1 && data != 13 && data != 59) {
			result = new StringBuffer().append(result).append((char)data).toString();
		}
		if (data == 13) {
			dataInputStream.read();
		}
		else if (data == 59) {
			while ((data = dataInputStream.read()) != -1 && data != 13 && data != 59) {
			}
		}
		else if (data == -1 && result.equals("")) {
			return null;
		}
		result = result.trim();
		return result;
	}
	
	/**
	 * Catalog types 3, 4 and 5 register assets 13, 14 and 15 when such an actor is placed; other
	 * types register nothing.
	 */
	private static void markProgress(final int itemType) {
		if (itemType == 3) {
			Game.requireAsset(13);
		}
		else if (itemType == 4) {
			Game.requireAsset(14);
		}
		else if (itemType == 5) {
			Game.requireAsset(15);
		}
	}
	
	/**
	 * A lookup failure is rethrown as NoClassDefFoundError, an Error that loadMapResource's catch
	 * of Exception does not intercept.
	 */
	private static Class loadClass(final String s) {
		try {
			return Class.forName(s);
		}
		catch (ClassNotFoundException classNotFoundException) {
			throw new NoClassDefFoundError(classNotFoundException.getMessage());
		}
	}
}
