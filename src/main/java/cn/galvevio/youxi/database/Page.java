/*
 * Holds paging counters without any checks. The constructor sets next to num + 1, so Page(20, 1,
 * 10) starts at page 1 with next 2. Later moves go through setNum and setNext.
 */
package cn.galvevio.youxi.database;

/**
 * 分页状态：size 每页条数，num 当前页号（从 1 开始），next 下一页页号，
 * count 最多可翻到的页号，rowCount 最近一次加载到的条数。
 */
public class Page {
	private int size;
	private int num;
	private int next;
	private int count;
	private int rowCount;

	public Page(int size, int num, int count) {
		this.size = size;
		this.num = num;
		this.next = num + 1;
		this.count = count;
	}

	public int getSize() {
		return size;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public int getNext() {
		return next;
	}

	public void setNext(int next) {
		this.next = next;
	}

	public int getCount() {
		return count;
	}

	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}
}
