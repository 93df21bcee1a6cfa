
final class StatsBackupThread extends Thread
{

    public final void run()
    {
        PrefStore ps = new PrefStore("autosave", false);
		int i;
		
        ps.putLong("levels completed", GameState.mapSeed);
        ps.putLong("cur level", GameState.mapSeedHigh);
        ps.putLong("xp", GameState.totalPlaytime);
        ps.putByte("wtypes", (byte) 14);
        for(i = 0; i < 14; i++)
        {
            ps.putLong((new StringBuffer()).append("wcount").append(i).toString(), GameState.unitLevels[i]);
            ps.putBool((new StringBuffer()).append("wknown").append(i).toString(), GameState.unitUnlocked[i]);
        }

        ps.putByte("sks", (byte) 11);
        for(i = 0; i < 11; i++)
            ps.putLong((new StringBuffer()).append("sk").append(i).toString(), GameState.unitCosts[i]);

        ps.putByte("pitypes", (byte) 5);
        for(i = 0; i < 5; i++)
        {
            ps.putLong((new StringBuffer()).append("picount").append(i).toString(), GameState.itemCounts[i]);
            ps.putBool((new StringBuffer()).append("piknown").append(i).toString(), GameState.itemUnlocked[i]);
        }

        ps.putLong("primr", GameState.selectedUnit);
        ps.putLong("secnd", GameState.targetUnit);
        ps.putLong("lc", GameState.startingGold);
        ps.save();
        ps.close();
    }

}
