/**
 * One chromosome made of two paired arms: p the short arm, q the long one, both as a percent of
 * the summed length of all arms. The name tells which list items the arms came from.
 */
public class Chromosome {

    /**
     * Private with only getters, so name, p and q never change after construction.
     */
    private String name;
    private double p;
    private double q;

    /**
     * Stores the values as given, with no check that p is at most q or that they are percents.
     */
    public Chromosome(String name, double p, double q) {
        this.name = name;
        this.p = p;
        this.q = q;
    }

    public String getName() {
        return name;
    }

    public double getP() {
        return p;
    }

    public double getQ() {
        return q;
    }
}
