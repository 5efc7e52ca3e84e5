/*
 * Carries the result of a top-playtime query as two parallel lists, where the name at each index
 * goes with the time at that same index.
 */
package com.cynotor.PlayTimeV2;

import java.util.List;

public class TopTenReturn {

	public List<String> userNameList;
	public List<Integer> userTimeList;
	
	public TopTenReturn(List<String> userNameList, List<Integer> userTimeList) {
		this.userNameList = userNameList;
		this.userTimeList = userTimeList;
	}
	
	public List<String> getUserNamelist() {
		return userNameList;
	}
	
	public List<Integer> getTimeNameList() {
		return userTimeList;
	}
}
