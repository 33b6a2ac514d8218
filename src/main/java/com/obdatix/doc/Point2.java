/*
 * Mutable integer point with value equality and a matching hash, printed in the form SPoint[3, 4].
 */
package com.obdatix.doc;

/**
 * 整数坐标的二维点
 */
public class Point2 {
	public int x, y; 
	
	/**
	 * 用给定的X坐标和Y坐标构造
	 */
	public Point2(int x, int y) {
		this.x = x;
		this.y = y;
	}
	
	/**
	 * 初始化X坐标和Y坐标的值为0
	 */
	public Point2() {
		this(0, 0);
	}

	/**
	 * 测试两个对象内容是否相等，
	 * 如果参数是Point2对象，并且X、Y坐标都相同，则返回true，
	 * 否则返回false
	 */
	public boolean equals(Object obj) {
		if (obj instanceof Point2
			&& ((Point2) obj).x == x
			&& ((Point2) obj).y == y)
			return true;
		return false;
	}
	/**
	 * 返回本对象的字符串描述
	 */
	public String toString() {
		return new StringBuffer("SPoint[").append(x)
			.append(", ").append(y)
			.append("]").toString();
	}
	/**
	 * 重写hashCode方法
	 */
	public int hashCode() {
	    // Mixes y*31 into x; (1, 2) gives 1 xor 62 = 63. Values are sign-extended, so (-1, 0)
	    // folds to -1 xor -1 = 0.
	    long bits = x;
	    bits ^= y * 31;
	    return (((int) bits) ^ ((int) (bits >> 32)));
	}
}
