/*
 * Selectable bitrate option: a numeric value, a display label and a selected flag, with static
 * helpers over arrays of options. createDefaults builds seven options from two parallel tables
 * with the first one selected. The helpers look options up by scaled or raw value, find selected
 * indices, and copy arrays so selection changes on the copy leave the originals alone.
 */
package com.ellavex.model;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class Bitrate implements Serializable
{
    private double value = 0;
    private String label = null;
    private boolean selected = false;

    @SuppressWarnings("unused")
    private static Logger log = Logger.getLogger(Bitrate.class);

    /**
     * Parallel to bitrateLabels: entry i of each builds default option i, so both tables must keep
     * the same length and order.
     */
    private static double[] bitrateValues = { 1.0, 2.0, 4.0, 6.0, 8.0, 10.0, 0.0 };
    private static String[] bitrateLabels =
    {
        "Free (Stream Only)",
        "Fastest (Good quality)",
        "Faster (Better quality)",
        "Fast (Best quality)",
        "Advanced (Studio quality)",
        "Super Advanced (Studio quality)",
        "No Compression"
    };

    private Bitrate(double value, String label)
    {
        this.value = value;
        this.label = label;
    }

    public Bitrate(double value, String label, boolean selected)
    {
        this(value,label);
        this.selected = selected;
    }

    public final String getLabel()
    {
        return label;
    }

    /**
     * Scales value by 1000 and rounds, so 2.0 gives 2000 and 0.0 gives 0.
     */
    public final int getBitrate()
    {
        return (int) Math.round(value * 1000.0);
    }

    public final boolean isSelected()
    {
        return selected;
    }

    public final void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public final String toString()
    {
        return label;
    }

    /**
     * With kbits true, bitrate is compared with getBitrate(), so 4000 finds the 4.0 option; with
     * kbits false it is compared with the raw value, so 4 finds it. Returns the first match, or
     * null for no match or a null or empty array.
     */
    public static Bitrate findBitrate(int bitrate, Bitrate[] bitrates, boolean kbits)
    {
        Bitrate match = null;
        if (bitrates != null && bitrates.length > 0)
        {
            for (int i = 0; i < bitrates.length; i++)
            {
                if (kbits)
                {
                    if (bitrates[i].getBitrate() == bitrate)
                    {
                        match = bitrates[i];
                        break;
                    }
                }
                else
                {
                    if (bitrates[i].value == bitrate)
                    {
                        match = bitrates[i];
                        break;
                    }
                }
            }
        }
        return match;
    }

    /**
     * A copy of each entry, so changing a flag on the result leaves the originals alone.
     */
    public static Bitrate[] copyBitrates(Bitrate[] bitrates)
    {
        // bitrates must not be null, since its length is read directly.
        Bitrate[] copies = new Bitrate[bitrates.length];
        for (int i = 0; i < bitrates.length; i++)
        {
            copies[i] = new Bitrate(bitrates[i].value, bitrates[i].label, bitrates[i].selected);
        }
        return copies;
    }

    /**
     * Returns 0 both when nothing matches and when the match is at index 0, so callers cannot tell
     * those cases apart.
     */
    public static int indexOfBitrate(int bitrate, Bitrate[] bitrates)
    {
        int index = 0;
        if (bitrates != null && bitrates.length > 0)
        {
            for (int i = 0; i < bitrates.length; i++)
            {
                if (bitrates[i].getBitrate() == bitrate)
                {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    /**
     * Creates a default list of Bitrates.
     * @return Bitrate list
     */
    public static Bitrate[] createDefaults()
    {
        Bitrate[] bitrates = new Bitrate[bitrateValues.length];

        for (int i = 0; i < bitrateValues.length; i++)
        {
            Bitrate bitrate = new Bitrate(bitrateValues[i], bitrateLabels[i]);
            bitrates[i] = bitrate;
        }

        // Only index 0 starts selected.
        bitrates[0].selected = true;

        return bitrates;
    }

    /**
     * Returns the last selected index, or 0 if none is selected. excludeLast excludes the final entry,
     * which on the defaults is "No Compression".
     */
    public static int selectedIndex(Bitrate[] values, boolean excludeLast)
    {
        int index = 0;
        int end   = (values != null) ? values.length : 0;
        // With excludeLast the final entry is never examined: for the seven defaults only indices
        // 0 to 5 count, so a selected last option alone still yields 0.
        if (excludeLast)
            end -= 1;

        if (values != null && values.length > 0)
        {
            for (int i = 0; i < end; i++)
            {
                Bitrate bitrate = values[i];

                // Later selections overwrite earlier ones, so selections at 1 and 3 return 3.
                if (bitrate.selected)
                    index = i;
            }
        }

        return index;
    }

    public static int firstSelectedIndex(Bitrate[] values)
    {
        int index = 0;

        if (values != null && values.length > 0)
        {
            for (int i = 0; i < values.length; i++)
            {
                Bitrate bitrate = values[i];

                if (bitrate.selected)
                {
                    if (index == 0)
                        index = i;
                }
            }
        }

        return index;
    }
}
