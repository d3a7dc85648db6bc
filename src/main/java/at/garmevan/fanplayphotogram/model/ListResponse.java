/*
 * Generic page of results: the items of type I, the overall total, the index of the first item and
 * the page size, all set and read through plain accessors.
 */
package at.garmevan.fanplayphotogram.model;

import java.util.List;

public class ListResponse<I> {

	private int total;
	private int first;
	private int pagesize;

	private List<I> items;

	public int getFirst() {
		return first;
	}

	public List<I> getItems() {
		return items;
	}

	public int getPagesize() {
		return pagesize;
	}

	public int getTotal() {
		return total;
	}

	public void setFirst(int first) {
		this.first = first;
	}

	public void setItems(List<I> items) {
		this.items = items;
	}

	public void setPagesize(int pagesize) {
		this.pagesize = pagesize;
	}

	public void setTotal(int total) {
		this.total = total;
	}


}
