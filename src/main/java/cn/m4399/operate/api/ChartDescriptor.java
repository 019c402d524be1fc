/*
 * An immutable pair of a ranking id and its display name, both set once by the constructor.
 */
package cn.m4399.operate.api;

/**
 * One ranking chart of the game.
 */
public class ChartDescriptor {
    /**
     * The ranking id, passed back when querying or updating the chart.
     */
    public final String id;
    public final String name;

    public ChartDescriptor(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
