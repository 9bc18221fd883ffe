/*
 * Walks every index tuple below the bounds in max like an odometer, last position fastest: max
 * {2,3} yields {0,0},{0,1},{0,2},{1,0},{1,1},{1,2}.
 */
package quararix.scheduletask.routine.impl;

import java.util.Iterator;

public class IndexIterator implements Iterator<int[]>{
	private int[] max;
	private int[] next;
	
	public IndexIterator(int[] max){
		this.max=max;
		next=new int[max.length];
	}
	
	@Override
	public boolean hasNext() {
		if(max.length<=0)return false;
		// A position with no values leaves no tuple at all.
		for(int m:max)if(m<=0)return false;
		// Carries overflow leftwards. next only bumps the last position, so hasNext must run
		// before each next to normalise the tuple.
		for(int i=next.length-1;i>=0;i--){
			if(next[i]>=max[i]){
				if(i==0)return false;
				else{
					next[i]=0;
					next[i-1]++;
				}
			}
		}
		return true;
	}

	@Override
	public int[] next() {
		int[] result=new int[next.length];
		System.arraycopy(next, 0, result, 0, next.length);
		next[next.length-1]++;
		return result;
	}

	@Override
	public void remove() {
	}
}
