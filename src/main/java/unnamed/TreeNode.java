/*
 * Holds one tree node: a data payload, a children vector created on first add or insert, a
 * selected flag and a level. Children are read, added, inserted and removed by position, and
 * sortChildren rebuilds the children in order by inserting each one at the place findInsertIndex
 * finds with a caller-supplied ElementComparator.
 */
package unnamed;

import java.util.Vector;

import multime.MultiME;

public final class TreeNode {
    public Object data = null;
    public Vector children = null;
    public boolean selected = false;
    public int level = 0;

    public TreeNode(final Object data) {
        this.data = data;
    }

    public final void clearChildren() {
        // Keeps the now empty vector rather than dropping it.
        if (this.children != null) this.children.removeAllElements();
    }

    public final int childCount() {
        if (this.children == null) return 0;
        return this.children.size();
    }

    public final TreeNode getChild(final int n) {
        // Throws NullPointerException while no child has ever been added, since children is
        // created lazily.
        return (TreeNode) this.children.elementAt(n);
    }

    public final TreeNode addChild(final TreeNode treeNode) {
        if (this.children == null) this.children = new Vector<>();
        this.children.addElement(treeNode);
        return treeNode;
    }

    public final void insertChild(final TreeNode treeNode, final int n) {
        if (this.children == null) this.children = new Vector<>();
        this.children.insertElementAt(treeNode, n);
    }

    public final void removeChild(final int n) {
        this.children.removeElementAt(n);
    }

    public final int indexOfChild(final TreeNode treeNode) {
        if (this.children == null) return -1;
        for (int childCount = this.childCount(), i = 0; i < childCount; ++i) {
            // Matches by identity, not equals.
            if (this.getChild(i) == treeNode) return i;
        }
        return -1;
    }

    // binary search for the position that keeps the vector sorted
    private static int findInsertIndex(final Vector vector, final TreeNode treeNode, final ElementComparator elementComparator) {
        // Elements below the first or above the last are placed at once; otherwise the gap
        // low..high is halved until the two are adjacent. Inserting 4 into [1, 3, 5]: mid 1 holds
        // 3, 4 > 3 moves low to 1, and high 2 is returned.
        final int size;
        if ((size = vector.size()) == 0) return 0;
        int low = 0;
        int high = size - 1;
        int lowCompare = elementComparator.compare(treeNode, (TreeNode) vector.elementAt(low));
        int highCompare = elementComparator.compare(treeNode, (TreeNode) vector.elementAt(high));
        if (lowCompare < 0) {
            return low;
        }
        if (highCompare > 0) {
            return size;
        }
        do {
            final int mid = (low + high) / 2;
            final int midCompare;
            if (((midCompare = elementComparator.compare(treeNode, (TreeNode) vector.elementAt(mid))) > 0 || highCompare < 0) && (midCompare < 0 || highCompare > 0)) {
                high = mid;
                highCompare = midCompare;
            } else {
                low = mid;
                lowCompare = midCompare;
            }
        } while (high - low > 1);
        // A node equal to the last element is placed before it, at index high.
        if (lowCompare < 0) {
            return low;
        }
        return high;
    }

    public final void sortChildren(final ElementComparator elementComparator) {
        final Vector<TreeNode> vector = new Vector<TreeNode>();
        // Without children nothing is sorted, and children stays null.
        if (this.children == null) return;
        for (int size = this.children.size(), i = 0; i < size; ++i) {
            final TreeNode treeNode = (TreeNode) this.children.elementAt(i);
            vector.insertElementAt(treeNode, findInsertIndex(vector, treeNode, elementComparator));
        }
        // Callers holding the old vector keep the unsorted one.
        this.children = vector;
    }

    static {
        // Passes the tag "e" to MultiME.classLoaded.
        MultiME.classLoaded("e");
    }

    public static void staticClinitSuperClone() {
        // Repeats the static initializer's call.
        MultiME.classLoaded("e");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
