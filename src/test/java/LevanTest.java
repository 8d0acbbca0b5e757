/*
 * Drives the Levan_ plug-in window through its own widgets and checks its list of arm lines, its
 * results table and what it draws on the image. Each test gets a fresh plug-in from start(), and
 * close() closes it and every open image afterwards. The helpers act as the user would: press()
 * fires a button's action event, open() saves and reopens a blank 100x100 8-bit TIFF, release()
 * ends a line-tool drag, click() picks a list item, and dismissing() runs a step that may show a
 * modal dialog and closes that dialog.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.Macro;
import ij.Undo;
import ij.WindowManager;
import ij.gui.ImageCanvas;
import ij.gui.Line;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.gui.Toolbar;
import ij.text.TextPanel;

import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Panel;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs the plug-in as Plugins > Levan does; needs a display (Xvfb). */
public class LevanTest {

    private Levan_ levan;

    @BeforeClass
    public static void imageJ() {
        // Starts ImageJ once for the whole class without showing its main window.
        new ImageJ(ImageJ.NO_SHOW);
    }

    @Before
    public void start() {
        levan = (Levan_) IJ.runPlugIn("Levan_", "");
    }

    @After
    public void close() {
        levan.close();
        int[] ids = WindowManager.getIDList();
        for (int i = 0; ids != null && i < ids.length; i++) {
            // Clearing the changes flag keeps close() from asking whether to save, a prompt that
            // would block the run.
            WindowManager.getImage(ids[i]).changes = false;
            WindowManager.getImage(ids[i]).close();
        }
    }

    Button button(String label) {
        // Component 1 is taken as the button panel, and every child in it is cast to Button; an
        // unknown label gives null.
        for (Component c : ((Panel) levan.getComponent(1)).getComponents()) {
            if (((Button) c).getLabel().equals(label)) {
                return (Button) c;
            }
        }
        return null;
    }

