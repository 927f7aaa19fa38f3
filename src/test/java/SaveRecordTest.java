/*
 * Sends every slot's tables through the game record and back. The test fills them with distinct
 * values, saves with saveData(1), clears them, loads with loadData(1) and compares. Text snapshots
 * and clones are taken before the save, because the clearing overwrites the arrays in place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveRecordTest extends MidletHarness
{
    @Test
    public void theGameRecordGivesBackEveryTableOfEverySlot()
    {
        start("game.jad");
        // Waits only for the records' first load, so that load cannot overwrite the values set
        // below.
        waitFor("the records loaded", () -> GameFlow.screenId > 0);
        int value = 1;
        for (int slot = 0; slot < GameFlow.slotSizeA.length; slot++)
        {
            GameFlow.slotCounts[slot] = (byte) (slot + 1);
            GameFlow.slotChecks[slot] = (byte) (slot + 2);
            GameFlow.slotCounters[slot] = 1000 + slot;
            GameFlow.unusedSlotBuffer[slot] = 2000 + slot;
            GameFlow.slotFlags[slot] = (short) (-300 - slot);
            for (int group = 0; group < GameFlow.slotSizeA[slot]; group++)
            {
                for (int level = 0; level < GameFlow.slotSizeB[slot]; level++)
                {
                    if (GameFlow.slotHasRank[slot])
                    {
                        // Each value times 70001 is above 32767 (70001 for the first), so a rank
                        // saved in fewer bytes than an int would not come back equal. The shared
                        // counter also keeps every rank and time different.
                        GameFlow.slotValues[slot][group][level] = value++ * 70001;
                    }
                    if (GameFlow.slotHasTime[slot])
                    {
                        GameFlow.slotTimes[slot][group][level] = value++;
                    }
                }
            }
        }
        String values = java.util.Arrays.deepToString(GameFlow.slotValues);
        String times = java.util.Arrays.deepToString(GameFlow.slotTimes);
        int[] counters = GameFlow.slotCounters.clone();
        int[] buffers = GameFlow.unusedSlotBuffer.clone();
        short[] flags = GameFlow.slotFlags.clone();
        byte[] counts = GameFlow.slotCounts.clone();
        byte[] checks = GameFlow.slotChecks.clone();

        Main.saveData(1);
        for (int slot = 0; slot < GameFlow.slotSizeA.length; slot++)
        {
            GameFlow.slotCounts[slot] = 0;
            // Each cleared value differs from the one set above (counts were slot + 1, checks slot
            // + 2, counters 1000 + slot), so any field the load skips fails the comparison.
            GameFlow.slotChecks[slot] = -1;
            GameFlow.slotCounters[slot] = 0;
            GameFlow.unusedSlotBuffer[slot] = 0;
            GameFlow.slotFlags[slot] = 0;
            for (int group = 0; group < GameFlow.slotSizeA[slot]; group++)
            {
                if (GameFlow.slotHasRank[slot])
                {
                    java.util.Arrays.fill(GameFlow.slotValues[slot][group], 0);
                }
                if (GameFlow.slotHasTime[slot])
                {
                    java.util.Arrays.fill(GameFlow.slotTimes[slot][group], 0);
                }
            }
        }
        // loadData(1) must return true, or none of the comparisons below mean anything.
        assertTrue(Main.loadData(1));

        assertEquals(values, java.util.Arrays.deepToString(GameFlow.slotValues));
        assertEquals(times, java.util.Arrays.deepToString(GameFlow.slotTimes));
        assertEquals(java.util.Arrays.toString(counts), java.util.Arrays.toString(GameFlow.slotCounts));
        assertEquals(java.util.Arrays.toString(checks), java.util.Arrays.toString(GameFlow.slotChecks));
        // The parameters are kept for the slots with a record (ints) and with times (shorts).
        for (int slot = 0; slot < GameFlow.slotSizeA.length; slot++)
        {
            // For a slot without rank, the counter and buffer stay at the cleared 0, even though
            // 1000 + slot and 2000 + slot were set.
            assertEquals(GameFlow.slotHasRank[slot] ? counters[slot] : 0, GameFlow.slotCounters[slot]);
            assertEquals(GameFlow.slotHasRank[slot] ? buffers[slot] : 0, GameFlow.unusedSlotBuffer[slot]);
            assertEquals(GameFlow.slotHasTime[slot] ? flags[slot] : 0, GameFlow.slotFlags[slot]);
        }
    }
}
