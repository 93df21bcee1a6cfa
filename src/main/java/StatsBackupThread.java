
/**
 * On its own thread, writes progress from GameConfig into the "autosave" SaveStore under text
 * keys, then saves and disposes the store; the values are read when run executes, not when the
 * thread is created.
 */
final class StatsBackupThread extends Thread
{

    public final void run()
    {
        SaveStore ps = new SaveStore("autosave", false);
		int i;
		
        ps.setByte("levels completed", GameConfig.mode);
        ps.setByte("cur level", GameConfig.subMode);
        ps.setLong("xp", GameConfig.lastTick);
        // Each indexed group stores its size first, as wtypes 14 here, and then keys built from a
        // prefix and an index, wcount0 to wcount13 and wknown0 to wknown13.
        ps.setByte("wtypes", (byte) 14);
        for(i = 0; i < 14; i++)
        {
            ps.setLong((new StringBuffer()).append("wcount").append(i).toString(), GameConfig.levelScores[i]);
            ps.setBoolean((new StringBuffer()).append("wknown").append(i).toString(), GameConfig.unlockedLevels[i]);
        }

        ps.setByte("sks", (byte) 11);
        for(i = 0; i < 11; i++)
            ps.setLong((new StringBuffer()).append("sk").append(i).toString(), GameConfig.statCounts[i]);

        ps.setByte("pitypes", (byte) 5);
        for(i = 0; i < 5; i++)
        {
            ps.setLong((new StringBuffer()).append("picount").append(i).toString(), GameConfig.itemCounts[i]);
            ps.setBoolean((new StringBuffer()).append("piknown").append(i).toString(), GameConfig.unlockedItems[i]);
        }

        ps.setByte("primr", GameConfig.selectedSlot);
        ps.setByte("secnd", GameConfig.lastSlot);
        ps.save();
        ps.dispose();
    }

}
