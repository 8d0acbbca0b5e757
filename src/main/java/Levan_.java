/*
 * Records chromosome arms as line selections on an image and classifies each chromosome by its arm
 * ratio. The frame shows a list and five buttons. Arms enter the shared rois vector through the
 * Add button, the U key or mouse releases on the image canvas. Each ROI has a label in the list
 * equal to its 1-based position. Classify pairs consecutive ROIs as the two arms of one chromosome
 * and writes a results table. Draw burns every arm and its number into the image pixels, and this
 * can be undone.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.Undo;
import ij.WindowManager;
import ij.gui.ImageCanvas;
import ij.gui.Line;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.gui.Toolbar;
import ij.gui.YesNoCancelDialog;
import ij.plugin.frame.PlugInFrame;
import ij.process.ImageProcessor;

import java.awt.Button;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridLayout;
import java.awt.List;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class Levan_ extends PlugInFrame  implements ActionListener, ItemListener {

    static final int BUTTONS = 5;
    static final int LINE_WIDTH = 2;
    /**
     * Visible row count of the list and its multi-select mode, read once when the list is built.
     */
    static int rows = 15;
    static boolean allowMultipleSelections = true;
    private ImagePlus imp;
    private ImageCanvas imc;
    private Vector<Roi> rois;
    private java.awt.List list;
    private Panel panel;
    /**
     * Release on the canvas while a tool other than straight or freehand line is active, kept so
     * add() can turn it into a point arm.
     */
    private MouseEvent lastMouseEvent;
    /**
     * Single handler instances, so open() can detach the same objects from the previous canvas.
     */
    private MouseHandler mouseHandler = new MouseHandler();
    private KeyHandler keyHandler = new KeyHandler();
    private static Font font;
    private static Color labelColor, showAllColor;
    /**
     * Tab-separated column titles that match the six tab-separated fields written per chromosome
     * in classify().
     */
    private String headings = "N\tp\tq\tTotal\tA.R.\tMorphology";

    public Levan_() {
        super("LEVAN");
        System.out.println("AAAAAA");
        rois = new Vector<Roi>();
        list = new java.awt.List(rows, allowMultipleSelections);
        showWindow();
    }

    void showWindow() {
        setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
        list.addItemListener(this);
        add(list);
        panel = new Panel();
        panel.setLayout(new GridLayout(BUTTONS, 1, 5, 0));
        addButton("Open");
        addButton("Add");
        addButton("Delete");
        addButton("Classify");
        addButton("Draw");
        add(panel);
        pack();
        setVisible(true);
    }

    void addButton(String label) {
        Button b = new Button(label);
        b.addActionListener(this);
        panel.add(b);
    }

    public void actionPerformed(ActionEvent e) {
        String label = e.getActionCommand();
        if (label.equals("Open")) {
            open();
        } else if (label.equals("Add")) {
            add();
        } else if (label.equals("Delete")) {
            delete();
        } else if (label.equals("Classify")) {
            classify();
        } else if (label.equals("Draw")) {
            draw();
        }
    }

    /**
     * Each call re-attaches both handlers to the canvas of the image that is current after the
     * open dialog, so only that image feeds arms.
     */
    void open() {
        IJ.open();
        // Listeners move to the canvas of the image just opened, once.
        if (imc != null) {
            imc.removeMouseListener(mouseHandler);
            imc.removeKeyListener(keyHandler);
        }
        imp = IJ.getImage();
        imc = imp.getCanvas();
        imc.addMouseListener(mouseHandler);
        imc.addKeyListener(keyHandler);
    }

    /**
     * Adds the current line selection, or a point from the last stored release, but only while the
     * segmented-line tool is active.
     */
    void add() {
        if (imp == null) {
            IJ.showMessage("Open an image first.");
            return;
        }
        Roi r = imp.getRoi();
        int id = Toolbar.getToolId();
        if (r != null && !r.isLine()) {
            IJ.showMessage("It's necessary a Line Selection.");
            return;
        }
        if (id == Toolbar.POLYLINE) {
            if (r != null) {
                // A selection already held in the vector is not added twice, so pressing Add again
                // after a mouse release is harmless.
                if (rois.size() == 0 || (rois.size() > 0 && !rois.contains(r))) {
                    addRoi(r);
                }
            } else if (lastMouseEvent != null) {
                imc.getSrcRect();
                int sx = imc.offScreenX(lastMouseEvent.getX());
                int sy = imc.offScreenY(lastMouseEvent.getY());
                r = new Line(sx, sy, sx, sy);
                addRoi(r);
                lastMouseEvent = null;
            }
            imc.setOverlay(getOverlayRois(getRois()));
        } else {
            IJ.showMessage("It's necessary a Segmented Line Selection.");
        }
    }

    void delete() {
        if (list.getItemCount() == 0) {
            IJ.showMessage("The list is empty");
            return;
        }
        // With no rows selected, the whole list is cleared after a yes in the confirmation dialog.
        int[] items = list.getSelectedIndexes();
        if (items.length == 0) {
            YesNoCancelDialog d = new YesNoCancelDialog(this, "C_Manager", "Delete all items on the list?");
            if (!d.yesPressed()) {
                return;
            }
            rois.removeAllElements();
            list.removeAll();
        } else {
            // Remove from the highest index down so earlier removals don't shift later ones
            for (int i = items.length - 1; i >= 0; i--) {
                rois.remove(items[i]);
                // Labels are just positions 1..n, so dropping the last label keeps the list in
                // step with the shifted vector; removing the third of five ROIs leaves labels 1 to
                // 4.
                list.remove(rois.size());
            }
        }
        imc.setOverlay(getOverlayRois(getRois()));
    }

    /**
     * Example: arms of lengths 30, 10, 20, 40 give chromosomes [2,1] at 10/30 percent and [3,4] at
     * 20/40 percent.
     */
    void classify() {
        java.util.List<Chromosome> cList = getChromosomes();
        DecimalFormat df = new DecimalFormat("#0.00");
        if (cList == null) {
            IJ.showMessage("It's necessary an even number of arms.");
            return;
        }
        IJ.setColumnHeadings(headings);
        Collections.sort(cList, new ChrComparator());
        // The sort is ascending by total, so walking backwards prints the largest chromosome
        // first: [3,4] (total 60, A.R. 2.00, sm) and then [2,1] (total 40, A.R. 3.00, sm).
        for (int i = cList.size() - 1; i >= 0; i--) {
            Chromosome c = cList.get(i);
            double p = c.getP();
            double q = c.getQ();
            double ar = getArmRatio(p, q);
            IJ.write(c.getName() + "\t" + df.format(p) + "\t" + df.format(q) + "\t" + df.format(p + q) + "\t" + df.format(ar) + "\t" + getARMorphology(ar));
        }
    }

    void draw() {
        if (imp == null) {
            IJ.showMessage("Open an image first.");
            return;
        }
        ImageProcessor ip = imp.getProcessor();
        // The snapshot together with the FILTER undo setup lets Edit>Undo restore the pixels that
        // existed before the outlines were burned in.
        ip.snapshot();
        Undo.setup(Undo.FILTER, imp);
        initColor();
        ip.setColor(showAllColor);
        ip.setLineWidth(LINE_WIDTH);
        Roi r;
        int n = rois.size();
        for (int i = 0; i < n; i++) {
            r = rois.get(i);
            r.drawPixels(ip);
            // Numbers use i+1, so they match the list labels and the overlay order.
            drawRoiLabel(ip, i, r.getBounds());
        }
        imp.updateAndDraw();
    }

    /**
     * Converts the bounds centre to screen coordinates and back to image coordinates, then draws
     * the number with its baseline at that point.
     */
    void drawRoiLabel(ImageProcessor ip, int n, Rectangle r) {
        int x = r.x + r.width / 2;
        int y = r.y + r.height / 2;
        x = imc.screenX(x);
        y = imc.screenY(y);
        ip.setFont(font);
        String s = String.valueOf(n + 1);
        FontMetrics fm = ip.getFontMetrics();
        int w = fm.stringWidth(s);
        int h = fm.getHeight();
        int x1 = imc.offScreenX(x);
        int y1 = imc.offScreenY(y);
        // The oval is filled in the outline colour and spans from y1-h to y1, giving the text a
        // backdrop of exactly its height and width.
        ip.fillOval(x1, y1 - h, w, h);
        ip.setColor(labelColor);
        ip.drawString(s, x1, y1);
        // Restores the outline colour, which the next ROI's drawPixels relies on.
        ip.setColor(showAllColor);
        // Marks the image as modified, so ImageJ asks to save it when it is closed.
        imp.changes = true;
    }

    /**
     * The static fields are filled on first use and then kept for every later draw, even from new
     * frames.
     */
    void initColor() {
        if (showAllColor == null) {
            showAllColor = ImageCanvas.getShowAllColor();
        }
        if (font == null) {
            font = new Font("SansSerif", Font.BOLD, 17);
        }
        if (labelColor == null) {
            // Uses the mean channel value to choose a contrasting text colour: yellow (255,255,0)
            // averages 170, so labels become black.
            int rgb = (showAllColor.getRed() + showAllColor.getGreen() + showAllColor.getBlue()) / 3;
            if (rgb < 128) {
                labelColor = Color.white;
            } else {
                labelColor = Color.black;
            }
        }
    }

    /**
     * n must be a valid vector index, since Vector.get throws for anything outside 0..size-1.
     */
    boolean restore(int n) {
        Roi roi = rois.get(n);
        if (imp != null && roi != null) {
            imp.setRoi(roi);
            return true;
        }
        return false;
    }

    public void addRoi(Roi roi) {
        rois.add(roi);
        String label = String.valueOf(rois.size());
        list.add(label);
    }

    /**
     * Returns null unless there is a positive even number of ROIs. Each pair (i, i+1) becomes one
     * chromosome, and both arms are given as percentages of the summed length of all arms.
     */
    public java.util.List<Chromosome> getChromosomes() {
        java.util.List<Chromosome> cList = new Vector<Chromosome>();
        int n = rois.size();
        double totalLength = 0;
        if (n % 2 != 0 || n == 0) {
            System.out.println("Must be a pair of arms");
            return null;
        }
        for (int i = 0; i < n; i++) {
            totalLength += rois.get(i).getLength();
        }
        for (int i = 0; i < n; i += 2) {
            String id = "[" + (i + 1) + "," + (i + 2) + "]";
            double p = rois.get(i).getLength();
            double q = rois.get(i + 1).getLength();
            // The shorter arm is always p, and the id is reversed to show which ROI was the short
            // arm.
            if (p > q) {
                double s = p;
                p = q;
                q = s;
                id = "[" + (i + 2) + "," + (i + 1) + "]";
            }
            cList.add(new Chromosome(id, 100 * p / totalLength, 100 * q / totalLength));
        }
        return cList;
    }

    /**
     * The centromeric index p/(p+q) is in 0..0.5 when p is the shorter arm; -1 marks a zero total.
     */
    public double getCentromericIndex(double p, double q) {
        double t = p + q;
        if (t == 0) {
            return -1;
        }
        return p / t;
    }

    /**
     * A zero p gives infinity, and zero for both gives NaN. getARMorphology reports either as
     * Telocentric, because every comparison before the final return fails.
     */
    public double getArmRatio(double p, double q) {
        return q / p;
    }

    public String getICMorphology(double index) {
        // The float thresholds 0.375, 0.25 and 0.125 are exact in binary, so widening them to
        // double shifts no boundary. An index of exactly 0.25 falls to Subtelocentric.
        if (index > 0.375f) {
            return "Metacentric(m)";
        } else if (index > 0.25f) {
            return "Submetacentric(sm)";
        } else if (index > 0.125f) {
            return "Subtelocentric(st)";
        } else if (index >= 0) {
            return "Telocentric(t)";
        }
        return "Invalid value";
    }

    /**
     * The ratio q/p is at least 1 when p is the shorter arm. Bounds are inclusive, so 1.7, 3 and 7
     * fall in the lower class.
     */
    public String getARMorphology(double ar) {
        if (ar < 1) {
            return "Invalid value";
        } else if (ar <= 1.7) {
            return "Metacentric(m)";
        } else if (ar <= 3) {
            return "Submetacentric(sm)";
        } else if (ar <= 7) {
            return "Subtelocentric(st)";
        }
        return "Telocentric(t)";
    }

    public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
            int n = 0;
            try {
                // The item is the clicked item's index, 0-based like the ROI indexes
                n = Integer.parseInt(e.getItem().toString());
            } catch (NumberFormatException ex) {
            }
            // A value that fails to parse falls back to the first ROI.
            if (n < 0) {
                n = 0;
            }
            // Without Shift, and except on macOS, any other selected rows are deselected so the
            // click behaves as a single selection.
            if (!IJ.shiftKeyDown() && !IJ.isMacintosh()) {
                int[] items = list.getSelectedIndexes();
                for (int i = 0; i < items.length; i++) {
                    if (items[i] != n) {
                        list.deselect(items[i]);
                    }
                }
            }
            if (WindowManager.getCurrentImage() != null) {
                restore(n);
            }
        }
    }

    public Vector<Roi> getRois() {
        return rois;
    }

    public java.awt.List getList() {
        return list;
    }

    /**
     * The overlay is rebuilt on every change and holds the same Roi objects as the vector,
     * labelled in white on black.
     */
    private Overlay getOverlayRois(Vector<Roi> rois) {
        Overlay o = new Overlay();
        o.drawBackgrounds(true);
        o.drawLabels(true);
        o.setLabelColor(Color.white);
        o.setFillColor(Color.black);
        for (Roi r : rois) {
            o.add(r);
        }
        return o;
    }

    /**
     * Only attached by open(), so imp is set whenever this runs.
     */
    class MouseHandler extends MouseAdapter {

        @Override
        public void mouseReleased(MouseEvent e) {
            Roi roi = imp.getRoi();
            if (roi != null && !roi.isLine()) {
                IJ.showMessage("It's necessary a Line Selection.");
                return;
            }
            int id = Toolbar.getToolId();
            // Straight and freehand line tools add at once. A bare click with no selection becomes
            // a zero-length Line at the release point, and a selection not yet held is appended.
            if (id == Toolbar.LINE || id == Toolbar.FREELINE) {
                if (roi == null) {
                    int sx = imc.offScreenX(e.getX());
                    int sy = imc.offScreenY(e.getY());
                    roi = new Line(sx, sy, sx, sy);
                    addRoi(roi);
                } else if (!rois.contains(roi)) {
                    // A moved or adjusted arm is already on the list.
                    addRoi(roi);
                }
            } else {
                // Other tools, such as segmented line, defer to add(), which consumes the stored
                // event.
                lastMouseEvent = e;
            }
            imc.setOverlay(getOverlayRois(getRois()));
        }
    }

    /**
     * Pressing U on the canvas runs the same logic as the Add button.
     */
    class KeyHandler extends KeyAdapter {

        @Override
        public void keyPressed(KeyEvent e) {
            int key = e.getKeyCode();
            if (key == KeyEvent.VK_U) {
                add();
            }
        }
    }

    class ChrComparator implements Comparator<Chromosome> {

        public int compare(Chromosome chr, Chromosome chr1) {
            // Returns the sign of the difference instead of casting it, so fractional differences
            // such as 0.3 are not truncated to 0: totals 40 and 60 compare as -1.
            double diff = (chr.getP() + chr.getQ()) - (chr1.getP() + chr1.getQ());
            if (diff > 0) {
                return 1;
            } else if (diff == 0) {
                return 0;
            }
            return -1;
        }
    }
}