    void press(String label) {
        Button b = button(label);
        b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label));
    }

    /** Presses Open; IJ.open() takes its path from macro options on a Run$_ thread. */
    ImagePlus open() throws Exception {
        File f = File.createTempFile("levan", ".tif");
        f.deleteOnExit();
        // The image is saved and then reopened so that it reaches the plug-in through its Open
        // button, not by direct creation.
        IJ.saveAsTiff(IJ.createImage("chr", "8-bit black", 100, 100, 1), f.getPath());
        Thread t = new Thread(() -> {
            Macro.setOptions("open=[" + f.getPath() + "]");
            press("Open");
        }, "Run$_open");
        t.start();
        // Waiting for the thread makes the opened image current before IJ.getImage() reads it.
        t.join();
        return IJ.getImage();
    }

    /** Runs the job on its own thread and closes the modal dialog it shows, as Cancel or OK would. */
    boolean dismissing(Runnable job) throws InterruptedException {
        Thread t = new Thread(job);
        boolean shown = false;
        t.start();
        // Polls every 100 ms while the job runs, disposing any showing Dialog so that a blocked
        // modal call can return; the result is true if at least one dialog was seen.
        while (t.isAlive()) {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isShowing()) {
                    w.dispose();
                    shown = true;
                }
            }
            t.join(100);
        }
        return shown;
    }

    /** A line drawn with the line tool on the image, released on its canvas. */
    void release(ImagePlus imp, Roi line) {
        IJ.setTool(Toolbar.LINE);
        imp.setRoi(line);
        ImageCanvas c = imp.getCanvas();
        // One click released at (5,5); the tests read the arm from the ROI set on the image just
        // before.
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false));
    }

    void arms(double... lengths) {
        for (double l : lengths) {
            // Each arm is a horizontal line of l pixels, added straight to the plug-in with no
            // image needed.
            levan.addRoi(new Line(0, 0, l, 0));
        }
    }

    /** As AWT does it: the item is selected, then the event carries its index. */
    void click(int k) {
        java.awt.List list = levan.getList();
        list.select(k);
        list.dispatchEvent(new ItemEvent(list, ItemEvent.ITEM_STATE_CHANGED, k, ItemEvent.SELECTED));
    }

    @Test
    public void windowHasListAndButtons() {
        assertTrue(levan.isShowing());
        // The list comes first and the button panel second, which button() relies on.
        assertTrue(levan.getComponent(0) == levan.getList());
        for (String label : new String[] {"Open", "Add", "Delete", "Classify", "Draw"}) {
            assertTrue(label, button(label).getActionListeners()[0] == levan);
        }
    }

    @Test
    public void releasedLineOnOpenedImageIsAnArm() throws Exception {
        ImagePlus imp = open();
        Roi line = new Line(10, 10, 60, 10);
        release(imp, line);
        // The same Roi, moved and released again, must not add a second item: the list keeps one
        // entry, "1", of length 60 - 10 = 50.
        line.setLocation(20, 30); // moved by the user, released again
        release(imp, line);
        assertEquals(1, levan.getList().getItemCount());
        assertEquals("1", levan.getList().getItem(0));
        assertEquals(50, levan.getRois().get(0).getLength(), 1e-9);
    }

    @Test
    public void addTakesSegmentedLineOnceAndRefusesAreas() throws Exception {
        assertTrue(dismissing(() -> press("Add"))); // no image yet
        ImagePlus imp = open();
        IJ.setTool(Toolbar.POLYLINE);
        // The polyline (10,10)-(20,10)-(20,30) has length 10 + 20 = 30, and pressing Add twice
        // with it still keeps one arm.
        imp.setRoi(new PolygonRoi(new float[] {10, 20, 20}, new float[] {10, 10, 30}, Roi.POLYLINE));
        press("Add");
        press("Add");
        assertEquals(1, levan.getRois().size());
        // A rectangle is an area, so Add shows a dialog and the count stays at one.
        imp.setRoi(new Roi(10, 10, 20, 20));
        assertTrue(dismissing(() -> press("Add")));
        assertEquals(1, levan.getRois().size());
    }

    @Test
    public void clickedItemRestoresItsArm() throws Exception {
        ImagePlus imp = open();
        arms(10, 20, 30, 40);
        // Index 2 is the third arm, of length 30; clicking it puts it back on the image and leaves
        // it selected.
        click(2);
        assertEquals(30, imp.getRoi().getLength(), 1e-9);
        assertArrayEquals(new int[] {2}, levan.getList().getSelectedIndexes());
    }

    @Test
    public void deleteRemovesClickedArm() throws Exception {
        open();
        arms(10, 20, 30);
        click(1);
        // Deleting index 1 of 10, 20, 30 leaves 10 and 30, and the list is renumbered "1", "2".
        dismissing(() -> press("Delete")); // a lost selection would ask to delete all
        assertEquals(2, levan.getRois().size());
        assertEquals(30, levan.getRois().get(1).getLength(), 1e-9);
        assertArrayEquals(new String[] {"1", "2"}, levan.getList().getItems());
    }

    @Test
    public void classifyWritesLongestChromosomeFirst() throws Exception {
        open();
        // The total is 200, so the arms are 15, 5, 30 and 50 percent; arms pair in order, giving
        // [2,1] with p 5, q 15, total 20, ratio 15/5 = 3.00, and [3,4] with p 30, q 50, total 80,
        // ratio 1.67; the longer pair prints first.
        arms(30, 10, 60, 100);
        press("Classify");
        TextPanel tp = IJ.getTextPanel();
        assertEquals("N\tp\tq\tTotal\tA.R.\tMorphology", tp.getColumnHeadings());
        assertEquals(2, tp.getLineCount());
        assertEquals("[3,4]\t30.00\t50.00\t80.00\t1.67\tMetacentric(m)", tp.getLine(0));
        assertEquals("[2,1]\t5.00\t15.00\t20.00\t3.00\tSubmetacentric(sm)", tp.getLine(1));
        // A fifth arm makes the count odd, and getChromosomes() then returns null.
        arms(5);
        assertNull(levan.getChromosomes());
    }

    @Test
    public void drawBurnsArmsAndUndoRestores() throws Exception {
        assertTrue(dismissing(() -> press("Draw"))); // no image yet
        ImagePlus imp = open();
        levan.addRoi(new Line(10, 80, 90, 80));
        press("Draw");
        // (20,80) lies on the burned line; the snapshot at offset 80*100+20 = 8020 still holds the
        // black pixel, which Undo.undo() brings back.
        assertTrue(imp.getProcessor().get(20, 80) != 0);
        assertEquals(0, ((byte[]) imp.getProcessor().getSnapshotPixels())[80 * 100 + 20]);
        Undo.undo();
        assertEquals(0, imp.getProcessor().get(20, 80));
    }

    @Test
    public void morphologyBounds() {
        String[] names = {"Invalid value", "Metacentric(m)", "Submetacentric(sm)", "Subtelocentric(st)",
                "Telocentric(t)"};
        // By arm ratio: below 1 is invalid, 1 to 1.7 metacentric, up to 3 submetacentric, up to 7
        // subtelocentric, and anything above that, infinity included, telocentric.
        double[] ratios = {0.99, 1, 1.7, 1.71, 3, 3.01, 7, 7.01, Double.POSITIVE_INFINITY};
        int[] byRatio = {0, 1, 1, 2, 2, 3, 3, 4, 4};
        for (int i = 0; i < ratios.length; i++) {
            assertEquals("A.R. " + ratios[i], names[byRatio[i]], levan.getARMorphology(ratios[i]));
        }
        // The centromeric index runs the other way: 0.375 and 0.25 each fall into the lower class,
        // 0.125 and 0 are telocentric, and a negative index is invalid.
        double[] indexes = {0.376, 0.375, 0.26, 0.25, 0.13, 0.125, 0, -1};
        int[] byIndex = {1, 2, 2, 3, 3, 4, 4, 0};
        for (int i = 0; i < indexes.length; i++) {
            assertEquals("index " + indexes[i], names[byIndex[i]], levan.getICMorphology(indexes[i]));
        }
        // Two zero arms give index -1, which the table above maps to "Invalid value".
        assertEquals(-1, levan.getCentromericIndex(0, 0), 0);
    }

    @Test
    public void cancelledOpenKeepsOneHook() throws Exception {
        ImagePlus imp = open();
        // A second Open cancelled at its dialog must not hook the canvas again, so one release
        // still yields exactly one arm.
        assertTrue(dismissing(() -> press("Open")));
        release(imp, new Line(10, 10, 60, 10));
        assertEquals(1, levan.getRois().size());
    }

    @Test
    public void secondImageUnhooksFirst() throws Exception {
        ImagePlus first = open();
        ImagePlus second = open();
        // Once the second image is open, releases on the first are ignored; only the line from 10
        // to 40, length 30, is kept.
        release(first, new Line(10, 10, 60, 10));
        assertEquals(0, levan.getRois().size());
        release(second, new Line(10, 10, 40, 10));
        assertEquals(1, levan.getRois().size());
        assertEquals(30, levan.getRois().get(0).getLength(), 1e-9);
    }
}
