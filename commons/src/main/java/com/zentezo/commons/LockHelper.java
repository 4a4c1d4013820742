/*
 * Lock striping: maps any key onto one of a fixed array of monitor objects, which callers can
 * synchronize on. Equal keys, or numbers with the same int value, always get the same object;
 * different keys may collide and then share a lock.
 */
package com.zentezo.commons;

public class LockHelper{
	/**
	 * Filled once in the constructor and never resized; the default size is 128.
	 */
	private Object[] locks;

	public LockHelper(){
		this(128);
	}

	public LockHelper(int concurrency){
		if(concurrency<1){
			throw new IllegalArgumentException("concurrency must bigger than 0");
		}
		locks=new Object[concurrency];
		for(int i=0;i<concurrency;i++){
			locks[i]=new Object();
		}
	}

	public Object getLock(Object k){
		if(k==null){
			throw new NullPointerException("lock key is null");
		}
		// Uses hashCode, so objects that are equal under equals and hashCode share a lock.
		return getLock(k.hashCode());
	}
	
	public Object getLock(Long k){
		if(k==null){
			throw new NullPointerException("lock key is null");
		}
		// intValue keeps only the low 32 bits: 4294967297L becomes 1 and shares the lock of 1.
		return getLock(k.intValue());
	}

	public Object getLock(Integer k){
		if(k==null){
			throw new NullPointerException("lock key is null");
		}
		return getLock(k.intValue());
	}


	public Object getLock(long l){
		return getLock((int)l);
	}

	public Object getLock(int i){
		if(i>=0&&i<locks.length){
			return locks[i];
		}else{
			// Out-of-range values are folded: with 128 locks, 300 gives 300 % 128 = 44 and -5
			// gives index 5.
			int index=Math.abs(i)%locks.length;
			return locks[index];
		}
	}
	/**
	 * 按各个非空key的hashCode之和选取锁
	 * @param keys
	 * @return
	 */
	public Object getLock(Object... keys){
		if(keys==null)throw new NullPointerException("lock key is null");
		int h=0;
		for(int i=0;i<keys.length;i++){
			if(keys[i]!=null){
				h+=keys[i].hashCode();
			}
		}
		h=Math.abs(h);
		return getLock(h);
	}
}
