package com.zallavio.ataxx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.device.ui.CommandUI;

/**
 * Jobs 1 to 8 on one phone, each through the MIDlet as the emulator runs it.
 */
public class PhoneJobsTest {
    private final Phone phone = new Phone();

    @Test
    public void titleScreenOffersItsCommandsAndNewGameLeadsToTheModeList() {
        java.util.List<String> labels = new ArrayList<String>();
        for(Enumeration e = phone.access().getDisplayAccess().getCurrentUI().getCommandsUI().elements();
            e.hasMoreElements();)
            labels.add(((CommandUI) e.nextElement()).getCommand().getLabel());
        assertTrue(labels.containsAll(java.util.Arrays.asList("New Game", "Exit", "Help", "About")));

        // The title is drawn in blue and red on white.
        Image shot = Image.createImage(176, 176);
        phone.access().getDisplayAccess().paint(shot.getGraphics());
        int[] pixels = new int[176 * 176];
        shot.getRGB(pixels, 0, 176, 0, 0, 176, 176);
        java.util.Set<Integer> colours = new java.util.HashSet<Integer>();
        for(int pixel : pixels)
            colours.add(pixel & 0xffffff);
        assertTrue(colours.containsAll(java.util.Arrays.asList(0xffffff, 0x0000ff, 0xff0000)));

        phone.press("New Game");
        List modes = (List) phone.screen("Choose one");
        assertEquals("Human vs AI", modes.getString(0));
    }
}
