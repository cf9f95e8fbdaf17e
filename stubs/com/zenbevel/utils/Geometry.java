package com.zenbevel.utils;

/**
 * Replacement for the maker's geometry types: an integer point and size.
 */
public class Geometry {
	public static class Point {
		public int x;
		public int y;
		
		public Point() {
		}
		
		public Point(int x, int y) {
			this.x = x;
			this.y = y;
		}
	}
	
	public static class Size {
		public int width;
		public int height;
		
		public Size(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}
}
