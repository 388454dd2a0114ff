// Stand-in for the Cosmic platform's merged block of grid cells.
package kd.bos.print.core.model.designer.grid;

public class MergeBlock {

    private final int[] bounds;

    private MergeBlock(int[] bounds) {
        this.bounds = bounds;
    }

    public static MergeBlock create(int startRow, int startColumn, int endRow, int endColumn) {
        return new MergeBlock(new int[]{startRow, startColumn, endRow, endColumn});
    }

    @Override
    public String toString() {
        return "(" + bounds[0] + "," + bounds[1] + ")-(" + bounds[2] + "," + bounds[3] + ")";
    }
}
