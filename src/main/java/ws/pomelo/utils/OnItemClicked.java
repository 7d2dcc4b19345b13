/*
 * Callbacks for item, add and goto clicks, each given a position.
 */
package ws.pomelo.utils;

public interface OnItemClicked {
	void onItemClicked(int i);
	void onItemLongClicked(int i);
	void onAddClicked(int i);
	void onAddLongClicked(int i);
	void onGotoClicked(int i);
	void onGotoAddClicked(int i);
}
