/*
 * Contract to bind or unbind a node with a context and compare two nodes.
 */
package unnamed;

public interface ItemOrder {
	void bind(Node node, Context context);

	void unbind(Node node);

	int compare(Node first, Node second);
}
