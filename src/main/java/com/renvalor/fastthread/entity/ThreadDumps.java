package com.renvalor.fastthread.entity;

import com.renvalor.ycrash.entity.top.TopData;

import java.util.ArrayList;
import java.util.List;

/**
 * The thread dumps of one file, in file order, with the top snapshots found in it.
 */
public class ThreadDumps extends ArrayList<ThreadDump> {

	private List<TopData> topDatas;

	/**
	 * Null when the file holds no top output.
	 */
	public List<TopData> getTopDatas() {
		return topDatas;
	}

	public void setTopDatas(List<TopData> topDatas) {
		this.topDatas = topDatas;
	}

	public void addTopDatas(List<TopData> more) {
		if (topDatas == null) {
			topDatas = new ArrayList<>();
		}
		topDatas.addAll(more);
	}
}
