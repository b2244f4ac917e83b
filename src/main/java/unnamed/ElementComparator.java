package unnamed;

/** Orders two tree nodes for TreeNode.sortChildren: below 0 puts the first before the second. */
public interface ElementComparator {
    int compare(TreeNode first, TreeNode second);
}
